package com.nordedex.plugins.usageTracking.webclient;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.nordedex.plugins.usageTracking.webclient package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Both QNames must match the service's namespace and element names exactly, or the wrapped
     * elements will not bind to the schema.
     */
    private final static QName uploadLogFileQName = new QName("http://usagetracking.servlet.nordedex.com/", "uploadLogFile");
    private final static QName uploadLogFileResponseQName = new QName("http://usagetracking.servlet.nordedex.com/", "uploadLogFileResponse");

    public ObjectFactory() {
    }

    public UploadLogFileResponse createUploadLogFileResponse() {
        return new UploadLogFileResponse();
    }

    public UploadLogFile createUploadLogFile() {
        return new UploadLogFile();
    }

    /**
     * Wraps a value as the global uploadLogFile element. A null scope marks it as globally
     * declared rather than local to a type.
     */
    @XmlElementDecl(namespace = "http://usagetracking.servlet.nordedex.com/", name = "uploadLogFile")
    public JAXBElement<UploadLogFile> createUploadLogFile(UploadLogFile value) {
        return new JAXBElement<UploadLogFile>(uploadLogFileQName, UploadLogFile.class, null, value);
    }

    /**
     * The response wrapper works the same way, under the uploadLogFileResponse name.
     */
    @XmlElementDecl(namespace = "http://usagetracking.servlet.nordedex.com/", name = "uploadLogFileResponse")
    public JAXBElement<UploadLogFileResponse> createUploadLogFileResponse(UploadLogFileResponse value) {
        return new JAXBElement<UploadLogFileResponse>(uploadLogFileResponseQName, UploadLogFileResponse.class, null, value);
    }

}
