package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.List;

/**
 * Makes DocumentViewers for the document selections its signatures accept. The viewers panel asks every
 * registered factory and shows one tab per viewer made, ordered by precedence; INFO viewers are grouped
 * in an "Info" tab.
 */
public abstract class DocumentViewerFactory {

    /** Where a viewer's tab goes: higher precedence first; INFO viewers go in the Info tab. */
    public enum ViewPrecedence {
        LOWEST, LOW, MEDIUM, HIGH, HIGHEST, INFO
    }

    public abstract String getName();

    public abstract String getDescription();

    /** Help text (HTML) shown for the viewer; null for none. */
    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /** A viewer of the documents, or null when this factory cannot show them after all. */
    public abstract DocumentViewer createViewer(AnnotatedPluginDocument[] documents);

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM;
    }

    /** Whether the viewer may be shown in a document window of its own. */
    public boolean isDisplayableInSecondaryFrame() {
        return true;
    }

    /** Whether the documents must be fully loaded (not just summaries) before createViewer. */
    public boolean loadInternalPluginDocuments() {
        return true;
    }

    /**
     * Every action that this factory's viewers may return from ActionProvider.getExternalActions;
     * the main menu registers them up front.
     */
    public List<GeneiousAction> getPossibleExternalActions() {
        return Collections.emptyList();
    }
}
