package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * The content of a document, supplied by a plugin. Implementations need a public no-argument
 * constructor and are wrapped in an {@link AnnotatedPluginDocument}.
 */
public interface PluginDocument extends XMLSerializable {
    DocumentField MODIFIED_DATE_FIELD = new DocumentField("Modified", "The date the document was last modified",
            "modified_date", Date.class, true, false);

    List<DocumentField> getDisplayableFields();

    Object getFieldValue(String fieldCodeName);

    String getName();

    URN getURN();

    Date getCreationDate();

    String getDescription();

    String toHTML();
}
