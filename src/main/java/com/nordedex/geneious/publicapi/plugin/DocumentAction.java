package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * A menu or toolbar action that works on the selected documents without the operation machinery (no options,
 * no results saved for it).
 */
public abstract class DocumentAction {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    /**
     * @return the selections the action is enabled for; none means it is always enabled
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    public abstract void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments);
}
