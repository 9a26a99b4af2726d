/*
 * Checks that the getOptions overloads of DocumentOperation forward to one another, so that
 * whichever overload an operation overrides is reached from the documents, selection and input
 * forms. Each anonymous operation overrides one form and returns Options tagged with a name, and
 * the assertions read that name back. A Base subclass that overrides no form yields null.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Every form of getOptions reaches the form an operation gives, whichever form the program calls.
 */
public class DocumentOperationTest {

    /**
     * Fills in the abstract members with fixed values, so each anonymous subclass only has to
     * override the getOptions form under test.
     */
    private static abstract class Base extends DocumentOperation {
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("op");
        }

        public String getHelp() {
            return "";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[0];
        }

        /**
         * Tags an Options with a name so that an assertion can tell which override built it.
         */
        static Options named(String name) {
            Options options = new Options(DocumentOperationTest.class);
            options.setName(name);
            return options;
        }
    }

    @Test
    public void theGivenFormIsReachedFromEveryForm() throws DocumentOperationException {
        DocumentOperation documentsOnly = new Base() {
            public Options getOptions(AnnotatedPluginDocument... documents) {
                return named("documents");
            }
        };
        DocumentOperation selectionForm = new Base() {
            public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) {
                return named("selection");
            }
        };
        // like the category operations: the documents form passes on to the selection form
        DocumentOperation inputForm = new Base() {
            public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
                // Calling the selection form here must still land on the input override, so
                // forwarding runs from documents to selection to input, as the later assertions
                // expect.
                return getOptions(new SequenceSelection(), documents);
            }

            public Options getOptions(DocumentOperationInput input) {
                return named("input");
            }
        };
        // An empty input is enough, since only the form that is reached matters, not the
        // documents.
        DocumentOperationInput input = new DocumentOperationInput(new AnnotatedPluginDocument[0]);
        assertEquals("documents", documentsOnly.getOptions(input).getName());
        // With only a selection given, the call still falls through to the documents override.
        assertEquals("documents", documentsOnly.getOptions(new SequenceSelection()).getName());
        assertEquals("selection", selectionForm.getOptions(input).getName());
        assertEquals("input", inputForm.getOptions(new AnnotatedPluginDocument[0]).getName());
        assertEquals("input", inputForm.getOptions(new SequenceSelection()).getName());
        // A Base that overrides no form gets null from the input form rather than an empty
        // Options.
        assertNull("nothing given: no options", new Base() {
        }.getOptions(input));
    }
}
