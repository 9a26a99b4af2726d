/*
 * Abstract operation that takes two nucleotide sequence documents and produces two new nucleotide
 * sequences built from their residues and a text option. Subclasses share createOutputs and differ
 * only in how they deliver the results: returned as a list or pushed through a callback. Options
 * always come as TestOptions, whether built fresh or restored from XML. A shouldFail flag makes
 * createOutputs throw instead of returning, so failure handling can be exercised.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

public abstract class TestConcatenateOperation extends DocumentOperation {

    /**
     * Appended to the second output so the two outputs differ: with the default text "A", inputs
     * "AC" and "GT" give out1 "ACGTA" and out2 "ACGTAG".
     */
    public static final String SUFFIX = "G";
    private String uniqueId;

    protected TestConcatenateOperation(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Test concatenate").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return "sorry, can't help";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both bounds are 2, matching createOutputs, which reads exactly indexes 0 and 1.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)};
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new TestOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new TestOptions();
    }

    @Override
    public Options getOptions(Element optionValues, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> allDocuments) {
        Options options = new TestOptions();
        // Starts from the default values and then overwrites them with any values stored in the
        // element.
        options.valuesFromXML(optionValues);
        return options;
    }

    /**
     * Set through setShouldFail; read only at the end of createOutputs.
     */
    private boolean shouldFail = false;

    public void setShouldFail(boolean shouldFail) {
        this.shouldFail = shouldFail;
    }

    /**
     * Options must be TestOptions, or the cast in the concatenation throws ClassCastException.
     */
    List<AnnotatedPluginDocument> createOutputs(AnnotatedPluginDocument[] annotatedDocuments, Options options) throws DocumentOperationException {
        SequenceDocument seq1 = (SequenceDocument)annotatedDocuments[0].getDocument();
        SequenceDocument seq2 = (SequenceDocument)annotatedDocuments[1].getDocument();
        // The leading empty string makes each + a string concatenation; two CharSequence values
        // cannot be added directly.
        String newSequence = "" + seq1.getCharSequence() + seq2.getCharSequence() + ((TestOptions)options).getTextOption();

        DefaultNucleotideSequence output1 = new DefaultNucleotideSequence("out1", newSequence);
        DefaultNucleotideSequence output2 = new DefaultNucleotideSequence("out2", newSequence + SUFFIX);

        // The outputs are already built, so a failing run does the same work and differs only in
        // throwing instead of returning.
        if(shouldFail) {
            throw new DocumentOperationException("Can't do it");
        }

        return Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(output1), DocumentUtilities.createAnnotatedPluginDocument(output2));

    }

    /**
     * The names "text" and "createActiveLinks" are the keys used when values are written to and
     * read from XML; defaults are "A" and false.
     */
    public static class TestOptions extends Options {
        public StringOption textOption;
        public BooleanOption createActiveLinksOption;

        public TestOptions() {
            textOption = addStringOption("text", "text to append", "A");
            createActiveLinksOption = addBooleanOption("createActiveLinks", "Create active links", false);
        }

        public String getTextOption() {
            return textOption.getValue();
        }
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }
}
