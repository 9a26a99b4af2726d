package com.nordedex.iseek.plugin;

import com.nordedex.components.ServiceTreeComboBox;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.operations.OperationUtilities;
import com.nordedex.geneious.common.privateapi.DestinationServices;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.standard.preferences.IseekPreferences;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Saves new documents to a writable destination, asking the user for a destination when needed.
 */
public class DocumentSaver {

    /**
     * One lock serialises every save batch, whether synchronous or on a background thread, so
     * batches never interleave.
     */
    private static final Object lock = new Object();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DocumentSaver.class);
    }

    /**
     * Preference key holding the unique ID of the destination last chosen in the dialog.
     */
    private static final String LAST_SAVE_KEY = "lastSaveToDestination";

    /** Saves documents to their intended destination. If this is null or the destination is deleted, prompts user for destination
     * @param pluginDocuments documents to save; if null, annotatedDocuments are saved instead
     * @param annotatedDocuments documents to save when pluginDocuments is null
     * @param destination the intended destination for the documents
     * @param selectInSourceTable whether to also select the saved documents afterwards
     * @param markUnread whether to mark the documents as unread
     * @param selectedDocuments documents to select after saving
     * @param synchronous whether the save should go straight away
     * @param progressListener a listener that gives progress as documents are saved and can cancel
     * @param validate whether to check if the document is valid
     * @return the saved documents if synchronous==true null otherwise (work is done in a background thread) */
    public static List<AnnotatedPluginDocument> saveDocuments(final List<PluginDocument> pluginDocuments, final List<AnnotatedPluginDocument> annotatedDocuments,
                                                        WritableDatabaseService destination, final boolean selectInSourceTable, final boolean markUnread, final List<AnnotatedPluginDocument> selectedDocuments,
                                                        boolean synchronous, final ProgressListener progressListener, final boolean validate) {
        // Filled by the saver. In asynchronous mode the caller gets null and this list is filled
        // later on the background thread.
        final List<AnnotatedPluginDocument> saved = new ArrayList<AnnotatedPluginDocument>();
        // A null destination is resolved by policy. A deleted one forces the dialog with an
        // explanation.
        if(destination == null) {
            destination = resolveDestination(false, null, null, null);
        }
        if(destination != null && destination.isDeleted()) {
            destination = resolveDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:", null);
        }
        // With no destination nothing is saved: a synchronous caller gets an empty list and an
        // asynchronous caller gets null.
        if(destination == null) {
            return synchronous ? saved : null;
        }
        final WritableDatabaseService finalDestination = destination;
        Runnable saver = new Runnable() {
            public void run() {
                synchronized (lock) {
                    List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
                    // pluginDocuments take precedence and their null entries are skipped. When
                    // they are null, annotatedDocuments must be non-null.
                    if(pluginDocuments != null) {
                        for(PluginDocument d : pluginDocuments) {
                            if(d != null) {
                                docs.add(new AnnotatedDocumentImplementation(d));
                            }
                        }
                    } else {
                        for(AnnotatedPluginDocument d : annotatedDocuments) {
                            docs.add(d);
                        }
                    }
                    // Documents are marked unread only when they will not be selected afterwards.
                    // Documents already in the local repository are left as they are.
                    if (markUnread && (!selectInSourceTable || !IseekPreferences.isSelectGenerated())){
                        for (int i = 0; i < docs.size(); i++) {
                            AnnotatedPluginDocument doc = docs.get(i);
                            if(!doc.isInLocalRepository()) {
                                doc.setUnread(true);
                            }
                        }
                    }

                    // Math.max keeps at least one subtask for an empty batch. For example, 3
                    // documents give 3 subtasks.
                    final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, Math.max(1, docs.size()));

                    for(AnnotatedPluginDocument apd : docs) {
                        // Cancelling returns at once and skips selection. Documents already saved
                        // stay saved, and a synchronous caller gets the partial list.
                        compositeProgressListener.beginSubtask();
                        if(compositeProgressListener.isCanceled()) {
                            return;
                        }
                        try {
                            if (validate) {
                                // An invalid document is reported in a dialog, left out of the
                                // saved list, and the loop goes on.
                                String s = apd.confirmDocumentValid();
                                if (s != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + apd.getName() + " " + s);
                                    continue;
                                }
                            }
                            boolean isCopy = OperationUtilities.isCopy(apd);
                            // A copy already made to this destination, or a non-copy already in
                            // the local repository, is added as is instead of being added again.
                            if (isCopy && OperationUtilities.isCopyTo(apd, finalDestination) || (!isCopy && apd.isInLocalRepository())) {
                                //the document has already been saved. no need to do it again
                                saved.add(apd);
                            } else {
                                saved.add(finalDestination.addDocumentCopy(apd, compositeProgressListener));
                            }
                        } catch (DatabaseServiceException e) {
                            // A failed document is left out of the saved list. The failure is
                            // logged only if the save was not cancelled.
                            if (!compositeProgressListener.isCanceled()) {
                                e.printStackTrace();
                                ErrorLogger.log("Failed to save " + apd.getName(), e);
                            }
                        }
                    }
                    if(compositeProgressListener.isCanceled()) {
                        return;
                    }
                    if (IseekPreferences.isSelectGenerated() && finalDestination != null) {
                        List<URN> urns = new ArrayList<URN>();
                        // Saved documents are selected only with selectInSourceTable.
                        // selectedDocuments are always added, so that list must be non-null.
                        if (selectInSourceTable) {
                            for (AnnotatedPluginDocument apd : saved) {
                                urns.add(apd.getURN());
                            }
                        }
                        for(AnnotatedPluginDocument apd : selectedDocuments) {
                            urns.add(apd.getURN());
                        }
                        DocumentUtilities.selectDocuments(urns);
                    }
                }
            }
        };
        // In asynchronous mode the work runs on a minimum-priority thread and the caller gets
        // null.
        if(!synchronous) {
            Thread t = new Thread(saver, "handle new documents");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            return null;
        } else {
            saver.run();
            return saved;
        }
    }


    /** brings up the destination dialog unconditionally
     * @param askAgain set to true if the user chose not to be asked again; may be null
     * @param warning if non null the user will be warned that if they don't select a destination the documents WILL be lost and re-prompted if they select No.
     * @param preselectedFolderId the id of the folder to initially select
     * @return the destination to save to, or null if the user changed their mind and doesn't want the documents saved.*/
    public static WritableDatabaseService chooseDestination(AtomicBoolean askAgain, String warning, String preselectedFolderId) {
        return showDestinationDialog(askAgain, warning, preselectedFolderId, null, null, null);
    }

    /**
     * askAgain is reset to false, then set true only if the box is ticked, even when the dialog is
     * cancelled. The checkbox is shown only when askAgain is non-null.
     */
    public static WritableDatabaseService showDestinationDialog(final AtomicBoolean askAgain, String warning, String preselectedFolderId, Component parent, WritableDatabaseService originalDestination, String message) {
        EdtUtilities.ensureInitialized();
        if(askAgain != null) {
            askAgain.set(false);
        }
        OptionsPanel panel = new OptionsPanel();
        List<GeneiousService> services = DestinationServices.getServices();
        // A non-null originalDestination becomes the only service offered.
        if (originalDestination != null) {
            services = Collections.<GeneiousService>singletonList(originalDestination);
        }


        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", parent, Dialogs.DialogIcon.NO_ICON);
        if (message != null) {
            panel.addSpanningComponent(Dialogs.createTextComponentForDialog(message, true, options));
        }

        ServiceTreeComboBox folders = new ServiceTreeComboBox(services, new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService service) {
                // Only writable services that are not read-only can be chosen.
                return service instanceof WritableDatabaseService && !((WritableDatabaseService) service).isReadOnly();
            }
        }, null, false);

        JPanel selectPanel = new JPanel(new BorderLayout(5, 5));
        // A null or empty ID means no preselection, and an ID that matches no service is ignored.
        if(preselectedFolderId != null && !preselectedFolderId.equals("")) {
            ServiceEvents remembered = ServicePanelManager.getServiceById(preselectedFolderId);
            if(remembered != null) {
                folders.setSelectedService(remembered.getService());
            }
        }
        selectPanel.add(folders, BorderLayout.CENTER);
        // Caps the width at 400 and keeps the preferred height.
        if(folders.getPreferredSize().getWidth() > 400) {
            folders.setPreferredSize(new Dimension(400, (int)folders.getPreferredSize().getHeight()));
        }
        JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(folders, null));
        newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
        newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
        selectPanel.add(newFolderButton, BorderLayout.EAST);
        panel.addSpanningComponent(selectPanel);

        final JCheckBox dontAskAgain = new JCheckBox("<html>Don't ask again <font color=\"gray\">(always save to selected folder)</font></html>");
        if(askAgain != null) {
            panel.addSpanningComponent(dontAskAgain);
        }
        boolean ok = Dialogs.showDialog(options, panel).equals(Dialogs.OK);
        if(dontAskAgain.isSelected() && askAgain != null) {
            askAgain.set(true);
        }
        if(ok && (folders.getSelectedService() instanceof WritableDatabaseService)) {
            return (WritableDatabaseService)folders.getSelectedService();
        } else {
            // With a warning, Yes returns null and the documents are not saved. No reopens the
            // dialog with no preselection, parent, originalDestination or message, and this
            // repeats until the user picks or confirms.
            if (warning != null && !warning.equals("")) {
                if(JOptionPane.showConfirmDialog(null, warning, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    return null;
                } else {
                    return chooseDestination(askAgain, warning, "");
                }
            }
        }
        return null;
    }

    /** @param forceDialog if true the save directory selector pops up regardless.
     * @param originalDestination if non null, the only folder offered in the destination dialog
     * @param readOnlyMessage message shown in the destination dialog. If this is null and the
     *  selected folder is read only, a generic message will be shown
     * @param askAgain set to true if the user chose not to be asked again; may be null
     * @return the destination to save the document to, or null if none was chosen. */
    public static WritableDatabaseService resolveDestination(final boolean forceDialog, final WritableDatabaseService originalDestination, final String readOnlyMessage, final AtomicBoolean askAgain) {
        GeneiousService selectedFolder = ServicePanelManager.getInstance() == null || ServicePanelManager.getInstance().getSelectedService() == null ? null : ServicePanelManager.getInstance().getSelectedService().getService();
        // A selected service that is not a WritableDatabaseService counts as no selection.
        final WritableDatabaseService selectedFolderNonReadonly = selectedFolder == null ? null : selectedFolder instanceof WritableDatabaseService ? (WritableDatabaseService)selectedFolder : null;
        final AtomicReference<WritableDatabaseService> result = new AtomicReference<WritableDatabaseService>();
        
        IseekPreferences.GeneratedDocumentsDestinationPolicy destinationPref = IseekPreferences.getDestinationPolicy();
        // Under tests, and without a user interface, no dialog is ever shown, and forceDialog,
        // originalDestination and the message are ignored.
        if(TestGeneious.isRunningTest() || com.nordedex.geneious.publicapi.plugin.Geneious.isHeadless()) {
            return selectedFolderNonReadonly != null ? selectedFolderNonReadonly : DestinationServices.getDefaultDestination();
        }
        // Under this policy a selected writable, non-read-only folder is used without asking,
        // unless forceDialog is set.
        if(destinationPref == IseekPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk && selectedFolderNonReadonly != null && forceDialog == false && !selectedFolderNonReadonly.isReadOnly()) {
            result.set(selectedFolderNonReadonly);
        } else {
            Preferences prefs = getPreferences();
            final String destinationId;
            // Preselects the selected folder if any, otherwise the last saved destination ID, or
            // "" when none is stored.
            if(selectedFolderNonReadonly != null) {
                destinationId = selectedFolderNonReadonly.getUniqueID();
            } else {
                destinationId = prefs.get(LAST_SAVE_KEY, "");
            }

            // When no message is given and the selected folder is read-only, a message naming that
            // folder is generated.
            final AtomicReference<String> message = new AtomicReference<String>(readOnlyMessage == null && selectedFolderNonReadonly != null && selectedFolderNonReadonly.isReadOnly() ? "<html><b>" + selectedFolderNonReadonly.getFolderName() + "</b> is a read only folder.  " +
             "Please choose another destination for your results.</html>" : readOnlyMessage);

            // The dialog runs through invokeNowOrWait and hands its choice back through the
            // AtomicReference.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    result.set(showDestinationDialog(askAgain, null, destinationId, null, originalDestination, message.get()));
                }
            });
            // Only a non-null choice is remembered, so a cancelled dialog keeps the previous
            // destination ID.
            if(result.get() != null) {
                prefs.put(LAST_SAVE_KEY, result.get().getUniqueID());
            }
        }
        return result.get();
    }

}
