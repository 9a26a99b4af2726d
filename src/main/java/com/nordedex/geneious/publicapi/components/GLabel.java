package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/**
 * The program's label. With wrap true the text wraps over several lines (it is shown as HTML),
 * so long explanations fit the width they are given.
 */
public class GLabel extends JLabel {
    public GLabel() {
    }

    public GLabel(String text) {
        super(text);
    }

    public GLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public GLabel(String text, boolean wrap) {
        super(wrap ? toWrappingHtml(text) : text);
    }

    public GLabel(Icon icon) {
        super(icon);
    }

    static String toWrappingHtml(String text) {
        if (text == null || text.toLowerCase().startsWith("<html>")) {
            return text;
        }
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return "<html>" + escaped + "</html>";
    }
}
