// Stand-in for the JEBL library (jebl.evolution.trees.Tree): written from the callers in this tree, not the library's source.
package jebl.evolution.trees;

import jebl.evolution.taxa.Taxon;

import java.util.Set;

/**
 * A tree whose external nodes are taxa.
 */
public interface Tree {
    Set<Taxon> getTaxa();

    /** Replaces taxon {@code from} by {@code to} on the node that holds it. */
    void renameTaxa(Taxon from, Taxon to);
}
