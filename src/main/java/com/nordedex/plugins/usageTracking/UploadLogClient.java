/*
 * Sends one usage log file to a SOAP web service through a JAX-WS port. Each upload builds a fresh
 * port from the fixed service address and name, sets a 16 KB streaming chunk size, applies connect
 * and request timeouts, and then passes the file's name and its contents as an attachment.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.plugins.usageTracking.webclient.UploadLogReceiver;
import com.nordedex.plugins.usageTracking.webclient.UploadLogReceiverService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import unnamed.UsageLogFiles;

/**
 * client that sends the usage log data to the server
 *
 */
public class UploadLogClient {

    /**
     * Parsed once at class load; a malformed address makes class initialization fail with
     * IllegalStateException.
     */
    private static final URL UPLOAD_URL;

    static {
        try {
            UPLOAD_URL = new URL("http://usage.example/UploadLogReceiver/services/UploadLogReceiver?wsdl");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private UploadLogClient() {
    }

    private static final QName SERVICE_QNAME = new QName("http://usagetracking.servlet.nordedex.com/", "UploadLogReceiverService");

    private static UploadLogReceiver getPort() {
        UploadLogReceiver port = new UploadLogReceiverService(UPLOAD_URL, SERVICE_QNAME).
                getUploadLogReceiverPort();
        BindingProvider bindingProvider = (BindingProvider) port;
        Map<String,Object> requestContext = bindingProvider.getRequestContext();
        // JAX-WS RI property that streams the request in 16,384-byte HTTP chunks instead of
        // buffering the whole file.
        requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 16 * 1024);
        
        return port;
    }

    public static void uploadLog(UsageLogFiles.LogFileWrapper wrapper) throws WebServiceException {
       // A timeout of 0 means no timeout, so this call can block until the server answers or the
       // connection fails.
       uploadLogWithTimeout(wrapper, 0);
    }

    public static void uploadLogWithTimeout(UsageLogFiles.LogFileWrapper wrapper, int timeoutMillis) throws WebServiceException {
        UploadLogReceiver port = getPort();
        BindingProvider bindingProvider = (BindingProvider) port;
        Map<String,Object> requestContext = bindingProvider.getRequestContext();
        requestContext.put("com.sun.xml.ws.connect.timeout", timeoutMillis);
        requestContext.put("com.sun.xml.ws.request.timeout", timeoutMillis);

        DataHandler dataHandler = new DataHandler(new FileDataSource(wrapper.getFile()));
        // Failures surface as WebServiceException, which uploadLogFile treats as a failed upload.
        port.uploadLogFile(wrapper.getFile().getName(), dataHandler);
    }
}
