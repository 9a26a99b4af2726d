// Stand-in for the JEBL library (jebl.evolution.sequences.Sequence): written from the callers in this tree, not the library's source.
package jebl.evolution.sequences;

import jebl.evolution.taxa.Taxon;

/**
 * A sequence of residues belonging to a taxon.
 */
public interface Sequence {
    Taxon getTaxon();

    SequenceType getSequenceType();

    String getString();
}
