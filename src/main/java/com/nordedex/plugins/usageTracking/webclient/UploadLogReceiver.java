package com.nordedex.plugins.usageTracking.webclient;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The usage log receiver's web service interface (SOAP, document/literal wrapped): one operation that takes a
 * log file's name and content (see {@link UploadLogFile}) and returns the receiver's answer
 * (see {@link UploadLogFileResponse}).
 */
@WebService(name = "UploadLogReceiver", targetNamespace = "http://usagetracking.servlet.nordedex.com/")
@XmlSeeAlso({ObjectFactory.class})
public interface UploadLogReceiver {

    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "uploadLogFile", targetNamespace = "http://usagetracking.servlet.nordedex.com/",
            className = "com.nordedex.plugins.usageTracking.webclient.UploadLogFile")
    @ResponseWrapper(localName = "uploadLogFileResponse", targetNamespace = "http://usagetracking.servlet.nordedex.com/",
            className = "com.nordedex.plugins.usageTracking.webclient.UploadLogFileResponse")
    String uploadLogFile(@WebParam(name = "fileName", targetNamespace = "") String fileName,
                         @WebParam(name = "data", targetNamespace = "") DataHandler data);
}
