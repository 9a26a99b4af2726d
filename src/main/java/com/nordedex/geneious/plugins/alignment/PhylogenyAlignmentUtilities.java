package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;

/**
 * Links a tree built from an alignment to that alignment.
 */
public final class PhylogenyAlignmentUtilities {

    private PhylogenyAlignmentUtilities() {
    }

    /**
     * Gives the phylogeny the alignment's description when it has none of its own.
     */
    public static void copyFromAlignment(SequenceAlignmentDocument alignment, DefaultPhylogenyDocument phylogeny) {
        String description = phylogeny.getDescription();
        if ((description == null || description.isEmpty()) && alignment.getDescription() != null) {
            phylogeny.setDescription(alignment.getDescription());
        }
    }
}
