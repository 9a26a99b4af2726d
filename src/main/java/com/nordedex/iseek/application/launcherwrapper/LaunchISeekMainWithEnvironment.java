/*
 * Starts the main application in a separate Java process and watches how it ends. main calls run,
 * which builds one launch description from the inherited environment, optional
 * environment-variable files and VM options files, then launches it in a loop. Each
 * insufficient-memory failure lowers the maximum heap and retries, while any other launch failure
 * shows an error dialog and returns the error code. Each launch builds the command line and sets
 * up a platform-specific named pipe or FIFO for passing files to open. It pumps the child's output
 * to this process's streams while keeping a tail of it, and treats a nonzero exit within 15
 * seconds as a failed start.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.MemoryArgUtils;
import com.nordedex.misc.java.CouldNotFindMainClassException;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.misc.java.LaunchErrorParser;
import com.nordedex.utilities.RuntimeIOException;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileLineIterable;
import com.nordedex.windows.WindowsPipeServer;
import com.exe4j.Controller;
import com.google.common.base.Function;
import com.google.common.collect.EvictingQueue;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Wraps the call to java, providing it with env vars and retrying with less memory when the launch fails for lack
 * of memory.
 */

public class LaunchISeekMainWithEnvironment {
    /**
     * Inserted into every launch-error dialog between the message and the captured stack trace.
     */
    private static final String supportContactMessage = "Please contact support@helpdesk.example";

    /**
     * Passes run's result straight to System.exit, so the child's exit code becomes this process's
     * exit code. Any exception escaping preparation or launch, such as an IOException while
     * building arguments, is shown with its stack trace and ends with code 1.
     */
    public static void main(String[] args) {
        try {
            final int exitCode = new LaunchISeekMainWithEnvironment().run(args);
            System.exit(exitCode);
        } catch (Exception e) {
            System.err.println("Runtime exception trying to launch Geneious, but not attempting to re-launch it: " + e);
            showLaunchError("There was an error preparing to launch Geneious.", e, null);
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Builds the launch description once, then retries only on insufficient memory; every other
     * outcome ends the loop by returning. Example: a launch with a 4000M heap that fails for
     * memory is retried with the smaller value from MemoryArgUtils.reduceMaxMemoryArgs, and this
     * repeats until that method returns null.
     */
    int run(String[] args) throws IOException, InterruptedException {
        GeneiousLaunchInfo launchInfo = createLaunchInfo(args);
        List vmArgs = launchInfo.getVmArgs();

        for (;;) {
            try {
                RunResult runResult = null;

                System.out.println("Attempting to launch with max memory " +
                        MemoryArgUtils.findMaxMemoryMb(vmArgs) + "M\n and parameters " + launchInfo);

                // Reset on each pass so that the launch uses the arguments reduced after the
                // previous failure.
                launchInfo.setVmArgs(vmArgs);
                runResult = launchInfo.launch();
                // A nonzero code is also returned here when the child ran past the quick-exit
                // threshold, because launch throws only for early failures.
                return runResult.exitCode;
            } catch (InsufficientMemoryException e) {
                System.err.println("Geneious launch due to issue with memory: " + e);
                List previousArgs = vmArgs;
                // Null means the memory argument cannot be lowered further, which ends the
                // retries.
                vmArgs = MemoryArgUtils.reduceMaxMemoryArgs(vmArgs);
                if (vmArgs != null) {
                    System.out.println("Launching geneious again.");
                } else {
                    // vmArgs is null at this point, so the reported maximum comes from the
                    // arguments of the failed attempt.
                    final Integer previousMaxMem = MemoryArgUtils.findMaxMemoryMb(previousArgs);
                    System.err.println("Looks like we failed to adjust memory downwards. Aborting Geneious now. Params were " + previousArgs);
                    showLaunchError("Failed to launch Geneious. You may have insufficient free memory - Geneious needs at least 300MB, and the process failed with " + previousMaxMem + "MB.", e, null);
                    return e.getErrorCode();
                }
            } catch (JavaLaunchFailureException e) {
                RunResult runResult = null;
                boolean showStackTrace = true;
                String errorMessage;
                // A missing main class is reported with its stack trace and the location of the
                // options file. A null vmOptionsFile means the user file was absent and the
                // default in-use file was read.
                if (e instanceof CouldNotFindMainClassException){
                    File vmOptionsFile = launchInfo.vmOptionsFile;
                    errorMessage = "Geneious failed to find its main class. This is a strong sign that your VM options file may be corrupt.\n\n" +
                            "Your VM options file is " +
                            (vmOptionsFile != null ? "located at " + vmOptionsFile.getAbsolutePath() :
                                    "in your Geneious installation directory, usually called Geneious.in.use.vmoptions");
                } else {
                    errorMessage = "There appears to have been an error running Geneious. " + e.getMessage() + " (error code " + e.getErrorCode() + ")";
                    // Only this subclass carries the child's captured output. Its message is
                    // empty, so the dialog text ends with just the error code.
                    if (e instanceof GeneiousFailedToRunException) {
                        runResult = ((GeneiousFailedToRunException) e).runResult;
                    }
                    showStackTrace = false;
                }
                System.err.println("Error running Geneious, but not attempting to re-launch it: " + e);
                showLaunchError(errorMessage, showStackTrace ? e : null, runResult);
                return e.getErrorCode();
            }
        }
    }

    /**
     * Renders the throwable's stack trace, which is empty when there is none. When a run result is
     * given, it adds the tails of the child's standard output and error, and shows everything in a
     * scrollable, word-wrapped 500 by 500 dialog on the UI thread.
     */
    private static void showLaunchError(final String message, @Nullable final Throwable e, @Nullable final RunResult runResult) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        if (e != null) {
            e.printStackTrace(printWriter);
        }
        // PrintWriter swallows write errors, so checkError is the only way to notice that the
        // trace was not fully written.
        if(printWriter.checkError()) System.out.println("Failed to write exception stack trace.");
        final String stackTrace = stringWriter.toString();
        try {
            // The text is built before switching threads; the modal dialog call returns only once
            // the user closes it.
            ThreadUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    StringBuilder messageAndStackTraceBuilder = new StringBuilder(message).append("\n\n").append(supportContactMessage).append("\n\n").append(stackTrace);
                    if(runResult != null) {
                        messageAndStackTraceBuilder.append("Standard out:").append("\n");
                        messageAndStackTraceBuilder.append(runResult.standardOut).append("\n");
                        messageAndStackTraceBuilder.append("Standard err:").append("\n");
                        messageAndStackTraceBuilder.append(runResult.standardErr);
                    }
                    JTextArea textArea = new JTextArea(messageAndStackTraceBuilder.toString());
                    JScrollPane scrollPane = new JScrollPane(textArea);
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    scrollPane.setPreferredSize(new Dimension(500, 500));
                    JOptionPane.showMessageDialog(null, scrollPane, "Error Launching Geneious", JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (InterruptedException e1) {
            // A failure to show the dialog is only printed; callers still return or exit with
            // their error code.
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds the child's environment and VM arguments. Order matters because each later step edits
     * the list the earlier ones produced. Exits the whole process with code 1 when no VM options
     * can be read at all.
     */
    GeneiousLaunchInfo createLaunchInfo(String[] args) throws IOException {
        HashMap<String, String> env = new HashMap<String, String>(System.getenv());
        // The JVM reads JAVA_TOOL_OPTIONS at startup, so removing it keeps inherited options out
        // of the child. The removal happens before the files below are applied, so the set file
        // can still define it.
        env.remove("JAVA_TOOL_OPTIONS");
        {
            Properties propertiesToAdd = new Properties();
            Properties propertiesToAppend = new Properties();
            try {
                // The set and append files, and the user VM options file below, are consulted only
                // when a persistency location exists; otherwise the inherited environment and the
                // default options apply.
                if(RuntimeConfigurationAccessor.getPersistency() != null) {
                    FileInputStream in = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToSetFile());
                    propertiesToAdd.load(in);
                    in.close();
                    for (Map.Entry<Object,Object> entry : propertiesToAdd.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        // Reusing the existing key's spelling avoids a second, differently cased
                        // entry on Windows: a file key path with an inherited Path replaces Path.
                        String envKey = findEnvKey(key, env);
                        env.put(envKey != null ? envKey : key, value);
                    }
                }
            } catch (FileNotFoundException ex) {
                //do nothing - this is just an optional file
            }
            try {
                if(RuntimeConfigurationAccessor.getPersistency() != null) {
                    FileInputStream in = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToAppendFile());
                    propertiesToAppend.load(in);
                    in.close();
                    for (Map.Entry<Object,Object> entry : propertiesToAppend.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        String envKey = findEnvKey(key, env);
                        // An absent key is simply set. An existing one gets the value appended
                        // with the platform path separator: inherited PATH=/usr/bin plus a file
                        // value /opt/tool gives /usr/bin:/opt/tool on Unix, and the values are
                        // joined with ; on Windows.
                        if(envKey == null) {
                            env.put(key, value);
                        } else {
                            env.put(envKey, env.get(envKey) + File.pathSeparator + value);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                //do nothing - this is just an optional file
            }
        }
        // The child uses the same Java installation as this launcher.
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        List<String> vmArgs = new ArrayList<String>();

        vmArgs.addAll(EdtUtilities.getBaseVmArgs());

        File vmOptionsFile = null;
        List<String> vmArgsValues = null;
        if(RuntimeConfigurationAccessor.getPersistency() != null) {
            vmOptionsFile = RuntimeConfigurationAccessor.getUserVmArgumentsFile();
            // A missing user file leaves vmOptionsFile null, which the missing-main-class message
            // reads as meaning the default file was used.
            if (vmOptionsFile.exists()) {
                vmArgsValues = readVmOptions(vmOptionsFile);
            } else {
                vmOptionsFile = null;
            }
        }
        // Switch to default VM options if the user's options file doesn't exist or was unreadable
        if(vmArgsValues == null) {
            vmArgsValues = readDefaultVmOptions();
            if (vmArgsValues == null) {
                DebugLog.e("Failed to read any vm arguments from standard location (earlier log lines should say why). Exiting with failure code.");
                System.exit(1);
            }
        }
        // The merged list replaces the base arguments for all later steps.
        vmArgs = VmOptionsUtils.substituteOptions(vmArgs, vmArgsValues);

        vmArgs = fixFileEncodingArgs(vmArgs);

        String iconPath = getMacIconPath();
        if (iconPath != null) {
            // Added only on macOS and only when the icon file exists; see getMacIconPath.
            vmArgs.add("-Xdock:icon=" + iconPath);
        }

        // The flag comes from isMemTestEnabled, which in this class returns false.
        vmArgs = MemoryArgUtils.withMemoryArgs(vmArgs, isMemTestEnabled());

        System.out.println("Args after memtest: " + vmArgs);

        vmArgs.add(GeneiousUtilities.getExtraVmArg());

        // List.remove(Object) drops only the first exact match. Without this, the property would
        // start the child on macOS as a UI element with no Dock icon.
        vmArgs.remove("-Dapple.awt.UIElement=true");

        // Splits the command-line arguments into remainingArgs, passed on the child's command
        // line, and filesToOpen, sent through the pipe once it is initialised.
        LaunchArguments launchArguments = LaunchArguments.split(Arrays.asList(args));

        // The launcher's own class path is reused, so the child loads its classes from the same
        // locations.
        return new GeneiousLaunchInfo(javaBin, "com.nordedex.iseek.application.ISeekMain", launchArguments, System.getProperty("java.class.path"), vmArgs, vmOptionsFile, env);
    }

    /**
     * Matched with startsWith, so any -Dfile.encoding=... value counts.
     */
    public static String fileEncodingArg = "-Dfile.encoding";
    /**
     * Recognised only as an argument exactly equal to this text, with no =value part.
     */
    public static String defaultEncodingArg = "-Dgeneious.default.file.encoding";

    /**
     * Returns a modified copy. Example: [-Xmx1000m] becomes [-Xmx1000m, -Dfile.encoding=UTF8], and
     * [-Dfile.encoding=Cp1252] is unchanged. [-Dfile.encoding=Cp1252] plus the default-encoding
     * switch loses both entries, leaving the JVM's own default encoding.
     */
    private static List<String> fixFileEncodingArgs(List<String> vmArgs) {
        List<String> modifiedVmArgs = new ArrayList<String>(vmArgs);

        // iterator positioned at the first -Dfile.encoding argument, or null if there is none
        ListIterator<String> foundFileEncodingArg = com.nordedex.geneious.common.privateapi.ListIteratorSearch.findFirst(modifiedVmArgs, new Function<String, Boolean>() {
            public Boolean isFileEncodingArg(String arg) {
                return arg.startsWith(fileEncodingArg);
            }

            public Boolean apply(@javax.annotation.Nullable String input) {
                return isFileEncodingArg(input);
            }
        });

        if (modifiedVmArgs.contains(defaultEncodingArg)) {
            // The iterator removal runs before the list's own remove, because an iterator over an
            // ArrayList stops working once the list is structurally changed by another call.
            if (foundFileEncodingArg != null)
                foundFileEncodingArg.remove();
            // remove the default encoding switch so that we don't try to override the file encoding
            modifiedVmArgs.remove(defaultEncodingArg);
        } else if (foundFileEncodingArg == null) {
            modifiedVmArgs.add(fileEncodingArg + "=UTF8");
        }
        return modifiedVmArgs;
    }

    /**
     * Returns every line of the file in order, or null rather than a partial list when reading
     * fails, so that callers can fall back to the default file.
     */
    private static List<String> readVmOptions(File vmOptionsFile) {
        List<String> vmOptions = new ArrayList<String>();
        try {
            for (String line : new FileLineIterable(vmOptionsFile)) {
                vmOptions.add(line);
            }
        } catch(RuntimeIOException e) {
            DebugLog.warning("IOException when trying to read file: " + e.getCause());
            vmOptions = null;
        }
        return vmOptions;
    }

    @Nullable
    private static List<String> readDefaultVmOptions() {
        String defaultVmArgsFile;
        // Installed builds read the in-use options file. Other builds choose the 64-bit or 32-bit
        // default file according to the running VM. Either name is resolved against the working
        // directory.
        if (ProductInfo.isInstalledBuild()) {
            defaultVmArgsFile = "Geneious.in.use.vmoptions";
        } else {
            defaultVmArgsFile = SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions";
        }
        return readVmOptions(new File(".", defaultVmArgsFile));
    }

    /**
     * Package-private and overridable; in this class the memory test is off.
     */
    boolean isMemTestEnabled() {
        return false;
    }

    /**
     * Returns the existing environment key matching key, or null. On Windows the match ignores
     * case, and when several keys match, the last one met in the map's iteration wins; elsewhere
     * only the exact key matches.
     */
    private static String findEnvKey(String key, HashMap<String, String> env) {
        String toMap = null;
        if (System.getProperty("os.name").startsWith("Windows")) {// environment variable names are case-insensitive on Windows
            for (String vkey : env.keySet()) {
                if (key.equalsIgnoreCase(vkey)) {
                    toMap = vkey;
                }
            }
        } else {
            if (env.containsKey(key))
                toMap = key;
        }
        return toMap;
    }

    /**
     * Resolved against the working directory. Returns null on any platform other than macOS, or
     * when the icon file is missing.
     */
    static String getMacIconPath() {
        File dockIconFile = new File("./resources/images/geneious_mac.icns");
        return SystemUtilities.isMac() && dockIconFile.isFile() ? dockIconFile.getAbsolutePath() : null;
    }

    /**
     * Only picks a name and does not create the file. Up to 100 random UUID names are tried in the
     * temporary directory before giving up.
     */
    private static File createUniqueTempFile() throws IOException {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        for (int i = 0; i < 100; i++) {
            File uniqueFile = new File(tmpDir, UUID.randomUUID().toString());
            if (!uniqueFile.exists()) {
                return uniqueFile;
            }
        }
        throw new IOException("After 100 attempts, still could not generate a unique random filename. Oh jeez.");
    }

    /**
     * Runs the mkfifo command on the canonical path. A nonzero exit becomes an IOException
     * carrying the stderr text, or the stdout text when stderr had none.
     */
    static void createFifo(File fifoFile) throws IOException, InterruptedException {
        final AtomicReference<String> stdout = new AtomicReference<String>();
        final AtomicReference<String> stderr = new AtomicReference<String>();
        // Each listener call overwrites its reference, so only the latest chunk of each stream is
        // kept for the error message.
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            public void stdoutWritten(String s) {
                stdout.set(s);
            }

            public void stderrWritten(String s) {
                stderr.set(s);
            }
        };
        final Execution execution = new Execution(new String[]{"mkfifo", fifoFile.getCanonicalPath()}, ProgressListener.EMPTY, outputListener, "", false);
        final int mkfifoExitValue = execution.execute();
        if (0 != mkfifoExitValue) {
            final String reason = stderr.get() != null ? stderr.get() : stdout.get();
            throw new IOException("Failed to invoke mkfifo, reason: " + reason);
        }
    }

    /**
     * Opening a FIFO for writing blocks until a reader opens the other end, so this runs on its
     * own thread and the launch can continue. Once the FIFO is open, macOS open-file events are
     * written to it through PipeMacOsListener. An IOException ends only this thread.
     */
    private static void listenForMacOpenFiles(final File fifoFile) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    PrintStream printStream = new PrintStream(new FileOutputStream(fifoFile));
                    MacOsUtilities.addMacOsListener(new PipeMacOsListener(printStream));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }


    /**
     * Everything needed to start the child JVM. vmArgs is replaced on each memory retry, and
     * each launch adds its own pipe argument to a copy of programArguments.
     */
    static class GeneiousLaunchInfo {
        private String javaExecutablePath;
        private String mainClass;
        private List<String> programArguments;
        /**
         * Files to open; they are sent over the pipe after it initialises and are not put on the
         * command line.
         */
        private List<String> pipeCommands;
        private String classPath;
        private List<String> vmArgs;
        /**
         * Kept only to name the options file in the missing-main-class dialog; null when the
         * default file was used.
         */
        @Nullable private File vmOptionsFile;
        private Map<String, String> environment;

        public List<String> getVmArgs() {
            return vmArgs;
        }

        public void setVmArgs(List<String> vmArgs) {
            this.vmArgs = vmArgs;
        }

        /**
         * Starts the child, echoes its output while keeping each stream's tail, waits for exit,
         * then deletes any FIFO. Example: exit code 1 after 3000 ms is a failed start and throws,
         * while exit code 1 after 60000 ms is returned as a normal RunResult.
         */
        public RunResult launch() throws JavaLaunchFailureException, IOException, InterruptedException {
            System.out.println("Creating Geneious process...");
            final ProcessLaunch processLaunch = createProcessBuilder();

            final long millisAtStart = System.currentTimeMillis();

            final Process process = processLaunch.builder.start();

            // One parser is shared by both pumps, so an error line on either stream can decide
            // which exception is thrown.
            final LaunchErrorParser loggingErrorParser = new LaunchErrorParser();
            final StreamPump stdoutPump = new StreamPump(process.getInputStream(), loggingErrorParser, System.out);
            // Daemon threads do not keep the launcher's JVM running.
            stdoutPump.setDaemon(true);
            stdoutPump.start();
            final StreamPump stderrPump = new StreamPump(process.getErrorStream(), loggingErrorParser, System.err);
            stderrPump.setDaemon(true);
            stderrPump.start();

            int exitCode = process.waitFor();
            // The streams end with the process: read them to the end before the error parser is asked.
            stdoutPump.join();
            stderrPump.join();

            long millisRunning = System.currentTimeMillis() - millisAtStart;
            System.out.println("Geneious was running for " + millisRunning + "ms, and exited with code of " + exitCode);

            // Only the Linux and macOS paths create a FIFO file, and it is deleted once the child
            // has exited.
            if (processLaunch.pipeFile != null) {
                boolean deletePipeFileResult = processLaunch.pipeFile.delete();
                System.out.println("deleted result: " + deletePipeFileResult);
            }

            // Both conditions are needed: a nonzero exit after the threshold is treated as the
            // child's own exit code, not as a launch failure.
            final boolean geneiousFailedToRun = exitCode != 0 && millisRunning < quickExitThresholdMillis;
            RunResult runResult = new RunResult(exitCode, stdoutPump.getRecentOutput(), stderrPump.getRecentOutput());
            if (geneiousFailedToRun) {
                System.out.println("Geneious most likely failed to run.");
                // Recognised error lines yield a specific exception, which run may retry or
                // report. When nothing was recognised, the generic failure carries the output
                // tails for the dialog.
                JavaLaunchFailureException exceptionReportedByJava = loggingErrorParser.exceptionForExitCode(exitCode);
                if (exceptionReportedByJava != null) {
                    System.out.println("Encountered error line:" + loggingErrorParser.getErrorLine());
                    throw exceptionReportedByJava;
                } else {
                    throw new GeneiousFailedToRunException(runResult);
                }
            }
            return runResult;
        }

        /**
         * Command order is the java executable, the VM arguments, -cp with the class path, the
         * main class, and then the program arguments including the pipe argument.
         */
        public ProcessLaunch createProcessBuilder() throws IOException, InterruptedException {
            List<String> command = new ArrayList<String>();
            System.out.println("Setting up commands and arguments...");
            command.add(javaExecutablePath);
            command.addAll(new ArrayList(vmArgs));
            command.add("-cp");
            command.add(classPath);
            command.add(mainClass);
            System.out.println("Preparing communcations method with main process...");
            final List<String> baseProgramArguments = programArguments;
            // Restoring the original list afterwards keeps pipe arguments from piling up, so a
            // memory retry builds a fresh command with only its own new pipe argument.
            programArguments = new ArrayList<String>(baseProgramArguments);
            final File pipeFile = configureIpc();
            command.addAll(programArguments);
            programArguments = baseProgramArguments;
            final ProcessBuilder builder = new ProcessBuilder(command);
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                // ProcessBuilder's environment map rejects null values, so such entries are
                // skipped with a warning.
                if (entry.getValue() == null) {
                    System.err.println("~warning: tried to map null value to environment variable \"" + entry.getKey() + "\"");
                    continue;
                }
                builder.environment().put(entry.getKey(), entry.getValue());
            }
            // The child starts in the launcher's working directory, the same directory the
            // launcher's relative options and icon paths are resolved against.
            builder.directory(new File(System.getProperty("user.dir")));
            return new ProcessLaunch(builder, pipeFile);
        }

        @Nullable
        private File configureIpc() throws IOException, InterruptedException {
            File pipeFile = null;
            AbstractPipeConnection pipeServer = null;
            if (SystemUtilities.isWindows()) {
                System.out.println("Configuring windows-based IPC; starting Windows startup listener...");
                try {
                    pipeServer = new WindowsPipeServerConnection();
                    System.out.println("Windows pipe server construction complete, beginning the await-connection thread");
                    pipeServer.startConnectionThread();

                } catch (WindowsPipeServer.CouldNotCreatePipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
                    e.printStackTrace();
                }
                if (pipeServer != null) {
                    startStartupListener(pipeServer);
                    final String pipeName = ((WindowsPipeServerConnection) pipeServer).getPipeName();
                    programArguments.add("-windowsNamedPipe=" + pipeName);
                }
            } else if (SystemUtilities.isLinux()) {
                pipeFile = createUniqueTempFile();
                createFifo(pipeFile);
                pipeServer = new FilePipeWriter(pipeFile);
                pipeServer.startConnectionThread();
                startStartupListener(pipeServer);
                // The Linux path is quoted before it goes on the command line, whereas the macOS
                // path below is passed as the plain file path.
                String pipePath = ((FilePipeWriter) pipeServer).getQuotedPath();
                programArguments.add("-linuxNamedPipe=" + pipePath);
            } else if (SystemUtilities.isMac()) {
                // No pipe connection object is made on macOS, so the block below that sends
                // pipeCommands is skipped. The FIFO carries macOS open-file events instead.
                pipeFile = createUniqueTempFile();
                createFifo(pipeFile);
                programArguments.add("-macosNamedPipe=" + pipeFile);
                listenForMacOpenFiles(pipeFile);
            }
            if (pipeServer != null) {
                final AbstractPipeConnection finalPipeServer = pipeServer;
                // Files are requested only after the connection initialises successfully, one
                // request per path, in list order.
                pipeServer.runAfterSuccessfulInit(new Runnable() {
                    public void run() {
                        for (String filePath : pipeCommands) {
                            finalPipeServer.requestFileOpen(filePath);
                        }
                    }
                });
            }
            return pipeFile;
        }

        /**
         * Registers the connection with the launcher Controller on a separate named thread, so the
         * launch does not wait for the registration.
         */
        private static void startStartupListener(final AbstractPipeConnection finalPipeServer) {
            final Thread startupListenerThread = new Thread(new Runnable() {
                public void run() {
                    Controller.registerStartupListener(finalPipeServer);
                }
            }, "Register install4j startup listener");
            startupListenerThread.start();
        }

        GeneiousLaunchInfo(String javaBin,
                           String mainClass,
                           LaunchArguments launchArguments,
                           String classpath,
                           List<String> vmArgs,
                           @Nullable File vmOptionsFile,
                           Map<String, String> environment) {
            this.javaExecutablePath = VmOptionsUtils.stripQuotes(javaBin);
            this.mainClass = VmOptionsUtils.stripQuotes(mainClass);
            this.programArguments = new ArrayList<String>(VmOptionsUtils.stripQuotesFromList(launchArguments.remainingArgs));
            this.pipeCommands = launchArguments.filesToOpen;
            this.classPath = VmOptionsUtils.stripQuotes(classpath);
            this.vmArgs = VmOptionsUtils.stripQuotesFromList(vmArgs);
            this.vmOptionsFile = vmOptionsFile;
            this.environment = VmOptionsUtils.stripQuotesFromMap(environment);
        }

        /**
         * Used in run's attempt message; it leaves out the files to open and the options file.
         */
        public String toString() {
            return "GeneiousLaunchInfo{" +
                    "javaExecutablePath='" + javaExecutablePath + '\'' +
                    ", mainClass='" + mainClass + '\'' +
                    ", programArguments=" + programArguments +
                    ", classPath='" + classPath + '\'' +
                    ", vmArgs=" + vmArgs +
                    ", environment=" + environment +
                    '}';
        }

        /**
         * Pairs the configured builder with the FIFO file that launch deletes after exit; pipeFile
         * is null on Windows and on other platforms without a FIFO.
         */
        public static class ProcessLaunch {
            public final ProcessBuilder builder;
            @Nullable public final File pipeFile;

            ProcessLaunch(ProcessBuilder builder, @Nullable File pipeFile) {
                this.builder = builder;
                this.pipeFile = pipeFile;
            }
        }

        /**
         * Reads one child stream line by line until the end of the stream. Each line is echoed,
         * fed to the shared error parser and added to a tail of the last BUFFER_SIZE characters.
         */
        private static class StreamPump extends Thread {

            /**
             * Counted in characters, newlines included: after 12000 characters of output only the
             * newest 10000 remain.
             */
            private static final int BUFFER_SIZE = 10000;

            private final InputStream stream;
            private LaunchErrorParser outputCapture;
            private final PrintStream echo;

            // the most recent characters of output, shown in the error dialog
            private EvictingQueue<Character> recentChars = EvictingQueue.create(BUFFER_SIZE);

            private StreamPump(InputStream stream, LaunchErrorParser outputCapture, PrintStream echo) {
                this.stream = stream;
                this.outputCapture = outputCapture;
                this.echo = echo;
            }

            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        echo.println(line);
                        outputCapture.processLine(line);
                        // readLine strips line endings, so appendLine adds a newline to keep lines
                        // apart in the tail.
                        appendLine(recentChars, line);
                    }
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Copies the tail into a new builder. Call it only after the pump thread has been
             * joined, so the tail is complete.
             */
            public StringBuilder getRecentOutput() {
                StringBuilder sb = new StringBuilder(BUFFER_SIZE);
                for (Character character : recentChars) {
                    sb.append(character);
                }
                return sb;
            }

            private static void appendLine(EvictingQueue<Character> buffer, CharSequence charSequence) {
                char[] chars = charSequence.toString().toCharArray();
                for (char c : chars) {
                    buffer.add(c);
                }
                buffer.add('\n');
            }
        }
    }

    /**
     * 15 seconds: a nonzero exit sooner than this counts as a failed start in launch.
     */
    private static final long quickExitThresholdMillis = 15000;

    /**
     * Thrown by launch for an early failure the parser did not recognise. It carries the output
     * tails for the dialog and uses the exit code as its error code.
     */
    static class GeneiousFailedToRunException extends JavaLaunchFailureException {
        private RunResult runResult;
        GeneiousFailedToRunException(RunResult runResult) {
            super(runResult.exitCode, "");
            this.runResult = runResult;
        }
    }

    /**
     * Holds the exit code plus up to the 10000 most recent characters of each output stream.
     */
    public static class RunResult {
        public final int exitCode;
        public final StringBuilder standardOut;
        public final StringBuilder standardErr;

        public RunResult(int exitCode, StringBuilder standardOut, StringBuilder standardErr) {
            this.exitCode = exitCode;
            this.standardOut = standardOut;
            this.standardErr = standardErr;
        }
    }
}
