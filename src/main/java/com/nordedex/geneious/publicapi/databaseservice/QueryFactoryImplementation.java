/*
 * Supplies Query.Factory with query objects. Text and field queries come from the program's
 * SearchQuery factory and are cast to the public interfaces, while AND and OR combinations are
 * built here as Compound. setImplementation installs a new instance, which Query.Factory.get also
 * does by itself when nothing is installed.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query objects {@link Query.Factory} hands out (the text and field queries are the program's own
 * {@link SearchQuery}s). Installed by {@link #setImplementation()}.
 */
public class QueryFactoryImplementation implements Query.QueryFactory {

    public static void setImplementation() {
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }

    public BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptionValues) {
        // The cast requires SearchQuery's factory to return an object that also implements
        // BasicSearchQuery; otherwise it throws ClassCastException.
        return (BasicSearchQuery) SearchQuery.Factory.createQuery(searchText, extendedOptionValues);
    }

    public AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues) {
        return (AdvancedSearchQueryTerm) SearchQuery.Factory.createFieldQuery(field, condition, values, extendedOptionValues);
    }

    public CompoundSearchQuery createCompoundQuery(CompoundSearchQuery.Operator operator, Query[] children, Map<String, Object> extendedOptionValues) {
        // A null children array throws NullPointerException in Arrays.asList; the operator comes
        // from createAndQuery or createOrQuery.
        return new Compound(operator, Arrays.asList(children), extendedOptionValues);
    }

    /** A query with its extended option values (a copy); not a browse unless a subclass says so. */
    public abstract static class AbstractQuery implements Query {
        private final Map<String, Object> extendedOptionValues;

        protected AbstractQuery(Map<String, Object> extendedOptionValues) {
            // null becomes an empty map, and any other map is copied and made read-only, so
            // getExtendedOptionValues never returns null and later changes to the caller's map do
            // not reach the query.
            this.extendedOptionValues = extendedOptionValues == null ? Collections.<String, Object>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<String, Object>(extendedOptionValues));
        }

        public Map<String, Object> getExtendedOptionValues() {
            return extendedOptionValues;
        }

        public boolean isBrowse() {
            return false;
        }
    }

    private static final class Compound extends AbstractQuery implements CompoundSearchQuery {
        private final Operator operator;
        private final List<Query> children;

        Compound(Operator operator, List<Query> children, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.operator = operator;
            // Read-only, so callers of getChildren cannot add or remove children.
            this.children = Collections.unmodifiableList(children);
        }

        public Operator getOperator() {
            return operator;
        }

        public List<? extends Query> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            // Prints the operator name and then the list: AND with children whose toString gives
            // q1 and q2 prints as AND[q1, q2].
            return operator + children.toString();
        }
    }
}
