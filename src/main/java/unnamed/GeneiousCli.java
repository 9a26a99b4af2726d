/*
 * Runs Geneious work from the command line in two ways: main parses JCommander flags into
 * CommandLineArgs and runs one document operation, while runCliTasks reads raw "prefix=value"
 * arguments and either runs a JSON batch of task requests or picks one CliJob type for a single
 * task. Both paths import input documents through DocumentImporter, build a task, fill its Options
 * from an optional XML file plus overrides, then run it with a console progress listener. Caught
 * failures are written as stack traces by writeExceptionFile, and a default uncaught-exception
 * handler installed before the work starts handles anything that escapes.
 */
package unnamed;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.cli.jto.CliAddDatabaseRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequests;
import com.nordedex.geneious.cli.jto.ExtraOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.options.TagOption;
import com.nordedex.utilities.ConsoleProgressListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class GeneiousCli {
    /**
     * Each prefix is matched with startsWith against a raw argument and its value is the
     * remainder, e.g. "operationUniqueId=abc" yields "abc".
     */
    public static final String BATCH_TASKS_ARG = "batchTasks=";
    public static final String OPERATION_ID_ARG = "operationUniqueId=";
    public static final String OPERATION_INPUT_FILE_ARG = "operationInputFile=";
    public static final String SEQUENCE_SELECTION_FILE_ARG = "sequenceSelectionFile=";
    public static final String OPERATION_OPTIONS_FILE_ARG = "operationOptionsFile=";
    public static final String OPERATION_OUTPUT_FILE_ARG = "operationOutputFile=";
    public static final String OPERATION_EXCEPTION_FILE_ARG = "operationExceptionFile=";
    public static final String BLAST_PROGRAM_ARG = "blastProgram=";
    public static final String ADD_DATABASE_ARG = "addDatabase=";
    /**
     * Printed to standard out, ahead of the stack traces, when writeExceptionFile cannot write the
     * exception file.
     */
    public static final String FATAL_EXCEPTION_PREFIX = "FATAL Exception Occurred:";

    /**
     * These two are not in KNOWN_ARG_PREFIXES, so on their own they do not make hasCliArguments
     * true, and parseOptionMap keeps them as option entries.
     */
    public static final String DATABASE_TYPE_ARG = "databaseType=";
    public static final String SERVICE_ID_ARG = "serviceId=";

    /**
     * Matched by exact equality in hasFlag rather than as a prefix, so it carries no value.
     */
    public static final String RETRIEVE_FULL_DOCUMENTS_FLAG = "-retrieveFullDocumentsForSummarys";
    public static final String URNS_TO_NOT_RETRIEVE_ARG = "urnsToNotRetrieve=";
    public static final String URNS_REFERENCED_BY_OPTIONS_ARG = "urnsReferencedByOptions=";

    /**
     * Width given to the description column when printing the operation table.
     */
    private static final int TABLE_WIDTH = 80;

    private GeneiousCli() { }

    /**
     * Drives both detection of CLI mode in hasCliArguments and the skipping of non-option
     * arguments in parseOptionMap.
     */
    private static final String[] KNOWN_ARG_PREFIXES = {
            BATCH_TASKS_ARG,
            OPERATION_ID_ARG,
            OPERATION_INPUT_FILE_ARG,
            SEQUENCE_SELECTION_FILE_ARG,
            URNS_REFERENCED_BY_OPTIONS_ARG,
            OPERATION_OPTIONS_FILE_ARG,
            OPERATION_OUTPUT_FILE_ARG,
            OPERATION_EXCEPTION_FILE_ARG,
            BLAST_PROGRAM_ARG,
            ADD_DATABASE_ARG
    };

    /**
     * Returns true as soon as any argument starts with any known prefix; an empty array returns
     * false.
     */
    public static boolean hasCliArguments(String[] args) {
        for(String knownPrefix : KNOWN_ARG_PREFIXES) {
            for(String arg : args) {
                if(arg.startsWith(knownPrefix)) return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        // With a null file the handler prints only the message to standard error before exiting.
        Thread.setDefaultUncaughtExceptionHandler(createUncaughtExceptionHandler(null));
        CommandLineArgs commandLineArgs = new CommandLineArgs();
        // The JCommander constructor parses immediately, so a bad flag throws ParameterException
        // before the license check or any output.
        JCommander argumentParser = new JCommander(commandLineArgs, args);
        argumentParser.setProgramName("Geneious cli");

        // The license check comes before the help, version and list branches, so even usage output
        // needs a professional license.
        if(!License.isProVersion()) {
            throw new IllegalStateException("An active license is required for command line use.");
        }

        // The help, version, list and options-for branches are tested in that order and each exits
        // with status 0, so only the first matching flag acts.
        printBetaBanner();

        if (commandLineArgs.help) {
            argumentParser.usage();
            System.exit(0);
            return;
        }

        if (commandLineArgs.version) {
            // Exits with status 0 after the banner; nothing else is printed for the version flag.
            System.exit(0);
            return;
        }

        if (commandLineArgs.list) {
            printOperationList();
            System.exit(0);
            return;
        }

        if(commandLineArgs.optionsFor != null) {
            printOperationOptions(commandLineArgs.optionsFor);
            System.exit(0);
            return;
        }

        // The operation is looked up before any input is read; the id comes straight from the
        // flag.
        DocumentOperation operation = OperationRegistry.getOperationById(commandLineArgs.operation);

        Map<String, String> arguments = new HashMap<String, String>();
        if (commandLineArgs.options != null) {
            for (String option : commandLineArgs.options) {
                // A pair must split into exactly two parts: "minLength:5" works, while "a:b:c"
                // gives three parts and "name:" gives one (trailing empty strings are dropped),
                // and both throw.
                String[] pair = option.split(":");
                if (pair.length != 2) {
                    throw new ParameterException("Invalid option pair syntax, expected \"<name>:<value>\": " + option);
                }
                arguments.put(pair[0], pair[1]);
            }
        }

        List<File> inputFiles = new ArrayList<File>();
        for (String filePath : commandLineArgs.inputFiles) {
            inputFiles.add(new File(filePath));
        }

        File outputFile = new File(commandLineArgs.output);

        File optionsFile = null;
        if (commandLineArgs.optionsXml != null) {
            optionsFile = new File(commandLineArgs.optionsXml);
        }
        ImportResults importResults;
        try {
            // An empty URN array is passed, so no documents are marked as referenced by options in
            // this path.
            importResults = DocumentImporter.filterDocumentsByUrn(inputFiles, new URN[0], optionsFile);

            // No sequence selection is available in this path, so null is passed.
            DocumentOperationTask task = new DocumentOperationTask(operation, importResults.documents, importResults.context, null, new OutputFiles(outputFile, new File(commandLineArgs.exception)));

            Options options = task.getOptions();
            task.restoreOptions(options, optionsFile);

            // Command-line pairs are applied after the XML restore, so they override values from
            // the options file.
            applyCommandLineOptions(options, arguments);

            task.run(options, new ConsoleProgressListener(System.out, System.in));
        }
        catch (DocumentOperationException.Canceled e) {
            // cancelled: fall through to a normal exit
        }
        catch (Exception e) {
            // Only the message is printed before exiting with status 1; a Canceled exception
            // instead falls through to status 0.
            System.err.println(e.getMessage());
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Run the tasks specified at the command line.
     *
     * @param args The command line args.
     */
    public static void runCliTasks(String[] args) {
        // Without any known prefix this returns at once, leaving normal startup untouched.
        if(!GeneiousCli.hasCliArguments(args)) {
            return;
        }
        // A batch file takes precedence; every other single-task argument is then ignored. The
        // exception file is created if missing because the final argument is true.
        File batchTasksFile = getFileArgument(GeneiousCli.BATCH_TASKS_ARG, args, false);
        if (batchTasksFile != null) {
            File exceptionFile = getFileArgument(GeneiousCli.OPERATION_EXCEPTION_FILE_ARG, args, true);
            runBatchFile(batchTasksFile, exceptionFile);
        }else {
            runSingleTask(args);
        }
    }

    public static void runSingleTask(String[] args) {
        // Each lookup returns the last argument with the prefix, so repeated arguments override
        // earlier ones.
        String operationId = getArgumentValue(GeneiousCli.OPERATION_ID_ARG, args);
        String blastProgram = getArgumentValue(GeneiousCli.BLAST_PROGRAM_ARG, args);
        boolean retrieveFullDocuments = hasFlag(GeneiousCli.RETRIEVE_FULL_DOCUMENTS_FLAG, args);
        String urnsReferencedByOptions = getArgumentValue(GeneiousCli.URNS_REFERENCED_BY_OPTIONS_ARG, args);
        URN[] urnsReferencedByOptionsArray = parseUrns(urnsReferencedByOptions);
        String urnsToNotRetrieve = getArgumentValue(GeneiousCli.URNS_TO_NOT_RETRIEVE_ARG, args);
        URN[] urnsToNotRetrieveArray = parseUrns(urnsToNotRetrieve);
        List<File> inputFiles = getFileArguments(GeneiousCli.OPERATION_INPUT_FILE_ARG, args);
        // Sequence selection and options files must already exist (otherwise null with a message),
        // whereas output and exception files are created empty when missing.
        File sequenceSelectionFile = getFileArgument(GeneiousCli.SEQUENCE_SELECTION_FILE_ARG, args, false);
        File optionsXmlFile = getFileArgument(GeneiousCli.OPERATION_OPTIONS_FILE_ARG, args, false);
        File outputFile = getFileArgument(GeneiousCli.OPERATION_OUTPUT_FILE_ARG, args, true);
        File exceptionFile = getFileArgument(GeneiousCli.OPERATION_EXCEPTION_FILE_ARG, args, true);

        String addDatabase = getArgumentValue(GeneiousCli.ADD_DATABASE_ARG, args);
        String databaseType = getArgumentValue(DATABASE_TYPE_ARG, args);
        String serviceId = getArgumentValue(SERVICE_ID_ARG, args);

        // Installed before any work so that unchecked failures during import or execution are also
        // written to the exception file.
        Thread.setDefaultUncaughtExceptionHandler(GeneiousCli.createUncaughtExceptionHandler(exceptionFile));

        Class<? extends CliJob> cliJob = null;
        // Job choice needs both output and exception files, then goes by precedence: an operation
        // id wins, then an add-database request (service id, database name and at least one
        // input), then full-document retrieval, then a BLAST search (options file plus program).
        // If nothing matches, cliJob stays null and the method returns without output.
        if(outputFile != null && exceptionFile != null) {
            if(operationId != null) {
                cliJob = DocumentOperationTask.class;
            }
            else if(serviceId != null && addDatabase != null && !inputFiles.isEmpty()) {
                cliJob = AddDatabaseOperation.class;
            }
            else if(!inputFiles.isEmpty()) {
                if(retrieveFullDocuments) {
                    cliJob = RetrieveFromSummariesTask.class;
                }
                else if(optionsXmlFile != null && blastProgram != null) {
                    cliJob = BlastSearchTask.class;
                }
            }
        }


        Exception thrown = null;
        if(cliJob != null) {
            // Progress is split into two subtasks weighted 0.1 for import and 0.9 for running the
            // task.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(new ConsoleProgressListener(System.out, System.in), 0.1, 0.9);

            compositeProgressListener.beginSubtask("Importing input data");
            try {
                SequenceSelection sequenceSelection = GeneiousCli.readSequenceSelection(sequenceSelectionFile);
                OutputFiles outputFiles = new OutputFiles(outputFile, exceptionFile);

                // Giving a databaseType means the add-database job reads its data file itself, so
                // no import happens and importResults stays null.
                boolean useRemote = databaseType == null;
                ImportResults importResults = null;
                if (useRemote) {
                    importResults = DocumentImporter.filterDocumentsByUrn(inputFiles, urnsReferencedByOptionsArray, optionsXmlFile);
                }

                CliJob task;
                if(DocumentOperationTask.class.isAssignableFrom(cliJob)) {
                    DocumentOperation operation = OperationRegistry.getOperationById(operationId);
                    if (operation == null) throw new DocumentOperationException("Operation for " + operationId + " does not exist");
                    // Reached when databaseType is given alongside an operation id, since no
                    // documents were imported.
                    if(importResults == null) {
                        throw new RuntimeException("Import results were null. Maybe \"databaseType\" was non-null or something, value is: " + databaseType);
                    }
                    task = new DocumentOperationTask(operation, importResults.documents, importResults.context, sequenceSelection, outputFiles);
                } else if(AddDatabaseOperation.class.isAssignableFrom(cliJob)) {
                    if(useRemote) {
                        task = new AddDatabaseOperation(serviceId, addDatabase, null, null, importResults.documents, outputFiles);
                    }
                    else {
                        // Only the first input file is used as the database source; others are
                        // ignored.
                        File dataFile = inputFiles.get(0);
                        task = new AddDatabaseOperation(serviceId, addDatabase, databaseType, dataFile, null, outputFiles);
                    }
                } else if(RetrieveFromSummariesTask.class.isAssignableFrom(cliJob)) {
                    task = new RetrieveFromSummariesTask(blastProgram, importResults, outputFiles, urnsToNotRetrieveArray);
                }
                else if(BlastSearchTask.class.isAssignableFrom(cliJob)) {
                    task = new BlastSearchTask(blastProgram, importResults, sequenceSelection, outputFiles);
                }
                else {
                    throw new IllegalStateException("Don't support " + cliJob);
                }

                // parseOptionMap returns null when no extra key=value pairs exist, which
                // applyCommandLineOptions accepts.
                Options options = prepareOptions(task, optionsXmlFile, parseOptionMap(args));

                compositeProgressListener.beginSubtask("Perfoming task");

                // Configurable tasks receive the prepared options; other jobs are assumed to be
                // ProgressTasks and run with just the listener.
                if(task instanceof ConfigurableTask) {
                    ((ConfigurableTask) task).run(options, compositeProgressListener);
                }
                else {
                    ((ProgressTask)task).run(compositeProgressListener);
                }

            } catch (DatabaseServiceException e) {
                // Checked failures are kept and written to the exception file afterwards;
                // unchecked ones reach the uncaught handler instead.
                thrown = e;
            } catch (IOException e) {
                thrown = e;
            } catch(DocumentOperationException.Canceled e){
                // nothing to do
            } catch (DocumentOperationException e) {
                thrown = e;
            } catch (JDOMException e) {
                thrown = e;
            }

            if(thrown != null){
                writeExceptionFile(exceptionFile, thrown);
            }
        }
    }

    /**
     * @param cliJob The job to prepare options for.
     * @param optionsXmlFile Optional, the file containing the options to import
     * @param arguments Optional, override arguments.
     * @return <code>null</code> if the job is not configurable
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     * @throws org.jdom.JDOMException
     * @throws java.io.IOException
     */
    @Nullable
    private static Options prepareOptions(CliJob cliJob, @Nullable File optionsXmlFile, Map<String, String> arguments) throws DocumentOperationException, JDOMException, IOException {
        // Returns null for jobs that are not ConfigurableTask; callers then pass null to run or
        // skip options.
        Options options = null;
        if(cliJob instanceof ConfigurableTask) {
            ConfigurableTask task = (ConfigurableTask) cliJob;
            options = task.getOptions();

            if(optionsXmlFile != null) {
                // The XML file is restored first so that the override map applied next wins over
                // it.
                task.restoreOptions(options, optionsXmlFile);
            }
            applyCommandLineOptions(options, arguments);
        }
        return options;
    }

    /**
     * Runs a set of command line tasks.
     *
     * @param tasksToRunFile The file describing the tasks to run.
     * @param exceptionFile The non-default exception file to use.  Can be null
     */
    private static void runBatchFile(File tasksToRunFile, @Nullable File exceptionFile){

        // One handler built from the batch-level exception file, reinstalled after each task in
        // the loop.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = createUncaughtExceptionHandler(exceptionFile);
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);

        ConsoleProgressListener progressListener = new ConsoleProgressListener(System.out, System.in);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The JSON file is read with Jackson; an IOException here or from any task is wrapped
            // in a RuntimeException, which ends the rest of the batch.
            List<CliTaskRequest> cliTasks = objectMapper.readValue(tasksToRunFile, CliTaskRequests.class).getRequests();
            // Each request gets an equal share of the overall progress.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, cliTasks.size());
            for (CliTaskRequest cliTask : cliTasks) {
                compositeProgressListener.beginSubtask();
                runRequest(cliTask, compositeProgressListener);
                //Restore the handler in case the task replaced it.
                Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void runRequest(CliTaskRequest cliTask, ProgressListener progressListener) throws IOException {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.1, 0.9);
        compositeProgressListener.beginSubtask("Importing input data");

        // Each request names its own exception file; its handler replaces the batch handler only
        // if that file already exists.
        File exceptionFile = new File(cliTask.getExceptionFile());
        if(exceptionFile.exists()) {
            Thread.setDefaultUncaughtExceptionHandler(createUncaughtExceptionHandler(exceptionFile));
        }

        // Lists.transform gives a lazy view, so each access converts the name again, and null
        // names map to null files.
        List<File> inputFiles = Lists.transform(cliTask.getDirectInputFiles(), new Function<String, File>() {
            @Nullable
            @Override
            public File apply(@Nullable String fileName) {
                return fileName == null ? null : new File(fileName);
            }
        });

        String extraOptionsPath = cliTask.getExtraOptionsFile();
        List<ExtraOption> extraOptions = null;
        if(extraOptionsPath != null) {
            extraOptions = GeneiousCli.readExtraOptions(new File(extraOptionsPath));
        }
        try {
            MappedImportResults importResults;
            // An add-database request with a database type string reads its data directly, so
            // nothing is imported.
            if(cliTask instanceof CliAddDatabaseRequest && ((CliAddDatabaseRequest) cliTask).getDatabaseTypeString() != null) {
                importResults = null;
            }
            else {
                importResults = DocumentImporter.buildOperationInputs(inputFiles, extraOptions);
            }

            // TaskFactory builds the concrete job from the request, the import results (null when
            // the import was skipped) and the raw input files.
            CliJob cliJob  = TaskFactory.createTask(cliTask, importResults, inputFiles);


            // Batch requests have no options XML and no command-line overrides; values come only
            // from the extra options applied next.
            Options options = prepareOptions(cliJob, null, Collections.<String, String>emptyMap());

            if(extraOptions != null) {
                // Document groups are keyed by option name; when no import happened an empty map
                // is used, so a document selection option then throws.
                applyExtraOptions(options, extraOptions, importResults != null ? importResults.documentGroups : Collections.<String, List<AnnotatedPluginDocument>>emptyMap());
            }

            compositeProgressListener.beginSubtask();

            if(cliJob instanceof ConfigurableTask) {
                ((ConfigurableTask) cliJob).run(options, compositeProgressListener);
            }
            else {
                ((ProgressTask)cliJob).run(compositeProgressListener);
            }
        } catch (DocumentOperationException e) {
            // Checked failures go to this request's exception file and the batch moves on to the
            // next request.
            writeExceptionFile(exceptionFile, e);
        } catch (JDOMException e) {
            writeExceptionFile(exceptionFile, e);
        } catch (DatabaseServiceException e) {
            writeExceptionFile(exceptionFile, e);
        }
    }

    @Nullable
    private static List<ExtraOption> readExtraOptions(@Nullable File extraOptionInputFile) throws IOException {
        // A null file means no extra options, which runRequest treats as nothing to apply.
        if(extraOptionInputFile == null) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson needs the explicit collection type to build ExtraOption elements rather than
        // plain maps.
        return objectMapper.readValue(extraOptionInputFile, objectMapper.getTypeFactory().constructCollectionType(List.class, ExtraOption.class));
    }

    /**
     * Sets the given option values from {@code extraOptions} on {@code options}.
     *
     * @param options the options to update
     * @param extraOptions the option names and their values encoded as strings
     * @param optionToReferencedDocuments map from option names to the documents they reference
     */
    private static void applyExtraOptions(Options options, List<ExtraOption> extraOptions, Map<String, List<AnnotatedPluginDocument>> optionToReferencedDocuments) throws IOException, DocumentOperationException {
        // Every listed option must exist on the options; an unknown name aborts with a
        // DocumentOperationException.
        for(ExtraOption extraOption : extraOptions) {
            String optionName = extraOption.getName();
            Options.Option optionByName = options.getOption(optionName);
            if(optionByName == null) {
                throw new DocumentOperationException("Tried to set option name " + optionName + " but it didn't exist");
            } else {
                List<AnnotatedPluginDocument> documents = optionToReferencedDocuments.get(optionName);

                // Document selection options take their value only from the referenced documents,
                // never from the string value.
                if(optionByName instanceof DocumentSelectionOption) {
                    if(documents != null) {
                        optionByName.setValue(new DocumentSelectionOption.FolderOrDocuments(documents));
                    }
                    else {
                        throw new IllegalStateException("We expected documents for the option " + optionName + " but none were provided in the extraOptions");
                    }
                }
                else {
                    // Other options are set from the string form; TagOptions additionally record
                    // the URNs of any referenced documents.
                    options.setStringValue(optionName, extraOption.getValueAsString());
                    if(documents != null && !documents.isEmpty() && optionByName instanceof TagOption) {
                        ((TagOption)optionByName).setReferencedUrns(Lists.transform(documents, DocumentToUrnFunction.INSTANCE));
                    }
                }
            }
        }
    }

    /**
     * A null map, as parseOptionMap returns when it finds no pairs, sets nothing and prints
     * nothing.
     */
    private static void applyCommandLineOptions(Options options, @Nullable Map<String, String> arguments) {
        if (arguments != null) {
            System.out.println("\tSetting command line specified options.");
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                options.setValue(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The handler writes the throwable to the file if given, otherwise prints its message, then
     * exits with status 1 unless running under tests or already shutting down.
     */
    public static Thread.UncaughtExceptionHandler createUncaughtExceptionHandler(@Nullable final File exceptionFile) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (exceptionFile != null) {
                    GeneiousCli.writeExceptionFile(exceptionFile, e);
                } else {
                    System.err.println("Error occurred: " + e.getMessage());
                }
                if(!TestGeneious.isRunningTest() && !ISeekMain.isShuttingDown()) {
                    System.exit(1);
                }
            }
        };
    }

    /**
     * Prints the options of the given operation to standard out.
     * @param operationID The unique identifier for the operation
     */
    private static void printOperationOptions(String operationID) {
        // Resolved through PluginUtilities, unlike the run paths which use OperationRegistry.
        DocumentOperation operation = PluginUtilities.getDocumentOperation(operationID);
        if(operation == null) {
            System.out.println("No operation found for " + operationID);
        }
        else {
            try {
                Options options = operation.getGeneralOptions();
                System.out.println("Options for " + operationID);
                printOptions(options, "");
            } catch (DocumentOperationException e) {
                System.out.println("Unable to display available options for " + operationID);
            }
        }
    }

    /**
     * Recurses into child options with a dotted prefix, e.g. option "x" inside child "a" prints as
     * "a.x".
     */
    private static void printOptions(Options options, String prefix) {
        List<? extends Options.Option> optionList = options.getOptions();
        for(Options.Option option : optionList) {
            String optionDescription = option.getDescription();
            System.out.println("\t" + prefix + option.getName() + ": " + (optionDescription == null ? "no description available" : optionDescription));
        }

        for (Map.Entry<String, Options> entry : options.getChildOptions().entrySet()) {
            printOptions(entry.getValue(), prefix + entry.getKey() + ".");
        }
    }

    private static void printBetaBanner() {
        System.out.println("");
        System.out.println("########################################################################");
        System.out.println("##                                                                    ##");
        System.out.println("##  The Geneious command line interface is in Beta, please take care  ##");
        System.out.println("##                                                                    ##");
        System.out.println("########################################################################");
        System.out.println("");
    }

    private static void printOperationList() {
        // A HashMap holds the rows, so operations are printed in no particular order.
        Map<String, String> operationToDescriptionMap = new HashMap<String, String>();
        int uniqueIdColumnWidth = 0;

        operationToDescriptionMap.put("Unique ID", "Description");
        List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : operations) {
            String operationId = operation.getUniqueId();
            String description = operation.getActionOptions().getDescription();

            if(description == null || description.isEmpty()) {
                description = "No description available.";
            }

            // The id column grows to the longest unique id seen.
            if(uniqueIdColumnWidth < operationId.length()) {
                uniqueIdColumnWidth = operationId.length();
            }

            operationToDescriptionMap.put(operationId, description);
        }

        // Only the id column adapts to content; the description column is fixed at TABLE_WIDTH.
        int[] columnWidths = {uniqueIdColumnWidth, TABLE_WIDTH};

        System.out.println("OPERATIONS\n");
        System.out.print(TablePrinter.formatTable(new String[]{"UNIQUE ID", "DESCRIPTION"}, columnWidths, '=', '|', '+', true, true));
        System.out.println(formatOperationRows(operationToDescriptionMap, columnWidths));
    }

    private static String formatOperationRows(Map<String, String> operationNameToDescription, int[] columnWidths) {
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry : operationNameToDescription.entrySet()) {
            builder.append(TablePrinter.formatTable(new String[]{entry.getKey(), entry.getValue()}, columnWidths, '-', '|', '+', false, true));
        }
        return builder.toString();
    }

    /**
     * Parses the command line args in the form "key=value" and returns a map of key value pairs.
     *
     * @param args The command line arguments to parse.
     * @return The parsed map containing each valid key value pair {@code null} if no valid key value pairs were found.
     */
    private static Map<String, String> parseOptionMap(String[] args) {
        // Example: "operationUniqueId=abc" is skipped because its key plus "=" is a known prefix,
        // "foo=bar" is kept, and "a=b=c" or a bare flag splits into other than two parts and is
        // reported as ignored.
        Map<String, String> optionMap = new HashMap<String, String>();
        List<String> knownArgumentPrefixes = Arrays.asList(KNOWN_ARG_PREFIXES);
        for(String arg : args) {
            // A bare prefix such as "batchTasks=" is skipped here; otherwise its split would yield
            // one part and print the ignore message.
            if(knownArgumentPrefixes.contains(arg)) continue;

            String[] keyValuePair = arg.split("=");
            if(keyValuePair.length != 2) {
                System.out.println("Ignoring incompatible option (Must be of the form key=value): " + arg);
            }else if(!knownArgumentPrefixes.contains(keyValuePair[0] + "=")){
                optionMap.put(keyValuePair[0], keyValuePair[1]);
            }
        }

        // Returns null rather than an empty map when nothing was collected.
        if(optionMap.size() == 0) {
            return null;
        }
        return optionMap;
    }

    private static URN[] parseUrns(String urnsReferencedByOptions) throws IllegalArgumentException {
        try {
            URN[] urnsReferencedByOptionsArray;
            // Null or blank input gives an empty array; otherwise values are comma-separated, and
            // any malformed URN turns the whole call into an IllegalArgumentException.
            if(urnsReferencedByOptions == null || urnsReferencedByOptions.trim().length() <= 0) {
                urnsReferencedByOptionsArray = new URN[0];
            }
            else {
                String[] urnStrings = urnsReferencedByOptions.split(",");
                urnsReferencedByOptionsArray = new URN[urnStrings.length];
                for(int i = 0; i < urnStrings.length; i++) {
                    urnsReferencedByOptionsArray[i] = new URN(urnStrings[i]);
                }
            }
            return urnsReferencedByOptionsArray;
        } catch (MalformedURNException e) {
            //Rethrow as an unchecked exception
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null when the argument is absent, when the file is missing and creation is not
     * allowed, or when creating it fails; otherwise the file exists on return.
     */
    private static File getFileArgument(String argumentPrefix, String[] args, boolean createIfItDoesntExist) {
        String filePath = getArgumentValue(argumentPrefix, args);
        if(filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if(!file.exists() && !createIfItDoesntExist) {
            System.err.println("File does not exist: " + filePath);
            return null;
        }

        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return file;
    }

    private static List<File> getFileArguments(String arg, String[] args) {
        // The list is a lazy view, so File objects are created on each access.
        return Lists.transform(getArgumentValues(arg, args), new Function<String, File>() {
            public File apply(String input) {
                return new File(input);
            }
        });
    }

    /**
     * All arguments are scanned, so the last one with the prefix wins; null means none matched.
     */
    private static String getArgumentValue(String argumentPrefix, String[] args) {
        String value = null;
        for(String arg : args) {
            if(arg.startsWith(argumentPrefix)) {
                value = arg.substring(argumentPrefix.length());
            }
        }

        return value;
    }

    private static List<String> getArgumentValues(String argumentPrefix, String[] args) {
        List<String> values = new ArrayList<String>();
        for(String arg : args) {
            if(arg.startsWith(argumentPrefix)) {
                values.add(arg.substring(argumentPrefix.length()));
            }
        }

        return values;
    }

    private static boolean hasFlag(String flagName, String[] args) {
        // Only an exact match counts; "flag=x" would not be seen.
        return Arrays.asList(args).contains(flagName);
    }

    /**
     * Reads the {@link SequenceSelection} from the given {@code selectionXmlFile}
     *
     * @param selectionXmlFile The file containing the XML representation of a {@link SequenceSelection}
     * @return The {@link SequenceSelection} or {@code null} if {@code selectionXmlFile} is null or the referenced file doesn't exist.
     * @throws org.jdom.JDOMException
     * @throws java.io.IOException
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    @Nullable
    public static SequenceSelection readSequenceSelection(@Nullable File selectionXmlFile) throws JDOMException, IOException, DocumentOperationException {
        // A missing file is treated like null and returns null without error.
        if(selectionXmlFile != null && selectionXmlFile.exists()) {
            FileReader reader = new FileReader(selectionXmlFile);
            try {
                return XMLSerializer.classFromXML(new FastSaxBuilder().build(reader).getRootElement(), SequenceSelection.class);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Could not restore SequenceSelection from " + selectionXmlFile.getAbsolutePath(), e);
            } finally {
                // The reader is closed in finally so parse and serialization failures do not leak
                // it.
                reader.close();
            }
        }

        return null;
    }

    /**
     * FileWriter overwrites the file; checkError flushes and reports whether any write failed, as
     * PrintWriter hides its own errors.
     */
    public static void writeExceptionFile(File exceptionFile, Throwable throwable) {
        boolean success = true;
        IOException ioException = null;
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(exceptionFile)));
            throwable.printStackTrace(writer);
            if(writer.checkError()) {
                success = false;
            }
            writer.close();
        } catch (IOException e) {
            ioException = e;
            success = false;
        }

        //if something went wrong try to output to standard out
        if(!success) {
            System.out.println(FATAL_EXCEPTION_PREFIX + (ioException == null ? "" : ioException.getMessage() ));
            if(ioException != null) {
                ioException.printStackTrace();
            }
            throwable.printStackTrace(System.out);
        }
    }
}
