/*
 * Builds text, field and similarity queries through static factory methods, since the constructors
 * are package-private or private. A text query turns null text into an empty string and counts as
 * a browse when its text is only whitespace. A field query copies its values array both when it is
 * built and when it is read, so callers can't change a query after it is made. Each kind answers
 * getValues with a new array of what it searches for, and passes its extended options unchanged to
 * the superclass.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.QueryFactoryImplementation;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Map;

/**
 * A query made by the program's own search and filter boxes. A text query is also a
 * BasicSearchQuery and a field query an AdvancedSearchQueryTerm, so database services read them
 * as those; getValues gives the searched values.
 */
public abstract class SearchQuery extends QueryFactoryImplementation.AbstractQuery {
    /** Matches the value of any field. */
    public static final DocumentField ANY_FIELD = DocumentField.ALL;

    /** The factory, for callers that use an instance. */
    public static final Factory queryFactory = new Factory();

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    SearchQuery(Map<String, Object> extendedOptionValues) {
        super(extendedOptionValues);
    }

    public abstract Object[] getValues();

    /**
     * Every member is static, and the private constructor makes queryFactory the only instance.
     */
    public static final class Factory {
        private Factory() {
        }

        /** Every document: a text query with no text. */
        public static SearchQuery createEmptyQuery() {
            // Empty text makes isBrowse true; the options are null.
            return new TextQuery("", null);
        }

        public static SearchQuery createBrowseQuery() {
            // A browse is just the empty text query.
            return createEmptyQuery();
        }

        public static SearchQuery createQuery(String text, Map<String, Object> extendedOptionValues) {
            // Null text becomes "", so getSearchText and isBrowse never see null;
            // createQuery(null, opts) is a browse that keeps opts.
            return new TextQuery(text == null ? "" : text, extendedOptionValues);
        }

        public static SearchQuery createFieldQuery(DocumentField field, Condition condition, Object[] values) {
            // Same as the four-argument form with null options.
            return createFieldQuery(field, condition, values, null);
        }

        public static SearchQuery createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues) {
            return new FieldQuery(field, condition, values, extendedOptionValues);
        }

        public static SimilarityQuery createSimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptionValues) {
            // Returns the concrete type, so callers can read the alphabet and sequence without a
            // cast.
            return new SimilarityQuery(alphabet, sequence, extendedOptionValues);
        }
    }

    private static final class TextQuery extends SearchQuery implements BasicSearchQuery {
        private final String text;

        TextQuery(String text, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.text = text;
        }

        public String getSearchText() {
            return text;
        }

        @Override
        public boolean isBrowse() {
            // Trimming makes "  " a browse, while getSearchText still returns the untrimmed text.
            return text.trim().isEmpty();
        }

        public Object[] getValues() {
            // A one-element array holding the raw text, made anew on each call.
            return new Object[]{text};
        }
    }

    private static final class FieldQuery extends SearchQuery implements AdvancedSearchQueryTerm {
        private final DocumentField field;
        private final Condition condition;
        private final Object[] values;

        FieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.field = field;
            this.condition = condition;
            // Null becomes an empty array; the clone is shallow, so the elements themselves are
            // shared with the caller.
            this.values = values == null ? new Object[0] : values.clone();
        }

        public DocumentField getField() {
            return field;
        }

        public Condition getCondition() {
            return condition;
        }

        public Object[] getValues() {
            // Cloned again on the way out, so changes to the returned array never reach the query.
            return values.clone();
        }
    }

    /** Finds sequences like a given one (see SimilaritySearch). */
    public static final class SimilarityQuery extends SearchQuery {
        private final SequenceDocument.Alphabet alphabet;
        private final String sequence;

        SimilarityQuery(SequenceDocument.Alphabet alphabet, String sequence, Map<String, Object> extendedOptionValues) {
            super(extendedOptionValues);
            this.alphabet = alphabet;
            // The sequence is stored as given, with no null or alphabet check here.
            this.sequence = sequence;
        }

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        public String getSequence() {
            return sequence;
        }

        /** The query sequence, as the only value. */
        public Object[] getValues() {
            // Returns the sequence as stored, with its case unchanged.
            return new Object[]{sequence};
        }
    }
}
