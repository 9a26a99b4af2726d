/*
 * Holds an option value that is either one folder or a list of documents. The document list is
 * turned into comma-separated URN text and read back by looking each URN up as a document. A
 * folder value has no text form and writes as an empty string, so it reads back as an empty
 * document list. Of FolderOrDocuments' two constructors, the list one leaves the folder null and
 * the folder one leaves the list null; getDocuments, equals and toString tell the two cases apart
 * that way.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;

/**
 * An option whose value is a set of documents, or one folder. Its string form is the documents' URNs separated by
 * commas.
 */
public class DocumentSelectionOption extends Options.Option<DocumentSelectionOption.FolderOrDocuments, JLabel> {

    public DocumentSelectionOption(String name, String label, FolderOrDocuments defaultValue) {
        // A null default becomes EMPTY, an empty document list, so the option always starts with a
        // value.
        super(name, label, defaultValue == null ? FolderOrDocuments.EMPTY : defaultValue);
    }

    /**
     * @return the chosen documents; empty when a folder is chosen
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        FolderOrDocuments value = getValue();
        // A missing value and a folder value both give an empty list, so callers need no null
        // checks.
        return value == null || value.getDocuments() == null ? Collections.<AnnotatedPluginDocument>emptyList() : value.getDocuments();
    }

    @Override
    protected String getValueAsString(FolderOrDocuments value) {
        if (value == null || value.getDocuments() == null) {
            // A folder (or missing) value writes as an empty string, so the folder does not
            // survive a round trip through text.
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (AnnotatedPluginDocument document : value.getDocuments()) {
            // Puts a comma before every URN but the first: documents A and B give "A,B".
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(document.getURN().toString());
        }
        return builder.toString();
    }

    /**
     * Documents whose URN can't be read or found are left out.
     */
    public FolderOrDocuments getValueFromString(String value) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        for (String urnText : value.split(",")) {
            // Skips blank pieces, such as the one from an empty input or from two commas with only
            // spaces between them.
            if (urnText.trim().isEmpty()) {
                continue;
            }
            try {
                // The trimmed text is parsed, so spaces after commas are allowed. A lookup that
                // returns null drops that entry without an error.
                AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(new URN(urnText.trim()));
                if (document != null) {
                    documents.add(document);
                }
            } catch (MalformedURNException e) {
                // not a document reference
            }
        }
        // Text always reads back as a document list, never as a folder.
        return new FolderOrDocuments(documents);
    }

    protected JLabel createComponent() {
        return new JLabel();
    }

    protected void setValueOnComponent(JLabel component, FolderOrDocuments value) {
        component.setText(value == null ? "" : value.toString());
    }

    /**
     * Either a folder or a list of documents.
     */
    public static class FolderOrDocuments {
        /**
         * A shared empty value; its list is unmodifiable, so no user can change it for the others.
         */
        public static final FolderOrDocuments EMPTY = new FolderOrDocuments(Collections.<AnnotatedPluginDocument>emptyList());

        private final WritableDatabaseService folder;
        private final List<AnnotatedPluginDocument> documents;

        public FolderOrDocuments(List<AnnotatedPluginDocument> documents) {
            this.folder = null;
            // Copies the caller's list, so later changes to it don't show here, and wraps the copy
            // so no caller can change it.
            this.documents = Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(documents));
        }

        public FolderOrDocuments(WritableDatabaseService folder) {
            this.folder = folder;
            this.documents = null;
        }

        /**
         * @return the folder, or null when documents were chosen
         */
        public WritableDatabaseService getFolder() {
            return folder;
        }

        /**
         * @return the documents, or null when a folder was chosen
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FolderOrDocuments)) {
                return false;
            }
            FolderOrDocuments other = (FolderOrDocuments) o;
            // Folders compare by identity and document lists by list equality. A folder value
            // never equals a document-list value, because exactly one of the two has a null list.
            return folder == other.folder && (documents == null ? other.documents == null : documents.equals(other.documents));
        }

        @Override
        public int hashCode() {
            // Agrees with equals: the identity hash for folders matches their identity comparison.
            return documents == null ? System.identityHashCode(folder) : documents.hashCode();
        }

        @Override
        public String toString() {
            if (folder != null) {
                return folder.getFolderName();
            }
            // One document shows by its name; any other count shows as a number, e.g. "3
            // documents" or "0 documents".
            if (documents.size() == 1) {
                return documents.get(0).getName();
            }
            return documents.size() + " documents";
        }
    }
}
