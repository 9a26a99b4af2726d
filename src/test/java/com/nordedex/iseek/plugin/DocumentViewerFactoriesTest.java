/*
 * Checks which built-in viewer factories DocumentViewerFactories offers for a selection. A plain
 * nucleotide sequence is written to XML and read back, optionally with one attribute of its
 * document element overwritten first, so the reloaded document looks like an unknown class or like
 * one needing a newer program. factoriesFor hands that single document to getFactories, and a
 * separate test builds the viewer for an empty selection and checks that its component has tips.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.Test;

import static org.junit.Assert.*;

/** The viewers built into the program are offered for the documents they show (the viewer below the table). */
public class DocumentViewerFactoriesTest {

    private static AnnotatedPluginDocument reload(String attribute, String value) throws Exception {
        AnnotatedPluginDocument document = new AnnotatedDocumentImplementation(new DefaultNucleotideSequence("seq", "GATTACA"));
        // The attribute is overwritten on the child element named document, inside the element
        // that classToXML returns.
        Element xml = XMLSerializerImplementation.classToXML(Geneious.getMajorVersion(), "document", (XMLSerializable) document, ProgressListener.EMPTY);
        // A null attribute reloads the sequence unchanged, which the last case uses to show that
        // no built-in viewer claims a plain sequence.
        if (attribute != null) {
            xml.getChild("document").setAttribute(attribute, value);
        }
        return (AnnotatedPluginDocument) XMLSerializerImplementation.classFromXML(xml, XMLSerializable.class, ProgressListener.EMPTY);
    }

    private static List<DocumentViewerFactory> factoriesFor(AnnotatedPluginDocument document) {
        return DocumentViewerFactories.getFactories(Collections.singletonList(document), -1);
    }

    @Test
    public void builtInViewersAreOfferedForTheDocumentsTheyShow() throws Exception {
        // A class name that cannot be found must lead to exactly one factory, the dummy one.
        List<DocumentViewerFactory> dummy = factoriesFor(reload("class", "org.example.NoSuchDocument"));
        assertEquals(1, dummy.size());
        assertTrue(dummy.get(0) instanceof DummyDocumentViewerFactory);

        // A minimum version of 99.0 must likewise give exactly one factory, the one for documents
        // from a future version.
        List<DocumentViewerFactory> future = factoriesFor(reload("geneiousVersionMinimum", "99.0"));
        assertEquals(1, future.size());
        assertTrue(future.get(0) instanceof DocumentFromFutureVersionViewerFactory);

        assertTrue("no built-in viewer claims a plain sequence", factoriesFor(reload(null, null)).isEmpty());
        // An empty selection gives an empty list rather than an error.
        assertTrue(DocumentViewerFactories.getFactories(Collections.<AnnotatedPluginDocument>emptyList(), -1).isEmpty());
    }

    /** With no document selected the viewer pages through the tips that ship in resources/tips. */
    @Test
    public void noDocumentViewerShowsTips() {
        // A null argument and an empty document array are enough to build this viewer; the cast
        // expects its component to be a TipViewerComponent.
        DocumentViewer viewer = new NoDocumentViewerFactory(null).createViewer(new AnnotatedPluginDocument[0]);
        assertTrue(((TipViewerComponent) viewer.getComponent()).hasTips());
    }
}
