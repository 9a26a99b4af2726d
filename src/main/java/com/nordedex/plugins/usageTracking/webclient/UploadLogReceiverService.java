/*
 * JAX-WS client entry point for the log-upload receiver. A static block resolves the WSDL location
 * once per class load, the no-argument constructor pairs that location with the service's
 * qualified name, and the port getters ask the underlying Service for a proxy typed as
 * UploadLogReceiver for the UploadLogReceiverPort endpoint. Callers who need another WSDL location
 * can use the two-argument constructor instead.
 */
package com.nordedex.plugins.usageTracking.webclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "UploadLogReceiverService", targetNamespace = "http://usagetracking.servlet.nordedex.com/", wsdlLocation = "http://usagereceiver.example:8080/UploadLogReceiver/services/UploadLogReceiver?wsdl")
public class UploadLogReceiverService
        extends Service {

    /**
     * Assigned exactly once in the static block and left null if URL construction throws; the
     * no-argument constructor then passes that null straight to Service.
     */
    private final static URL wsdlLocationUrl;

    private static final Logger logger = Logger.getLogger(UploadLogReceiverService.class.getName());

    static {
        URL url = null;
        String wsdlLocation = "http://usage.vendor.example/UploadLogReceiver/services/UploadLogReceiver?wsdl";
        try {
            // The location string is absolute, so it replaces this base when combined and the
            // class's own directory only matters for relative locations.
            final URL baseUrl = UploadLogReceiverService.class.getResource(".");
            url = new URL(baseUrl, wsdlLocation);
        } catch (MalformedURLException e) {
            logger.log(Level.WARNING, "Failed to create URL for the wsdl Location: '" + wsdlLocation + "', retrying as a local file", e);
        }
        // A single assignment after the try keeps the final field definitely assigned on both the
        // success and the failure path.
        wsdlLocationUrl = url;
    }

    public UploadLogReceiverService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public UploadLogReceiverService() {
        super(wsdlLocationUrl, new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverService"));
    }

    /**
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort() {
        // A new QName is built on each call; the port name must match the endpoint declared in the
        // WSDL for the proxy to be created.
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class);
    }

    /**
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.
     *                 Supported features not in the <code>features</code> parameter will have their default
     *                 values.
     * @return returns UploadLogReceiver
     */
    @WebEndpoint(name = "UploadLogReceiverPort")
    public UploadLogReceiver getUploadLogReceiverPort(WebServiceFeature... features) {
        // Same endpoint as the no-argument getter, with the given features applied to the returned
        // proxy.
        return super.getPort(new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverPort"), UploadLogReceiver.class, features);
    }

}
