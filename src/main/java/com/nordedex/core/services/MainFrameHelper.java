package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * What the main window offers to the panels inside it. Each member does nothing (or answers null, false or an empty list) until the main
 * window overrides it.
 */
public abstract class MainFrameHelper {

    public ServicePanel getSelectedServicePanel() {
        return null;
    }

    public ServiceEvents getSelectedService() {
        return null;
    }

    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean purposeUrlsRequired) {
        return Collections.emptyList();
    }

    /**
     * Selects the services, then runs <code>onSelected</code> (also when selecting fails, if <code>runIfFailedToSelect</code>).
     */
    public void setSelectedServices(List<ServiceEvents> services, Runnable onSelected, boolean runIfFailedToSelect) {
    }

    public void helpPanelViewerSelected(String name, Icon icon, JComponent contentComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer) {
    }

    public void documentTableSelectionChanged() {
    }

    public void documentTabelModelChanged() {
    }

    public boolean isTutorialShowing() {
        return false;
    }

    public void setViewerExpanded(boolean expanded) {
    }

    public void setHelpText(String title, String html) {
    }

    public void showHelp() {
    }

    public void resetHelpTextToDefault() {
    }

    public void focusDocumentFilter(char initialCharacters) {
    }
}
