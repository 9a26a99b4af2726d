package com.nordedex.geneious.publicapi.databaseservice;

import java.util.List;

/**
 * Several queries joined by AND or OR.
 */
public interface CompoundSearchQuery extends Query {

    enum Operator {
        AND, OR
    }

    Operator getOperator();

    List<? extends Query> getChildren();
}
