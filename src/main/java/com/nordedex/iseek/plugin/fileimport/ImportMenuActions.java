/*
 * Builds the Import menu actions and registers them, with subclasses supplying the file and
 * directory choosers. The file and directory actions pass the chooser's result to
 * FileImportManager for background import. The clipboard action, also installed as
 * DocumentTransferHandler's paste import, tries a file list, then a URL, then plain text. Every
 * clipboard path ends in DropImportHandler. Platform checks decide which file actions, icons and
 * shortcuts are used.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ActionRegistry;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileChooser;
import com.nordedex.utilities.TransferUtilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

/**
 * Registers the import actions (files, directory and clipboard) in the main menu.
 */
abstract class ImportMenuActions {
    /**
     * The result goes straight to importFilesInBackground without a null check here; multiple is
     * true for the multi-file action.
     */
    protected abstract FileChooser.FileChooserResult createFileSelector(boolean multiple);
    /**
     * A null result means no selection and the directory action returns; otherwise only its first
     * file is used.
     */
    protected abstract FileChooser.FileChooserResult createDirectorySelector(boolean multiple);

    ImportMenuActions() {
        // On Mac this action is the multi-file entry and a separate single-file action is also
        // registered.
        String fileActionName = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";

        Icons importIcons = IconUtilities.getIcons("import_16.png", "import_24.png");

        // Headless mode uses CTRL because Toolkit.getMenuShortcutKeyMask throws HeadlessException
        // there.
        int mask = Geneious.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        
        KeyStroke multiFileImportKeystroke = KeyStroke.getKeyStroke(KeyEvent.VK_I, mask);
        final GeneiousAction fileAction = new GeneiousAction(
                new GeneiousActionOptions(
                        fileActionName,
                        "Import documents into Geneious from files on your computer",
                        SystemUtilities.isMac() ? null : importIcons)
                        .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11)
                        .setShortcutKey(SystemUtilities.isMac() ? null : multiFileImportKeystroke)
                        .setToolbarName("Import")
                        .setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileChooser.FileChooserResult selectedFiles = createFileSelector(true);
                FileImportManager.importFilesInBackground(selectedFiles, null);
            }
        };


        final GeneiousAction sourceFileAction = new GeneiousAction(
                new GeneiousActionOptions(
                        "From File...",
                        "Import documents into Geneious from a file on your computer",
                        SystemUtilities.isMac() ? importIcons : null)
                        .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1)
                        .setShortcutKey(SystemUtilities.isMac() ? multiFileImportKeystroke : null)
                        .setToolbarName("Import")
                        .setInMainToolbar(false, 0.09)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileChooser.FileChooserResult selectedFiles = createFileSelector(false);
                FileImportManager.importFilesInBackground(selectedFiles, null);
            }
        };


        // Shortcut is Ctrl/Cmd+Alt+I.
        final GeneiousAction dirAction = new GeneiousAction(
                new GeneiousActionOptions(
                        "From Directory..",
                        "Import documents into Geneious from directory on your computer",
                        SystemUtilities.isMac() ? null : importIcons)
                        .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12)
                        .setToolbarName("Import")
                        .setInMainToolbar(false, 0.09)
                        .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask | InputEvent.ALT_MASK))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileChooser.FileChooserResult fileChooserResult = createDirectorySelector(true);
                if (fileChooserResult == null) {
                    return;
                }
                File directory = fileChooserResult.getFiles()[0];
                FileImportManager.importDirectoryInBackground(directory, null, fileChooserResult.getDefaultImporterIndex());
            }
        };


        // Shortcut is Ctrl/Cmd+Shift+I; it shares menu position 0.12 with the directory action.
        final GeneiousAction clipboardAction = new GeneiousAction(new GeneiousActionOptions(
                "From Clipboard",
                "Import documents into Geneious from the system clipboard (copy/paste system)")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12)
                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask | InputEvent.SHIFT_MASK))
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importFromClipboard();
            }
        };

        // The single-file action is registered only on Mac; elsewhere fileAction alone is the
        // "From File..." entry, though it still opens a multi-select chooser.
        if (SystemUtilities.isMac()) {
            fileAction.getOptions().setToolbarName("Import Multiple Files");
            ActionRegistry.register(sourceFileAction);
        }

        ActionRegistry.register(fileAction);
        ActionRegistry.register(clipboardAction);
        ActionRegistry.register(dirAction);


        // Pasting through the document transfer handler runs the same clipboard import as the menu
        // action.
        DocumentTransferHandler.setImportFromClipboardAction(new Runnable() {
            public void run() {
                importFromClipboard();
            }
        });
    }


    /**
     * Shared by all instances to name temp files: the first text paste is "Clipboard Contents",
     * the second "Clipboard Contents 2", and so on, since getAndAdd returns the value before
     * incrementing.
     */
    private static AtomicInteger clipboardCounter = new AtomicInteger(1);
    /**
     * Precedence is file list, then URL, then plain text; with no text nothing is imported and the
     * counter is not advanced.
     */
    private void importFromClipboard() {
        List<File> clipboardFiles = getClipboardFiles();
        if(DropImportHandler.isFileList(clipboardFiles)) {
            importFiles(clipboardFiles);
        } else {
            URL url = getClipboardUrl();
            if(url == null) {
                String clipboardText = EdtUtilities.getClipboardText();
                try {
                    if(clipboardText != null) {
                        int count = clipboardCounter.getAndAdd(1);
                        String fileName = "Clipboard Contents";
                        if(count > 1) {
                            fileName += " " + count;
                        }
                        File clipboardFile = FileUtilities.createTempFile(fileName, true);
                        FileUtilities.writeTextToFile(clipboardFile, clipboardText);
                        importFiles(Collections.singletonList(clipboardFile));
                    }
                } catch (IOException e1) {
                    ErrorLogger.log(e1, true);
                }
            } else {

                // The URL is handled on its own thread; the override imports the destination file
                // like any pasted file.
                new UrlImportThread(null, url) {
                    @Override
                    protected void importFile(File destinationFile) {
                        importFiles(Collections.singletonList(destinationFile));
                    }
                }.start();
            }
        }
    }

    /**
     * Every clipboard path ends here, so pasted files, URL results and text go through the same
     * handler as dropped files.
     */
    private void importFiles(List<File> files) {
        DropImportHandler importHandler = new DropImportHandler(null, true, true);
        importHandler.importFiles(files, false);
    }


    /**
     * Reads the clipboard separately from getClipboardUrl, returning null when it is empty or its
     * flavour is unsupported.
     */
    private static List<File> getClipboardFiles() {
        Transferable contents = EdtUtilities.getClipboardTransferable();
        if (contents != null && TransferUtilities.isSupported(contents)) {
                return new DropDataReader(contents).getFiles();
        }
        return null;
    }

    private static URL getClipboardUrl() {
        Transferable contents = EdtUtilities.getClipboardTransferable();
        if (contents != null && TransferUtilities.isSupported(contents)) {
            return new DropDataReader(contents).getUrl();
        }
        return null;
    }


}
