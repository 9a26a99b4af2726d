/*
 * Finds, once when the class loads, the file holding the running process's JVM options and the
 * text format they use, then reads or rewrites only the options section of that file.
 * detectLocation fills the shared current instance. An OptionsFormat first locates the section as
 * a character interval, then parses it into option strings or formats strings back. Writing
 * splices the new section between the untouched text before and after it. Callers check canRead
 * and canWrite, or the reason methods, first, because readOptions and writeOptions throw unchecked
 * exceptions when a reason exists.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.ParseUtility;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import unnamed.DebugLog;
import unnamed.Parser;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class VmOptionsConfigLocation {
    final LocationType locationType;

    final OptionsFormat format;

    private static final String notRunningMessage = "This instance of Geneious isn't currently running with a VM options file";

    // From detectLocation this is null exactly when the type is NONE. The public constructor
    // allows other combinations, so the reason methods test both.
    @Nullable
    final File file;

    public VmOptionsConfigLocation(LocationType locationType, OptionsFormat format, File file) {
        this.locationType = locationType;
        this.format = format;
        this.file = file;
    }

    // Computed once at class initialisation, so later changes on disk or to the runtime
    // configuration are not picked up.
    public static final com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation current = detectLocation();

    // Tries locations in order. First comes the user's VM arguments file, when runtime
    // configuration is enabled and persistent and the file exists. Next, on an installed Mac, an
    // Info.plist found above the working directory. Then, on Windows or Linux, a file in the
    // working directory named by installed state and VM bitness. Otherwise there is no location.
    static com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation detectLocation() {
        File archive;
        LocationType locationType;
        if (GeneiousUtilities.isRuntimeConfigurationEnabled() && RuntimeConfigurationAccessor.getPersistency() != null
                && (archive = RuntimeConfigurationAccessor.getUserVmArgumentsFile()).exists()) {
            locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.USER_CONFIG_FILE;
        } else if (ProductInfo.isInstalled() && SystemUtilities.isMac()) {
            archive = findUpwards(null, "Info.plist");
            if (archive == null) {
                locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.NONE;
            } else {
                locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.INSTALLATION_IN_USE_FILE;
            }
        } else if (SystemUtilities.isWindows() || SystemUtilities.isLinux()) {
            String filename;
            if (ProductInfo.isInstalled()) {
                filename = "Geneious.in.use.vmoptions";
                locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.INSTALLATION_IN_USE_FILE;
            } else {
                filename = SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions";
                locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.VM_OPTIONS_DEFAULTS_FILE;
            }
            archive = new File(".", filename);
        } else {
            archive = null;
            locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.NONE;
        }

        // On a Mac the file is read as a plist: the per-architecture key by default, or the
        // JVMOptions array when the content carries the plist DOCTYPE. A read failure leaves no
        // location. Other systems use one option per line.
        OptionsFormat format;
        if(SystemUtilities.isMac()) {
            format = new com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.PlistFormat(SystemUtilities.is64BitVM());
            try {
                if(com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.PlistArrayFormat.isPlistFile(archive == null ? "" : StringUtilities.getTextFromReader(new FileReader(archive), true))) {
                    format = new com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.PlistArrayFormat();
                }
            }
            catch(IOException ex) {
                DebugLog.warning("Could not read " + archive+ ": " + ex.getMessage());
                ex.printStackTrace();
                archive = null;
                locationType = com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.NONE;
            }
        }
        else {
            format = new com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LineFormat(SystemUtilities.isWindows());
        }
        return new com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation(locationType, format, archive);
    }

    // Walks up from dir, or from the working directory when dir is null, until filename exists.
    // Example: starting in /a/b/c with the file only in /a checks /a/b/c, then /a/b, then /a.
    // Returns null once the root has been checked without success.
    static File findUpwards(File dir, String filename) {
        if(dir == null) {
            String property = System.getProperty("user.dir");
            if(property == null) {
                throw new IllegalStateException("user.dir is null but should point to the current working directory");
            }
            dir = new File(property);
            if(!dir.exists()) {
                throw new IllegalStateException("Current working directory does not exist");
            }
        }
        File found = new File(dir, filename);
        while(dir.getParentFile() != null && !found.exists()) {
            dir = dir.getParentFile();
            found = new File(dir, filename);
        }
        if(!found.exists()) {
            return null;
        }
        else {
            return found;
        }
    }

    @Nullable
    public String getCannotReadReasonIfAny() {
        // Reports only the missing-location case; a file that exists but cannot be read surfaces
        // later through readOptions.
        if(file == null || locationType == com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.NONE) {
            return notRunningMessage + ", so it cannot be read from.";
        }
        return null;
    }

    @Nullable
    public String getCannotWriteReasonIfAny() {
        if(file == null || locationType == com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.LocationType.NONE) {
            return notRunningMessage + ", so it cannot be written to.";
        }
        if(!locationType.canTryAndWriteTo) {
            return "Cannot write to the VM options file, as it is in a read-only state." + (ProductInfo.isInstalled() ? "" : "\n\nSince you're running from dev, Geneious probably can't write to it.");
        }
        if(!file.canWrite()) {
            String extra = SystemUtilities.isWindows() ? "\nIf you are using Windows Vista or later you must run Geneious as an administrator (right click on Geneious and choose \"Run as administrator\")." : "";
            return "You do not have permission to modify the file " + file.getAbsolutePath() + extra;
        }
        return null;
    }

    @Nullable
    public File getFile() {
        return file;
    }

    // ParsingFailedException is wrapped in VmOptionsFileWasMalformedException, while IOException
    // passes through unchanged.
    public List<String> readOptions() throws IOException, VmOptionsFileWasMalformedException {
        if(getCannotReadReasonIfAny() != null) {
            throw new BadAttemptToReadVmOptionsException("Please check getCannotReadReasonIfAny() before you call this. " + getCannotReadReasonIfAny());
        }
        try {
            return readOptionsFromFile(file, format);
        }
        catch (ParsingFailedException e) {
            throw new VmOptionsFileWasMalformedException(e);
        }
    }

    public static List<String> readOptionsFromFile(File file, OptionsFormat format) throws IOException, ParsingFailedException {
        return parseOptions(FileUtilities.getTextFromFile(file), format);
    }

    // Example with PlistFormat: the content "<key>VMOptions.x86_64</key><string>-Xmx1g
    // -Xss2m</string>" locates just "-Xmx1g -Xss2m", which goes to the space-separated item
    // parser.
    public static List<String> parseOptions(String optionsFileContent, OptionsFormat format) throws IOException, ParsingFailedException {
        Interval toParse = format.locate(optionsFileContent);
        return format.parse(optionsFileContent.substring(toParse.getMin(), toParse.getMaxExclusive()));
    }

    public void writeOptions(List<String> options) throws IOException {
        if(getCannotWriteReasonIfAny() != null) {
            throw new BadAttemptToWriteVmOptionsException("Please check getCannotWriteReasonIfAny() before you call this. " + getCannotWriteReasonIfAny());
        }
        writeOptionsTo(options, file, format);
    }

    // Reads the file again and replaces only the located section, keeping everything around it.
    // For the plist formats the section must be found, or locate throws before the file is opened
    // for writing. The writer is closed even if writing fails.
    static void writeOptionsTo(List<String> options, File file, OptionsFormat format) throws IOException {
        String existing = FileUtilities.getTextFromFile(file);
        Interval existingRange = format.locate(existing);
        String formatted = format.format(options);
        String newContent = existing.substring(0, existingRange.getMin()) + formatted + existing.substring(existingRange.getMaxExclusive());
        FileWriter fileWriter = new FileWriter(file);
        try {
            fileWriter.write(newContent);
        }
        finally {
            fileWriter.close();
        }
    }

    public boolean canRead() {
        return getCannotReadReasonIfAny() == null;
    }

    public boolean canWrite() {
        return getCannotWriteReasonIfAny() == null;
    }

    // locate returns the range of the options section within the whole file. parse receives only
    // that range, and format produces the text put back in its place. For a later read to succeed,
    // format's output has to be locatable again.
    public static interface OptionsFormat {
        public Interval locate(String fileContent) throws IOException;
        public String format(List<String> options);
        public List<String> parse(String optionsSection) throws ParsingFailedException;
    }

    // Joins options with getSeparator when writing, and splits them through VmOptionListParser
    // with getItemParser when reading. Subclasses supply these two methods and locate.
    public static abstract class DelimitedFormat implements com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.OptionsFormat {
        abstract String getSeparator();

        public String format(List<String> options) {
            return StringUtilities.join(getSeparator(), options);
        }

        abstract Parser<String> getItemParser();

        public List<String> parse(String optionsSection) throws ParsingFailedException {
            ParseUtility parseUtility = new ParseUtility(optionsSection);
            return new VmOptionListParser(getItemParser()).parse(parseUtility);
        }
    }

    public static class LineFormat extends DelimitedFormat {
        private boolean windows;

        public LineFormat(boolean windows) {
            this.windows = windows;
        }

        /**
         * The whole file is the section, so writing replaces its entire content.
         */
        public Interval locate(String fileContent) {
            return new Interval(0, fileContent.length());
        }

        public Parser<String> getItemParser() {
            return VmOptionListParser.newLineSeparator;
        }

        /**
         * Writing uses CRLF on Windows, while reading always uses the newline item parser.
         */
        public String getSeparator() {
            return windows ? "\r\n" : "\n";
        }
    }

    public static class PlistFormat extends DelimitedFormat {
        private boolean is64Bit;

        public PlistFormat(boolean is64Bit) {
            this.is64Bit = is64Bit;
        }

        /**
         * Finds the architecture's key, the first <string> after it and the next </string>; the
         * interval covers only the text between the tags. If the key, the opening tag or the
         * closing tag is missing, end is -1 and an IOException is thrown.
         */
        public Interval locate(String fileContent) throws IOException {
            String tagName = is64Bit ? "VMOptions.x86_64" : "VMOptions.i386";
            String string = "<string>";
            int keyIndex = fileContent.indexOf("<key>" + tagName + "</key>");
            int stringIndex = keyIndex < 0 ? -1 : fileContent.indexOf(string, keyIndex);
            int start = stringIndex + string.length();
            int end = stringIndex < 0 ? -1 : fileContent.indexOf("</string>", start);
            if (end < 0) {
                throw new IOException("Could not find " + tagName + " in Info.plist");
            }
            return new Interval(start, end);
        }

        public Parser<String> getItemParser() {
            return VmOptionListParser.spaceSeparator;
        }

        public String getSeparator() {
            return " ";
        }
    }

    public static class PlistArrayFormat implements com.nordedex.iseek.application.vmoptions.VmOptionsConfigLocation.OptionsFormat {
        /**
         * Matches the JVMOptions key, its array of one or more non-empty string elements, and the
         * whitespace after the array. An array with no elements is not found.
         */
        private static final String jvmOptionsPattern = "<key>JVMOptions</key>\\s*<array>\\s*(<string>[^<]+</string>\\s*)+</array>\\s*";
        private static final String stringElementPattern = "<string>([^<]+)</string>";

        public static boolean isPlistFile(String fileContent) {
            return fileContent.contains("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        }

        /**
         * The interval includes the key and array tags, so format writes them back itself.
         */
        public Interval locate(String fileContent) throws IOException {
            Matcher matcher = Pattern.compile(jvmOptionsPattern).matcher(fileContent);
            if(matcher.find()) {
                return new Interval(matcher.start(), matcher.end());
            }
            throw new IOException("Could not find JVMOPtions in Info.plist");
        }

        /**
         * Collects the raw text of each string element in order, without decoding entities.
         */
        public List<String> parse(String optionsSection) throws ParsingFailedException {
            List<String> values = new ArrayList<String>();
            Matcher elementMatcher = Pattern.compile(stringElementPattern).matcher(optionsSection);
            while(elementMatcher.find()) {
                values.add(elementMatcher.group(1));
            }
            return values;
        }

        /**
         * Replaces the matched block, trailing whitespace included, with the key, one string
         * element per line and a closing newline.
         */
        public String format(List<String> options) {
            return "<key>JVMOptions</key>\n<array>\n" + StringUtilities.join("\n", Collections2.transform(options, new Function<String, String>() {
                @Nullable
                public String apply(@Nullable String member) {
                    return "<string>" + member + "</string>";
                }
            })) + "\n</array>\n";
        }

    }

    // Unchecked, and thrown when a caller reads or writes without first checking the matching
    // reason method.
    public static class BadAttemptToAccessVmOptionsFileException extends RuntimeException {
        public BadAttemptToAccessVmOptionsFileException(String message) {
            super(message);
        }

        public BadAttemptToAccessVmOptionsFileException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToAccessVmOptionsFileException(Throwable cause) {
            super(cause);
        }
    }

    public static class BadAttemptToReadVmOptionsException extends BadAttemptToAccessVmOptionsFileException {
        public BadAttemptToReadVmOptionsException(String message) {
            super(message);
        }

        public BadAttemptToReadVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToReadVmOptionsException(Throwable cause) {
            super(cause);
        }
    }

    public static class BadAttemptToWriteVmOptionsException extends BadAttemptToAccessVmOptionsFileException {
        public BadAttemptToWriteVmOptionsException(String message) {
            super(message);
        }

        public BadAttemptToWriteVmOptionsException(String message, Throwable cause) {
            super(message, cause);
        }

        public BadAttemptToWriteVmOptionsException(Throwable cause) {
            super(cause);
        }
    }

    public static enum LocationType {
        /// no options file is available
        NONE(false),
        /// the read-only default options file used when not installed
        VM_OPTIONS_DEFAULTS_FILE(false),
        /// the installation's in-use options file, or Info.plist on Mac
        INSTALLATION_IN_USE_FILE(true),
        /// the user's VM arguments file from the runtime configuration
        USER_CONFIG_FILE(true);

        /**
         * Allows only an attempt to write; file permission is checked separately in
         * getCannotWriteReasonIfAny.
         */
        public final boolean canTryAndWriteTo;

        LocationType(boolean canTryAndWriteTo) {
            this.canTryAndWriteTo = canTryAndWriteTo;
        }
    }
}
