/*
 * Declares per-document field storage addressed by a string field code, read and written one value
 * at a time or as a map, together with the list of displayable fields, the name field, and
 * listener registration for change notice.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public interface DocumentFieldStore {

	Object getDocumentFieldValue(AnnotatedPluginDocument doc, String fieldCode);

	Map<String, Object> getDocumentFieldValues(AnnotatedPluginDocument doc);

	void setDocumentFieldValue(AnnotatedPluginDocument doc, String fieldCode,
			Object newValue);

	/**
	 * Bulk counterpart of setDocumentFieldValue, taking several values at once in a string-keyed
	 * map.
	 */
	void setDocumentFieldValues(AnnotatedPluginDocument doc,
			Map<String, Object> docFieldValues);

	/**
	 * Adds the specified displayableField to the list.
	 */
	void addDisplayableField(List<DocumentField> displayableFieldsList,
			DocumentField displayableField);

	List<DocumentField> getDisplayableFields();

	DocumentField getNameField();

	void removeListener(SimpleListener l);

	void addListener(SimpleListener l);
}
