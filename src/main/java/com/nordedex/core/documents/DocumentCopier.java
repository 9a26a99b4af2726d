/*
 * Copies each document into a target database service, giving any copy whose name is already taken
 * a free name made by appending " 2", " 3" and so on. Options carries the progress listener and
 * the names already used in the target folder. The copy loop splits progress into one subtask per
 * document and stops early on cancel.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/** Copies documents into a folder, renaming copies whose name is already used there. */
public class DocumentCopier {
    /**
     * Only static use; there are no instances.
     */
    private DocumentCopier() {
    }

    /**
     * Settings for copyDocuments, reused from call to call; setting them while a copy runs is not
     * guarded.
     */
    public static final class Options {
        /**
         * Defaults to EMPTY so copyDocuments never sees a null listener.
         */
        private ProgressListener progressListener = ProgressListener.EMPTY;
        private final Set<String> existingNames = new HashSet<String>();

        public void setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener == null ? ProgressListener.EMPTY : progressListener;
        }

        /** Names already used in the target folder. */
        public void setExistingNames(Collection<String> names) {
            // Replaces any earlier set rather than adding to it.
            existingNames.clear();
            existingNames.addAll(names);
        }
    }

    /**
     * @return the copies, in order; fewer than given if the progress listener cancels
     */
    public static List<AnnotatedPluginDocument> copyDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService target, Options options) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> copies = new ArrayList<AnnotatedPluginDocument>();
        // Works on a copy so the Options set is left as given; it grows with each copy's final
        // name, so two documents with the same name in one call also come out distinct.
        Set<String> names = new HashSet<String>(options.existingNames);
        // Math.max keeps at least one subtask, so an empty list still gives a valid composite
        // listener.
        CompositeProgressListener progress = new CompositeProgressListener(options.progressListener, Math.max(1, documents.size()));
        for (AnnotatedPluginDocument document : documents) {
            // The subtask begins before the cancel check, so a cancel during the previous copy
            // stops the loop before the next document.
            progress.beginSubtask();
            if (progress.isCanceled()) {
                break;
            }
            AnnotatedPluginDocument copy = target.addDocumentCopy(document, progress);
            String name = copy.getName();
            if (names.contains(name)) {
                // Numbering starts at 2: with "Seq" and "Seq 2" taken, the loop stops at 3 and the
                // copy becomes "Seq 3".
                int i = 2;
                while (names.contains(name + " " + i)) {
                    i++;
                }
                copy.setName(name + " " + i);
                // The rename is saved because the copy was already stored under the clashing name.
                copy.save();
            }
            names.add(copy.getName());
            copies.add(copy);
        }
        return copies;
    }
}
