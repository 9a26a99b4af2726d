// Stand-in for the JEBL library (jebl.evolution.alignments.Alignment): written from the callers in this tree, not the library's source.
package jebl.evolution.alignments;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;

import java.util.List;

/**
 * Aligned sequences, one per taxon.
 */
public interface Alignment {
    List<Sequence> getSequenceList();

    List<Taxon> getTaxa();
}
