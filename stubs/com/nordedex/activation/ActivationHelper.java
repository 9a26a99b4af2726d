// Stand-in for the activation client's ActivationHelper (com.nordedex.activation): installs the FlexNet
// licensing service. This stand-in ALWAYS REFUSES: no service is installed and installing fails.
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public final class ActivationHelper {
    private ActivationHelper() {
    }

    public static boolean isServiceInstalled() {
        return false;
    }

    /**
     * @throws DocumentOperationException always: the service installer is not available
     */
    public static void installService(String serviceName) throws DocumentOperationException {
        throw new DocumentOperationException("The licensing service installer (" + serviceName + ") is not available.");
    }
}
