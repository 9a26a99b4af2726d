package com.nordedex.iseek.gui;

import javax.swing.*;
import java.awt.*;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/** Small labels for the status area that show the memory in use, refreshed every two seconds. */
public class MemoryMonitor {
    private static final long MB = 1024 * 1024;

    private MemoryMonitor() {
    }

    /**
     * A label showing the Java memory in use out of the most it may use, or with swap the operating
     * system's swap space in use.
     */
    public static JComponent createPanel(Font font, final boolean swap) {
        final JLabel label = new JLabel();
        if (font != null) {
            label.setFont(font);
        }
        Runnable update = () -> label.setText(swap ? swapText() : memoryText());
        update.run();
        Timer timer = new Timer(2000, e -> update.run());
        timer.setRepeats(true);
        label.addHierarchyListener(e -> {
            if (label.isShowing()) {
                timer.start();
            } else {
                timer.stop();
            }
        });
        return label;
    }

    static String memoryText() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        return "Memory: " + used + " MB of " + runtime.maxMemory() / MB + " MB";
    }

    static String swapText() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            long total = sun.getTotalSwapSpaceSize() / MB;
            long used = total - sun.getFreeSwapSpaceSize() / MB;
            return "Swap: " + used + " MB of " + total + " MB";
        }
        return "Swap: unknown";
    }
}
