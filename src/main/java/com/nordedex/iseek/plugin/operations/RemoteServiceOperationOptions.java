/*
 * Bundles operation location options and, when given, the operation's own options as child pages,
 * together with a writable database service for results. toXML stores that service only as its
 * unique id in an attribute. The XML constructor resolves the id back through PluginUtilities and
 * keeps the service only if it is writable.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import org.jdom.Element;

public class RemoteServiceOperationOptions extends Options {
    private static final String LOCATION_OPTIONS_KEY = "locationOptions";
    private static final String OPERATION_OPTIONS_KEY = "operationOptions";
    /**
     * Held as a plain field, not as an option, which is why toXML and the XML constructor handle
     * it themselves.
     */
    private WritableDatabaseService resultsService;

    RemoteServiceOperationOptions(OperationLocationOptions locationOptions, Options operationOptions, WritableDatabaseService resultsService) {
        super(OperationRegistry.class);
        this.resultsService = resultsService;
        addChildOptions(LOCATION_OPTIONS_KEY, "", "", locationOptions);
        // Operation options are optional; without them getOperationOptions returns null.
        if (operationOptions != null) {
            addChildOptions(OPERATION_OPTIONS_KEY, "", "", operationOptions);
        }
    }

    public WritableDatabaseService getResultsService() {
        return resultsService;
    }

    /**
     * Returns null when there is no location page; otherwise it casts the stored page.
     */
    public OperationLocationOptions getLocationOptions() {
        Options locationOptions = getChildOptions().get(LOCATION_OPTIONS_KEY);
        return locationOptions != null ? (OperationLocationOptions) locationOptions : null;
    }

    public Options getOperationOptions() {
        return getChildOptions().get(OPERATION_OPTIONS_KEY);
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // The results service is saved by its unique id, when one is set.
        if (resultsService != null) {
            element.setAttribute(RESULTS_FOLDER_KEY, resultsService.getUniqueID());
        }
        return element;
    }

    /**
     * Attribute name shared by toXML and the XML constructor.
     */
    private static final String RESULTS_FOLDER_KEY = "operationResultsFolder";
    public RemoteServiceOperationOptions(Element element) throws XMLSerializationException {
        super(element);
        // If no id was saved, or the saved id does not resolve to a writable database service,
        // resultsService stays null.
        String resultsId = element.getAttributeValue(RESULTS_FOLDER_KEY);
        GeneiousService service = resultsId == null ? null : PluginUtilities.getGeneiousService(resultsId);
        if(service instanceof WritableDatabaseService) {
            resultsService = (WritableDatabaseService)service;
        }
    }
}
