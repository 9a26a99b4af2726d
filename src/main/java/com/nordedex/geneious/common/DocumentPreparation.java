package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Prepares alignments for building trees: every sequence of an alignment must have its own name, because the names
 * become the tree's taxa. Repeated names get " 2", " 3", ... added.
 */
public final class DocumentPreparation {

    private DocumentPreparation() {
    }

    /**
     * @param failIfChangeNeeded when true, a document that would need changing is refused instead of changed
     * @param progressListener may be null
     * @return the documents that were changed (and so need saving); empty when none was
     */
    public static List<AnnotatedPluginDocument> prepareDocuments(List<AnnotatedPluginDocument> documents, boolean failIfChangeNeeded, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> changed = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (progressListener != null && progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if (!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                continue;
            }
            PluginDocument pluginDocument = document.getDocument();
            List<SequenceDocument> sequences = ((SequenceAlignmentDocument) pluginDocument).getSequences();
            if (makeNamesUnique(sequences, failIfChangeNeeded, document.getName())) {
                changed.add(document);
            }
        }
        return changed;
    }

    /**
     * @return whether any sequence was renamed
     */
    static boolean makeNamesUnique(List<? extends SequenceDocument> sequences, boolean failIfChangeNeeded, String documentName) throws DocumentOperationException {
        Set<String> allNames = new HashSet<String>();
        for (SequenceDocument sequence : sequences) {
            allNames.add(sequence.getName());
        }
        Set<String> used = new HashSet<String>();
        boolean renamed = false;
        for (SequenceDocument sequence : sequences) {
            String name = sequence.getName();
            if (used.add(name)) {
                continue;
            }
            if (failIfChangeNeeded) {
                throw new DocumentOperationException(documentName + " has more than one sequence named " + name);
            }
            if (!(sequence instanceof Renamable)) {
                throw new DocumentOperationException(documentName + " has more than one sequence named " + name + " and they can't be renamed");
            }
            int suffix = 2;
            String newName;
            do {
                newName = name + " " + suffix++;
            } while (allNames.contains(newName) || used.contains(newName));
            ((Renamable) sequence).setName(newName);
            used.add(newName);
            allNames.add(newName);
            renamed = true;
        }
        return renamed;
    }
}
