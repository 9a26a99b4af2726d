package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.options.PasswordOption;
import com.nordedex.utilities.EdtUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds command line arguments from a command line and Options.
 *
 */
public class PluginCommandBuilder {


    // Variables that can be used inside the command line
    public static final String INPUT_FILE_NAMES_VARIABLE = "[inputFileNames]";
    public static final String INPUT_FOLDER_NAME_VARIABLE = "[inputFolderName]";
    public static final String OTHER_OPTIONS_VARIABLE = "[otherOptions]";

    /**
     * Template with placeholder variables, optionally starting with JAVA_PREFIX.
     */
    private final String commandLine;

    private final String arguments;

    PluginCommandBuilder(String commandLine, String arguments) {
        this.commandLine = commandLine;
        this.arguments = arguments;
    }

    public String getCommandLine() {
        return this.commandLine;
    }

    public String getArguments() {
        return arguments;
    }

    /**
     * Builds the command line arguments for a wrapper plugin.
     * @param executableName the name of the executable.  Not necessarily the same as the executable specified in the
     * command line as the command line may be a Java command in which case the java executable is used instead.
     * @param inputFileName the names of the input files to use
     * @param options The options from the user interface
     * @param jarFiles further arguments added after the option arguments in place of the other options variable.
     * @param separators The separators between option names and values, keyed by option name.
     * @param classpathFolder The folder that replaces the input folder variable.
     * @param pluginPath The folder for the plugin.
     * @return An array containing the arguments and options for the commandline.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    String[] buildCommand(String executableName,
                                 List<String> inputFileName, Options options, List<String> jarFiles, Map<String,String> separators,
                                 File classpathFolder, File pluginPath)
            throws DocumentOperationException {

        // Option arguments are built first, so a temp-file failure throws before any command is
        // assembled.
        List<String> optionArguments = buildOptionArguments(options, separators);
        String command = commandLine.trim();
        List<String> allArguments = new ArrayList<String>();
        // A "java " template runs the Java executable from EdtUtilities instead of executableName.
        // "java -jar [pluginPath]/x.jar [inputFileNames]" gives the java path, "-jar", the
        // canonical plugin path plus "/x.jar", then one entry per input file.
        if(command.startsWith(JAVA_PREFIX)) {
            command = command.substring(JAVA_PREFIX.length()).trim();
            allArguments.add(EdtUtilities.getJavaExecutable());
        } else {
            allArguments.add(executableName);
        }

        // Every whitespace run separates arguments; quotes in the template are not honoured.
        List<String> commandParts = EdtUtilities.split(Pattern.compile("\\s+"), command);
        for(String arg : commandParts) {
            // [otherOptions] must be a whole token. It expands to the option arguments followed by
            // jarFiles, in that order.
            if(arg.equals(OTHER_OPTIONS_VARIABLE)) {
                allArguments.addAll(optionArguments);
                allArguments.addAll(jarFiles);
            } else {
                // Replaced with the canonical path. An IOException is rethrown as
                // DocumentOperationException.
                if (arg.contains("[pluginPath]")) {
                    try {
                        arg = arg.replace("[pluginPath]", pluginPath.getCanonicalPath());
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                if (arg.contains(INPUT_FOLDER_NAME_VARIABLE)) {
                    arg = arg.replace(INPUT_FOLDER_NAME_VARIABLE, classpathFolder.toString());
                }
                // A stand-alone [inputFileNames] becomes one argument per file, and none for an
                // empty list.
                if(arg.equals(INPUT_FILE_NAMES_VARIABLE)) {
                    for (String fileName : inputFileName) {
                        allArguments.add(fileName);
                    }
                } else {
                    // Embedded in a larger token, only one file can be substituted.
                    // "-in=[inputFileNames]" with "a.fa" gives "-in=a.fa".
                    if (arg.contains(INPUT_FILE_NAMES_VARIABLE)) {
                        if (inputFileName.size() != 1) {
                            throw new DocumentOperationException("With multiple input files the '" + INPUT_FILE_NAMES_VARIABLE + "' variable should be a stand-alone argument");
                        }
                        arg = arg.replace(INPUT_FILE_NAMES_VARIABLE, inputFileName.get(0));
                    }
                    allArguments.add(arg);
                }
            }

        }
        
        return allArguments.toArray(new String[allArguments.size()]);
    }

    /**
     * Build a list of arguments built from the options.
     *
     * @param options Options to build the arguments from.
     * @param separators  The separators between option names and values, keyed by option name.
     * If not set or ' ' (space), the name and value are separate arguments; "Ignore" means the option name is not included;
     * otherwise name, separator and value form a single argument.
     * @return A list of option arguments.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    private List<String> buildOptionArguments(Options options, Map<String, String> separators) throws DocumentOperationException {
        // Hidden options and labels add nothing. Booleans add only the stripped name, and only
        // when true. Separators are looked up by the unstripped option name.
        List<String> optionArguments = new ArrayList<String>();
        for(Options.Option option : options.getOptions()) {
            if(option.isVisible() && !(option instanceof Options.LabelOption)) {
                String optionName = WrapperOption.stripOnlyPrefix(option.getName());
                if(option instanceof Options.BooleanOption) {
                    if(((Options.BooleanOption)option).getValue()) {
                        optionArguments.add(optionName);
                    }
                } else {
                    String sep = separators.get(option.getName());
                    Object optionValue = option.getValue();
                    // An empty value drops the option entirely, name included.
                    if("".equals(optionValue)) {
                        continue;
                    }
                    boolean surroundWithQuotes = true;
                    String optionValueAsString = optionValue.toString();
                    // Multi-line text is passed as the path of a temp file holding it, as one
                    // argument. Blank text drops the option.
                    if(option instanceof Options.MultipleLineStringOption) {
                        try {
                            optionValueAsString = optionValueAsString.trim();
                            if(optionValueAsString.isEmpty()) {
                                continue;
                            }
                            File file = FileUtilities.createTempFile("tempFile", ".txt", false);
                            FileUtilities.writeTextToFile(file, optionValueAsString);
                            optionValueAsString = file.getPath();
                            surroundWithQuotes = false;
                        } catch (IOException ex) {
                            throw new DocumentOperationException(ex);
                        }
                    }
                    // The password from getPassword replaces the value and is never split on
                    // spaces.
                    if(option instanceof PasswordOption) {
                        optionValueAsString = ((PasswordOption)option).getPassword();
                        surroundWithQuotes = false;
                    }

                    // Value only. Apart from file paths and passwords it is split on spaces, so
                    // "-a -b" becomes "-a", "-b".
                    if("Ignore".equals(sep)) {
                        if(surroundWithQuotes) {
                            optionArguments.addAll(splitArguments(optionValueAsString));
                        } else {
                            optionArguments.add(optionValueAsString);
                        }
                    } else if(sep == null || " ".equals(sep)){
                        // Assume that we have a space separated option
                        if(option instanceof Options.StringOption) {
                            surroundWithQuotes = false;
                        }
                        optionArguments.add(optionName);
                        if(surroundWithQuotes) {
                            optionArguments.addAll(splitArguments(optionValueAsString));
                        } else {
                            optionArguments.add(optionValueAsString);
                        }
                    } else {
                        // Assume that we have some fancy separator
                        optionArguments.add(optionName + sep + optionValueAsString);
                    }
                }
            }
        }
        return optionArguments;
    }

    /**
     * Splits on single spaces, so two spaces in a row yield an empty argument.
     */
    private List<String> splitArguments(String arguments) {
        return Arrays.asList(arguments.split(" "));
    }

    /**
     * False for a null command line. Uses the same trim and prefix test as buildCommand.
     */
    public boolean isJavaCommand() {
        return commandLine != null && commandLine.trim().startsWith(JAVA_PREFIX);
    }

    /**
     * The trailing space means a bare "java" with no arguments does not match, and neither does
     * "javac".
     */
    public static final String JAVA_PREFIX = "java ";


}
