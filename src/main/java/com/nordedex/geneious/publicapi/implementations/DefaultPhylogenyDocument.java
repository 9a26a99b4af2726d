/*
 * Bundles one or more trees over a single taxon set with optional sequences for those taxa and a
 * URN link to a source alignment. The checking constructor validates the taxa before storing
 * anything, so an instance built with it has trees whose taxa match each other. The no-argument
 * constructor and fromXML skip that check. Trees and sequences live only in memory, so a fresh
 * instance read through fromXML has empty tree and sequence lists.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * Trees over one set of taxa, with the aligned sequences of those taxa and the alignment they
 * were built from. In XML only the name, description and alignment URN are kept.
 */
public class DefaultPhylogenyDocument extends AbstractPluginDocument implements SameTaxaTreesDocument {
    private String name = "";
    private String description = "";
    private final List<Tree> trees = new ArrayList<Tree>();
    private final List<Sequence> sequences = new ArrayList<Sequence>();
    /**
     * URN of the alignment passed to the constructor, or null; the alignment document itself is
     * not kept.
     */
    private URN alignmentUrn;

    public DefaultPhylogenyDocument() {
    }

    /**
     * @throws IllegalArgumentException if the trees' taxa differ from each other or from the
     * sequences' taxa
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> sequences, String name, String description,
                                    AnnotatedPluginDocument alignment, boolean unused) {
        if (trees.isEmpty()) {
            throw new IllegalArgumentException("At least one tree is needed");
        }
        // The first tree's taxa are the reference set, and every tree, the first included, must
        // match it.
        Set<Taxon> taxa = new HashSet<Taxon>(trees.get(0).getTaxa());
        for (Tree tree : trees) {
            if (!taxa.equals(tree.getTaxa())) {
                throw new IllegalArgumentException("The trees have different taxa");
            }
        }
        Set<Taxon> sequenceTaxa = new HashSet<Taxon>();
        for (Sequence sequence : sequences) {
            sequenceTaxa.add(sequence.getTaxon());
        }
        // An empty sequence list skips this check. Otherwise the set of sequence taxa must equal
        // the tree taxa, so trees over A, B and C with sequences only for A and B fail. Two
        // sequences of one taxon count once.
        if (!sequences.isEmpty() && !sequenceTaxa.equals(taxa)) {
            throw new IllegalArgumentException("The sequences' taxa " + sequenceTaxa + " differ from the trees' taxa " + taxa);
        }
        this.trees.addAll(trees);
        this.sequences.addAll(sequences);
        this.name = name;
        // A null description becomes empty, while the name is kept as given.
        this.description = description == null ? "" : description;
        this.alignmentUrn = alignment == null ? null : alignment.getURN();
    }

    public List<Tree> getTrees() {
        return Collections.unmodifiableList(trees);
    }

    public List<Sequence> getSequences() {
        return Collections.unmodifiableList(sequences);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String toHTML() {
        return "<h2>" + name + "</h2><p>" + description + "</p>";
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        root.addContent(new Element("name").setText(name));
        root.addContent(new Element("description").setText(description));
        // No alignment element is written when there is no URN, and fromXML reads a missing
        // element back as null.
        if (alignmentUrn != null) {
            root.addContent(alignmentUrn.toXML("alignment"));
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws com.nordedex.geneious.publicapi.documents.XMLSerializationException {
        super.fromXML(element);
        // JDOM's getChildText gives null for a missing child, so after fromXML the name and
        // description can be null, unlike after the checking constructor.
        name = element.getChildText("name");
        description = element.getChildText("description");
        try {
            alignmentUrn = element.getChild("alignment") == null ? null : URN.fromXML(element.getChild("alignment"));
        } catch (com.nordedex.geneious.publicapi.documents.MalformedURNException e) {
            // A malformed URN is rethrown as XMLSerializationException with the original exception
            // kept as its cause.
            throw new com.nordedex.geneious.publicapi.documents.XMLSerializationException(e.getMessage(), e);
        }
    }
}
