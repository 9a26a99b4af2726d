/*
 * Option set with two free-text fields of command-line options, one applied to nucleotide
 * sequences and one to protein sequences, each starting from a value supplied by the caller. The
 * same listener is attached to both fields, so a change to either one notifies it. The
 * descriptions tell the user they may include the placeholder, which is meant to be replaced at
 * run time by the plugin's path without a trailing slash. The getters return each field's current
 * text.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

class AlphabetSpecificOptions extends Options {

    static final String PLUGIN_PATH_PLACEHOLDER = "[pluginPath]";
    private final StringOption nucleotideOption;
    private final StringOption proteinOption;

    AlphabetSpecificOptions(SimpleListener simpleListener, String initialNucleotideOptions, String initialProteinOptions) {
        nucleotideOption = addStringOption("nucleotide", "Nucleotide Only Options:",
                initialNucleotideOptions, "Compulsory options for nucleotide sequences");
        nucleotideOption.addChangeListener(simpleListener);
        nucleotideOption.setDescription("Command line options that are always present for nucleotide sequences. Maybe include " +PLUGIN_PATH_PLACEHOLDER+ " which will get replaced at runtime with the path to the plugin (without trailing slash)");

        proteinOption = addStringOption("protein", "Protein Only Options:",
                initialProteinOptions, "Compulsory options for protein sequences");
        proteinOption.addChangeListener(simpleListener);
        proteinOption.setDescription("Command line options that are always present for protein sequences. Maybe include " +PLUGIN_PATH_PLACEHOLDER+ " which will get replaced at runtime with the path to the plugin (without trailing slash)");
    }

    String getNucleotideOption() {
        return nucleotideOption.getValue();
    }

    String getProteinOption() {
        return proteinOption.getValue();
    }
}
