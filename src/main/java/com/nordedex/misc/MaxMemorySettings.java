/*
 * Reads and writes the max-heap (-Xmx) setting in the VM options configuration, records the chosen
 * value in a preferences node, and checks a candidate value by launching a separate java process
 * with it. getMaxMemory and setMaxMemory go through VmOptionsUtils against the current config
 * location. Read failures become MaxMemoryReadException, and write failures become a returned
 * message string. validateMaxMemory takes the running VM's arguments, rejects a value below the
 * -Xms setting, swaps in the new -Xmx via replaceMaxMemoryArg and runs launchJavaMemoryTest,
 * mapping each outcome onto a MemoryTestFailedBaseException subclass.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.versioncheck.ReleaseListParser;
import com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileException;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.misc.java.LaunchErrorParser;
import com.nordedex.misc.java.UnknownLaunchFailureException;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FilePreferencesFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.util.Cancelable;

public class MaxMemorySettings {
    public static final int DEFAULT_MAX_MEMORY_MB = 1000;
    public static final int MIN_MEMORY_MB = 256;
    /**
     * The key gets a "64" suffix when ReleaseListParser.is64Bit() is true, giving "maxMemory64",
     * so 32-bit and 64-bit installs keep separate stored values.
     */
    public static final String MAX_MEMORY_PREF_KEY = "maxMemory"+(ReleaseListParser.is64Bit() ? "64" : "");

    /**
     * Returns the -Xmx value in MB as decoded by maxHeapCodec. Every failure is reported as a
     * MaxMemoryReadException, with the cause attached where there is one: no readable location, a
     * malformed file or option, an I/O error, or no option at all.
     */
    public static int getMaxMemory() throws MaxMemoryReadException {
        Integer integer;
        try {
            // A non-null reason means options are not being loaded from a readable file; the
            // reason text is not passed on, only a fixed message.
            String reason = VmOptionsConfigLocation.current.getCannotReadReasonIfAny();
            if(reason != null) {
                throw new MaxMemoryReadException("Cannot read max memory, as we are not currently loading VM options from file.");
            }
            integer = VmOptionsUtils.getOption(VmOptionsUtils.maxHeapCodec);
        } catch (VmOptionsFileWasMalformedException e) {
            throw new MaxMemoryReadException("VM options file was malformed so could not read max memory.", e);
        } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
            throw new MaxMemoryReadException("Max memory option malformed so could not read it.", e);
        } catch (IOException e) {
            throw new MaxMemoryReadException("Error whilst reading memory file", e);
        }
        // getOption yields null when no -Xmx entry exists, and that is treated as an error rather
        // than falling back to a default.
        if(integer == null) {
            throw new MaxMemoryReadException("No max memory is currently specified.");
        }
        return integer;
    }

    public static class MaxMemoryReadException extends Exception {
        public MaxMemoryReadException(String message) {
            super(message);
        }
        public MaxMemoryReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /**
     * Update the vmoptions file, forcing the value of -Xmx.
     *
     * @return If an error occurred whilst updating the file, a string explaining the error. Otherwise null.
     */
    public static String setMaxMemory(int maxMemoryMb) {
        return applyMaxMemory(maxMemoryMb, VmOptionsConfigLocation.current);
    }

    /**
     * Package-private so a specific config location can be passed in; returns null on success or a
     * readable message on failure, and does not throw for file errors. The preference is written
     * only after the file update succeeds, so a failed write leaves the stored value unchanged.
     */
    static String applyMaxMemory(int maxMemoryMb, VmOptionsConfigLocation configLocation) {
        String reason = configLocation.getCannotWriteReasonIfAny();
        if(reason != null) {
            return reason + ", so we can't change max memory.";
        }
        try {
            VmOptionsUtils.setOptionAt(configLocation, VmOptionsUtils.maxHeapCodec, maxMemoryMb);
            // On a 64-bit VM the concurrent mark sweep option is written as well as -Xmx, unless
            // the VM is too new to know it (it was removed in Java 14 and would stop the start).
            if(SystemUtilities.is64BitVM() && Runtime.version().feature() < 14) {
                VmOptionsUtils.setOptionAt(configLocation, VmOptionsUtils.concMarkSweepCodec, true);
            }
        } catch (VmOptionsFileException e) {
            // describeFailure builds the user message around the action phrase "change Max
            // Memory".
            return VmOptionsUtils.describeFailure(e, "change Max Memory").message;
        }
        getMemorySettingsPreferences().put(MAX_MEMORY_PREF_KEY, maxMemoryMb+"");
        return null;
    }

    public static Preferences getMemorySettingsPreferences() {
        // applyMaxMemory stores MAX_MEMORY_PREF_KEY in this child node "memorySettings" of the
        // package's user preferences node.
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemorySettings.class).node("memorySettings");
    }


    /**
     * Expensive, validates the memory settings by launching a test java call.
     *
     * Should be run on a background thread as it waits for a separate process.
     */
    public static void validateMaxMemory(int maxMemoryMb) throws MemoryTestFailedBaseException {
        // Validates against the arguments the running VM was started with, so its other options,
        // such as -Xms, are tested together with the new -Xmx.
        List<String> currentOptions = EdtUtilities.getVmArguments();
        verifyMemorySettings(maxMemoryMb, currentOptions);
    }

    /**
     * Common base so callers can catch every memory-test outcome in one place; the message
     * constructor rejects an empty message with IllegalArgumentException.
     */
    public static abstract class MemoryTestFailedBaseException extends Exception {
        public MemoryTestFailedBaseException(Throwable cause) {
            super(cause);
        }
        public MemoryTestFailedBaseException(String message) {
            super(message);
            if(message.isEmpty()) {
                throw new IllegalArgumentException("Cannot throw this exception without a message!");
            }
        }
    }
    /**
     * Wraps errors in running the test itself (interrupts, I/O, launch failures other than
     * insufficient memory), as distinct from the VM refusing the setting.
     */
    public static class ExceptionWhilstTestingMemoryException extends MemoryTestFailedBaseException {
        public ExceptionWhilstTestingMemoryException(Throwable cause) {
            super(cause);
        }
    }
    /**
     * Thrown when the test VM failed for lack of memory, meaning the candidate -Xmx is unusable.
     */
    public static class TestVmDidNotSucceedException extends MemoryTestFailedBaseException {
        public TestVmDidNotSucceedException() {
            super("Could not validate memory setting; Geneious would not be able start up with these settings.");
        }
    }

    public static class InvalidParametersException extends MemoryTestFailedBaseException {
        public InvalidParametersException(String message) {
            super(message);
        }
    }



    /**
     * Example: minHeapMb 512 and maxHeapMb 400 give "Max memory setting (400M) smaller than min
     * memory (512M). ..."
     */
    public static class XmsLargerThanXmxException extends InvalidParametersException {
        public XmsLargerThanXmxException(int minHeapMb, int maxHeapMb) {
            super("Max memory setting ("+maxHeapMb+"M) smaller than min memory ("+minHeapMb+"M). " +
                    "The jvm cannot start with these settings.");
        }
    }

    /**
     * The java executable is located from sun.boot.library.path; if resolving that path throws
     * IOException, the test is retried with plain "java". In both attempts
     * InsufficientMemoryException becomes TestVmDidNotSucceedException, and every other launch,
     * interrupt or I/O failure becomes ExceptionWhilstTestingMemoryException.
     */
    public static void verifyMemorySettings(int maxMemoryMb, List<String> currentOptions) throws XmsLargerThanXmxException, TestVmDidNotSucceedException, ExceptionWhilstTestingMemoryException {
        // The -Xms check runs first, so an -Xmx below -Xms fails without starting any process.
        checkMinMemory(maxMemoryMb, currentOptions);

        List<String> newOptionsWithSafeMemory = replaceMaxMemoryArg(maxMemoryMb, currentOptions);

        String libs = System.getProperties().getProperty("sun.boot.library.path");
        try {
            String path;
            if(libs.endsWith("bin")) {
                // getCanonicalPath can throw IOException, which sends control to the fallback in
                // the outer catch.
                path = new File(libs, "java.exe").getCanonicalPath();
            }
            else if(libs.endsWith("Libraries")) { //OSX
                // On macOS a library path ending in "Libraries" is followed up one level and into
                // "Commands" to find java.
                path = new File(libs+File.separator+".."+File.separator+"Commands", "java").getCanonicalPath();
            }
            else if(libs.contains(File.separator + "jre" + File.separator)) {
                String matchedSegment = File.separator + "jre" + File.separator;
                // Keeps the prefix up to and including the jre segment and appends bin/java, e.g.
                // "/opt/x/jre/lib/amd64" gives "/opt/x/jre/bin/java".
                path = libs.substring(0,libs.indexOf(matchedSegment) + matchedSegment.length()) + "bin" + File.separator + "java";
            }
            else { // a VM without a jre folder (Java 9 and later): its own java
                path = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            }

            try {
                launchJavaMemoryTest(path, newOptionsWithSafeMemory);
            } catch (JavaLaunchFailureException e1) {
                if(e1 instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                }
                else {
                    throw new ExceptionWhilstTestingMemoryException(e1);
                }
            } catch (InterruptedException e1) {
                throw new ExceptionWhilstTestingMemoryException(e1);
            }
        } catch (IOException e1) {
            // Fallback when the computed path could not be resolved: launch "java", relying on the
            // process search path.
            String attemptedPath = "java";
            try {
                launchJavaMemoryTest(attemptedPath, newOptionsWithSafeMemory);
            } catch (JavaLaunchFailureException e2) {
                if(e2 instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                }
                else {
                    throw new ExceptionWhilstTestingMemoryException(e2);
                }
            } catch (InterruptedException e2) {
                throw new ExceptionWhilstTestingMemoryException(e2);
            } catch (IOException e2) {
                throw new ExceptionWhilstTestingMemoryException(e2);
            }
        }

    }

    /**
     * Compares against the first -Xms option only. Equal values pass, since only a strictly
     * greater minimum throws.
     */
    private static void checkMinMemory(int maxMemoryMb, List<String> currentOptions) throws XmsLargerThanXmxException {
        Integer minMem = MemoryArgUtils.findMinMemoryMb(currentOptions);
        if(minMem == null) {
            //if something is messed up so there is no min mem in the vmoptions file, we just want to test max
            return;
        }
        if(minMem > maxMemoryMb) {
            throw new XmsLargerThanXmxException(minMem, maxMemoryMb);
        }
    }

    /**
     * Checks the memory setting is valid in a separate JVM.
     * <p>Works by invoking java in a separate process passing in the current options + a new -Xmx</p>
     *
     * @param java -- path to java
     * @param options -- the new options to try
     * @throws JavaLaunchFailureException -- if it crashed with a known reason.
     * */
    static void launchJavaMemoryTest(final String java, List<String> options) throws JavaLaunchFailureException, IOException, InterruptedException {

        // The command is java, then the options, then "-version", so the child VM starts with the
        // given heap settings and exits right after printing its version.
        List<String> newParms = new ArrayList<String>();
        newParms.add(java);
        newParms.addAll(options);
        newParms.add("-version");


        // The Execution polls this flag through the Cancelable. The thread started below sets it
        // after 3000 ms, so a test VM that hangs is cancelled instead of blocking the caller.
        final AtomicBoolean canceled = new AtomicBoolean();
        Cancelable cancelable = new Cancelable() {
            public boolean isCanceled() {
                return canceled.get();
            }
        };

        LaunchErrorParser JavaMaxMemoryFailureParser = new LaunchErrorParser();
        System.out.println(
                "memtestargs: max memory="+MemoryArgUtils.findMaxMemoryMb(newParms)+"M overall parameters="+StringUtilities.join(" ", newParms)
        );
        // The parser is handed to Execution to watch the process output, and afterwards maps the
        // exit code to a recognised failure, if any.
        Execution exec = new Execution(newParms.toArray(new String[newParms.size()]), cancelable, JavaMaxMemoryFailureParser, null, false);
        int exitStatus;

        // cancel the test process after 3 seconds
        new Thread() {
            @Override
            public void run() {
                ThreadUtilities.sleep(3000);
                canceled.set(true);
            }
        }.start();
        exitStatus = exec.execute();


        // A recognised cause takes precedence. A nonzero exit with no recognised cause becomes
        // UnknownLaunchFailureException, and exit 0 returns normally.
        JavaLaunchFailureException exception = JavaMaxMemoryFailureParser.exceptionForExitCode(exitStatus);
        if(exception != null) {
            throw exception;
        }
        if(exitStatus != 0) {
            throw new UnknownLaunchFailureException(exitStatus, "Java failed to launch, although the error " +
                    "messages do not contain a cause that we're aware of.");
        }
    }



    /**
     * Works on a copy, so the input list is left unmodified. The first -Xmx is replaced in its
     * position and later ones are left as they are; with none present the new argument is
     * appended. Example: ["-Xms256M","-Xmx1G"] with 2000 gives ["-Xms256M","-Xmx2000M"].
     */
    public static List<String> replaceMaxMemoryArg(int maxMemoryMb, List<String> currentOptions) {
        ArrayList<String> newOptions = new ArrayList<String>(currentOptions);
        ListIterator<String> oldMaxMemoryArgIt = MemoryArgUtils.findMaxMemoryArgIterator(newOptions);
        String newMaxMemoryArg = MemoryArgUtils.toMaxMemoryArg(maxMemoryMb);
        if(oldMaxMemoryArgIt != null) {
            // remove() drops the matched -Xmx, the element the iterator last returned, and add()
            // inserts the new argument where it stood.
            oldMaxMemoryArgIt.remove();
            oldMaxMemoryArgIt.add(newMaxMemoryArg);
        }
        else {
            newOptions.add(newMaxMemoryArg);
        }
        return newOptions;
    }
}
