package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import jebl.evolution.sequences.SequenceType;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

/**
 * Program-wide helpers: checks of the event dispatch thread (handing work to it is ThreadUtilities' job), the
 * program's clipboard, the platform and the Java VM it runs in, and a few text helpers.
 */
public class EdtUtilities {

    /** Flavor of a single sequence document copied to the clipboard. */
    public static final DataFlavor SEQUENCE_DOCUMENT_FLAVOR = new DataFlavor(SequenceDocument.class, "Sequence document");

    /** A condition on a number, for {@link #findThreshold}. */
    public interface DoubleCondition {
        boolean isSatisfied(double value);
    }

    private static final String MACHINE_ID_KEY = "machineId";
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final String NUCLEOTIDE_LETTERS = "ACGTUNRYKMSWBDHV-";
    private static final String AMINO_ACID_LETTERS = "ACDEFGHIKLMNPQRSTVWYBZX*-";

    private static volatile boolean storeDocumentHistory = true;
    private static volatile boolean shouldTryCreateActiveLinks = true;
    private static volatile boolean initialized = false;
    private static Transferable storedTransferable = null;

    // ---------------------------------------------------------------- event dispatch thread

    public static boolean isEdt() {
        return SwingUtilities.isEventDispatchThread();
    }

    /** Reports (and with assertions enabled, fails) a call made off the event dispatch thread. */
    public static void assertEventDispatchThread() {
        if (!isEdt()) {
            threadViolation("must be called on the event dispatch thread");
        }
    }

    /** Reports (and with assertions enabled, fails) a call made on the event dispatch thread. */
    public static void assertNotEventDispatchThread() {
        if (isEdt()) {
            threadViolation("must not be called on the event dispatch thread");
        }
    }

    private static void threadViolation(String message) {
        IllegalStateException e = new IllegalStateException("This method " + message + " (called on " + Thread.currentThread().getName() + ")");
        if (EdtUtilities.class.desiredAssertionStatus()) {
            throw e;
        }
        e.printStackTrace();
    }

    /** Waits until the event dispatch thread has run everything queued before this call. */
    public static void waitForEdt() {
        if (isEdt()) {
            return;
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** Loads the window toolkit once (when there is a display), so its first use later is quick. */
    public static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (!GraphicsEnvironment.isHeadless()) {
            Toolkit.getDefaultToolkit();
        }
    }

    /**
     * True when no new background work (deleted items tracking, periodic checks) may start: once the Java VM is
     * shutting down. Headless runs and tests have their own checks ({@link Geneious#isHeadless},
     * {@link TestGeneious#isRunningTest}).
     */
    public static boolean isDisabled() {
        return com.nordedex.geneious.publicapi.utilities.SystemUtilities.isSystemShuttingDown();
    }

    // ---------------------------------------------------------------- settings held here

    public static void setStoreDocumentHistory(boolean store) {
        storeDocumentHistory = store;
    }

    /** Whether documents keep a history of their changes and the operations that made them. */
    public static boolean isHistoryEnabled() {
        return storeDocumentHistory;
    }

    public static void setShouldTryCreateActiveLinks(boolean should) {
        shouldTryCreateActiveLinks = should;
    }

    // ---------------------------------------------------------------- clipboard

    /**
     * Puts the content on the clipboard: it is kept for the program's own paste, and handed to the system clipboard
     * when there is one. Content larger than memory allows is refused with a message.
     *
     * @param dataSize the content's size in bytes (0 when small)
     * @param description what is being copied, for the message
     */
    public static void copyToClipboard(Transferable transferable, long dataSize, String description) {
        if (dataSize > 0 && isTooLargeToProcess(dataSize, "copy " + (description == null || description.isEmpty() ? "this" : description))) {
            return;
        }
        synchronized (EdtUtilities.class) {
            storedTransferable = transferable;
        }
        Clipboard clipboard = getSystemClipboard();
        if (clipboard != null) {
            try {
                clipboard.setContents(transferable, null);
            } catch (IllegalStateException e) {
                // the system clipboard is busy; the program's own copy is kept
            }
        }
    }

    /** The program's copied content if it offers the flavor, otherwise null. */
    public static synchronized Transferable getStoredTransferable(DataFlavor flavor) {
        return storedTransferable != null && storedTransferable.isDataFlavorSupported(flavor) ? storedTransferable : null;
    }

    /** The sequence in the program's copied content, or null. */
    public static SequenceDocument getStoredSequence() {
        Transferable transferable = getStoredTransferable(SEQUENCE_DOCUMENT_FLAVOR);
        return (SequenceDocument) getData(transferable, SEQUENCE_DOCUMENT_FLAVOR);
    }

    /** The text of the clipboard (the system's when there is one, else the program's own), or null. */
    public static String getStoredText() {
        String text = getClipboardText();
        if (text == null) {
            text = (String) getData(getStoredTransferable(DataFlavor.stringFlavor), DataFlavor.stringFlavor);
        }
        return text;
    }

    /** The system clipboard's content, or the program's own when there is no system clipboard. */
    public static Transferable getClipboardTransferable() {
        Clipboard clipboard = getSystemClipboard();
        if (clipboard == null) {
            synchronized (EdtUtilities.class) {
                return storedTransferable;
            }
        }
        try {
            return clipboard.getContents(null);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static String getClipboardText() {
        Transferable contents = getClipboardTransferable();
        if (contents == null || !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            return null;
        }
        return (String) getData(contents, DataFlavor.stringFlavor);
    }

    private static Object getData(Transferable transferable, DataFlavor flavor) {
        if (transferable == null) {
            return null;
        }
        try {
            return transferable.getTransferData(flavor);
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Clipboard getSystemClipboard() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (HeadlessException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * True when data of this size can't be handled with the memory left (more than half the free heap); the user is
     * told so unless the program runs without a display.
     *
     * @param action what would be done, e.g. "sort these documents"
     */
    public static boolean isTooLargeToProcess(long sizeInBytes, String action) {
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        if (sizeInBytes <= available / 2) {
            return false;
        }
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, "There is not enough memory to " + action + ".\n"
                    + "Increase the maximum memory in Preferences or select less data.", "Not Enough Memory", JOptionPane.WARNING_MESSAGE);
        }
        return true;
    }

    // ---------------------------------------------------------------- platform and VM

    public static Utils.Platform getPlatform() {
        return Utils.Platform.current();
    }

    /** The path of the java program of the VM running now. */
    public static String getJavaExecutable() {
        String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        return bin + (getPlatform() == Utils.Platform.Windows ? "java.exe" : "java");
    }

    /** The options this VM was started with (e.g. -Xmx1000M, -Dname=value). */
    public static List<String> getVmArguments() {
        return new ArrayList<String>(ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    /**
     * The options a child VM started by the launcher inherits from it: this VM's options without debugging agents.
     */
    public static List<String> getBaseVmArgs() {
        List<String> result = new ArrayList<String>();
        for (String argument : getVmArguments()) {
            if (argument.startsWith("-agentlib") || argument.startsWith("-javaagent") || argument.startsWith("-Xdebug")
                    || argument.startsWith("-Xrunjdwp") || argument.startsWith("-agentpath")) {
                continue;
            }
            result.add(argument);
        }
        return result;
    }

    /** The physical memory of the computer in bytes. */
    public static long getSystemMemory() throws Utils.CantGetSystemMemoryException {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            long total = ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize();
            if (total > 0) {
                return total;
            }
        }
        throw new Utils.CantGetSystemMemoryException("The amount of physical memory is not available on this system");
    }

    /**
     * Finds where a condition that is false below some threshold and true from it on changes, to within
     * {@code precision}, by halving the interval.
     *
     * @param initialGuess the first value to try, or a negative number to start in the middle
     * @param returnSatisfying return the smallest value found that satisfies the condition, otherwise the largest
     *                         value found that does not
     * @throws Utils.ResultLiesOutOfBoundsException when the condition already holds at the lower bound or still
     *                                              fails at the upper bound
     */
    public static double findThreshold(double lowerBound, double upperBound, double initialGuess, double precision,
                                       boolean returnSatisfying, DoubleCondition condition) throws Utils.ResultLiesOutOfBoundsException {
        if (condition.isSatisfied(lowerBound)) {
            throw new Utils.ResultLiesOutOfBoundsException("The condition holds already at the lower bound " + lowerBound);
        }
        if (!condition.isSatisfied(upperBound)) {
            throw new Utils.ResultLiesOutOfBoundsException("The condition does not hold at the upper bound " + upperBound);
        }
        double low = lowerBound;
        double high = upperBound;
        double next = initialGuess > low && initialGuess < high ? initialGuess : (low + high) / 2;
        while (high - low > precision) {
            if (condition.isSatisfied(next)) {
                high = next;
            } else {
                low = next;
            }
            next = (low + high) / 2;
        }
        return returnSatisfying ? high : low;
    }

    /**
     * An identifier of this computer (of this user's settings on it), made once at random and kept in the
     * preferences.
     */
    public static String getMachineId() {
        Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(EdtUtilities.class);
        String id = preferences.get(MACHINE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.put(MACHINE_ID_KEY, id);
        }
        return id;
    }

    /**
     * Copies what the program writes to System.out and System.err into output.log in the temp folder of the data
     * location as well.
     */
    public static void redirectOutput() {
        try {
            File folder = GeneiousDirectories.getTempDirectory();
            final OutputStream log = new FileOutputStream(new File(folder, "output.log"), true);
            System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
            System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
        } catch (IOException e) {
            System.err.println("Could not redirect output to a log file: " + e.getMessage());
        }
    }

    private static class TeeOutputStream extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        TeeOutputStream(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        public void write(int b) throws IOException {
            first.write(b);
            second.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }

        public void flush() throws IOException {
            first.flush();
            second.flush();
        }
    }

    // ---------------------------------------------------------------- text

    /** Splits the text where the pattern matches, leaving out empty pieces (e.g. from leading spaces). */
    public static List<String> split(Pattern pattern, String text) {
        List<String> result = new ArrayList<String>();
        for (String piece : pattern.split(text)) {
            if (!piece.isEmpty()) {
                result.add(piece);
            }
        }
        return result;
    }

    /** The first index at which any of the strings occurs in the text, or -1. */
    public static int indexOfAny(String text, String[] strings) {
        int best = -1;
        for (String s : strings) {
            int index = text.indexOf(s);
            if (index >= 0 && (best < 0 || index < best)) {
                best = index;
            }
        }
        return best;
    }

    /** The label as plain text on one line: HTML tags removed and runs of white space made one space. */
    public static String toDisplayText(String label) {
        if (label == null) {
            return "";
        }
        String text = HTML_TAG.matcher(label).replaceAll(" ");
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return WHITESPACE.matcher(text).replaceAll(" ").trim();
    }

    /**
     * @return null when the text is a port number (0 to 9000), otherwise why it is not
     */
    public static String validatePort(String port) {
        if (port == null || port.trim().isEmpty()) {
            return "No port given";
        }
        try {
            int value = Integer.parseInt(port.trim());
            if (value < 0 || value > 9000) {
                return "The port must be between 0 and 9000";
            }
            return null;
        } catch (NumberFormatException e) {
            return "The port must be a whole number";
        }
    }

    private static final long[] UNIT_MILLIS = {1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L,
            7 * 24 * 60 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L, 365 * 24 * 60 * 60 * 1000L};
    private static final String[] UNIT_NAMES = {"second", "minute", "hour", "day", "week", "month", "year"};

    /**
     * The time from now until the date in words, e.g. "2 weeks, 3 days".
     *
     * @param largestUnit the largest unit used: 0 seconds, 1 minutes, 2 hours, 3 days, 4 weeks, 5 months, 6 years
     * @param maxParts how many units at most are shown, largest first
     */
    public static String formatTimeUntil(Date date, int largestUnit, int maxParts) {
        long remaining = Math.abs(date.getTime() - System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        int parts = 0;
        for (int unit = Math.min(largestUnit, UNIT_MILLIS.length - 1); unit >= 0 && parts < maxParts; unit--) {
            long count = remaining / UNIT_MILLIS[unit];
            if (count == 0 && (parts == 0 || unit > 0)) {
                if (parts > 0) {
                    break;
                }
                continue;
            }
            remaining -= count * UNIT_MILLIS[unit];
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(count).append(' ').append(UNIT_NAMES[unit]).append(count == 1 ? "" : "s");
            parts++;
        }
        return builder.length() == 0 ? "0 seconds" : builder.toString();
    }

    /**
     * Guesses what kind of sequence the text is: NUCLEOTIDE when every letter is a nucleotide code, AMINO_ACID when
     * every letter is an amino acid code, otherwise null (also for text without letters).
     */
    public static SequenceType getSequenceType(String text) {
        if (text == null) {
            return null;
        }
        String residues = WHITESPACE.matcher(text).replaceAll("").toUpperCase(Locale.ENGLISH);
        if (residues.isEmpty()) {
            return null;
        }
        boolean nucleotide = true;
        boolean aminoAcid = true;
        boolean anyLetter = false;
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            anyLetter |= Character.isLetter(c);
            nucleotide &= NUCLEOTIDE_LETTERS.indexOf(c) >= 0;
            aminoAcid &= AMINO_ACID_LETTERS.indexOf(c) >= 0;
        }
        if (!anyLetter) {
            return null;
        }
        return nucleotide ? SequenceType.NUCLEOTIDE : aminoAcid ? SequenceType.AMINO_ACID : null;
    }
}
