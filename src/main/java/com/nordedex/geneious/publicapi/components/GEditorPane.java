package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/**
 * The program's editor pane: read-only, transparent, in the label font; links open in the browser.
 */
public class GEditorPane extends JEditorPane {
    public GEditorPane() {
        init();
    }

    public GEditorPane(String type, String text) {
        super(type, text);
        init();
    }

    private void init() {
        setEditable(false);
        setOpaque(false);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(UIManager.getFont("Label.font"));
        addHyperlinkListener(new DefaultHyperlinkListener());
    }
}
