package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/** A plugin document that gives extra text to the search index. */
public interface AdditionalSearchContent {
    List<Result> getSearchContent();

    final class Result {
        /** null means the text is searched under DocumentField.ALL */
        public final DocumentField searchField;
        public final String text;

        public Result(DocumentField searchField, String text) {
            this.searchField = searchField;
            this.text = text;
        }
    }
}
