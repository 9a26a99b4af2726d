/*
 * Builds the second page of a wrapper-plugin editor as one root Options with four titled child
 * sections (input, command line, output and environment variables) and writes edits straight back
 * into a shared WrapperPluginData. Each section seeds its controls from the current data,
 * registers change listeners that copy values back, and saves once immediately so the data matches
 * the defaults shown. The input type and alphabet choices become DocumentSelectionSignatures, and
 * these filter which exporters are offered as the input format. Output rows pick importers by
 * unique id and keep the importer settings as XML text. Static helpers map stored signatures back
 * to document types and alphabets.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.EdtUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

/**
 * The second page of the editor.
 */
public class WrapperPluginEditorPage2 extends SettingsPanelHolder {

    /**
     * Placeholder put at the start of every result-name template from getResultNameTemplate and
     * shown in the resultName description. Here it is only compared as literal text, for example
     * "[inputNames] Tree".
     */
    public static final String INPUT_NAMES = "[inputNames]";
    /**
     * Used both as the checkbox label in addInputOptions and inside the command-line help text, so
     * the help quotes the same label the user sees.
     */
    public static final String SEPARATE_FILE_PER_SEQUENCE_LABEL = "Write each input sequence to a separate file";

    /**
     * Root options for the page. Each add*Options method attaches one titled child section to it,
     * and getComponent shows its panel.
     */
    private Options pageOptions;

    /**
     * Shared model that the page's listeners write into; updateExporters and updateInputControls
     * read it back.
     */
    private WrapperPluginData pluginData;
    /**
     * Set in addInputOptions before its first updateExporters call. updateExporters replaces its
     * possible values whenever the input signatures change.
     */
    private Options.ComboBoxOption<ExporterOptionValue> inputFormatOption;
    /**
     * Enabled by updateInputControls only while the model reports non-null exporter options.
     */
    private Options.ButtonOption editInputOptionsButton;
    /**
     * Stays null for tree builders, because addInputOptions only creates it for other plugin
     * types. The null checks in the input listener and in updateInputControls rely on this.
     */
    private Options.BooleanOption separateFilesOption;
    /**
     * Holds the option made by addSaveStandardOutOption, which runs once per page from one of the
     * two branches of addOutputOptions.
     */
    private Options.BooleanOption saveStandardOutOption;

    /**
     * Sections are attached to pageOptions in call order. addInputOptions runs first, so the
     * selection signatures and format are already in the model when the other sections are built.
     */
    public WrapperPluginEditorPage2(final WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        pageOptions = new Options(this.getClass());

        addInputOptions(pluginData);
        addCommandLineOptions(pluginData);
        addOutputOptions(pluginData);
        addEnvironmentVariableOptions(pluginData);
    }

    /**
     * Builds the variable list as a MultipleOptions whose template row has an empty name, the
     * value "[pluginPath]" and the default platforms. It then fills row N with the N-th stored
     * variable through the "environmentVariable.N." key prefix, iterating over a copy of the
     * model's list.
     */
    private void addEnvironmentVariableOptions(final WrapperPluginData data) {
        Options options = new Options(this.getClass());
        List<WrapperPluginData.EnvironmentVariable> variables = new ArrayList<WrapperPluginData.EnvironmentVariable>(data.getEnvironmentVariables());
        final Options.MultipleOptions environmentVariables = options.addMultipleOptions("environmentVariable", new SingleEnvironmentVariableOptions(new WrapperPluginData.EnvironmentVariable("", "[pluginPath]", WrapperPluginData.EnvironmentVariable.getDefaultPlatforms())), false);
        int index = 0;
        for (WrapperPluginData.EnvironmentVariable variable : variables) {
            SingleEnvironmentVariableOptions.setValues(options, "environmentVariable." + index + ".", variable);
            index++;
        }
        options.addLabel("<html>For example if you need to set an environment variable to point to a folder of library files called 'lib'<br>added in the additional files section of the previous step you could set a variable to [pluginPath]/lib</html>").getComponent().setForeground(Color.GRAY);
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Any edit rebuilds the whole variable list from the current rows.
                saveEnvironmentVariables(environmentVariables.getValues(), data);
            }
        });
        pageOptions.addChildOptions("variable", "Environment Variables (optional)", "", options);
        // Saves once right away so the model matches the rows shown even if the user never edits
        // them; a blank row with an empty name is dropped here.
        saveEnvironmentVariables(environmentVariables.getValues(), data);
        // Forwards every change anywhere on the page to the holder's listeners.
        pageOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireListeners();
            }
        });
    }

    /**
     * Appends a word to INPUT_NAMES according to the plugin type: TreeBuilder gives "[inputNames]
     * Tree", Aligner gives "[inputNames] Alignment" and any other type gives "[inputNames]
     * Result".
     */
    private String getResultNameTemplate(WrapperPluginData.PluginType type) {
        String useIn = INPUT_NAMES;
        if (type == WrapperPluginData.PluginType.TreeBuilder) {
            useIn += " Tree";
        }
        else if(type == WrapperPluginData.PluginType.Aligner) {
            useIn += " Alignment";
        }
        else {
            useIn +=  " Result";
        }
        return useIn;
    }

    /**
     * True only when s exactly equals the template of some plugin type, so "[inputNames] Tree"
     * matches but "[inputNames] tree" or a user-typed name does not. s must be non-null because
     * equals is called on it.
     */
    public boolean isResultNameTemplate(String s) {
        WrapperPluginData.PluginType[] types = WrapperPluginData.PluginType.values();
        for(WrapperPluginData.PluginType type : types) {
            if(s.equals(getResultNameTemplate(type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the output section. An aligner gets one fixed row and other types get a list of rows.
     * Each row names a file the program writes, the importer format, the importer settings and the
     * document name.
     */
    private void addOutputOptions(final WrapperPluginData data) {
        Options options = new Options(this.getClass());
        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>(data.getOutputs());

        String useIn = getResultNameTemplate(data.getPluginType());

        // With no stored outputs, seeds one row with the file "output", which matches the default
        // command line, and this type's template name.
        if(outputs.isEmpty()) {
            outputs.add(new WrapperPluginData.OutputSpec(getDefaultOutputName(), useIn, "", ""));
        }
        // A lone output that still carries an unedited template from any type is rewritten with
        // the current type's template, so changing the type keeps the default name in step. For an
        // aligner, a stored "[inputNames] Tree" becomes "[inputNames] Alignment"; a custom name is
        // left as it is.
        if(outputs.size() == 1 && isResultNameTemplate(outputs.get(0).resultName)) {
            WrapperPluginData.OutputSpec output = outputs.get(0);
            outputs = new ArrayList<WrapperPluginData.OutputSpec>(Collections.singletonList(new WrapperPluginData.OutputSpec(output.filename, useIn, output.format, output.importerOptions)));
        }
        // Aligners are limited to a single output row.
        final boolean multipleOutputs = data.getPluginType() != WrapperPluginData.PluginType.Aligner;
        // Template used for rows added to the list and, for aligners, as the row itself: a blank
        // file name, this type's result name, and empty format and importer settings.
        WrapperPluginData.OutputSpec o = new WrapperPluginData.OutputSpec("", useIn, "", "");
        final OutputOptionsForSingleFile singleFileOptions = new OutputOptionsForSingleFile(o);
        if (multipleOutputs) {
            final Options.MultipleOptions outputOptions = options.addMultipleOptions("output", singleFileOptions, false);
            int index = 0;
            for (WrapperPluginData.OutputSpec output : outputs) {
                // The prefix "output.N." addresses the N-th row of the multiple options.
                OutputOptionsForSingleFile.setValues(options, "output." + index + ".", output);
                index++;
            }
            options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Any edit in the section rewrites the model's whole output list from the
                    // current rows.
                    saveOutputs(outputOptions.getValues(), data);
                }
            });
            addSaveStandardOutOption(options, data);
            pageOptions.addChildOptions("output", "Output", "", options);
            // Initial save so the model holds the seeded rows before any edit.
            saveOutputs(outputOptions.getValues(), data);
        }
        else {
            // For aligners the template object is the section itself, so setValues uses an empty
            // prefix and each save wraps it in a one-element list.
            Options singleOptions = singleFileOptions;
            OutputOptionsForSingleFile.setValues(singleOptions, "", outputs.get(0));
            singleOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    saveOutputs(Collections.singletonList(singleFileOptions), data);
                }
            });
            addSaveStandardOutOption(singleOptions, data);
            pageOptions.addChildOptions("output", "Output", "", singleOptions);
            saveOutputs(Collections.singletonList(singleFileOptions), data);
        }

        // Forwards page changes to the holder's listeners.
        pageOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                fireListeners();
            }
        });
    }

    /**
     * Adds the standard-out checkbox seeded from the model. Its listener writes the flag straight
     * into the model instead of going through saveOutputs.
     */
    private void addSaveStandardOutOption(Options options, final WrapperPluginData data) {
        saveStandardOutOption = options.addBooleanOption("saveStandardOut", "Save 'Standard Out' as a note on the first output document", data.isSaveStandardOut());
        saveStandardOutOption.setSpanningComponent(true);
        saveStandardOutOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                data.setSaveStandardOut(saveStandardOutOption.getValue());
            }
        });
    }

    /**
     * Replaces the model's outputs with one OutputSpec per row, read from the four keys that every
     * OutputOptionsForSingleFile defines. Row order is kept.
     */
    private void saveOutputs(List<Options> newOutputs, WrapperPluginData data) {
        List<WrapperPluginData.OutputSpec> outputs = new ArrayList<WrapperPluginData.OutputSpec>();
        for (Options option : newOutputs) {
            String fileName = option.getValueAsString("fileName"), resultName = option.getValueAsString("resultName");
            String format = option.getValueAsString("format"), importerOptions = option.getValueAsString("importerOptions");
            outputs.add(new WrapperPluginData.OutputSpec(fileName, resultName, format, importerOptions));
        }
        data.setOutputs(outputs);
    }

    /**
     * Rebuilds the variable list, skipping rows whose name is empty so a blank row never reaches
     * the model. The platform value is cast to PlatformOptionValue, the type of values the row's
     * combo was built with.
     */
    private void saveEnvironmentVariables(List<Options> newVariables, WrapperPluginData data) {
        List<WrapperPluginData.EnvironmentVariable> variables = new ArrayList<WrapperPluginData.EnvironmentVariable>();
        for (Options variableOptions : newVariables) {
            String name = variableOptions.getValueAsString("name");
            String value = variableOptions.getValueAsString("value");
            PlatformOptionValue platform = (PlatformOptionValue) variableOptions.getValue("platform");
            if (!name.isEmpty()) {
                variables.add(new WrapperPluginData.EnvironmentVariable(name, value, platform.getPlatforms()));
            }
        }
        data.setEnvironmentVariables(variables);
    }

    /**
     * One output row laid out horizontally: file name, importer format, a hidden importerOptions
     * string, an Options... button and the result name. The Element constructor lets the options
     * framework rebuild rows from XML.
     */
    private static class OutputOptionsForSingleFile extends Options {

        public OutputOptionsForSingleFile(Element e) throws XMLSerializationException {
            super(e);
        }

        /**
         * The format defaults to the first choice, Auto-detect, unless an importer's unique id
         * equals the stored format. The null check skips Auto-detect, which has no importer.
         */
        private OutputOptionsForSingleFile(WrapperPluginData.OutputSpec o) {
            beginAlignHorizontally(null, false);
            Options.StringOption fileNameOption = addStringOption("fileName", "File Name:", o.filename);
            fileNameOption.setNumberOfColumns(10);
            List<ImporterOptionValue> options = getImporterOptionValues();
            ImporterOptionValue defaultValue = options.get(0);
            String format = o.format;
            for (ImporterOptionValue option : options) {
                if(option.importer != null && option.importer.getUniqueId().equals(format)) {
                    defaultValue = option;
                }
            }
            ComboBoxOption<ImporterOptionValue> option = addComboBoxOption("format", "Format:", options, defaultValue);
            option.setPreferredWidth(120);
            // The hidden string holds the importer's settings as XML text. The button handler
            // writes it, and saveOutputs reads it back.
            addStringOption("importerOptions", "", "").setVisible(false);
            ButtonOption button = addButtonOption("button", "", "Options...");
            button.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Finds the Options that owns the clicked button through the component's
                        // "AssociatedOption" client property. In a list of rows, this makes the
                        // handler read and write that row's own format and importerOptions rather
                        // than the template's.
                        Options parentOptions = ((Option)((JComponent)e.getSource()).getClientProperty("AssociatedOption")).getParentOptions();
                        String selectedFormat = parentOptions.getValueAsString("format");
                        String importerOptions = parentOptions.getValueAsString("importerOptions");
                        Element importerOptionsXml = null;
                        // If the stored text does not parse, importerOptionsXml stays null and the
                        // dialog opens with the importer's own defaults.
                        try {
                            importerOptionsXml = StringUtilities.parseElement(importerOptions);
                        }
                        catch (JDOMException e1) {
                            //Exception ignored
                        }
                        // Auto-detect maps to no single importer whose options could be shown.
                        if ("autoDetect".equals(selectedFormat)) {
                            Dialogs.showMessageDialog("You need to select a specific format to choose options.");
                            return;
                        }
                        DocumentFileImporter importer = PluginUtilities.getDocumentFileImporter(selectedFormat);
                        if (importer == null) {
                            Dialogs.showMessageDialog("Can't find importer for " + selectedFormat);
                            return;
                        } else {
                            try {
                                // A fresh options object is requested with no documents on each
                                // click. The stored XML is loaded into it before it is shown, so
                                // earlier choices reappear.
                                Options options = importer.getOptions(Collections.emptyList(), ProgressListener.EMPTY);
                                if (options == null) {
                                    Dialogs.showMessageDialog("The '" + importer.getFileTypeDescription() + "' importer has no options.");
                                    return;
                                } else {
                                    if (importerOptionsXml != null) {
                                        options.valuesFromXML(importerOptionsXml);
                                    }
                                    // Only an OK result saves. The settings are serialized under a
                                    // "values" root element and kept as text in the hidden option.
                                    if (Dialogs.showOptionsDialog(options, importer.getFileTypeDescription() + " Options", false)) {
                                        parentOptions.setStringValue("importerOptions", StringUtilities.formatElement(options.valuesToXML("values")));
                                    }
                                }
                            } catch (DocumentImportException e1) {
                                // Importer failures are passed to ErrorLogger and leave the stored
                                // settings unchanged.
                                ErrorLogger.handleException(e1, false);
                            }
                        }
                    }
                }
            );

            StringOption options2 = addStringOption("resultName", "Name in Geneious:", o.resultName);
            options2.setNumberOfColumns(15);
            options2.setDescription("<html>Geneious will set the name of the output document to be this,<br>replacing " + INPUT_NAMES + " with an appropriate value</html>");
            endAlignHorizontally();
        }

        /**
         * Writes one OutputSpec into a row. s is the key prefix: "output.N." for a list row, or ""
         * when options is the row itself.
         */
        public static void setValues(Options options, String s, WrapperPluginData.OutputSpec output) {
            options.setValue(s + "fileName", output.filename);
            options.setValue(s + "resultName", output.resultName);
            options.setValue(s + "format", output.format);
            options.setValue(s + "importerOptions", output.importerOptions);
        }
    }

    /**
     * One environment-variable row with a name, a value and a platform combo seeded from the
     * variable's platform set.
     */
    private static class SingleEnvironmentVariableOptions extends Options {
        public SingleEnvironmentVariableOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        private SingleEnvironmentVariableOptions(WrapperPluginData.EnvironmentVariable variable) {
            beginAlignHorizontally(null, false);
            addStringOption("name", "Name:", variable.name).setNumberOfColumns(20);
            StringOption e = addStringOption("value", "Value:", variable.value);
            e.setNumberOfColumns(20);
            e.setDescription("<html>The value may contain [pluginPath] which will<br>be replaced at runtime by a path without a trailing slash</html>");
            addComboBoxOption("platform", "", PlatformOptionValue.allOptions, PlatformOptionValue.forPlatforms(variable.platforms));
            endAlignHorizontally();
        }

        /**
         * Uses the same prefix scheme as OutputOptionsForSingleFile.setValues, with
         * "environmentVariable.N." prefixes.
         */
        public static void setValues(Options options, String prefix, WrapperPluginData.EnvironmentVariable variable) {
            options.setValue(prefix + "name", variable.name);
            options.setValue(prefix + "value", variable.value);
            options.setValue(prefix + "platform", PlatformOptionValue.forPlatforms(variable.platforms));
        }
    }

    /**
     * Combo entry for an output format. Its name is an importer's unique id or "autoDetect", and
     * importer stays null for Auto-detect.
     */
    private static class ImporterOptionValue extends Options.OptionValue {
        DocumentFileImporter importer;

        /**
         * When restored from XML, the importer is looked up again by the stored name, so the entry
         * gets it back if that importer exists.
         */
        public ImporterOptionValue(Element e) throws XMLSerializationException {
            super(e);
            importer = PluginUtilities.getDocumentFileImporter(getName());
        }

        private ImporterOptionValue(String name, String label, String description) {
            super(name, label, description);
        }

        /**
         * The description lists the importer's extensions joined by "; " inside parentheses, for
         * example "(fasta; fa)", trimmed to 80 characters.
         */
        private ImporterOptionValue(DocumentFileImporter importer) {
            this(importer.getUniqueId(), importer.getFileTypeDescription(), StringUtilities.trimToLength("(" + StringUtilities.join("; ", Arrays.asList(importer.getPermissibleExtensions())) + ")", 80, true));
            this.importer = importer;
        }
    }

    /**
     * Puts Auto-detect first, then every importer sorted by file-type description ignoring case,
     * so index 0 is always Auto-detect.
     */
    private static List<ImporterOptionValue> getImporterOptionValues() {
        List<ImporterOptionValue> values = new ArrayList<ImporterOptionValue>();
        values.add(new ImporterOptionValue("autoDetect", "Auto-detect", ""));
        List<DocumentFileImporter> importers = PluginUtilities.getDocumentFileImporters();
        Collections.sort(importers, new Comparator<DocumentFileImporter>() {
            public int compare(DocumentFileImporter o1, DocumentFileImporter o2) {
                return o1.getFileTypeDescription().compareToIgnoreCase(o2.getFileTypeDescription());
            }
        });
        for (DocumentFileImporter importer : importers) {
            values.add(new ImporterOptionValue(importer));
        }
        return values;
    }

    /**
     * Shared by the default command line and the default output row so both name the same file.
     */
    private String getDefaultOutputName() {
        return "output";
    }
    /**
     * Seeds the field from the stored builder and re-appends " > " plus its arguments, so the text
     * round-trips through saveCommandLine. With no builder the field shows "-in [inputFileNames]
     * -out output [otherOptions]".
     */
    private void addCommandLineOptions(final WrapperPluginData data) {
        Options options = new Options(this.getClass());
        String defaultCommandLine = "-in [inputFileNames] -out " + getDefaultOutputName() + " " + "[otherOptions]";
        PluginCommandBuilder commandLine = data.getCommandLine();
        if (commandLine != null) {
            defaultCommandLine = commandLine.getCommandLine();
            String redirection = commandLine.getArguments();
            if (redirection != null) {
                defaultCommandLine += " > " + redirection;
            }
        }
        options.beginAlignHorizontally(null, false);
        final Options.StringOption commandLineOption = options.addStringOption("commandLine", "", defaultCommandLine);
        commandLineOption.setFillHorizontalSpace(true);
        options.addHelpButton("Command Line Options", "<html>Specifies the most basic command line options needed to run the program. There are 2 special properties defined here which get substituted later for appropriate text:<br>" +
                "<br>" +
                "* <b>[inputFileNames]</b>: This gets replaced with the name(s) of the input file to the program. For a single file this will always be called input.EXTENSION (e.g. input.fasta if you selected fasta format above). " +
                "For multiple input files (when using the '" + WrapperPluginEditorPage2.SEPARATE_FILE_PER_SEQUENCE_LABEL + "' setting) the files will be named input[NUMBER].[EXTENSION]. For example input1.fasta, input2.fasta. " +
                "A plugin may need to refer to these names directly instead of using this variable.<br>" +
                "<br>"+
                "* <b>[inputFolderName]</b>: This gets replaced with the temporary folder of the input file(s) to the program. " +
                "<br><br>" +
                "* <b>[otherOptions]</b>: This gets replaced with all the other options provided to the program<br>" +
                "(specified in the next step)<br>" +
                "<br>" +
                "* <b>[pluginPath]</b>: This gets replaced with the path that all files bundled with the plugin are installed to<br>" +
                "<br>" +
                "* <b>java </b>: If the command line starts with this, then it will be replaced with the full path to the version of Java used by Geneious and the user won't be prompted to choose a location for a bundled executable<br>" +
                "<br>" +
                "Some examples of things you might need to change here include:<br>" +
                "<br>" +
                "* Most programs use something other than '-in' and '-out'. Some use nothing at all.<br>" +
                "<br>" +
                "* Some programs can generate multiple output files. You can use whatever you want instead of 'output' but it will need to match up with the file name(s) listed below.<br>" +
                "<br>" +
                "* Some may require the other options to appear before the input and output file names.<br>" +
                "<br>" +
                "If the output of your operation comes to stdout, use the right angle bracket followed by the output filename as you would on the command line.</html>");
        options.endAlignHorizontally();
        pageOptions.addChildOptions("commandLine", "Command Line", "", options);
        // Every edit re-parses the field into a new PluginCommandBuilder.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                saveCommandLine(commandLineOption, data);
            }
        });
        // Initial save so the model holds the default or restored command before any edit.
        saveCommandLine(commandLineOption, data);
    }

    /**
     * Splits the text on runs of whitespace and treats it as redirection only when the first ">"
     * token is second to last. For prog -in x > "out.txt" the tokens are prog, -in, x, > and
     * "out.txt"; ">" is at index 3 with size 5, so the redirection is out.txt and the command is
     * "prog -in x". For "a > b c", index 1 is not 2, so the whole text stays the command.
     */
    private void saveCommandLine(Options.StringOption commandLineOption, final WrapperPluginData data) {
        String commandLineArgument = commandLineOption.getValue();
        List<String> tokens = EdtUtilities.split(Pattern.compile("\\s+"), commandLineArgument);
        int redirectionIndex = tokens.indexOf(">");
        String redirection = null;
        if (redirectionIndex != -1 && redirectionIndex == tokens.size() - 2) {
            redirection = tokens.get(tokens.size() - 1);
            //remove quotes
            if (redirection.startsWith("\"") && redirection.length() >= 3 && redirection.endsWith("\"")) {
                redirection = redirection.substring(1, redirection.length() - 1);
            }
            // The kept tokens are rejoined with single spaces, so extra spacing before the ">" is
            // not preserved.
            commandLineArgument = StringUtilities.join(" ",  tokens.subList(0, redirectionIndex));
        }
        data.setCommandLine(new PluginCommandBuilder(commandLineArgument, redirection));
    }

    /**
     * Builds the input section: alphabet and document-type combos that define the selection
     * signatures, an optional separate-files checkbox, and the exporter format combo with its
     * options button.
     */
    private void addInputOptions(final WrapperPluginData data) {
        Options options = new Options(this.getClass());

        List<DocumentSelectionSignature> signatures = data.getSelectionSignatures();
        List<SequenceDocumentType> values = new ArrayList<SequenceDocumentType>();

        SequenceDocumentType defaultValue;
        // Each plugin type offers its own document types and default. General operations and
        // annotators get all nine types.
        switch(data.getPluginType()) {
            case Aligner:
                values.add(unalignedTwo);
                values.add(unalignedTwoPlus);
                values.add(unalignedThreePlus);
                values.add(unalignedFourPlus);
                defaultValue = unalignedTwoPlus;
                break;
            case TreeBuilder:
                values.add(multipleAlignmentThreePlus);
                values.add(multipleAlignmentFourPlus);
                defaultValue = multipleAlignmentThreePlus;
                break;
            case GeneralOperation:
            case SequenceAnnotator:
                values.add(pairwiseAlignment);
                values.add(multipleAlignmentThreePlus);
                values.add(multipleAlignmentFourPlus);
                values.add(singleSequence);
                values.add(unalignedOneOrMore);
                values.add(unalignedTwo);
                values.add(unalignedTwoPlus);
                values.add(unalignedThreePlus);
                values.add(unalignedFourPlus);
                defaultValue = unalignedOneOrMore;
                break;
            default:
                values.add(unalignedTwo);
                values.add(unalignedTwoPlus);
                values.add(unalignedThreePlus);
                values.add(unalignedFourPlus);
                defaultValue = unalignedTwoPlus;
                break;
        }


        List<SequenceDocument.Alphabet> alphabets = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        // Stored signatures override the type's default document type and alphabets.
        // getDocumentTypeFor reads only the first signature.
        if (!signatures.isEmpty()) {
            defaultValue = getDocumentTypeFor(signatures);
            alphabets = getAlphabetsFor(signatures);
        }
        final Options.ComboBoxOption<AlphabetOptionValue> alphabetOption = AlphabetOptionValue.addSequenceTypeOption("Sequence Type: ", options, AlphabetOptionValue.fromAlphabets(alphabets));

        final Options.ComboBoxOption<SequenceDocumentType> inputTypeOption = options.addComboBoxOption("documentType", "Document Type:", values, defaultValue);
        // Must run before getExporterOptionValues below, because that call filters exporters by
        // the signatures written here.
        saveDocumentTypes(data, alphabetOption, inputTypeOption);

        List<ExporterOptionValue> optionValues = getExporterOptionValues(data.getSelectionSignatures());
        // Prefers the stored exporter's id and falls back to "fasta" when no exporter is stored or
        // its id is empty.
        String uniqueId = data.getDocumentFileExporter() != null ? data.getDocumentFileExporter().getUniqueId() : null;
        if(uniqueId == null || uniqueId.isEmpty()) {
            uniqueId = "fasta";
        }
        // If no exporter accepts the signatures, the page cannot be built, so construction fails
        // with IllegalStateException.
        if(optionValues.isEmpty()) {
            throw new IllegalStateException("There should be at least 1 exporter for each signature type for " + data.getSelectionSignatures());
        }
        ExporterOptionValue defaultOptionValue = optionValues.get(0);
        // Picks the last entry whose id matches. If none matches, the first sorted exporter stays
        // selected.
        for (ExporterOptionValue optionValue : optionValues) {
            if(optionValue.exporter.getUniqueId().equals(uniqueId)) {
                defaultOptionValue = optionValue;
            }
        }

        if (data.getPluginType() != WrapperPluginData.PluginType.TreeBuilder) {
            options.beginAlignHorizontally(null, false);
            separateFilesOption = options.addBooleanOption("separateFilesForEachSequence", SEPARATE_FILE_PER_SEQUENCE_LABEL, data.isSeparateFilePerInputSequence());
            separateFilesOption.setDescription("<html>Writes each sequence to a separate file which will be named<br>input[NUMBER].[EXTENSION]. For example input1.fasta, input2.fasta</html>");
            options.endAlignHorizontally();
        }
        options.beginAlignHorizontally(null, false);
        inputFormatOption = options.addComboBoxOption("inputFormat", "Format:", optionValues, defaultOptionValue);

        editInputOptionsButton = options.addButtonOption("editOptions", "", "Input Format Options...");
        editInputOptionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Edits the model's exporter options; the button is enabled only when these are
                // non-null. Only OK stores the edited values.
                Options options = data.getExporterOptions();
                if (Dialogs.showOptionsDialog(options, data.getDocumentFileExporter().getFileTypeDescription() + " Options", false)) {
                    data.setInputOptionsValues(options);
                }
            }
        });

        options.endAlignHorizontally();
        // Run once at construction so the format list and control states reflect the initial
        // signatures.
        updateExporters();
        updateInputControls(inputTypeOption);
        this.pageOptions.addChildOptions("input", "Input", "", options);
        // On any page change, rewrites the signatures from the combos, refilters exporters,
        // refreshes the enabled states and stores the separate-files flag. The flag is false for
        // tree builders, which have no checkbox.
        pageOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                saveDocumentTypes(data, alphabetOption, inputTypeOption);
                updateExporters();
                updateInputControls(inputTypeOption);
                data.setSeparateFilePerInputSequence(separateFilesOption != null && separateFilesOption.getValue());
            }
        });
    }

    /**
     * Replaces the format choices with exporters that match the current signatures, then stores
     * the string form of whatever the combo holds after that. Reading before the replacement could
     * store a format that is no longer offered.
     */
    private void updateExporters() {
        inputFormatOption.setPossibleValues(getExporterOptionValues(pluginData.getSelectionSignatures()));
        pluginData.setFormat(inputFormatOption.getValue().toString());
    }

    /**
     * Disables the separate-files checkbox whenever the chosen document type is an alignment.
     */
    private void updateInputControls(Options.ComboBoxOption<SequenceDocumentType> inputTypeOption) {
        editInputOptionsButton.setEnabled(pluginData.getExporterOptions() != null);
        if (separateFilesOption != null) {
            separateFilesOption.setEnabled(!inputTypeOption.getValue().alignment);
        }
    }

    /**
     * Returns exporters sorted by file-type description ignoring case. Only those for which
     * DocumentSelectionSignature.isMoreGeneral accepts the exporter's signatures against the
     * plugin's are kept. An empty result makes addInputOptions throw.
     */
    private List<ExporterOptionValue> getExporterOptionValues(List<DocumentSelectionSignature> signatures) {
        List<ExporterOptionValue> values = new ArrayList<ExporterOptionValue>();
        DocumentSelectionSignature[] signaturesArray = signatures.toArray(new DocumentSelectionSignature[signatures.size()]);
        List<DocumentFileExporter> exporters = PluginUtilities.getDocumentFileExporters();

        Collections.sort(exporters, new Comparator<DocumentFileExporter>() {
            public int compare(DocumentFileExporter o1, DocumentFileExporter o2) {
                return o1.getFileTypeDescription().compareToIgnoreCase(o2.getFileTypeDescription());
            }
        });

        for (DocumentFileExporter exporter : exporters) {
            if (DocumentSelectionSignature.isMoreGeneral(exporter.getSelectionSignatures(), signaturesArray)) {
                values.add(new ExporterOptionValue(exporter));

            }
        }
        return values;

    }

    /**
     * Format combo entry named by the exporter's unique id, which addInputOptions compares with
     * the stored exporter. The description is the default extension in parentheses.
     */
    private static class ExporterOptionValue extends Options.OptionValue {

        private DocumentFileExporter exporter;

        private ExporterOptionValue(DocumentFileExporter exporter) {
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), "(" + exporter.getDefaultExtension() + ")");
            this.exporter = exporter;
        }
    }

    /**
     * Writes the chosen alphabets and the signatures built from both combos. Called at
     * construction and on every page change.
     */
    private void saveDocumentTypes(WrapperPluginData data, Options.ComboBoxOption<AlphabetOptionValue> alphabetOptionValue, Options.ComboBoxOption<SequenceDocumentType> inputTypeOption) {
        data.setSupportedAlphabets(alphabetOptionValue.getValue().getAlphabets());
        data.setSelectionSignatures(createSignatures(alphabetOptionValue.getValue(), inputTypeOption.getValue()));
    }

    /**
     * Fixed document-type choices. Each name is built from the alignment flag and the count range,
     * for example "alignment_3_2147483647", and no two of the nine constants share a name.
     */
    private static final SequenceDocumentType pairwiseAlignment = new SequenceDocumentType(true, 2, 2,"Pairwise Alignment");
    private static final SequenceDocumentType multipleAlignmentThreePlus = new SequenceDocumentType(true, 3, Integer.MAX_VALUE,"Multiple Alignment (3+ sequences)");
    private static final SequenceDocumentType multipleAlignmentFourPlus = new SequenceDocumentType(true, 4, Integer.MAX_VALUE,"Multiple Alignment (4+ sequences)");
    private static final SequenceDocumentType singleSequence = new SequenceDocumentType(false, 1, 1,"Single Sequence");
    private static final SequenceDocumentType unalignedOneOrMore = new SequenceDocumentType(false, 1, Integer.MAX_VALUE,"Unaligned Sequences (1+)");
    private static final SequenceDocumentType unalignedTwo = new SequenceDocumentType(false, 2, 2,"Unaligned Sequences (2)");
    private static final SequenceDocumentType unalignedTwoPlus = new SequenceDocumentType(false, 2, Integer.MAX_VALUE,"Unaligned Sequences (2+)");
    private static final SequenceDocumentType unalignedThreePlus = new SequenceDocumentType(false, 3, Integer.MAX_VALUE,"Unaligned Sequences (3+)");
    private static final SequenceDocumentType unalignedFourPlus = new SequenceDocumentType(false, 4, Integer.MAX_VALUE,"Unaligned Sequences (4+)");

    /**
     * Builds nucleotide and protein signatures for the type's count range, then returns the ones
     * for the selected alphabets in that option's order. A 3+ alignment with nucleotide alone
     * yields one forNucleotideAlignment(3, Integer.MAX_VALUE) signature.
     */
    private static List<DocumentSelectionSignature> createSignatures(AlphabetOptionValue alphabetOptionValue, SequenceDocumentType inputType) {
        Map<SequenceDocument.Alphabet, DocumentSelectionSignature> signaturesMap = new HashMap<SequenceDocument.Alphabet, DocumentSelectionSignature>();
        if(inputType.alignment) {
            signaturesMap.put(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideAlignment(inputType.minimumSequences, inputType.maximumSequences));
            signaturesMap.put(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinAlignment(inputType.minimumSequences, inputType.maximumSequences));
        }
        else {
            signaturesMap.put(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideSequences(inputType.minimumSequences, inputType.maximumSequences));
            signaturesMap.put(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinSequences(inputType.minimumSequences, inputType.maximumSequences));
        }

        List<DocumentSelectionSignature> signatures = new ArrayList<DocumentSelectionSignature>();
        for (SequenceDocument.Alphabet alphabet : alphabetOptionValue.getAlphabets()) {
            signatures.add(signaturesMap.get(alphabet));
        }
        return signatures;
    }

    /**
     * With one signature, its alphabet decides. An alignment counts as nucleotide when its
     * sequence type is NUCLEOTIDE; otherwise the signature's nucleotide flag decides, and anything
     * else counts as protein. Two or more signatures give both alphabets.
     */
    private static List<SequenceDocument.Alphabet> getAlphabetsFor(List<DocumentSelectionSignature> signatures) {
        if(signatures.size() <= 1) {
            boolean nucleotides;
            DocumentSelectionSignature signature = signatures.get(0);
            if(signature.getAlignmentSequenceType() != null) {
                nucleotides = signature.getAlignmentSequenceType() == SequenceType.NUCLEOTIDE;
            }
            else {
                nucleotides = signature.isNucleotideSequenceSignature();
            }
            return Collections.singletonList(nucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
        }
        else {
            return Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        }
    }

    /**
     * Whether a sequence annotator with these signatures runs on one selected alignment (a contig), so that its
     * results go onto one sequence of it (the reference or the consensus) rather than onto each input sequence.
     */
    static SelectionSignatureCheck checkSelectionSignatures(List<DocumentSelectionSignature> signatures) {
        // Fails first on a null or empty list, then on the first signature without an alignment
        // sequence type. A valid result carries a null message.
        if (signatures == null || signatures.isEmpty()) {
            return new SelectionSignatureCheck(false, "No input type is set");
        }
        for (DocumentSelectionSignature signature : signatures) {
            if (signature.getAlignmentSequenceType() == null) {
                return new SelectionSignatureCheck(false, "The input is not an alignment");
            }
        }
        return new SelectionSignatureCheck(true, null);
    }

    /**
     * The outcome of {@link #checkSelectionSignatures(List)}, with the reason when not valid.
     */
    static final class SelectionSignatureCheck {
        private final boolean valid;
        private final String message;

        SelectionSignatureCheck(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        boolean isValid() {
            return valid;
        }

        String getMessage() {
            return message;
        }
    }

    /**
     * Reads only the first signature, which suffices for lists from createSignatures because they
     * share one count range. The local variables named for alignments also hold plain sequence
     * counts.
     */
    public static SequenceDocumentType getDocumentTypeFor(List<DocumentSelectionSignature> signatures) {
        DocumentSelectionSignature signature = signatures.get(0);
        int sequencesInAlignmentMinimum, sequencesInAlignmentMaximum;
        boolean alignment;
        if(signature.getAlignmentSequenceType() != null) {
            sequencesInAlignmentMinimum = signature.getSequencesInAlignmentMinimum();
            sequencesInAlignmentMaximum = signature.getSequencesInAlignmentMaximum();
            alignment = true;
        }
        else if(signature.isNucleotideSequenceSignature()) {
            sequencesInAlignmentMinimum = signature.getNucleotideSequenceMinimum();
            sequencesInAlignmentMaximum = signature.getNucleotideSequenceMaximum();
            alignment = false;
        }else {
            sequencesInAlignmentMinimum = signature.getProteinSequenceMinimum();
            sequencesInAlignmentMaximum = signature.getProteinSequenceMaximum();
            alignment = false;
        }
        // The first matching test wins: an alignment with maximum 2 is pairwise, one with minimum
        // 3 is 3+, and anything else is 4+.
        if (alignment) {
            if (sequencesInAlignmentMaximum == 2) {
                return pairwiseAlignment;
            }
            else if (sequencesInAlignmentMinimum == 3) {
                return multipleAlignmentThreePlus;
            }
            else {
                return multipleAlignmentFourPlus;
            }
        }
        else {
            // Order matters here: maximum 1 is tested before minimum 1, so the range (1,1) is
            // single and (1,MAX) is 1+. After that, (2,2) is two, (2,MAX) is 2+, minimum 3 is 3+
            // and anything else is 4+.
            if(sequencesInAlignmentMaximum == 1) {
                return singleSequence;
            }
            else if(sequencesInAlignmentMinimum == 1) {
                return unalignedOneOrMore;
            }
            else if(sequencesInAlignmentMaximum == 2) {
                return unalignedTwo;
            }
            else if(sequencesInAlignmentMinimum == 2) {
                return unalignedTwoPlus;
            }
            else if(sequencesInAlignmentMinimum == 3) {
                return unalignedThreePlus;
            }
            else {
                return unalignedFourPlus;
            }

        }

    }

    /**
     * Combo value for a document type. Its name combines the alignment flag and the count range;
     * the package-private counts are read by createSignatures.
     */
    public static class SequenceDocumentType extends Options.OptionValue {
        private boolean alignment;
        int minimumSequences;
        int maximumSequences;

        private SequenceDocumentType(boolean alignment, int minimumSequences, int maximumSequences, String label) {
            super((alignment ? "alignment" : "sequence") + "_" + minimumSequences + "_" + maximumSequences, label);
            this.alignment = alignment;
            this.minimumSequences = minimumSequences;
            this.maximumSequences = maximumSequences;
        }

        public boolean isAlignment() {
            return alignment;
        }
    }

    /**
     * Shows the root options panel that holds all four sections.
     */
    @Override
    public JComponent getComponent() {
        return pageOptions.getPanel();
    }

    /**
     * Returns an empty string when there is no output or the first output's file name is empty,
     * and null otherwise.
     */
    @Override
    public String getSummary() {
        if(pluginData.getOutputs().isEmpty() || pluginData.getOutputs().get(0).filename.isEmpty()) {
            return "";
        }
        return null;
    }
}
