package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * What the main window offers to the panels inside it.
 */
public abstract class MainFrameHelper {

    public abstract ServicePanel getSelectedServicePanel();

    public abstract ServiceEvents getSelectedService();

    public abstract List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean purposeUrlsRequired);

    /**
     * Selects the services, then runs <code>onSelected</code> (also when selecting fails, if <code>runIfFailedToSelect</code>).
     */
    public abstract void setSelectedServices(List<ServiceEvents> services, Runnable onSelected, boolean runIfFailedToSelect);

    public abstract void helpPanelViewerSelected(String name, Icon icon, JComponent contentComponent, AnnotatedPluginDocument[] documents, DocumentViewer viewer);

    public abstract void documentTableSelectionChanged();

    public abstract void documentTabelModelChanged();

    public abstract boolean isTutorialShowing();

    public abstract void setViewerExpanded(boolean expanded);

    public abstract void setHelpText(String title, String html);

    public abstract void showHelp();

    public abstract void resetHelpTextToDefault();

    public abstract void focusDocumentFilter(char initialCharacters);
}
