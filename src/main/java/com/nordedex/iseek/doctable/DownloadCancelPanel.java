package com.nordedex.iseek.doctable;

import javax.swing.*;
import java.awt.*;

/** A bar with the Download and Cancel buttons of summary documents, shown while either can be used. */
public class DownloadCancelPanel extends JPanel {
    public DownloadCancelPanel(Action cancelAction, Action downloadAction) {
        super(new FlowLayout(FlowLayout.RIGHT, 5, 2));
        setOpaque(false);
        add(new JButton(downloadAction));
        add(new JButton(cancelAction));
        updateVisibility(cancelAction, downloadAction);
        cancelAction.addPropertyChangeListener(e -> updateVisibility(cancelAction, downloadAction));
        downloadAction.addPropertyChangeListener(e -> updateVisibility(cancelAction, downloadAction));
    }

    private void updateVisibility(Action cancelAction, Action downloadAction) {
        setVisible(cancelAction.isEnabled() || downloadAction.isEnabled());
    }
}
