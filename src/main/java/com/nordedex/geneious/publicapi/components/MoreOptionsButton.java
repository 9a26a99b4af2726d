package com.nordedex.geneious.publicapi.components;

import javax.swing.*;

/**
 * A button that switches between showing more and fewer options. Each press flips its state and its
 * label between the "more" and the "fewer" text, with a right or down arrow.
 */
public class MoreOptionsButton extends JButton {
    private String moreText = "More Options";
    private String fewerText = "Fewer Options";
    private boolean showingMore;
    private final boolean showArrow;

    /**
     * @param showArrow   whether an arrow shows the state
     * @param showingMore the starting state
     */
    public MoreOptionsButton(boolean showArrow, boolean showingMore) {
        this.showArrow = showArrow;
        this.showingMore = showingMore;
        setFocusable(false);
        addActionListener(e -> {
            this.showingMore = !this.showingMore;
            updateText();
        });
        updateText();
    }

    /** Sets the labels for the two states (empty strings for an arrow-only button). */
    public void setText(String moreText, String fewerText) {
        this.moreText = moreText;
        this.fewerText = fewerText;
        updateText();
    }

    public void setShowingMore(boolean showingMore) {
        this.showingMore = showingMore;
        updateText();
    }

    private void updateText() {
        String text = showingMore ? fewerText : moreText;
        String arrow = showArrow ? (showingMore ? "\u25BE" : "\u25B8") : "";
        super.setText(text == null || text.isEmpty() ? arrow : (arrow.isEmpty() ? text : arrow + " " + text));
    }
}
