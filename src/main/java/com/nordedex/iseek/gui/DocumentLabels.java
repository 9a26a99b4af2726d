/*
 * Builds short human-readable labels for one or more documents and compares two document lists by
 * identifier. For a single document the label is its name, cut to a maximum length, with a type
 * word and the database label added when they apply. For several documents the label joins their
 * names, adds a count, and adds the database label only when every document reports the same
 * database instance. The URN comparison treats a null list like an empty one and depends on order.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentLabels {
    /**
     * Caps only the name part of a label; the type, count and database suffixes are added after
     * the cut, so a full label can be longer than this.
     */
    private static final int MAX_NAME_LENGTH = 80;

    private DocumentLabels() {
    }

    /**
     * Names longer than MAX_NAME_LENGTH are truncated and appended with ...
     *
     *
     * @param documents the documents to get a name for
     * @return the name (not null)
     */
    public static String getDescriptiveName(List<AnnotatedPluginDocument> documents) {
        // One document gets the detailed label, several get a joined-names label, and an empty
        // list falls through to "Untitled".
        int numDocuments = documents.size();
        if(numDocuments == 1) {
            AnnotatedPluginDocument singleDoc = documents.get(0);
            String title = singleDoc.getName();
            if(title == null) {
                title = "Untitled";
            }
            // A 100-character name becomes its first 80 characters plus "...", 83 characters in
            // all, before any suffix is added.
            if (title.length() > MAX_NAME_LENGTH) {
                title = title.substring(0, MAX_NAME_LENGTH) + "...";
            }

            // The first matching branch wins, so the order of these assignability checks decides
            // the type word when a class fits more than one of them.
            Class documentClass = singleDoc.getDocumentClass();
            String type = null;
            if(PublicationDocument.class.isAssignableFrom(documentClass)) {
                type = "Publication";
            }
            else if(MolecularStructureDocument.class.isAssignableFrom(documentClass)) {
                type = "Structure";
            }
            else if(SequenceDocument.class.isAssignableFrom(documentClass)) {
                type = "Sequence";
            }
            else if(TaxonomyDocument.class.isAssignableFrom(documentClass)) {
                type = "Taxonomy";
            }
            else if(TreeDocument.class.isAssignableFrom(documentClass)) {
                type = "Tree";
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                // The document may not be loaded, so a null result falls back to "Alignment"
                // rather than "Contig".
                SequenceAlignmentDocument doc = (SequenceAlignmentDocument)singleDoc.getDocumentOrNull();
                if(doc != null && doc.isContig()) {
                    type = "Contig";
                }
                else {
                    type = "Alignment";
                }
            }
            else if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
                type = "Sequence List";
            }

            // The type suffix is skipped when the name already equals the type word, so a tree
            // named "tree " is labelled "tree " rather than "tree  (Tree)".
            if (type != null && !title.trim().equalsIgnoreCase(type)) {
                title += " (" + type + ")";
            }

            DatabaseService database = singleDoc.getDatabase();
            if(database != null) {
                title += " - " + database.getServiceTreeLabel(false, false);
            }
            return title;
        }
        else if(numDocuments > 1){
            StringBuilder docsStringBuilder = new StringBuilder();
            // The loop compares each database by reference, so the shared label survives only when
            // all documents return the very same service instance; one mismatch clears it for
            // good.
            DatabaseService db = documents.get(0).getDatabase();
            for(AnnotatedPluginDocument doc : documents) {
                if(doc.getDatabase() != db) {
                    db = null;
                }
                docsStringBuilder.append(doc.getName()).append(", ");
            }
            // Drops the trailing ", " left by the loop, so "A" and "B" join as "A, B".
            String docsString = docsStringBuilder.toString().substring(0, docsStringBuilder.length()-2);

            if (docsString.length() > MAX_NAME_LENGTH) {
                docsString = docsString.substring(0, MAX_NAME_LENGTH) + "...";
            }

            // For "A" and "B" this gives "A, B (2 Documents)", followed by " - " and the database
            // label when one is shared.
            docsString += " (" + numDocuments + " Documents)";
            if(db != null) {
                docsString += " - " + db.getServiceTreeLabel(false, false);
            }
            return docsString;
        }
        else {
            return "Untitled";
        }
    }

    /**
     * Collects the URNs of each list in iteration order and compares the two lists, so the same
     * documents in a different order count as different, and null compared with an empty list
     * counts as equal.
     */
    public static boolean haveSameUrns(List<? extends AnnotatedPluginDocument> one, List<? extends AnnotatedPluginDocument> two) {
        List<URN> first = new ArrayList<URN>();
        if (one != null) {
            for (AnnotatedPluginDocument document : one) {
                first.add(document.getURN());
            }
        }
        List<URN> second = new ArrayList<URN>();
        if (two != null) {
            for (AnnotatedPluginDocument document : two) {
                second.add(document.getURN());
            }
        }
        return first.equals(second);
    }
}
