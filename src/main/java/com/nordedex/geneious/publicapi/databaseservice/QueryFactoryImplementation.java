package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The query objects {@link Query.Factory} hands out. Installed by {@link #setImplementation()}.
 */
public class QueryFactoryImplementation implements Query.QueryFactory {

    public static void setImplementation() {
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }

    public BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptionValues) {
        return new BasicQuery(searchText == null ? "" : searchText, extendedOptionValues);
    }

    public AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues) {
        return new TermQuery(field, condition, values, extendedOptionValues);
    }

    public CompoundSearchQuery createCompoundQuery(CompoundSearchQuery.Operator operator, Query[] children, Map<String, Object> extendedOptionValues) {
        return new Compound(operator, Arrays.asList(children), extendedOptionValues);
    }

    /** A query with its extended option values (a copy); not a browse unless a subclass says so. */
    public abstract static class AbstractQuery implements Query {
        private final Map<String, Object> extendedOptionValues;

        protected AbstractQuery(Map<String, Object> extendedOptionValues) {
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

    private static final class BasicQuery extends AbstractQuery implements BasicSearchQuery {
        private final String searchText;

        BasicQuery(String searchText, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.searchText = searchText;
        }

        public String getSearchText() {
            return searchText;
        }

        @Override
        public boolean isBrowse() {
            return searchText.trim().length() == 0;
        }

        @Override
        public String toString() {
            return isBrowse() ? "browse" : "text \"" + searchText + "\"";
        }
    }

    private static final class TermQuery extends AbstractQuery implements AdvancedSearchQueryTerm {
        private final DocumentField field;
        private final Condition condition;
        private final Object[] values;

        TermQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.field = field;
            this.condition = condition;
            this.values = values == null ? new Object[0] : values.clone();
        }

        public DocumentField getField() {
            return field;
        }

        public Condition getCondition() {
            return condition;
        }

        public Object[] getValues() {
            return values.clone();
        }

        @Override
        public String toString() {
            return field.getCode() + " " + condition + " " + Arrays.toString(values);
        }
    }

    private static final class Compound extends AbstractQuery implements CompoundSearchQuery {
        private final Operator operator;
        private final List<Query> children;

        Compound(Operator operator, List<Query> children, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.operator = operator;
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
            return operator + children.toString();
        }
    }
}
