package com.nordedex.iseek.license;

import com.macrovision.flexlm.Feature;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.LicenseSource;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

/**
 * Floating licences from a FlexNet licence server: the server to use, and the queue for a licence when the
 * server has none free.
 */
public final class FlexNetQueue {
    public enum QueuingState {
        /** Not waiting for a licence. */
        NotQueuing,
        /** In the server's queue. */
        Queuing,
        /** The queued licence was checked out and waits to be taken. */
        CheckedOut
    }

    private static String serverName;
    private static String serverPort;
    private static QueuingState state = QueuingState.NotQueuing;
    private static LicenseContext queuedLicense;

    public static synchronized void setServer(String host, String port) {
        serverName = host;
        serverPort = port;
    }

    public static synchronized String getServerName() {
        return serverName;
    }

    public static synchronized String getServerPort() {
        return serverPort;
    }

    /** @return the server in FlexNet's "port@host" form */
    public static synchronized String getCommServer() {
        return serverPort + "@" + serverName;
    }

    public static synchronized QueuingState getQueuingState() {
        return state;
    }

    public static synchronized boolean isQueuingFor(String host, String port) {
        return state != QueuingState.NotQueuing && host != null && host.equals(serverName) && port != null && port.equals(serverPort);
    }

    /**
     * @return the licence checked out while queuing (after which the queue is left), or null if none is ready
     */
    public static synchronized LicenseContext takeQueuedLicense() {
        if (state != QueuingState.CheckedOut) {
            return null;
        }
        LicenseContext license = queuedLicense;
        queuedLicense = null;
        state = QueuingState.NotQueuing;
        return license;
    }

    /**
     * Checks a floating licence out from the server set with {@link #setServer}.
     * @param question whether the user may be asked questions
     * @param queueIfNoneFree whether to join the server's queue when no licence is free
     * @return the licence, or null when no server is set or the server gives none
     * @throws ActiveFlexNetLicenseInformation.QueuingException when the request was put in the server's queue
     */
    public LicenseContext fetchLicense(boolean question, ApplicationActivationType type, boolean queueIfNoneFree) throws ActiveFlexNetLicenseInformation.QueuingException {
        String host;
        String port;
        synchronized (FlexNetQueue.class) {
            host = serverName;
            port = serverPort;
        }
        if (host == null || port == null) {
            return null;
        }
        LicenseSource source = new LicenseSource(host, port);
        try {
            FeatureSpecifier specifier = type.findDefaultFeature(source);
            Feature feature = source.checkOut(specifier);
            LicenseContext license = new LicenseContext(new LicenseSource2(), new ActiveFlexNetLicenseInformation(feature, source, true, false));
            synchronized (FlexNetQueue.class) {
                state = QueuingState.NotQueuing;
            }
            return license;
        } catch (FlexlmException e) {
            unnamed.DebugLog.info("No license from server " + port + "@" + host + ": " + e.getBasicMessage());
            return null;
        } catch (LicenseApiConnection.TimeoutException e) {
            unnamed.DebugLog.info("License server " + port + "@" + host + " did not answer: " + e.getMessage());
            return null;
        } catch (InvalidLicenseException e) {
            unnamed.DebugLog.warn("License from server " + port + "@" + host + " can't be used: " + e.getMessage());
            return null;
        }
    }
}
