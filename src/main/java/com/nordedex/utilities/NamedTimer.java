package com.nordedex.utilities;

import javax.swing.Timer;
import java.awt.event.ActionListener;

/**
 * A Swing timer with a name, so it can be told apart when debugging.
 */
public class NamedTimer extends Timer {
    private final String name;

    public NamedTimer(String name, int delayMillis, ActionListener listener) {
        super(delayMillis, listener);
        this.name = name;
    }

    public String toString() {
        return "NamedTimer " + name;
    }
}
