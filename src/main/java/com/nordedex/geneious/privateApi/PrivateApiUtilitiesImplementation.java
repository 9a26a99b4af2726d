package com.nordedex.geneious.privateApi;

import java.io.File;

/**
 * The implementation of {@link PrivateApiUtilities} for the running program.
 * <ul>
 * <li>an installed build is one started by its installer's launcher, which sets the system property "install4j.appDir"
 * (or "geneious.distribution" set to true);</li>
 * <li>a run inside a web server sets the system property "geneious.servlet" to true;</li>
 * <li>a Linux distribution is supported when it describes itself in /etc/os-release (any other system counts as supported).</li>
 * </ul>
 */
public class PrivateApiUtilitiesImplementation extends PrivateApiUtilities {
    private static final String ENCODED = "_/\\:%+\u0000";

    public static void setImplementation() {
        PrivateApiUtilities.setImplementation(new PrivateApiUtilitiesImplementation());
    }

    @Override
    protected boolean _isRunningFromADistribution() {
        return System.getProperty("install4j.appDir") != null || Boolean.getBoolean("geneious.distribution");
    }

    @Override
    protected boolean _isRunningFromServlet() {
        return Boolean.getBoolean("geneious.servlet");
    }

    @Override
    protected boolean _isLinuxDistroSupported() {
        if (!System.getProperty("os.name", "").toLowerCase().contains("linux")) {
            return true;
        }
        return new File("/etc/os-release").isFile();
    }

    @Override
    protected String _fileNameEncode(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (ENCODED.indexOf(c) >= 0 || c < 0x20) {
                builder.append('_').append(String.format("%02X", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    protected String _fileNameDecode(String encoded) {
        StringBuilder builder = new StringBuilder(encoded.length());
        int i = 0;
        while (i < encoded.length()) {
            char c = encoded.charAt(i);
            if (c == '_' && i + 3 <= encoded.length() && isHex(encoded.charAt(i + 1)) && isHex(encoded.charAt(i + 2))) {
                char decoded = (char) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
                if (ENCODED.indexOf(decoded) >= 0 || decoded < 0x20) {
                    builder.append(decoded);
                    i += 3;
                    continue;
                }
            }
            builder.append(c);
            i++;
        }
        return builder.toString();
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }
}
