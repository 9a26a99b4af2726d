/*
 * Collects the sequences imported from one or more files, building on ImportSettings. It keeps the
 * files seen, a list name taken from the first file, and how the progress is split between
 * importing and storing. setSourceFiles must be called for each file before it is imported.
 * importDocuments then stores the sequences and forgets the files once storing has actually
 * happened. Progress listeners wrap the caller's listener: the message listener covers the import
 * phase and the importer listener covers the storing phase.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.ImportSettings;

/**
* Collects the sequences imported from one or more files so they can be stored separately or as a list.
*/
public class MultiFileSequenceImporter extends ImportSettings {
    /**
     * Grows with each setSourceFiles call. It is cleared only when importDocuments gets a non-null
     * result, so the source note covers every file collected until then.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Set by addNucleotideSequenceName. Once true, the import phase gets a fixed 0.9 of the
     * progress.
     */
    private boolean nameSelected = false;
    /**
     * Set only while no sequences have been collected, so a list keeps the name of the first file
     * that supplied sequences.
     */
    private String listName;
    private File sourceFile;
    private int fileCount;

    public MultiFileSequenceImporter(CreateSequenceListAction createSequenceListAction, int fileCount) {
        super(createSequenceListAction);
        this.fileCount = fileCount;
    }

    protected DocumentNote createSourceNote() {
        // Uses the first collected file as the primary source, so files must not be empty here.
        return ImportSourceNotes.createSourceNote(files.get(0), files);
    }

    public void setSourceFiles(File file, List<File> files) {
        this.sourceFile = file;
        this.files.addAll(files);
        String listName = stripExtension(file);
        getImportedSequenceCount();
        setListName(listName);
    }

    /**
     * For example, the first file "reads.fasta" sets "reads". A later file arrives when sequences
     * already exist, so the name becomes null.
     */
    public void setListName(String listName) {
        if(getImportedSequenceCount() > 0)
            listName = null;
        this.listName = listName;
    }

    @Override
    protected String createStorageMessage(int sequenceCount) {
        // 500 or more sequences switches to the stronger advice to create a list. With one file,
        // sourceFile is read, so setSourceFiles must come first.
        boolean largeFile = sequenceCount >= 500;
        String name = fileCount == 1 ? sourceFile.getName() : " these " + fileCount + " files";
        String storageMessage = "<b>How do you want to store the sequences from " + name + " in " + ProductInfo.getProductName() + "?</b><br><br>";
        if (largeFile) {
            storageMessage += "<b>" + (fileCount == 1 ? "This file contains" : "These " + fileCount + " files contain") + " a large number of sequences so creating a list is highly recommended</b>. Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory.<br><br>";
        } else {
            storageMessage += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group.<br><br>";

        }
        return storageMessage;
    }

    /**
     * For example, "reads.fasta.gz" becomes "reads.fasta" and then "reads". Only the last
     * remaining extension is removed. A name with no dot is kept unchanged.
     */
    private static String stripExtension(File file) {
        String name = file.getName();
        if (name.toLowerCase().endsWith(".gz")) {
            name = name.substring(0, name.length() - ".gz".length());                
        }
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

    public List<AnnotatedPluginDocument> importDocuments(boolean multiFileImport, DocumentFileImporter importer, DocumentCreator documentCreator, DocumentNote sourceNote,
                                                         ProgressListener progressListener) throws DocumentImportException {

        try {
            progressListener = createImporterListener(importer, progressListener);
            // A null result means nothing was stored yet. Files are then kept so a later call
            // still notes them.
            List<AnnotatedPluginDocument> result = super.storeSequences(multiFileImport, importer.getFileTypeDescription() + " sequences from multiple files", documentCreator, sourceNote, progressListener, listName);
            if(result != null)
                files.clear();
            return result;
        } catch (DocumentOperationException.Canceled documentOperationException) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    /**
     * Maps the storing phase onto the rest of the bar. For example, a share of 0.9 and fraction
     * 0.5 give 0.9 + 0.1 × 0.5 = 0.95.
     */
    private ProgressListener createImporterListener(final DocumentFileImporter importer, ProgressListener progressListener) {
        return new DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                double importShare = getImportShare(importer);
                progressListener.setProgress(importShare + ((1.0 - importShare) * fractionComplete));
            }
        };
    }

    /**
     * For example, 1 gives "Imported 1 sequence" and 1234 gives "Imported 1,234 sequences". With
     * no sequences it returns null, so the importer's own message is kept.
     */
    final String getResultMessage() {
        int sequenceCount = getImportedSequenceCount();
        if(sequenceCount > 0) {
            return sequenceCount == 1 ? "Imported 1 sequence" : "Imported " + StringUtilities.commaFormat(sequenceCount) + " sequences";
        }
        return null;
    }

    /**
     * Scales import progress into the import share. For example, if the importer reports 0.2 of
     * its time for saving, the share is 0.8, and fraction 0.5 shows as 0.4. Once sequences are
     * collected, every message becomes the running count.
     */
    public ProgressListener createMessageListener(final DocumentFileImporter importer, ProgressListener progressListener) {
        return new MultiFileSequenceImporter.DelegatingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                progressListener.setProgress(fractionComplete * getImportShare(importer));
            }

            @Override
            protected void _setMessage(String message) {
                String overidingMessage = getResultMessage();
                if(overidingMessage != null) {
                    message = overidingMessage;
                }
                progressListener.setMessage(message);
            }
        };
    }

    private double getImportShare(DocumentFileImporter importer) {
        // The storing phase gets whatever the import share leaves, so the two listeners together
        // fill the bar once.
        return nameSelected ? 0.9 : (1.0 - importer.getFractionOfTimeToSaveResults());
    }

    @Override
    public boolean addNucleotideSequenceName(String name) throws DocumentOperationException {
        nameSelected = true;
        return super.addNucleotideSequenceName(name);
    }

    /**
     * Forwards progress, messages and cancel checks to the wrapped listener, and subclasses
     * override single methods. It is an inner class, so subclasses can read this importer's state,
     * such as nameSelected.
     */
    class DelegatingProgressListener extends ProgressListener {

        private final ProgressListener progressListener;

        protected DelegatingProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
        }

        protected void _setProgress(double fractionComplete) {
            progressListener.setProgress(fractionComplete);
        }

        protected void _setIndeterminateProgress() {
            progressListener.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            progressListener.setMessage(message);
        }

        public boolean isCanceled() {
            return progressListener.isCanceled();
        }
    }
}
