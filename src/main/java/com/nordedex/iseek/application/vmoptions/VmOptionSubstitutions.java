/*
 * Supplies the Substitution rules that substituteOptions uses to merge VM option lists. Each
 * rule's matcherFor recognises one kind of option and returns a matcher for options of the same
 * kind, or null. replace builds the result from an old and a new value: the memory and property
 * rules take the new value, and the library path rule joins both paths.
 */
package com.nordedex.iseek.application.vmoptions;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class VmOptionSubstitutions {

    /**
     * Rule whose replacement is simply the new value.
     */
    public static abstract class BaseSubstitution implements Substitution.Rule {
        @Override
        public String replace(String oldValue, String newValue) {
            return newValue;
        }
    }

    /**
     * Each rule is also stored in its named field while the list is built. The fields have no
     * initializers, so they keep these same instances. javaLibraryPath comes before
     * propertyOption, which also matches -Djava.library.path= options.
     */
    public static List<Substitution.Rule> substitutions = Collections.unmodifiableList(Arrays.asList(
            (javaLibraryPath = new JavaLibraryPathSubstitution()),
            (memoryOption = new MemoryOptionSubstitution()),
            (propertyOption = new PropertySubstitution())));

    public static  Substitution.Rule javaLibraryPath;
    public static  Substitution.Rule memoryOption ;
    public static  Substitution.Rule propertyOption;

    /**
     * Substitutes new memory settings (-Xmx, -Xms, -Xss) for old.
     */
    public static class MemoryOptionSubstitution extends BaseSubstitution {
        /**
         * Group 1 is the option name without its size. For example, "-Xmx2g" gives "-Xmx", so the
         * matcher accepts any -Xmx option such as "-Xmx512m".
         */
        private static final Pattern MEMORY_OPTION_PATTERN = Pattern.compile("(-X(mx|ms|ss))[0-9]*[kKmMgG]");

        @Override
        @Nullable
        public  Substitution.StringMatcher matcherFor(String string) {
            final Matcher matcher = MEMORY_OPTION_PATTERN.matcher(string);
            if(matcher.matches()) {
                final String prefix = matcher.group(1);
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String match) {
                        return match.startsWith(prefix);
                    }
                };
            }
            // Returns null for strings that are not -Xmx, -Xms or -Xss followed by a size.
            return null;
        }
    }


    /**
     * Substitutes a property (an option containing "=") entirely.
     */

    public static class PropertySubstitution extends BaseSubstitution {
        /**
         * The greedy .* makes group 1 run to the last "=". For example, "-Da=b=c" gives the prefix
         * "-Da=b=", which "-Da=x" does not start with.
         */
        private static final Pattern PROPERTY_PATTERN = Pattern.compile("(-.*=).*");
        @Override
        public  Substitution.StringMatcher matcherFor(String input) {
            Matcher matcher = PROPERTY_PATTERN.matcher(input);
            if(matcher.matches()) {
                final String prefix = matcher.group(1);
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String match) {
                        return match.startsWith(prefix);
                    }
                };
            }
            return null;
        }
    }

    /**
     * Merges -Djava.library.path options by appending the new path to the old one, separated by
     * {@link File#pathSeparator}, and quotes the result.
     */
    public static class JavaLibraryPathSubstitution implements  Substitution.Rule {
        private static final String LIBRARY_PATH_PREFIX = "-Djava.library.path=";

        @Override
        @Nullable
        public  Substitution.StringMatcher matcherFor(String match) {
            // Any value after the prefix matches, so all library path options count as the same
            // option.
            if(match.startsWith(LIBRARY_PATH_PREFIX)) {
                return new Substitution.StringMatcher() {
                    @Override
                    public boolean matches(String match) {
                        return match.startsWith(LIBRARY_PATH_PREFIX);
                    }
                };
            }
            return null;
        }

        @Override
        public String replace(String oldValue, String newValue) {
            // Quotes around either path are removed before joining, and one pair goes around the
            // whole result. For example, with ":" as the separator, old -Djava.library.path="/a"
            // and new -Djava.library.path=/b give -Djava.library.path="/a:/b".
            String oldPath =unquote(oldValue.substring(LIBRARY_PATH_PREFIX.length()));
            String newPath = unquote(newValue.substring(LIBRARY_PATH_PREFIX.length()));
            // No separator is added when the old path already ends with one.
            return LIBRARY_PATH_PREFIX + "\"" + oldPath + (oldPath.endsWith(File.pathSeparator) ? "" : File.pathSeparator) + newPath + "\"";
        }

        private static String unquote(String str) {
            if(str.startsWith("\"") && str.endsWith("\"")) {
                return str.substring(1, str.length() - 1);
            }
            return str;
        }
    }
}
