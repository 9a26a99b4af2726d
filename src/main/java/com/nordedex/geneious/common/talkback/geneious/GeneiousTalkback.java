/*
 * Builds a plain-text problem report through the shared INSTANCE's ReportGenerator. The report
 * starts with product, Java, OS and memory facts, then the error's stack trace when one is given,
 * then the stack of every live thread. Threads named in the tracked list of TalkbackEvents come
 * first, in that list's order, and the rest follow.
 */
package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.ProductInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Builds problem reports of the desktop program: product, Java and memory facts and the stack of every thread
 * (tracked threads first).
 */
public class GeneiousTalkback {

    public static final GeneiousTalkback INSTANCE = new GeneiousTalkback();

    private final ReportGenerator reportGenerator = new ReportGenerator();

    public ReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    public static class Report {
        public final String text;

        Report(String text) {
            this.text = text;
        }
    }

    public static class ReportGenerator {
        /**
         * @param error the error being reported, or null for a report of the program's state only
         */
        public Report generateReport(Throwable error) {
            StringBuilder text = new StringBuilder();
            Runtime runtime = Runtime.getRuntime();
            text.append(ProductInfo.getNameAndVersion(true)).append(" build ").append(ProductInfo.getBuildNumber()).append('\n');
            text.append("Java ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")\n");
            text.append("OS ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch")).append('\n');
            // Both figures are divided by 1024 twice with integer division, so they round down to
            // whole MiB: a 536870912-byte maximum prints as 512.
            text.append("Memory: max ").append(runtime.maxMemory() / 1024 / 1024).append(" MiB, used ")
                    .append((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024).append(" MiB\n");
            if (error != null) {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                text.append("\nError:\n").append(trace);
            }
            // One snapshot serves both passes below, so every thread is listed from the same
            // capture.
            Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
            text.append("\nThreads:\n");
            // The outer loop runs over names, which keeps the tracked order; every thread sharing
            // a tracked name is printed.
            for (String tracked : TalkbackEvents.getTrackedEvents()) {
                for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                    if (entry.getKey().getName().equals(tracked)) {
                        appendThread(text, entry.getKey(), entry.getValue());
                    }
                }
            }
            // This pass adds only threads whose names are not in the tracked list, in the map's
            // iteration order.
            for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                if (!TalkbackEvents.getTrackedEvents().contains(entry.getKey().getName())) {
                    appendThread(text, entry.getKey(), entry.getValue());
                }
            }
            return new Report(text.toString());
        }

        /**
         * Writes the quoted name and state, one tab-indented "at" line per frame, and a blank line
         * to separate it from the next thread.
         */
        private static void appendThread(StringBuilder text, Thread thread, StackTraceElement[] stack) {
            text.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : stack) {
                text.append("\tat ").append(element).append('\n');
            }
            text.append('\n');
        }
    }
}
