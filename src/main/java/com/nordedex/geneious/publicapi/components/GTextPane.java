package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import javax.swing.text.html.HTMLEditorKit;

/** The program's text pane, with a factory for read-only HTML panes whose links open in the browser. */
public class GTextPane extends JTextPane {
    private static volatile boolean workAroundInitialized;

    public GTextPane() {
    }

    /** A read-only, transparent HTML pane in the label font showing html; links open in the browser. */
    public static GTextPane createHtmlPane(String html) {
        GTextPane pane = new GTextPane();
        pane.setEditorKit(new HTMLEditorKit());
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.setText(html);
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        return pane;
    }

    /**
     * Called once at start-up, before any HTML pane is made: loads the HTML editor kit's style sheet
     * on this thread, so that the first HTML pane made later does not load it on the event thread
     * while another thread does the same.
     */
    public static synchronized void initializeWorkAroundJavaBug6406218() {
        if (!workAroundInitialized) {
            new HTMLEditorKit().getStyleSheet();
            workAroundInitialized = true;
        }
    }
}
