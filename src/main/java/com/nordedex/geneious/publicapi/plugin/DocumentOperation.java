package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An operation computes new documents (or changes existing ones) from the documents the user selected.
 * A subclass gives at least its action options, help and selection signatures, and overrides one of the
 * performOperation forms; each form falls back on the shorter one.
 */
public abstract class DocumentOperation {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an id unique among all operations; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @return the options shown before the operation runs on the given documents, or null for none
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return getGeneralOptions();
    }

    /**
     * By default the {@link DocumentOperationInput} form when the subclass gives that one, otherwise the form without
     * a selection.
     */
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if (overrides("getOptions", DocumentOperationInput.class)) {
            return getOptions(new DocumentOperationInput(documents).setSequenceSelection(sequenceSelection));
        }
        return getOptions(documents);
    }

    /**
     * By default the form with a sequence selection when the subclass gives that one, otherwise the form with the
     * documents only.
     */
    public Options getOptions(DocumentOperationInput operationInput) throws DocumentOperationException {
        if (overrides("getOptions", SequenceSelection.class, AnnotatedPluginDocument[].class)) {
            return getOptions(operationInput.getSequenceSelection(), operationInput.getInputDocumentsArray());
        }
        return getOptions(operationInput.getInputDocumentsArray());
    }

    /**
     * Whether this operation's class (rather than DocumentOperation) gives the public method, so that the default
     * forms of getOptions pass on to a form the subclass gives and never round in a circle.
     */
    private boolean overrides(String methodName, Class<?>... parameterTypes) {
        try {
            return getClass().getMethod(methodName, parameterTypes).getDeclaringClass() != DocumentOperation.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Options rebuilt for saved option values, for an operation resumed or run again without the user.
     */
    public Options getOptions(Element optionValues, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> allDocuments) throws DocumentOperationException {
        Options options = getOptions(selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocuments.size()]));
        if (options != null && optionValues != null) {
            options.valuesFromXML(optionValues);
        }
        return options;
    }

    /**
     * @return the options independent of any documents (for example for workflows and the command line), or null
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return null;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        throw new DocumentOperationException(getClass().getName() + " does not implement performOperation");
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        return performOperation(annotatedDocuments, progressListener, options);
    }

    /**
     * Runs the operation; every result is handed to the callback.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = performOperation(annotatedDocuments, progressListener, options, sequenceSelection);
        if (results != null) {
            for (AnnotatedPluginDocument result : results) {
                callback.addDocument(result, false, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * @return whether the operation makes new documents (and so needs a destination folder)
     */
    public boolean isDocumentGenerator() {
        return true;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @return the choice of where to run: here (if it can) or on a server that is logged in (available); null when
     * the operation can't run on a server or no server is available
     */
    public OperationLocationOptions getLocationOptions(AnnotatedPluginDocument[] documents) {
        if (!canRunOnGeneiousServer()) {
            return null;
        }
        List<GeneiousService> servers = new ArrayList<GeneiousService>();
        for (GeneiousService server : com.nordedex.geneious.privateApi.plugin.GeneiousServerService.getGeneiousServerServices()) {
            if (server.getStatus() == GeneiousService.ServiceStatus.AVAILABLE) {
                servers.add(server);
            }
        }
        return servers.isEmpty() ? null : new OperationLocationOptions(canRunOnLocalGeneious(), servers);
    }

    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return true;
    }

    public double getFractionOfTimeToSaveResults() {
        return 0.1;
    }

    /**
     * @return a message asking the user to check the order of the selected documents, or null when order does not matter
     */
    public String getOrderDependentOperationMessage() {
        return null;
    }

    @Override
    public String toString() {
        GeneiousActionOptions actionOptions = getActionOptions();
        return actionOptions == null ? getUniqueId() : actionOptions.getName();
    }

    /**
     * What an operation uses to hand back results and keep state while it runs.
     */
    public static abstract class OperationCallback {
        private Element resumableState;

        /**
         * Saves a result document.
         * @param isComponent true for a document that is part of another result (not selected after the run)
         * @return the saved document
         */
        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean isComponent, ProgressListener progressListener) throws DocumentOperationException;

        public AnnotatedPluginDocument addDocument(com.nordedex.geneious.publicapi.documents.PluginDocument document, boolean isComponent, ProgressListener progressListener) throws DocumentOperationException {
            return addDocument(com.nordedex.geneious.publicapi.documents.DocumentUtilities.createAnnotatedPluginDocument(document), isComponent, progressListener);
        }

        /**
         * State from which a resumable operation carries on after a restart; null when it can't resume.
         */
        public Element getResumableState() {
            return resumableState == null ? null : (Element) resumableState.clone();
        }

        public void setResumableState(Element resumableState) {
            this.resumableState = resumableState == null ? null : (Element) resumableState.clone();
        }

        public boolean isResumable() {
            return resumableState != null;
        }

        /**
         * Notes the id of a job run by a remote service, so it can be followed or cancelled.
         */
        public void setRemoteJobId(GeneiousService service, String remoteJobId) {
        }

        /**
         * Records options and inputs for results that stay actively linked to their inputs.
         */
        public void setOptionsForActivelyLinkedDescendants(Element optionValues, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> otherDocuments) {
        }

        public List<AnnotatedPluginDocument> getSelectedDocuments() {
            return Collections.emptyList();
        }

        public DocumentOperation getOperation() {
            return null;
        }

        public ProgressFrame getProgressFrame() {
            return null;
        }
    }
}
