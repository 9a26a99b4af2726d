package com.nordedex.iseek.application.vmoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.EdtUtilities;
import com.google.common.base.Function;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import unnamed.DebugLog;

public class VmOptionsUtils {

    /**
     * Signals that a single option string is malformed, unlike VmOptionsFileWasMalformedException,
     * which concerns the whole file.
     */
    public static class VmOptionWasMalformedException extends Exception {

        public VmOptionWasMalformedException(String message) {
            super(message);
        }

        public VmOptionWasMalformedException(String message, Throwable cause) {
            super(message, cause);
        }

        public VmOptionWasMalformedException(Throwable cause) {
            super(cause);
        }
    }

    public static <E> void setOption(VmOptionCodec<E> option, E value) throws VmOptionsFileException {
        setOptionAt(VmOptionsConfigLocation.current, option, value);
    }

    /**
     * Reads the whole list, replaces or appends the one option, and writes the whole list back.
     * I/O failures from either step are wrapped so that describeFailure gives the I/O message.
     */
    public static <E> void setOptionAt(VmOptionsConfigLocation location, VmOptionCodec<E> option, E value) throws VmOptionsFileException {
        List<String> opts;
        try {
            opts = location.readOptions();
        } catch (IOException ex) {
            throw new VmOptionsFileIOException(ex);
        }
        List<String> newOpts = VmOptionsUtils.replaceOption(opts, option, value);
        try {
            location.writeOptions(newOpts);
        } catch (IOException ex) {
            throw new VmOptionsFileIOException(ex);
        }
    }

    /**
     * Obtains the list of VM options that were used when launching Geneious.
     *
     * @return the list of VM options that were used when launching Geneious
     */
    public static List<String> getVmOptions() {
        return EdtUtilities.getVmArguments();
    }

    /**
     * Searches the vmoptions in the list {@code m} for an option matching {@code codec}.  If it is found, it is
     * removed, and the option is added at that point.
     * If not, it is appended to the list.
     * @param m The list of vmoptions
     * @param codec The codec of the option to search for, to add or replace the option with
     * @param value The value to set the option to
     * @return New list of vmoptions with the required changes
     */
    public static <E> List<String> replaceOption(List<String> m, VmOptionCodec<E> codec, E value) {
        // Works on a copy, so the caller's list is left unchanged.
        List<String> result = new ArrayList<String>(m);
        ListIterator<String> existing = findOptionIterator(result, codec);
        String newOption = codec.format(value);
        if(existing != null) {
            // Removing and then adding through the iterator puts the new option in the old one's
            // place and keeps the order of the others. A malformed existing option also counts as
            // found, so it is overwritten too.
            existing.remove();
            existing.add(newOption);
        } else {
           // Not found, so the option is appended at the end.
           result.add(newOption);
        }
        return result;
    }

    public static class SettingErrorReport {

        /**
         * What could not be done; shown in the dialog title after "Could not ".
         */
        public final String title;

        /**
         * The message shown to the user.
         */
        public final String message;

        /**
         * Details that will be printed in the debug log
         */
        public final String details;

        public SettingErrorReport(String title, String message, String details) {
            this.title = title;
            this.message = message;
            this.details = details;
        }

        /**
         * Skipped while tests run, so no modal dialog is opened there.
         */
        public void showDialog() {
            if(!com.nordedex.geneious.publicapi.plugin.TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog(message, "Could not " + title,
                        null, Dialogs.DialogIcon.WARNING);
            }
        }

        public void copyDetails() {
            DebugLog.log(details);
        }

    }

    /**
     * The action becomes the title, so "change the memory limit" gives a dialog titled "Could not
     * change the memory limit". The details always come from the exception message.
     */
    public static SettingErrorReport describeFailure(VmOptionsFileException exception, String action) {
        String message;
        String details;
        if (exception instanceof VmOptionsFileIOException) {
            IOException ex = ((VmOptionsFileIOException) exception).getCause();
            // The executable is assumed to be in the working directory.
            String exe = System.getProperty("user.dir") + java.io.File.separator + "Geneious.exe";

            // On Windows a FileNotFoundException is taken to mean the file could not be opened for
            // lack of rights, hence the administrator advice.
            if (com.nordedex.geneious.publicapi.utilities.SystemUtilities.isWindows() && ex instanceof FileNotFoundException) {
                message = "It looks like you don't have permission to change this setting. In order to do this, you must run Geneious as an administrator. " +
                        "Right click the executable (" + exe + ") and choose \"Run as administrator\"";
            } else {
                message = "There was an I/O exception trying to write this setting. Please try again, or, if the problem persists, contact Support";
            }
            details = exception.getMessage();
        } else if (exception instanceof VmOptionsFileWasMalformedException) {
            message = "This setting could not be changed, as the file that stores these settings is malformed. Please contact Support.";
            details = exception.getMessage();
        } else {
            message = "This setting could not be changed. An unspecified type of error occurred. Please contact Support";
            details = exception.getMessage();
        }

        return new SettingErrorReport(action, message, details);
    }

    @Nullable
    public static <E> E getOption(VmOptionCodec<E> option) throws IOException, VmOptionsFileWasMalformedException, VmOptionWasMalformedException {
        return getOption(VmOptionsConfigLocation.current.readOptions(), option);
    }

    @Nullable
    public static <E> E getOption(List<String> options, VmOptionCodec<E> option) throws VmOptionWasMalformedException {
        ListIterator<String> optionIterator = findOptionIterator(options, option);
        // Returns null when no option matches. The finder also matches malformed options, so a
        // malformed first match is rethrown here as VmOptionWasMalformedException rather than
        // skipped.
        return optionIterator == null ? null : option.parse(optionIterator.previous());
    }

    /**
     * Finds the first String in {@code options} for which {@code parser} successfully parses a non-null result
     * or reports it as malformed
     * @param options List of strings to search
     * @param parser codec to use to parse each item in {@code options}
     * @return A list iterator positioned such that calling previous() will result in the matching item
     */
    @Nullable
    static <E> ListIterator<String> findOptionIterator(List<String> options, final VmOptionCodec<E> parser) {
        // A malformed option counts as a match. It stops the search, so a later valid duplicate is
        // never reached, and only the first match is ever used.
        return com.nordedex.geneious.common.privateapi.ListIteratorSearch.findFirst(options, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String input) {
                try {
                    return parser.parse(input) != null;
                } catch (VmOptionWasMalformedException e) {
                    return true;
                }
            }
        });
    }


    /**
     * Merges newVmOptions into existingVmOptions under the rules in
     * VmOptionSubstitutions.substitutions and returns the merged list.
     */
    public static List<String> substituteOptions(List<String> existingVmOptions, List<String> newVmOptions) {
        Substitution.Substitutor substitutor = new Substitution(VmOptionSubstitutions.substitutions).substitute(existingVmOptions);
        substitutor.addStrings(newVmOptions);
        return substitutor.getValues();
    }

    public static final VmOptionCodec<Integer> maxHeapCodec = new VmOptionCodec<Integer>() {
        // Group 1 may be empty, so "-Xmxm" matches and is then rejected as malformed, as are digit
        // strings too long for an int. Values are returned in megabytes: "-Xmx2g" gives 2048,
        // "-Xmx1600m" gives 1600, and "-Xmx1000k" gives 0 through integer division.
        public final Pattern pattern = Pattern.compile("^-Xmx([0-9]*)([kKmMgG])$");
        @Override
        public Integer parse(String str) throws VmOptionWasMalformedException {
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                String num = matcher.group(1);
                String code = matcher.group(2);
                int size;
                try {
                    size = Integer.parseInt(num);
                } catch (NumberFormatException e) {
                    throw new VmOptionWasMalformedException(e);
                }

                if (code.equalsIgnoreCase("k")) {
                    size = size / 1024;
                } else if (code.equalsIgnoreCase("g")) {
                    size = size * 1024;
                }

                return size;
            }
            return null;
        }

        @Override
        public String format(Integer value) {
            // Always writes megabytes, so format(2048) is "-Xmx2048M", which parses back to 2048.
            return "-Xmx" + value + "M";
        }
    };


    public static final VmOptionCodec<Boolean> useSystemProxiesCodec = new VmOptionCodec<Boolean>() {
        public final String flag = "-Djava.net.useSystemProxies";
        public final Pattern pattern = Pattern.compile("^" + Pattern.quote(flag) + "=(.*)$");
        @Override
        public Boolean parse(String str) throws VmOptionWasMalformedException {
            Matcher matcher = pattern.matcher(str);
            // Any text after "=" is accepted. Boolean.valueOf yields true only for "true" in any
            // case and false otherwise, so this codec never reports a malformed option.
            if (matcher.find()) {
                String num = matcher.group(1);
                return Boolean.valueOf(num);
            }
            return null;
        }

        @Override
        public String format(Boolean value) {
            return "-Djava.net.useSystemProxies=" + Boolean.toString(value).toLowerCase();
        }
    };

    /**
     * Represents only the presence of a bare flag. parse returns true on an exact match and null
     * otherwise, never false, and format writes the flag whatever the value.
     */
    public static class BooleanFlagCodec implements VmOptionCodec<Boolean> {
        private final String flag;

        protected BooleanFlagCodec(String flag) {
            this.flag = flag;
        }

        @Override
        public Boolean parse(String str) throws VmOptionWasMalformedException {
            return str.equals(flag) ? true : null;
        }

        @Override
        public String format(Boolean value) {
            return flag;
        }
    }


    public static final VmOptionCodec<Boolean> concMarkSweepCodec = new BooleanFlagCodec("-XX:+UseConcMarkSweepGC"); 


    /**
     * Strips quotes from each value of {@code props} as {@link #stripQuotes(String)} does.
     *
     * @param props A Map containing properties
     * @return The modified props
     */
    public static <K, Z extends Map<K, String>> Z stripQuotesFromMap(Z props) {
        // Changes the map in place and returns the same instance.
        for (Map.Entry<K, String> entry : props.entrySet()) {
            entry.setValue(stripQuotes(entry.getValue()));
        }
        return props;
    }

    public static <Z extends List<String>> Z stripQuotesFromList(Z props) {
        // Changes the list in place and returns the same instance.
        for (int i = 0; i < props.size() ; i++) {
            props.set(i, stripQuotes(props.get(i)));
        }
        return props;
    }

    /**
     * Removes all double quotes from a string containing a tab or a space, unless it is already wrapped in quotes.
     */
    public static String stripQuotes(String string) {
        boolean containsForbiddenChars = string.contains("\t") || string.contains(" ");
        // For example, a "b" c becomes a b c, "a b" stays as it is, and x"y stays because it has
        // no space or tab.
        if (!containsForbiddenChars || string.startsWith("\"") && string.endsWith("\"")) {
            return string;
        }
        return string.replace("\"", "");
    }
}
