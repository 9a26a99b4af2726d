package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import javax.swing.table.TableModel;
import java.awt.*;

/** The program's table: a JTable without grid lines that fills the height of its scroll pane. */
public class GTable extends JTable {
    public GTable() {
        init();
    }

    public GTable(TableModel model) {
        super(model);
        init();
    }

    private void init() {
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setFillsViewportHeight(true);
    }
}
