package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Collections;
import java.util.Map;

/**
 * A query to a {@link DatabaseService}: a browse, a text search ({@link BasicSearchQuery}), a field term
 * ({@link AdvancedSearchQueryTerm}) or a combination of terms ({@link CompoundSearchQuery}).
 */
public interface Query {

    /**
     * @return true if the query asks for every document the service shows when browsed
     */
    boolean isBrowse();

    /**
     * @return the values of the service's extended search options (for example "includeSubfolders"), never null
     */
    Map<String, Object> getExtendedOptionValues();

    /**
     * Builds queries through the installed {@link QueryFactory}; {@link QueryFactoryImplementation} by default.
     */
    final class Factory {
        private static volatile QueryFactory implementation;

        private Factory() {
        }

        static void setImplementation(QueryFactory factory) {
            implementation = factory;
        }

        private static QueryFactory get() {
            if (implementation == null) {
                QueryFactoryImplementation.setImplementation();
            }
            return implementation;
        }

        public static BasicSearchQuery createBrowseQuery() {
            return get().createExtendedQuery("", Collections.<String, Object>emptyMap());
        }

        public static BasicSearchQuery createQuery(String searchText) {
            return get().createExtendedQuery(searchText, Collections.<String, Object>emptyMap());
        }

        public static BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptionValues) {
            return get().createExtendedQuery(searchText, extendedOptionValues);
        }

        public static AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values) {
            return get().createFieldQuery(field, condition, values, Collections.<String, Object>emptyMap());
        }

        public static CompoundSearchQuery createAndQuery(Query[] children, Map<String, Object> extendedOptionValues) {
            return get().createCompoundQuery(CompoundSearchQuery.Operator.AND, children, extendedOptionValues);
        }

        public static CompoundSearchQuery createOrQuery(Query[] children, Map<String, Object> extendedOptionValues) {
            return get().createCompoundQuery(CompoundSearchQuery.Operator.OR, children, extendedOptionValues);
        }
    }

    /**
     * Makes the query objects.
     */
    interface QueryFactory {
        BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptionValues);

        AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues);

        CompoundSearchQuery createCompoundQuery(CompoundSearchQuery.Operator operator, Query[] children, Map<String, Object> extendedOptionValues);
    }
}
