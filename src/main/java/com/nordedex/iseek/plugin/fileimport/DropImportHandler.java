/*
 * Handles a drag-and-drop onto a database service. Unsupported transfer types are rejected.
 * Otherwise the drop is accepted as a copy and its data is read. Dropped local files are imported
 * directly. When the drop carries a URL instead, a UrlImportThread handles it and imports the file
 * it produces. Plugin files are installed when plugins are enabled. Other files are imported, if
 * import is enabled, as a single directory tree or as a set of files.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.utilities.TransferUtilities;
import com.nordedex.utilities.FileChooser;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropImportHandler
{
    /**
     * Folder that receives the imported documents.
     */
    private final WritableDatabaseService service;
    private final boolean importEnabled;
    private final boolean pluginsEnabled;

    DropImportHandler(WritableDatabaseService service, boolean importEnabled, boolean pluginsEnabled)
    {
        this.service = service;
        this.importEnabled = importEnabled;
        this.pluginsEnabled = pluginsEnabled;
    }

    public static void handleDrop(DropTargetDropEvent event, final WritableDatabaseService service, final boolean importEnabled, boolean pluginsEnabled)
    {
        DropImportHandler dropImportHandler = new DropImportHandler(service, importEnabled, pluginsEnabled);
        dropImportHandler.processDrop(event);
    }

    /**
     * Returns false for a null or empty list. It also returns false when any entry ends in ".url"
     * (any case), so a dropped link file is handled through the URL path instead of as files.
     */
    public static boolean isFileList(List<File> files) {
        if(files == null || files.isEmpty())
            return false;
        for(File file : files) {
            if(file.getName().toLowerCase().endsWith(".url"))
                return false;
        }
        return true;
    }

    private void processDrop(DropTargetDropEvent event)
    {
        Transferable transferable = event.getTransferable();
        if (!TransferUtilities.isSupported(transferable))
        {
            event.rejectDrop();
            return;
        }

        // The drop is accepted before its data is read. Each branch below must then call
        // dropComplete.
        event.acceptDrop(DnDConstants.ACTION_COPY);

        DropDataReader dropDataReader = new DropDataReader(transferable);

        List<File> files = dropDataReader.getFiles();
        if(isFileList(files)) {
            // Not synchronous, so the import runs in the background and the drop can be completed
            // at once.
            importFiles(files, false);
            event.dropComplete(true);
        } else {
            URL url = dropDataReader.getUrl();
            if (url != null)
            {
                new UrlImportThread(event, url)
                {
                    @Override
                    protected void importFile(File file)
                    {
                        // This import is synchronous because it already runs on the started
                        // thread.
                        importFiles(Collections.singletonList(file), true);
                    }
                }.start();
            } else
                event.dropComplete(false);
        }
    }

    /**
     * A ".gplugin" file is installed only when plugins are enabled; otherwise it is imported like
     * any other file. A directory can be imported only as the sole item. If a directory comes with
     * other items, a warning is shown and none of them is imported, although plugins already
     * handled are still installed.
     */
    void importFiles(List<File> files, boolean synchronous) {
        List<File> fileList = new ArrayList<File>();
        boolean gotDirectory = false;
        for (final File file : files) {
            if (file.getName().endsWith(".gplugin") && pluginsEnabled) {
                Runnable installer = new Runnable() {
                    public void run() {
                        PluginInstaller.install(file,  null);
                    }
                };
                // Synchronous callers install on their own thread; otherwise each plugin gets its
                // own thread.
                if (synchronous) {
                    installer.run();
                }
                else {
                    new Thread(installer, "Install Plugin from DnD").start();
                }
            } else {
                fileList.add(file);
                gotDirectory |= file.isDirectory();
            }
        }

        if (importEnabled && !fileList.isEmpty()) {
            if (gotDirectory) {
                if (fileList.size() == 1) {
                    FileImportManager.importDirectoryInBackground(fileList.get(0), service, -1);
                }
                else {
                    Dialogs.showMessageDialog(
                            "To import an entire directory tree select only the one directory and no other files or directories.",
                            "Drag and Drop Failure",
                            null, Dialogs.DialogIcon.WARNING);
                }
            }
            else {
                FileChooser.FileChooserResult result = createChooserResult(fileList);
                if (synchronous) {
                    FileImportManager.importDocumentsToService(result, service, true);
                }
                else {
                    FileImportManager.importFilesInBackground(result, service);
                }
            }
        }
    }

    /**
     * Wraps the files as a chooser result with default importer index -1.
     */
    private FileChooser.FileChooserResult createChooserResult(final List<File> fileList)
    {
        return new FileChooser.FileChooserResult()
        {
            @Override
            public File[] getFiles()
            {
                return fileList.toArray(new File[fileList.size()]);
            }

            @Override
            public int getDefaultImporterIndex()
            {
                return -1;
            }
        };
    }
}
