package com.nordedex.utilities;

import java.util.regex.Pattern;

/**
 * Text helpers for showing text in the user interface.
 */
public class TextUtilities {
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>|</p>");
    private static final int TOOL_TIP_LINE_LENGTH = 80;

    /** The HTML as plain text: line breaks kept as new lines, other tags removed and entities decoded. */
    public static String stripHtml(String html) {
        if (html == null) {
            return null;
        }
        String text = LINE_BREAK_TAG.matcher(html).replaceAll("\n");
        text = HTML_TAG.matcher(text).replaceAll("");
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * A description as HTML for a tool tip: plain text is escaped and wrapped at about 80 characters per line;
     * text that is already HTML is kept. Null gives null.
     */
    public static String formatDescription(String description) {
        if (description == null || description.trim().isEmpty()) {
            return description;
        }
        if (description.trim().toLowerCase().startsWith("<html>")) {
            return description;
        }
        StringBuilder html = new StringBuilder("<html>");
        int lineLength = 0;
        for (String word : description.trim().split("\\s+")) {
            if (lineLength > 0 && lineLength + word.length() + 1 > TOOL_TIP_LINE_LENGTH) {
                html.append("<br>");
                lineLength = 0;
            } else if (lineLength > 0) {
                html.append(' ');
                lineLength++;
            }
            html.append(word.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            lineLength += word.length();
        }
        return html.append("</html>").toString();
    }
}
