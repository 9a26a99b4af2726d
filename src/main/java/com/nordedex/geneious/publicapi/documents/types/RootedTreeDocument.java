package com.nordedex.geneious.publicapi.documents.types;

import jebl.evolution.trees.Tree;

/** A document holding one rooted tree. */
public interface RootedTreeDocument extends TreeDocument {
    Tree getTree();
}
