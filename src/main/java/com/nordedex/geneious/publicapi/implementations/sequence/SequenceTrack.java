/*
 * Holds a track name and its own list of annotations, written to XML as a name attribute plus an
 * annotations list. The nested Manager keeps a document's tracks in a list guarded by its lock and
 * hands out copies of it. Documents that implement Manager.Provider own a manager; the static
 * getTrackManager helpers ask such a document to create one on demand and give null for any other
 * document. Manager also makes a track name unique by adding a number.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/** A named set of annotations shown as its own track on a sequence or alignment. */
public class SequenceTrack implements XMLSerializable {
    private String name;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

    public SequenceTrack() {
        this("");
    }

    public SequenceTrack(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SequenceAnnotation> getSequenceAnnotations(ProgressListener progress) {
        // The list is copied before it is wrapped, so the result is a snapshot that later
        // setAnnotations calls don't change.
        return Collections.unmodifiableList(new ArrayList<SequenceAnnotation>(annotations));
    }

    public void setAnnotations(List<SequenceAnnotation> annotations) {
        this.annotations.clear();
        this.annotations.addAll(annotations);
    }

    public SequenceTrack createCopy() {
        SequenceTrack copy = new SequenceTrack(name);
        // The copy gets a new list but shares the annotation objects.
        copy.annotations.addAll(annotations);
        return copy;
    }

    /** @return the tracks of the sequence, or null if it can't have tracks */
    public static Manager getTrackManager(SequenceDocument sequence) {
        // Passing true asks the provider to create a manager if it has none, so this call can
        // attach an empty manager to the document.
        return sequence instanceof Manager.Provider ? ((Manager.Provider) sequence).getTrackManager(true) : null;
    }

    /** @return the tracks of the alignment, or null if it can't have tracks */
    public static Manager getTrackManager(SequenceAlignmentDocument alignment) {
        return alignment instanceof Manager.Provider ? ((Manager.Provider) alignment).getTrackManager(true) : null;
    }

    /** @return " (name of the reference sequence)" for a contig, else "" */
    public static String getSuggestedTrackNameSuffixForAlignmentWithReferenceSequence(AnnotatedPluginDocument document, SequenceAlignmentDocument alignment) {
        // A negative index means no reference sequence, e.g. -1 returns "", while index 0 holding
        // a sequence named "ref" gives " (ref)".
        int reference = alignment.getContigReferenceSequenceIndex();
        if (reference < 0) {
            return "";
        }
        return " (" + alignment.getSequence(reference).getName() + ")";
    }

    public Element toXML() {
        Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        root.setAttribute("name", name);
        Element list = XMLSerializerImplementation.listToXML(Geneious.getMajorVersion(), "annotations", "annotation", annotations);
        if (list != null) {
            root.addContent(list);
        }
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        // A missing name attribute leaves the name null rather than empty.
        name = element.getAttributeValue("name");
        annotations.clear();
        annotations.addAll(XMLSerializerImplementation.listFromXML(element.getChild("annotations"), SequenceAnnotation.class));
    }

    /** The tracks of one sequence or alignment. */
    public static class Manager {
        /**
         * Implemented by documents that own a Manager, such as DefaultSequenceDocument.
         */
        public interface Provider {
            /** @param createIfMissing make an empty manager when there is none yet */
            Manager getTrackManager(boolean createIfMissing);
        }

        private final List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();

        /**
         * Both methods lock the manager and getTracks returns a copy, so callers can iterate over
         * it while tracks are being added.
         */
        public synchronized List<SequenceTrack> getTracks() {
            return new ArrayList<SequenceTrack>(tracks);
        }

        public synchronized void addTrack(SequenceTrack track) {
            tracks.add(track);
        }

        /** @return name, or name followed by " 2", " 3"... so it isn't one of names */
        public static String getUniqueTrackName(Collection<String> names, String name) {
            // For example, with names {"T", "T 2"} and name "T", the loop tries "T 2" and then "T
            // 3" and returns "T 3"; a name not yet taken comes back unchanged.
            if (!names.contains(name)) {
                return name;
            }
            int i = 2;
            while (names.contains(name + " " + i)) {
                i++;
            }
            return name + " " + i;
        }
    }
}
