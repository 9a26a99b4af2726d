/*
 * Builds the viewer shown for selections holding summary documents, with Download and Cancel
 * Downloads buttons that forward to two static actions set through setDownloadActions.
 * createViewer derives an icon, title and type label, counts documents whose innermost class is
 * exactly PluginDocument, and asks SourceLookup why a source might be missing. updatePreview then
 * chooses the buttons and subtitle from whether each action is enabled. Each viewer listens for
 * property changes on both actions so its preview refreshes, and it drops that listener once the
 * viewer no longer exists. createViewer returns null until at least one action has been supplied.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.SourceLookup;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class SummaryDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Download";
    }

    public String getDescription() {
        return "Download the full document that this summary represents";
    }

    public String getHelp() {
        return "The selected documents are only summaries of full documents. Before performing further analysis you " +
                "should download the full documents by clicking \"Download\". Once download is complete, the full " +
                "document will replace the summary.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches a selection of one or more SummaryDocuments alongside any number of other
        // PluginDocuments.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SummaryDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE)
        })};
    }

    /**
     * Each createViewer call overwrites these fields. A viewer's listener restores its own values
     * before calling updatePreview.
     */
    private Icon icon;
    private String title, documentTypeLabel;
    /**
     * Number of documents whose innermost class is exactly PluginDocument; with Download enabled,
     * it chooses which subtitle explains that these cannot be downloaded.
     */
    private int pluginlessCount = 0;

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        if(downloadAction == null && cancelAction == null) {
            //no download actions have been registered
            return null;
        }
        pluginlessCount = 0;
        for (AnnotatedPluginDocument document : documents) {
            // The cast requires every document to be an AnnotatedDocumentImplementation; any other
            // implementation throws ClassCastException here.
            if(((AnnotatedDocumentImplementation) document).getInnermostDocumentClass() == PluginDocument.class) {
                pluginlessCount += 1;
            }
        }
        // Read by getUnavailableMessage only when neither action is enabled.
        failReason = SourceLookup.getSourceNotFoundReason(Arrays.asList(documents));


        Class[] documentClasses = DocumentList.DocumentListUtils.getDocumentClasses(Arrays.asList(documents));
        icon = DocumentTypeRegistry.getIcon(documentClasses);
        // An empty array falls to the else branch and throws on documents[0].
        if(documents.length > 1) {
            title = "Document Summaries";
        } else {
            title = documents[0].getName();
        }

        // A single class uses its readable name as it is; several classes are merged into one
        // plural label.
        if(documentClasses.length == 1) {
            documentTypeLabel = DocumentTypeRegistry.getDocumentType(documentClasses[0]).humanReadableName;
        } else {
            documentTypeLabel = null;
            for(Class c : documentClasses) {
                String humanReadableName = DocumentTypeRegistry.getDocumentType(c).humanReadableName;
                // The label keeps the common name while the classes agree. A null name before any
                // name is absorbed, but a differing or null name after a non-null label ends the
                // loop with Mixed document.
                if(documentTypeLabel == null || (humanReadableName != null && humanReadableName.equals(documentTypeLabel))) {
                    documentTypeLabel = humanReadableName;
                }else{
                    documentTypeLabel = "Mixed document";
                    break;
                }
            }
            // Pluralises the label: "Summary" becomes "Summaries", "Sequence" becomes "Sequences"
            // and "Mixed document" becomes "Mixed documents".
            if(documentTypeLabel != null) {
                if(documentTypeLabel.endsWith("y")) {
                    documentTypeLabel = documentTypeLabel.substring(0, documentTypeLabel.length()-1) + "ie";
                }
                documentTypeLabel += "s";
            }
        }
        // Fallback for a null or empty readable name, including the single-class case.
        if(documentTypeLabel == null || documentTypeLabel.equals("")) {
            documentTypeLabel = "Document Summary";
        }

        // The preview starts without buttons or subtitle; updatePreview sets both just below. It
        // is 530 wide, and 170 high on Mac or 185 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, documentTypeLabel, "", null, null, 530, SystemUtilities.isMac() ? 170 : 185);
        int count = documents.length;
        // These locals pin this viewer's own values, so a later createViewer call cannot change
        // what its listener restores.
        final Icon viewIcon = icon;
        final String viewTitle = title, viewTypeLabel = documentTypeLabel;
        final int viewPluginlessCount = pluginlessCount;
        final SourceLookup.SourceNotFoundReason viewFailReason = failReason;
        // Fires on any property change of either action, such as a change to enabled, and rebuilds
        // this viewer's buttons and subtitle.
        final PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                icon = viewIcon;
                title = viewTitle;
                documentTypeLabel = viewTypeLabel;
                pluginlessCount = viewPluginlessCount;
                failReason = viewFailReason;
                // Restoring the fields first is required because updatePreview reads the icon,
                // title, label, pluginlessCount and failReason from the shared fields, not from
                // parameters.
                updatePreview(count, preview);
            }
        };
        if(downloadAction != null) downloadAction.addPropertyChangeListener(listener);
        if(cancelAction != null) cancelAction.addPropertyChangeListener(listener);

        // Initial fill, so the buttons are right before any action changes.
        updatePreview(count, preview);

        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }

            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    public void noLongerViewed(boolean stillExists) {
                        // The listener is removed only when the viewer is gone; a viewer that is
                        // merely hidden keeps updating.
                        if(!stillExists) {
                            if(downloadAction != null) downloadAction.removePropertyChangeListener(listener);
                            if(cancelAction != null) cancelAction.removePropertyChangeListener(listener);
                        }
                    }
                };
            }
        };
    }

    private SourceLookup.SourceNotFoundReason failReason = null;

    /**
     * Builds the subtitle used when neither action is enabled. With no reason it returns a generic
     * message, otherwise one text per reason, singular or plural by count.
     */
    private String getUnavailableMessage(int count) {
        if(failReason == null) {
            if (count > 1) {
                return "These documents cannot be downloaded. The full documents may not be available.";
            } else {
                return "This document cannot be downloaded. The full document may not be available.";
            }
        }else{
            switch(failReason) {
                case DifferentSourceServices:
                    if(count > 1) {
                        return "These documents come from different sources, select documents from the same source to download.";
                    }else{
                        // A single document cannot come from several sources, so this case throws
                        // instead of returning text.
                        throw new RuntimeException("one document cannot come from different sources");
                    }
                case NoSourceService:
                    if(count > 1) {
                        return "These documents cannot be downloaded because they were saved in an older version of " + ProductInfo.getProductName() ;
                    }else{
                        return "This document cannot be downloaded because it was saved in an older version of " + ProductInfo.getProductName() ;
                    }
                case SourceServiceNotAvailable:
                    if(count > 1) {
                        return "These documents cannot be downloaded currently because the source is not available";
                    }else{
                        return "This document cannot be downloaded currently because the source is not available";
                    }
            }
            // Reached only for a reason value that none of the cases above handle.
            throw new RuntimeException("Unkown fail reason");
        }
    }

    /**
     * A button exists only for a static action that is currently enabled, and it forwards to that
     * action with a null event.
     */
    private void updatePreview(int count, SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }
        Action cancel = null;
        Action download = null;
        if(cancelAction != null && cancelAction.isEnabled()) {
            cancel = new AbstractAction("Cancel Downloads") {
                public void actionPerformed(ActionEvent e) {
                    cancelAction.actionPerformed(null);
                }
            };
        }
        if(downloadAction != null && downloadAction.isEnabled()) {
            download = new AbstractAction("Download") {
                public void actionPerformed(ActionEvent e) {
                    downloadAction.actionPerformed(null);
                }
            };
        }
        preview.setActions(download, cancel);
        String subtitle;      
        // Both buttons mean other downloads are running while this one can start; Cancel alone
        // means this selection is downloading; neither gives the unavailable message; Download
        // alone explains what can be fetched.
        if(cancel != null) {
            if(download != null) {
                subtitle = "Download is in progress for "+(count > 1 ? "other" : "another") + " document"+(count > 1 ? "s" : "")+", click \"Download\" to get this full document";
            }else{
                subtitle = "Full document" + (count > 1 ? "s are" : " is ") + " being downloaded";
            }
        }else{
            if(download == null) {
                subtitle = getUnavailableMessage(count);
            } else {
                if(count == 1) {
                    if(pluginlessCount == 0) {
                        subtitle = "This is only a summary, click \"Download\" to get the full document";
                    }else{
                        subtitle = "This is only a summary.  This document cannot be downloaded because you do not " +
                                "have the Geneious plugin that defines this document type.";
                    }
                }else{
                    // For example, with count 3, pluginlessCount 0 says all can be downloaded, 3
                    // says none can, and 1 says some cannot.
                    if(pluginlessCount == 0) {
                        subtitle = "These are only summaries, click \"Download\" to get the full documents";
                    }else if(pluginlessCount == count){
                        subtitle = "These are only summaries.  These documents cannot be downloaded because you do " +
                                "not have the Geneious plugin that defines their document type.";
                    }else{
                        subtitle = "These are only summaries.  Some of these documents cannot be downloaded because you " +
                                "do not have the Geneious plugin that defines their document type.";
                    }
                }
            }
        }
        preview.setValues(icon, title, documentTypeLabel, subtitle);
        // The preview shows as busy exactly while Cancel Downloads is offered.
        preview.setBusy(cancel != null);
    }

    /**
     * Static, so every factory instance and every viewer share the same two actions.
     */
    private static Action downloadAction;
    private static Action cancelAction;

    /**
     * This must run before createViewer can return a viewer; either argument may be null to leave
     * out that button.
     */
    public static void setDownloadActions(Action downloadAction, Action cancelAction) {
        SummaryDocumentViewerFactory.downloadAction = downloadAction;
        SummaryDocumentViewerFactory.cancelAction = cancelAction;
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
