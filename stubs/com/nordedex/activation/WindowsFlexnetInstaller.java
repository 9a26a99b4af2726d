// Stand-in for the activation client's WindowsFlexnetInstaller (com.nordedex.activation): installs the FlexNet
// licensing service on Windows. This stand-in ALWAYS REFUSES: nothing is installed and installing fails.
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import jebl.util.ProgressListener;

public final class WindowsFlexnetInstaller {
    private static final WindowsFlexnetInstaller instance = new WindowsFlexnetInstaller();

    private WindowsFlexnetInstaller() {
    }

    public static WindowsFlexnetInstaller getInstance() {
        return instance;
    }

    public boolean isInstalled() {
        return false;
    }

    /**
     * @throws DocumentOperationException always: the installer is not available
     */
    public void install(ProgressListener progressListener) throws DocumentOperationException {
        throw new DocumentOperationException("The licensing service installer is not available.");
    }
}
