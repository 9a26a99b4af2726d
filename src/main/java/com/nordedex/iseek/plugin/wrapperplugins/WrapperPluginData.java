/*
 * Holds the configuration of a plugin that wraps an external program, either parsed from an XML
 * configuration file or built empty through the package-private constructor and initialize. The
 * parsing constructor fills the fields from the XML and builds the WrapperPluginOptions template
 * last, and toXml writes the same structure back. Callers get a fresh copy of that template from
 * createOptions or getOptionsForDocuments, and the second hides options by alphabet and platform.
 * The bundled executable map, the plugin directory and the command line together decide whether
 * the user must pick the program file and where getExecutableFile finds it. resolveFilePaths
 * rewrites the stored relative paths against the plugin directory.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.plugin.PluginDetailsText;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.EdtUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class WrapperPluginData {
    /**
     * Returns the user-defined tool options, the child named "options", not the outer wrapper that
     * may also hold the executable-path option.
     */
    public Options getOptions() {
        return wrapperOptions.getInnerOptions();
    }

    public String getNucleotideSpecificOptions() {
        return nucleotideSpecificOptions;
    }

    public String getProteinSpecificOptions() {
        return proteinSpecificOptions;
    }

    /**
     * Maps an option name to the alphabets under which that option stays visible. The map is
     * returned live, so changing it changes what getOptionsForDocuments hides.
     */
    public Map<String, List<SequenceDocument.Alphabet>> getOptionAlphabets() {
        return optionAlphabets;
    }

    /**
     * Maps an option name to the platforms on which it stays visible. It is returned live, like
     * the alphabet map.
     */
    public Map<String, List<Utils.Platform>> getOptionPlatforms() {
        return optionPlatforms;
    }

    /**
     * Maps an option name to its separator text, as read from and written to the optionSeparators
     * element. The map is returned live.
     */
    public Map<String, String> getOptionSeparators() {
        return optionSeparators;
    }

    /**
     * Converts file paths from plugin relative, to absolute paths.
     */
    public void resolveFilePaths() {
        // Only non-empty executable entries are rewritten, so a platform mapped to "" still means
        // nothing is bundled. Example: plugin directory /plugins/aligner and "bin/tool" become
        // /plugins/aligner/bin/tool. Call this once, because File(parent, child) nests even an
        // absolute child under the parent, so a second pass would add the directory again.
        for (Map.Entry<Utils.Platform, String> entry : getBundledExecutables().entrySet()) {
            String relativePath = entry.getValue();
            if (relativePath != null && !relativePath.isEmpty()) {
                entry.setValue(new File(getPluginDirectory(), relativePath).getPath());
            }
        }
        // Additional files are rebuilt into a new list, and unlike executables no entry is
        // skipped.
        List<String> paths = new ArrayList<String>();
        for (String path : getAdditionalFiles()) {
            paths.add(new File(getPluginDirectory(), path).getPath());
        }
        additionalFiles = paths;
    }

    /**
     * Pairs a display name with a description. The constant name is what toXml writes in the type
     * attribute and what the parsing constructor reads back with valueOf, so renaming a constant
     * breaks saved configurations.
     */
    public static enum PluginType {
        Aligner("Pairwise / Multiple Aligner", "Takes unaligned sequences and generates an alignment"),
        TreeBuilder("Tree Builder", "builds a phylogenetic tree from an alignment"),
        ReadMapper("Read Mapper", "Maps sequencing reads to reference sequences"),
        DeNovoAssembler("De Novo Assembler", "assembles sequencing reads without a reference sequence"),
        SequenceAnnotator("Sequence Annotator", "Creates annotations on sequences"),
        GeneralOperation("General Operation", "Anything that doesn't fall under one of the other categories");

        private String niceName;
        private final String description;

        PluginType(String niceName, String description) {
            this.niceName = niceName;
            this.description = description;
        }

        public String getNiceName() {
            return niceName;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored list through it. The setter copies its
     * input too.
     */
    public List<EnvironmentVariable> getEnvironmentVariables() {
        return new ArrayList<EnvironmentVariable>(environmentVariables);
    }

    public void setEnvironmentVariables(List<EnvironmentVariable> environmentVariables) {
        this.environmentVariables = new ArrayList<EnvironmentVariable>(environmentVariables);
    }

    /**
     * Example: name "Tool X" and authors "Dev Group" give "Tool_X_Dev_Group". Only spaces are
     * replaced, and every other character passes through.
     */
    public String getFileSafeName() {
        return (getName() + "_" + getAuthors()).replace(' ', '_');
    }

    /**
     * Used by the package-private constructor, and by the parsing constructor when the type
     * attribute is missing or unknown.
     */
    private PluginType pluginType = PluginType.Aligner;


    /**
     * Base for relative executable and additional-file paths. It stays null when the
     * package-private constructor is used.
     */
    private File pluginDirectory;
    private String description = "";
    private String help = "";
    private String authors = "";
    /**
     * A new plugin starts at 1.0, but the parsing constructor overwrites this with the attribute,
     * which is null when absent.
     */
    private String version = "1.0";
    private String name = "";
    /**
     * Menu text. getMenuLabel falls back to the name when this is empty.
     */
    private String menuLabel = "";
    private List<DocumentSelectionSignature> selectionSignatures = new ArrayList<DocumentSelectionSignature>();
    /**
     * Template that createOptions copies. It is rebuilt by initialize and built last by the
     * parsing constructor.
     */
    private WrapperPluginOptions wrapperOptions;
    /**
     * Alphabet-specific option strings. They are set to "" unless both nucleotide and protein
     * alphabets are supported.
     */
    private String nucleotideSpecificOptions;
    private String proteinSpecificOptions;
    /**
     * Platform to executable path, where "" means no executable is bundled for that platform. The
     * LinkedHashMap keeps insertion order, which toXml follows when writing entries.
     */
    private Map<Utils.Platform, String> bundledExecutables = new LinkedHashMap<Utils.Platform, String>();
    private List<String> additionalFiles = new ArrayList<String>();
    private GeneiousActionOptions.Category category;
    /**
     * Format id used to look up the document exporter that writes the input for the external
     * program.
     */
    private String format = "";
    /**
     * Saved values of the exporter's options as an XML element. getExporterOptions applies them to
     * a fresh exporter option set.
     */
    private Element inputOptionsValues;
    private PluginCommandBuilder commandLine;
    private List<OutputSpec> outputs = new ArrayList<OutputSpec>();
    private List<EnvironmentVariable> environmentVariables = new ArrayList<EnvironmentVariable>();
    private String minimumApiVersion;
    /**
     * Alphabets the plugin accepts. The parsing constructor always sets this, but the
     * package-private constructor leaves it null until setSupportedAlphabets is called.
     */
    private List<SequenceDocument.Alphabet> supportedAlphabets;
    private Map<String, List<SequenceDocument.Alphabet>> optionAlphabets = new HashMap<String, List<SequenceDocument.Alphabet>>();
    private Map<String, List<Utils.Platform>> optionPlatforms = new HashMap<String, List<Utils.Platform>>();
    private Map<String, String> optionSeparators = new HashMap<String, String>();

    /**
     * Both flags are persisted only as elements with the text "true" and read back as false
     * otherwise.
     */
    private boolean separateFilePerInputSequence;
    private boolean saveStandardOut;

    public String getMinimumApiVersion() {
        return minimumApiVersion;
    }

    /**
     * Describes one output file of the external program and how to import it as a result.
     */
    static class OutputSpec {
        final String filename;
        final String resultName;
        final String format;
        final String importerOptions;

        OutputSpec(String filename, String resultName, String format, String importerOptions) {
            this.filename = filename;
            this.resultName = resultName;
            this.format = format;
            this.importerOptions = importerOptions;
        }

        /**
         * A missing filename or format stays null, a missing resultName becomes the literal
         * "[inputNames] Result", and a missing importerOptions becomes "".
         */
        OutputSpec(Element e) {
            filename = getAttribute(e, "filename");
            resultName = getAttribute(e, "resultName") != null ?
                    getAttribute(e, "resultName") : "[inputNames] Result";
            format = getAttribute(e, "format");
            importerOptions = getAttributeOrDefault(e, "importerOptions", false);
        }

        Element toXml() {
            return new Element("output")
                    .setAttribute("filename", filename)
                    .setAttribute("resultName", resultName)
                    .setAttribute("format", format)
                    .setAttribute("importerOptions", importerOptions);
        }
    }

    /**
     * An environment variable to set for the external program, limited to the listed platforms.
     */
    static class EnvironmentVariable {
        final String name;
        final String value;
        final List<Utils.Platform> platforms;

        EnvironmentVariable(String name, String value, List<Utils.Platform> platforms) {
            this.name = name;
            this.value = value;
            this.platforms = platforms;
        }

        /**
         * Platform texts must match a Utils.Platform constant exactly, or valueOf throws
         * IllegalArgumentException. With no platform children, the variable applies to Windows,
         * MacOS and Linux.
         */
        EnvironmentVariable(Element e) {
            name = getAttribute(e, "name");
            value = getAttribute(e, "value");
            platforms = new ArrayList<Utils.Platform>();
            for (Element platformName : (List<Element>)e.getChildren("platform")) {
                platforms.add(Utils.Platform.valueOf(platformName.getText()));
            }
            if (platforms.isEmpty()) {
                platforms.addAll(getDefaultPlatforms());
            }
        }

        /**
         * Builds a new mutable list on each call, so adding to it in the parsing constructor
         * touches no shared state.
         */
        public static List<Utils.Platform> getDefaultPlatforms() {
            return new ArrayList<Utils.Platform>(Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux));
        }

        /**
         * The element name comes from the caller. The outer toXml passes "environmentVariable",
         * which is the name the parsing constructor reads.
         */
        Element toXml(String name) {
            Element environmentVariable = new Element(name)
                    .setAttribute("name", this.name)
                    .setAttribute("value", this.value);
            for (Utils.Platform platform : platforms) {
                environmentVariable.addContent(new Element("platform").setText(platform.name()));
            }
            return environmentVariable;
        }

    }

    public PluginType getPluginType() {
        return pluginType;
    }

    public void setPluginType(PluginType pluginType) {
        this.pluginType = pluginType;
    }

    public File getPluginDirectory() {
        return pluginDirectory;
    }

    String getDescription() {
        return description;
    }

    String getHelp() {
        return help;
    }

    String getAuthors() {
        return authors;
    }

    String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public void setAuthors(final String authors) {
        this.authors = authors;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelectionSignatures(List<DocumentSelectionSignature> selectionSignatures) {
        this.selectionSignatures = selectionSignatures;
    }

    public void setInputOptionsValues(Options options) {
        this.inputOptionsValues = options != null ? options.valuesToXML("inputOptionsValues") : null;
    }

    public List<SequenceDocument.Alphabet> getSupportedAlphabets() {
        return supportedAlphabets;
    }

    public void setSupportedAlphabets(List<SequenceDocument.Alphabet> supportedAlphabets) {
        this.supportedAlphabets = supportedAlphabets;
    }

    public void setCategory(GeneiousActionOptions.Category category) {
        this.category = category;
    }

    public void setCommandLine(PluginCommandBuilder commandLine) {
        this.commandLine = commandLine;
    }

    List<DocumentSelectionSignature> getSelectionSignatures() {
        return selectionSignatures;
    }

    public Map<Utils.Platform, String> getBundledExecutables() {
        return bundledExecutables;
    }

    /**
     * A Java command always uses the Java executable, whatever the map holds. Otherwise the
     * current platform's entry is used, which is null when the configuration lists no entry for
     * that platform and "" when the entry is empty.
     */
    private String getBundledExecutableName() {
        if (commandLine != null && commandLine.isJavaCommand()) {
            return EdtUtilities.getJavaExecutable();
        }
        return bundledExecutables.get(EdtUtilities.getPlatform());
    }

    /**
     * True only for a non-null, non-empty name. This decides whether the executable-path option is
     * added and whether verifyOptionsAreValid checks it.
     */
    private boolean hasBundledExecutable() {
        return getBundledExecutableName() != null && !getBundledExecutableName().isEmpty();
    }

    GeneiousActionOptions.Category getCategory() {
        return category;
    }

    String getFormat() {
        return format;
    }

    /**
     * Returns null when the format has no exporter or the exporter has no options. Otherwise the
     * saved values, if any, are applied to the exporter's options before they are returned.
     */
    Options getExporterOptions() {
        DocumentFileExporter exporter = getDocumentFileExporter();
        if(exporter == null) return null;
        Options exporterOptions = exporter.getOptions();
        if (exporterOptions == null) return null;
        if(inputOptionsValues != null) {
            exporterOptions.valuesFromXML(inputOptionsValues);
        }
        return exporterOptions;
    }

    /**
     * The empty entries for all three platforms mean nothing is bundled, so the
     * WrapperPluginOptions built in initialize adds the executable-path option. The entries must
     * exist before initialize runs, because it reads them.
     */
    WrapperPluginData() {
        bundledExecutables.put(Utils.Platform.Linux, "");
        bundledExecutables.put(Utils.Platform.MacOS, "");
        bundledExecutables.put(Utils.Platform.Windows, "");
        initialize(new Options(this.getClass()), null, Collections.<String, List<SequenceDocument.Alphabet>>emptyMap(), Collections.<String, List<Utils.Platform>>emptyMap(), Collections.<String, String>emptyMap());
    }

    public PluginCommandBuilder getCommandLine() {
        return commandLine;
    }

    /**
     * Reads and parses the configuration file, then delegates to the element constructor with the
     * same plugin directory.
     */
    public WrapperPluginData(File pluginDirectory, File configurationFile) throws DocumentOperationException {
        this(pluginDirectory, readXmlFile(configurationFile));
    }

    /**
     * The root must contain an input element, because several steps below read it without a null
     * check.
     */
    WrapperPluginData(File pluginDirectory, Element root) throws DocumentOperationException {
        this.pluginDirectory = pluginDirectory;

        this.name = getAttribute(root, "name");
        this.menuLabel = getAttribute(root, "menuLabel");
        // An absent or empty menuLabel attribute falls back to the plugin name.
        if (menuLabel == null || menuLabel.equals("")) {
            menuLabel = name;
        }
        // getAttribute returns null for missing attributes, so these fields can end up null.
        this.description = getAttribute(root, "description");
        this.help = getAttribute(root, "help");
        authors = getAttribute(root, "authors");
        this.version = getAttribute(root, "version");
        this.minimumApiVersion = getAttribute(root, "minimumApiVersion");

        Element input = root.getChild("input");

        // One selection signature that fails to deserialize aborts the whole load, wrapped as
        // DocumentOperationException.
        for (Element signature : (List<Element>) input.getChildren("selectionSignature")) {
            try {
                selectionSignatures.add(new DocumentSelectionSignature(signature));
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException(e);
            }
        }

        Element additionalFiles = root.getChild("additionalFilesAndFolders");
        // A missing additionalFilesAndFolders element gives an empty list, never null.
        this.additionalFiles = additionalFiles == null ? new ArrayList<String>() : XMLSerializer.stringListFromXml(additionalFiles);
        this.format = input.getChildText("format");
        this.inputOptionsValues = input.getChild("inputOptionsValues");

        // Exporter options from input/options are only used to fill inputOptionsValues when the
        // configuration has no explicit values. Explicit values always take precedence.
        Options exporterOptions = deserializeOptions(input, "options");
        if (inputOptionsValues == null && exporterOptions != null) {
            inputOptionsValues = exporterOptions.valuesToXML("inputOptionsValues");
        }

        // Without a supportedAlphabets element, both nucleotide and protein are assumed. Child
        // elements are read whatever their name, and inputToXml writes them as alphabet.
        Element alphabetElement = input.getChild("supportedAlphabets");
        if (alphabetElement == null) {
            supportedAlphabets = Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
        } else {
            supportedAlphabets = new ArrayList<SequenceDocument.Alphabet>();
            for (Object o : alphabetElement.getChildren()) {
                Element child = (Element)o;
                supportedAlphabets.add(SequenceDocument.Alphabet.valueOf(child.getText()));
            }
        }

        // Matches the condition in toXml. If either alphabet is unsupported, both strings become
        // "", and a missing child element yields null here.
        if(supportedAlphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE) && supportedAlphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
            nucleotideSpecificOptions = root.getChildText("nucleotideSpecificOptions");
            proteinSpecificOptions = root.getChildText("proteinSpecificOptions");
        } else {
            nucleotideSpecificOptions = "";
            proteinSpecificOptions = "";
        }



        // A missing type attribute gives null, so valueOf throws NullPointerException, and an
        // unknown name throws IllegalArgumentException. Both cases fall back to Aligner.
        try {
            pluginType = PluginType.valueOf(getAttribute(root, "type"));
        }
        catch(IllegalArgumentException | NullPointerException e) {
            pluginType = PluginType.Aligner;
        }

        // TreeBuilder maps to TreeBuilding, Aligner maps to Alignment, and every other type maps
        // to None.
        category = pluginType == PluginType.TreeBuilder ? GeneiousActionOptions.Category.TreeBuilding :
                pluginType == PluginType.Aligner ? GeneiousActionOptions.Category.Alignment : GeneiousActionOptions.Category.None;

        // An entry is used only when both attributes are present, and its platform must name a
        // Utils.Platform constant. An entry with an empty name is kept and counts as not bundled.
        for (Element executable : (List<Element>) root.getChildren("bundledExecutable")) {
            String platformName = getAttribute(executable, "platform");
            String executableName = getAttribute(executable, "name");
            if (platformName != null && executableName != null) {
                Utils.Platform platform = Utils.Platform.valueOf(platformName);
                bundledExecutables.put(platform, executableName);
            }
        }


        // The command line must be set before wrapperOptions is built, because
        // getBundledExecutableName asks it whether this is a Java command. The stdoutFile text is
        // passed as the builder's second argument.
        String stdoutFile = root.getChildText("stdoutFile");
        this.commandLine = new PluginCommandBuilder(
                root.getChildText("commandLine"),
                stdoutFile);

        for(Object o : root.getChildren("output")) {
            Element e = (Element)o;
            outputs.add(new OutputSpec(e));
        }
        for(Object o : root.getChildren("environmentVariable")) {
            Element e = (Element)o;
            environmentVariables.add(new EnvironmentVariable(e));
        }

        // Each option's children are read whatever their name, and toXml writes them as
        // supportedAlphabet. When an optionName repeats, the later element replaces the earlier
        // one.
        Element alphaBitOptionsElement = root.getChild("optionAlphabets");
        optionAlphabets = new HashMap<String, List<SequenceDocument.Alphabet>>();
        if (alphaBitOptionsElement != null) {
            for (Object obj : alphaBitOptionsElement.getChildren("option")) {
                Element optionElement = (Element) obj;
                String optionName = optionElement.getAttributeValue("optionName");
                List<SequenceDocument.Alphabet> alphaBits = new ArrayList<SequenceDocument.Alphabet>();
                for (Object o : optionElement.getChildren()) {
                    Element child = (Element) o;
                    alphaBits.add(SequenceDocument.Alphabet.valueOf(child.getText()));
                }
                optionAlphabets.put(optionName, alphaBits);
            }
        }

        // Parsed like optionAlphabets. Here the children hold platform names, and toXml writes
        // them as supportedPlatform.
        Element optionPlatformsElement = root.getChild("optionPlatforms");
        optionPlatforms = new HashMap<String, List<Utils.Platform>>();
        if (optionPlatformsElement != null) {
            for (Object obj : optionPlatformsElement.getChildren("option")) {
                Element optionElement = (Element) obj;
                String optionName = optionElement.getAttributeValue("optionName");
                List<Utils.Platform> platforms = new ArrayList<Utils.Platform>();
                for (Object o : optionElement.getChildren()) {
                    Element child = (Element) o;
                    platforms.add(Utils.Platform.valueOf(child.getText()));
                }
                optionPlatforms.put(optionName, platforms);
            }
        }

        // An option element without a value attribute stores a null separator.
        Element optionSeparatorsElement = root.getChild("optionSeparators");
        optionSeparators = new HashMap<String, String>();
        if (optionSeparatorsElement != null) {
            for (Object obj : optionSeparatorsElement.getChildren("option")) {
                Element optionElement = (Element) obj;
                String optionName = optionElement.getAttributeValue("optionName");
                String attributeValue = optionElement.getAttributeValue("value");
                optionSeparators.put(optionName, attributeValue);
            }
        }

        // Built last because the WrapperPluginOptions constructor reads name, bundledExecutables
        // and commandLine to decide whether to add the executable-path option. Only the inner
        // options are stored in XML, so that option is recreated on each load from the current
        // bundled state.
        this.wrapperOptions = new WrapperPluginOptions(deserializeOptions(root, "options"));

        // Only the exact text "true" enables a flag. An absent element or any other text leaves it
        // false.
        this.separateFilePerInputSequence = "true".equals(root.getChildText("separateFileForEachInputSequence"));
        this.saveStandardOut = "true".equals(root.getChildText("saveStandardOut"));
    }

    /**
     * Writes the structure that the element constructor reads, so a saved plugin can be loaded
     * again.
     */
    Element toXml() {
        Element root = new Element("wrapperPlugin")
                .setAttribute("name", name)
                .setAttribute("help", help)
                .setAttribute("description", description)
                .setAttribute("authors", authors)
                .setAttribute("version", this.version)
                .setAttribute("menuLabel", menuLabel);

        // Writes the running host's API version rather than the loaded minimumApiVersion, so
        // saving stamps the current version as the minimum.
        root.setAttribute("minimumApiVersion", Geneious.getApiVersion());
        root.setAttribute("type", this.pluginType.toString());
        // Every entry is written, including empty ones, which read back as "not bundled".
        for (Map.Entry<Utils.Platform, String> entry : bundledExecutables.entrySet()) {
            root.addContent(new Element("bundledExecutable")
                            .setAttribute("platform", entry.getKey().name())
                            .setAttribute("name", entry.getValue())
            );
        }
        root.addContent(XMLSerializer.stringListToXml("additionalFilesAndFolders", additionalFiles));
        root.addContent(inputToXml());
        root.addContent(new Element("commandLine").setText(commandLine.getCommandLine()));
        if(supportedAlphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE) && supportedAlphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
            root.addContent(new Element("nucleotideSpecificOptions").setText(nucleotideSpecificOptions));
            root.addContent(new Element("proteinSpecificOptions").setText(proteinSpecificOptions));
        }
        // Written only when the command builder's arguments are non-null. Its text is read back as
        // the stdoutFile argument of PluginCommandBuilder.
        if (commandLine.getArguments() != null) {
            root.addContent(new Element("stdoutFile").setText(commandLine.getArguments()));
        }
        for(OutputSpec output : outputs) {
            root.addContent(output.toXml());
        }
        for(EnvironmentVariable env : environmentVariables) {
            root.addContent(env.toXml("environmentVariable"));
        }

        // This element is written even when the map is empty, which the parsing constructor
        // accepts.
        Element optionAlphabetsElement = new Element("optionAlphabets");
        for (Map.Entry<String, List<SequenceDocument.Alphabet>> optionAlphabet : optionAlphabets.entrySet()) {
            Element optionElement = new Element("option").setAttribute("optionName", optionAlphabet.getKey());
            for (SequenceDocument.Alphabet bit : optionAlphabet.getValue()) {
                Element alphaBitElem = new Element("supportedAlphabet").setText(bit.name());
                optionElement.addContent(alphaBitElem);
            }
            optionAlphabetsElement.addContent(optionElement);
        }
        root.addContent(optionAlphabetsElement);

        Element optionPlatformsElement = new Element("optionPlatforms");
        for (Map.Entry<String, List<Utils.Platform>> optionPlatform : optionPlatforms.entrySet()) {
            Element optionElement = new Element("option").setAttribute("optionName", optionPlatform.getKey());
            for (Utils.Platform platform : optionPlatform.getValue()) {
                Element platformElement = new Element("supportedPlatform").setText(platform.name());
                optionElement.addContent(platformElement);
            }
            optionPlatformsElement.addContent(optionElement);
        }
        root.addContent(optionPlatformsElement);

        Element optionSeparatorsElement = new Element("optionSeparators");
        for (Map.Entry<String, String> optionSeparator : optionSeparators.entrySet()) {
            Element optionElement = new Element("option").setAttribute("optionName", optionSeparator.getKey()).setAttribute("value", optionSeparator.getValue());
            optionSeparatorsElement.addContent(optionElement);
        }
        root.addContent(optionSeparatorsElement);

        // Only the inner options are saved, renamed to "options", so the wrapper's executable-path
        // option is never stored.
        root.addContent(wrapperOptions.getInnerOptions().toXML().setName("options"));

        if(separateFilePerInputSequence) {
            root.addContent(new Element("separateFileForEachInputSequence").setText("true"));
        }
        if(saveStandardOut) {
            root.addContent(new Element("saveStandardOut").setText("true"));
        }
        return root;
    }

    /**
     * Builds the input element with supported alphabets, selection signatures, the format and the
     * saved exporter values, which the parsing constructor reads from root/input.
     */
    private Element inputToXml() {
        Element input = new Element("input");
        Element alphabets = new Element("supportedAlphabets");
        for (SequenceDocument.Alphabet supportedAlphabet : supportedAlphabets) {
            alphabets.addContent(new Element("alphabet").setText(supportedAlphabet.name()));
        }
        input.addContent(alphabets);
        for (DocumentSelectionSignature selectionSignature : selectionSignatures) {
            input.addContent(selectionSignature.toXML().setName("selectionSignature"));
        }
        input.addContent(new Element("format").setText(format));
        if (inputOptionsValues != null) {
            // The stored element may still belong to the parsed configuration document or to an
            // earlier toXml result. JDOM lets an element have only one parent, so adding it
            // without cloning would fail.
            input.addContent(((Element)inputOptionsValues.clone()).setName("inputOptionsValues"));
        }
        return input;
    }

    /**
     * Returns null when the named child is absent. A child that fails to deserialize is wrapped as
     * DocumentOperationException.
     */
    private Options deserializeOptions(Element e, String optionsElement) throws DocumentOperationException {
        try {
            Element options = e.getChild(optionsElement);
            return options == null ? null : new OptionsWeCanDeserialize(options);
        } catch (XMLSerializationException e1) {
            throw new DocumentOperationException(e1);
        }
    }

    static String getAttribute(Element e, String attributeName) {
        return getAttributeOrDefault(e, attributeName, true);
    }

    /**
     * With useNull true, a missing attribute gives null, and with false it gives "". A present
     * attribute, empty or not, returns its value either way.
     */
    static String getAttributeOrDefault(Element e, String attributeName, boolean useNull) {
        Attribute a = e.getAttribute(attributeName);
        String attribute = a == null ? null : a.getValue();
        if (!useNull && attribute == null) {
            attribute = "";
        }
        return attribute;
    }

    /**
     * Reads the whole file as text and parses it. I/O and parse errors are both wrapped as
     * DocumentOperationException.
     */
    private static Element readXmlFile(File configurationFile) throws DocumentOperationException {
        try {
            return StringUtilities.parseElement(FileUtilities.getTextFromFile(configurationFile));
        } catch (JDOMException e) {
            throw new DocumentOperationException(e);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    public List<OutputSpec> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<OutputSpec> outputs) {
        this.outputs = outputs;
    }

    /**
     * Builds a new options object through the copying constructor from the template's XML, instead
     * of handing out the template itself.
     */
    public Options createOptions() throws DocumentOperationException {
        try {
            return new WrapperPluginOptions(wrapperOptions, false);
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }
    }

    public List<String> getAdditionalFiles() {
        return additionalFiles;
    }

    /**
     * Stores a copy of the list, but getAdditionalFiles returns the stored list itself.
     */
    public void setAdditionalFiles(List<String> additionalFiles) {
        this.additionalFiles = new ArrayList<String>(additionalFiles);
    }

    /**
     * The outer option set: an optional executable-path option plus the user's options as the
     * child "options". It is an inner class so it can read the enclosing plugin's name, directory
     * and executable state.
     */
    class WrapperPluginOptions extends OptionsWeCanDeserialize {
        private Map<String, List<SequenceDocument.Alphabet>> alphabetsByOption;

        /**
         * Copying constructor, chosen by the extra boolean argument. It rebuilds everything from
         * the given options' XML and does not re-check for a bundled executable.
         */
        WrapperPluginOptions(Options options, boolean foo) throws XMLSerializationException {
            super(options.toXML());
        }
        /**
         * Template constructor. The executable option depends on the bundled state at construction
         * time, so later changes to bundledExecutables do not add or remove it.
         */
        WrapperPluginOptions(Options options) {
            super(WrapperPluginData.class, WrapperPluginData.this.name);
            if (!WrapperPluginData.this.hasBundledExecutable()) {
                FileSelectionOption executablePath = addExecutableFileSelectionOption("executable", WrapperPluginData.this.getName() + " Program File:", "");
                executablePath.setDescription(getMissingExecutableMessage());
            }
            addChildOptions("options", "", "", options);
        }

        private String getMissingExecutableMessage() {
            return "The " + WrapperPluginData.this.getName() + " executable program isn't bundled with this plugin. You need to install it manually and tell Geneious where to find it.";
        }

        /**
         * A bundled path is used as given when it is absolute, for example after resolveFilePaths,
         * and otherwise resolved against the plugin directory, so it works before and after
         * resolution. Without a bundled executable, the path the user chose is used.
         */
        File getExecutableFile() {
            String bundledExecutable = WrapperPluginData.this.getBundledExecutableName();
            if (bundledExecutable == null || bundledExecutable.isEmpty()) {
                return getExecutableFromOption();
            } else {
                File bundledFile = new File(bundledExecutable);
                return bundledFile.isAbsolute() ? bundledFile : new File(WrapperPluginData.this.pluginDirectory, bundledExecutable);
            }
        }

        /**
         * Reads the "executable" option, which exists only when the template was built without a
         * bundled executable.
         */
        private File getExecutableFromOption() {
            return new File(this.getOption("executable").getValueAsString());
        }

        public Options getInnerOptions() {
            return this.getChildOptions().get("options");
        }


        /**
         * Every alphabet other than NUCLEOTIDE, including null, gets the protein-specific string.
         */
        public String getAlphabetSpecificOptions(SequenceDocument.Alphabet alphabet) {
            return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? WrapperPluginData.this.nucleotideSpecificOptions : WrapperPluginData.this.proteinSpecificOptions;
        }

        /**
         * Returns null when valid and the message otherwise. When an executable is bundled, the
         * executable option is never consulted.
         */
        @Override
        public String verifyOptionsAreValid() {
            if (!WrapperPluginData.this.hasBundledExecutable() && !getExecutableFromOption().exists()) {
                return getMissingExecutableMessage();
            } else {
                return null;
            }
        }
    }

    /**
     * Looks up the exporter by the stored format id. getExporterOptions handles a null result.
     */
    DocumentFileExporter getDocumentFileExporter() {
        return PluginUtilities.getDocumentFileExporter(getFormat());
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public static final String AUTO_DETECT = "autoDetect";

    /**
     * Uses only the first document and the first entry of its sequence types, so an empty argument
     * array throws ArrayIndexOutOfBoundsException. getOptionsForDocuments calls it only when at
     * least one document is passed.
     */
    public static SequenceDocument.Alphabet detectAlphabet(AnnotatedPluginDocument... docs) {
        return SequenceUtilities.getAlphabet(SequenceUtilities.getSequenceType(docs[0]).get(0));
    }

    /**
     * Checks the 64-bit requirement, builds fresh options, hides options by the detected alphabet
     * and the current platform, then makes labels selectable.
     */
    public Options getOptionsForDocuments(AnnotatedPluginDocument... docs) throws DocumentOperationException {
        // The requirement is recognised by the executable path. Example: "bin/linux64/tool"
        // contains "64/", so on a 32-bit OS the operation is refused before any options are built.
        if (!SystemUtilities.is64BitOS() && getBundledExecutableName() != null && getBundledExecutableName().contains("64/")) {
            throw new DocumentOperationException("Sorry, but " + getName() + " requires a 64 bit operating system");
        }

        // With no documents the alphabet is null, and the alphabet-based hiding below is skipped
        // entirely.
        SequenceDocument.Alphabet alphabet = docs.length > 0 ? detectAlphabet(docs) : null;
        Options options = createOptions();
        for (Map.Entry<String, List<SequenceDocument.Alphabet>> alphaBitsForOption : getOptionAlphabets().entrySet()) {
            // Options listed in the map whose alphabets exclude the detected one are hidden.
            // Options absent from the map stay visible. The cast holds because createOptions
            // builds a WrapperPluginOptions.
            if (alphabet != null && !alphaBitsForOption.getValue().contains(alphabet)) {
                ((WrapperPluginOptions)options).getInnerOptions().getOption(alphaBitsForOption.getKey()).setVisible(false);
            }
        }
        // Platform hiding is independent of the documents: an option listed for, say, Windows and
        // Linux is hidden on macOS.
        for (Map.Entry<String, List<Utils.Platform>> platformsForOption : getOptionPlatforms().entrySet()) {
            if (!platformsForOption.getValue().contains(EdtUtilities.getPlatform())) {
                ((WrapperPluginOptions)options).getInnerOptions().getOption(platformsForOption.getKey()).setVisible(false);
            }
        }
        // Runs on each call because every call builds a fresh options object.
        makeLabelsSelectable(options);
        return options;
    }

    // Makes the text of every label in these options and their child options selectable.
    private static void makeLabelsSelectable(Options options) {
        if (options == null) {
            return;
        }
        for (Options.Option option : options.getOptions()) {
            if (option instanceof Options.LabelOption) {
                ((Options.LabelOption)option).setSelectable(true);
            }
        }
        // Recursing into child options reaches the labels inside the nested "options" child as
        // well.
        for (Options childOptions : options.getChildOptions().values()) {
            makeLabelsSelectable(childOptions);
        }
    }


    /**
     * Falls back to the plugin name when no label is set.
     */
    public String getMenuLabel() {
        return menuLabel.isEmpty() ? getName() : menuLabel;
    }

    public void setMenuLabel(String menuLabel) {
        this.menuLabel = menuLabel;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Stores the given maps directly rather than copying them, and uses "" for both
     * alphabet-specific strings when no AlphabetSpecificOptions is given. It rebuilds
     * wrapperOptions, so name and bundledExecutables must be set before calling it.
     */
    void initialize(Options options, AlphabetSpecificOptions alphabetSpecificOptions, Map<String, List<SequenceDocument.Alphabet>> alphabetPerOption, Map<String, List<Utils.Platform>> platformsPerOption, Map<String, String> optionSeparators) {
        nucleotideSpecificOptions = alphabetSpecificOptions == null ? "" : alphabetSpecificOptions.getNucleotideOption();
        proteinSpecificOptions = alphabetSpecificOptions == null ? "" : alphabetSpecificOptions.getProteinOption();
        this.optionAlphabets = alphabetPerOption;
        this.optionPlatforms = platformsPerOption;
        this.optionSeparators = optionSeparators;
        wrapperOptions = new WrapperPluginOptions(options);
    }

    /**
     * Compares the stored minimum API version with the running host's version.
     */
    public boolean isApiVersionSupported() {
        return PluginDetailsText.isApiVersionSupported(getMinimumApiVersion());
    }

    /**
     * Valid when the stored selection signatures pass the editor page's signature check.
     */
    public boolean isValidForSelection() {
        return WrapperPluginEditorPage2.checkSelectionSignatures(this.getSelectionSignatures()).isValid();
    }

    public boolean isSeparateFilePerInputSequence() {
        return separateFilePerInputSequence;
    }

    public void setSeparateFilePerInputSequence(boolean separateFilePerInputSequence) {
        this.separateFilePerInputSequence = separateFilePerInputSequence;
    }

    public boolean isSaveStandardOut() {
        return saveStandardOut;
    }

    public void setSaveStandardOut(boolean saveStandardOut) {
        this.saveStandardOut = saveStandardOut;
    }
}
