package com.nordedex.geneious.privateApi;

/**
 * Facts about how the program is running, and file-name encoding, for the program's own parts. The running
 * program installs its implementation with {@link PrivateApiUtilitiesImplementation#setImplementation()}.
 */
public abstract class PrivateApiUtilities {
    private static volatile PrivateApiUtilities implementation;

    static void setImplementation(PrivateApiUtilities newImplementation) {
        implementation = newImplementation;
    }

    private static PrivateApiUtilities get() {
        PrivateApiUtilities current = implementation;
        if (current == null) {
            current = new PrivateApiUtilitiesImplementation();
            implementation = current;
        }
        return current;
    }

    /**
     * @return whether this is an installed build (rather than a run from the development tree)
     */
    public static boolean isRunningFromADistribution() {
        return get()._isRunningFromADistribution();
    }

    /**
     * @return whether the program runs inside a web server rather than as a desktop or command-line program
     */
    public static boolean isRunningFromServlet() {
        return get()._isRunningFromServlet();
    }

    public static boolean isLinuxDistroSupported() {
        return get()._isLinuxDistroSupported();
    }

    /**
     * Escapes the characters a file name can't hold (and the escape character '_') as '_' followed by two hex digits.
     */
    public static String fileNameEncode(String name) {
        return get()._fileNameEncode(name);
    }

    public static String fileNameDecode(String encoded) {
        return get()._fileNameDecode(encoded);
    }

    protected abstract boolean _isRunningFromADistribution();

    protected abstract boolean _isRunningFromServlet();

    protected abstract boolean _isLinuxDistroSupported();

    protected abstract String _fileNameEncode(String name);

    protected abstract String _fileNameDecode(String encoded);
}
