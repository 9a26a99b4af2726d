package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/** A kind of note: a name, a code and an ordered set of fields. */
public interface DocumentNoteType {
    String getName();

    String getCode();

    String getDescription();

    List<DocumentNoteField> getFields();

    DocumentNoteField getField(String code);

    void setField(DocumentNoteField field);

    void removeField(String code);

    DocumentNote createDocumentNote();

    boolean isVisible();

    void setVisible(boolean visible);

    boolean isDefaultVisibleInTable();

    void setDefaultVisibleInTable(boolean defaultVisibleInTable);
}
