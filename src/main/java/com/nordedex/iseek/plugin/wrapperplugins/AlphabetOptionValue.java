/*
 * Combo-box value naming which sequence alphabets an option accepts, with three shared constants:
 * nucleotide only, protein only, and both. Each value writes its alphabets to XML as one
 * "alphabet" child per enum name and reads them back in the same order. fromAlphabets maps a list
 * of alphabets back to the matching constant, and addSequenceTypeOption offers all three constants
 * in a combo box.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Option values selecting which sequence alphabets are accepted.
 */
class AlphabetOptionValue extends Options.OptionValue {

    @SuppressWarnings({"unchecked"})
    protected AlphabetOptionValue(Element element) throws XMLSerializationException {
        super(element);
        alphabets = new ArrayList<SequenceDocument.Alphabet>();
        for(Element alphabetElement : (List<Element>)element.getChildren("alphabet")) {
            // Alphabet.valueOf throws IllegalArgumentException for a name that is not an enum
            // constant, so an unknown alphabet aborts the rebuild.
            alphabets.add(SequenceDocument.Alphabet.valueOf(alphabetElement.getText()));
        }
    }

    public AlphabetOptionValue(String name, String label, List<SequenceDocument.Alphabet> alphabets) {
        super(name, label);
        this.alphabets = alphabets;
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        for(SequenceDocument.Alphabet alphabet : alphabets) {
            element.addContent(new Element("alphabet").setText(alphabet.name()));
        }
        return element;
    }

    public List<SequenceDocument.Alphabet> getAlphabets() {
        return alphabets;
    }

    public static AlphabetOptionValue fromAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        // List.equals compares elements in order, so [NUCLEOTIDE, PROTEIN] matches
        // nucleotideOrAminoAcid, but [PROTEIN, NUCLEOTIDE] matches nothing and throws. A list
        // rebuilt from XML still matches a constant's singleton or fixed-size list.
        for(AlphabetOptionValue alphabetOptionValue : allValues) {
            if(alphabetOptionValue.getAlphabets().equals(alphabets)) {
                return alphabetOptionValue;
            }
        }
        throw new IllegalArgumentException("No option value for this combination of alphabets: " + alphabets);
    }

    public static Options.ComboBoxOption<AlphabetOptionValue> addSequenceTypeOption(String message, Options options, AlphabetOptionValue defaultValue) {
        // Stored under the option name "sequenceType", with all three constants as the choices.
        return options.addComboBoxOption("sequenceType", message, allValues, defaultValue);
    }

    private final List<SequenceDocument.Alphabet> alphabets;

    public static final AlphabetOptionValue nucleotideOnly = new AlphabetOptionValue(
            "nucleotideOnly", "Nucleotide only", Collections.singletonList(SequenceDocument.Alphabet.NUCLEOTIDE));
    public static final AlphabetOptionValue aminoAcidOnly = new AlphabetOptionValue(
            "aminoAcidOnly", "Amino acid only only", Collections.singletonList(SequenceDocument.Alphabet.PROTEIN));
    public static final AlphabetOptionValue nucleotideOrAminoAcid = new AlphabetOptionValue(
            "nucleotideOrAminoAcid", "Nucleotide or amino acid", Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN));

    /**
     * Declared after the constants because static fields initialise in textual order; moving it
     * above them would fill the list with nulls.
     */
    private static final List<AlphabetOptionValue> allValues = Arrays.asList(
            nucleotideOnly, aminoAcidOnly, nucleotideOrAminoAcid
    );
}
