/*
 * Decides whether a stored document meets a search query. isSupported walks a query tree and
 * accepts it only when every leaf is a browse, a plain text search or a single field term, and
 * callers should check it first, since matches throws on any other query type. matches handles the
 * same four kinds: browse matches everything, a text search either looks for residues in a
 * sequence or for words in the document's texts, a field term applies its condition, and a
 * compound query combines its children with AND or OR and stops at the first child that settles
 * the result.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether a stored document matches a query.
 */
final class LocalQueryMatcher {

    /**
     * No instances; every method is static.
     */
    private LocalQueryMatcher() {
    }

    /**
     * @return true for browse, text, field-term and compound queries (of supported queries)
     */
    static boolean isSupported(Query query) {
        // A compound query is supported only when each child is, checked recursively; a compound
        // with no children counts as supported.
        if (query instanceof CompoundSearchQuery) {
            for (Query child : ((CompoundSearchQuery) query).getChildren()) {
                if (!isSupported(child)) return false;
            }
            return true;
        }
        return query.isBrowse() || query instanceof BasicSearchQuery || query instanceof AdvancedSearchQueryTerm;
    }

    /**
     * @param query a query for which {@link #isSupported} is true
     */
    static boolean matches(Query query, AnnotatedPluginDocument document) {
        if (query.isBrowse()) {
            return true;
        }
        if (query instanceof BasicSearchQuery) {
            // Only the exact strings "nucleotide" and "protein" start a residue search; any other
            // value, including none, falls through to word matching.
            Object type = query.getExtendedOptionValues().get(LocalDatabaseService.SEARCH_TYPE);
            if ("nucleotide".equals(type) || "protein".equals(type)) {
                return matchesResidues(((BasicSearchQuery) query).getSearchText(), "nucleotide".equals(type), document);
            }
            return matchesText(((BasicSearchQuery) query).getSearchText(), document);
        }
        if (query instanceof AdvancedSearchQueryTerm) {
            return matchesTerm((AdvancedSearchQueryTerm) query, document);
        }
        if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compound = (CompoundSearchQuery) query;
            // The loop below stops at the first child whose result differs from the operator's
            // identity: for AND a failing child returns false, for OR a matching child returns
            // true. With no children, AND gives true and OR gives false. Example: OR over (false,
            // true): the first child equals and (false) so the loop goes on, the second differs
            // and !and = true is returned.
            boolean and = compound.getOperator() == CompoundSearchQuery.Operator.AND;
            for (Query child : compound.getChildren()) {
                if (matches(child, document) != and) {
                    return !and;
                }
            }
            return and;
        }
        // Reached only for queries that isSupported rejects.
        throw new IllegalArgumentException("Query type not supported: " + query.getClass().getName());
    }

    /**
     * Every word of the text must occur, ignoring case, in the name, the description or some field value.
     */
    private static boolean matchesText(String text, AnnotatedPluginDocument document) {
        List<String> values = fieldTexts(document);
        // The text is lowercased, trimmed and split on white space. An empty text yields one empty
        // word, which every value contains, so it matches any document with at least one value and
        // fails one with none.
        for (String word : text.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean found = false;
            for (String value : values) {
                // Substring test, so the word "act" is found in "action".
                if (value.contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * A sequence of the searched kind whose residues contain the text (ignoring case and white space).
     */
    private static boolean matchesResidues(String text, boolean nucleotide, AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrNull();
        // A null or non-sequence document never matches a residue search.
        if (!(pluginDocument instanceof SequenceDocument)) {
            return false;
        }
        SequenceDocument sequence = (SequenceDocument) pluginDocument;
        // The sequence's alphabet must agree with the search kind: a nucleotide search needs
        // NUCLEOTIDE, a protein search anything else.
        if ((sequence.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE) != nucleotide) {
            return false;
        }
        // White space is removed and case folded, so "acg t" searches for "ACGT"; text that is
        // only white space matches nothing.
        String residues = text.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        return !residues.isEmpty() && sequence.getSequenceString().toUpperCase(Locale.ROOT).contains(residues);
    }

    /**
     * Gathers the lowercased name, description and the string form of each displayable field's
     * value, skipping nulls, so matchesText compares lowercase words with lowercase values.
     */
    private static List<String> fieldTexts(AnnotatedPluginDocument document) {
        List<String> values = new ArrayList<String>();
        if (document.getName() != null) {
            values.add(document.getName().toLowerCase(Locale.ROOT));
        }
        if (document.getDescription() != null) {
            values.add(document.getDescription().toLowerCase(Locale.ROOT));
        }
        for (DocumentField field : document.getDisplayableFields()) {
            Object value = document.getFieldValue(field);
            if (value != null) {
                values.add(value.toString().toLowerCase(Locale.ROOT));
            }
        }
        return values;
    }

    /**
     * The term's field (for {@link DocumentField#ALL}: any field, the name or the description) must
     * meet the condition with the first value.
     */
    private static boolean matchesTerm(AdvancedSearchQueryTerm term, AnnotatedPluginDocument document) {
        Object[] values = term.getValues();
        // Only the first value counts; a term with no values compares against null.
        Object wanted = values.length == 0 ? null : values[0];
        // Fields are compared by code, not by object identity.
        if (DocumentField.ALL.getCode().equals(term.getField().getCode())) {
            for (DocumentField field : document.getDisplayableFields()) {
                // Any one displayable field meeting the condition is enough; the name and the
                // description are tried after them.
                if (term.getCondition().matches(document.getFieldValue(field), wanted)) return true;
            }
            return term.getCondition().matches(document.getName(), wanted) || term.getCondition().matches(document.getDescription(), wanted);
        }
        return term.getCondition().matches(document.getFieldValue(term.getField()), wanted);
    }
}
