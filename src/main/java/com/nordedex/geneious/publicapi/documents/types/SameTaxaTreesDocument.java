package com.nordedex.geneious.publicapi.documents.types;

import java.util.List;

import jebl.evolution.trees.Tree;

/** A document holding one or more trees over the same taxa. */
public interface SameTaxaTreesDocument extends TreeDocument {
    List<Tree> getTrees();
}
