package com.nordedex.iseek.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Identifies a running copy of the program to the other copies on the network.
 */
public final class LicenseHostId {
    private static final String instanceId = UUID.randomUUID().toString();

    private LicenseHostId() {
    }

    /**
     * @param licensedToComputer true when the licence belongs to a computer: all copies on one computer then share
     *                           the computer's name as id (they count as one); otherwise each copy has its own id
     * @return the id, without ':' characters
     */
    public static String getHostId(boolean licensedToComputer) {
        String id;
        if (licensedToComputer) {
            try {
                id = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                id = System.getProperty("user.name") + "-" + instanceId;
            }
        } else {
            id = instanceId;
        }
        return id.replace(':', '_');
    }
}
