package com.nordedex.core.documents;

import java.util.AbstractList;

/**
 * The text of one string field for the search index: every piece added is joined by a space.
 * As a list it holds one element, the joined text, once {@link #finish()} has run.
 */
public class StringIndexValue extends AbstractList<Object> {
    private StringBuilder builder = new StringBuilder();
    private String text;

    public void addText(String piece) {
        if (text != null) {
            throw new IllegalStateException("already finished");
        }
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(piece);
    }

    public void finish() {
        if (text == null) {
            text = builder.toString();
            builder = null;
        }
    }

    @Override
    public Object get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("" + index);
        }
        finish();
        return text;
    }

    @Override
    public int size() {
        return 1;
    }
}
