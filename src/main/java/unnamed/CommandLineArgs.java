package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import java.util.List;

/**
 * JCommander-annotated class to encapsulate command line arguments.
 */
@Parameters
public class CommandLineArgs {

    /**
     * If this is the first arg then the rest of the command line arg string is
     * in the format "mode list-args --flags" as described under {@link GeneiousCli}.
     */
    public static final String CLI_KEYWORD = "cli";

    /** The long name for the operation id parameter */
    public static final String OPERATION_FLAG = "--operation";

    /** In list mode, use this to print the current version of Geneious and the CLI and exit */
    public static final String VERSION_FLAG = "--version";

    /** The long name for the options parameter */
    public static final String OPTIONS_FLAG = "--options";

    /** The name for the input file parameter */
    public static final String INPUT_FILE_NAME = "input_file";

    public static final String EXCEPTION_FLAG = "--exception";

    public static final String OUTPUT_FLAG = "--output";

    public static final String OPTIONS_XML_FLAG = "--options-xml";

    /**
     * Checks if the command line arguments mean to invoked the CLI.
     * @param commandLineArgs typically the raw command line args passed to the {@code main()} method as an array of Strings
     * @return true if the arguments mean to invoke the CLI
     */
    public static boolean isCliInvocation(String[] commandLineArgs) {
        // The arguments count as a CLI invocation when the first one is the keyword, or when they
        // parse as CommandLineArgs. Parse failures are swallowed and mean "not CLI".
        boolean isCli = false;
        if (commandLineArgs.length > 0 && commandLineArgs[0].equals(CommandLineArgs.CLI_KEYWORD))
            isCli = true;
        if(!isCli) {
            try {
                // The JCommander constructor parses immediately. It throws if -i, -e or an input
                // file is missing, or if an argument is unknown.
                new JCommander(new CommandLineArgs(), commandLineArgs);
                isCli = true;
            } catch(Exception e) { /*Swallow*/}
        }
        return isCli;
    }

    /**
     * Help parameters make JCommander skip required-parameter validation. "-h" alone therefore
     * parses and counts as a CLI invocation.
     */
    @Parameter(names = {"-h", "--help"}, description = "Display help.", help = true)
    public boolean help;

    @Parameter(names = {"-l", "--list"}, description = "List available operation ids.", help = true)
    public boolean list;

    @Parameter(names = {"--options-for"}, description = "List available options for particular operation id.", help = true)
    public String optionsFor;

    /**
     * The single-dash form is accepted here as well as VERSION_FLAG.
     */
    @Parameter(names = {"-version", "--version"}, description = "Display version and exit.", help = true)
    public boolean version;

    @Parameter(names = {"-i", "--operation"}, description = "Unique id of operation to run, use -l or --list to get a list of these.", required = true)
    public String operation;

    @Parameter(names = {"-o", "--options"}, description = "Specify options for the operation in the form of <name>:<value>. " +
            "Separate multiple options with space. Defaults to default options for that operation.")
    public List<String> options;

    /**
     * The unnamed main parameter collects every positional argument as an input file path.
     */
    @Parameter(description = INPUT_FILE_NAME + " ...", required = true)
    public List<String> inputFiles;

    @Parameter(names = {"-e", "--exception"}, description = "Exception file for writing error output to", required = true)
    public String exception;

    @Parameter(names = {"-f", "--output"}, description = "Output file in any format supported by Geneious.")
    public String output = "out.geneious";

    @Parameter(names = {"-x", "--options-xml"}, description = "A file containing xml representation of the options to use. This can " +
            "be obtained by exporting an options profile from Geneious. Defaults to default options for that operation.")
    public String optionsXml;
}
