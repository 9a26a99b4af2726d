/*
 * Keeps a document's XML element so it can be written out again unchanged: fromXML stores the
 * element and toXML returns that same element, while every other accessor returns null, an empty
 * list or the current time.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 *
 * A place holder document to handle documents that were created in a newer
 * version.
 *
 */
public class DocumentFromFutureVersion implements PluginDocument {

	/**
	 * Null until fromXML runs, so toXML on a freshly constructed instance returns null.
	 */
	private Element element;

	public DocumentFromFutureVersion() {
	}

	public List<DocumentField> getDisplayableFields() {
		return Collections.emptyList();
	}

	public Object getFieldValue(String fieldCode) {
		return null;
	}

	public String getName() {
		return null;
	}

	public URN getURN() {
		return null;
	}

	public Date getCreationDate() {
		// A new Date is built on each call, so the reported creation date is the moment of the
		// call.
		return new Date();
	}

	public String getDescription() {
		return null;
	}

	public String toHTML() {
		return null;
	}

	public Element toXML() {
		return element;
	}

	public void fromXML(Element e) throws XMLSerializationException {
		this.element = e;
	}

}
