/*
 * Splits text into VM options. parse skips leading separators, then alternates between
 * SingleOptionParser, which reads one option starting with a hyphen, and the separator parser
 * given to the constructor. An option is a run of letters, digits and _.=:+-/ characters,
 * optionally followed by one double-quoted part that is kept as written. Any failure to read an
 * option or a separator ends the parse with a ParsingFailedException.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.Parser;

/**
 * Parses a list of VM options, separated by what the given separator parser accepts, returning a list of Strings
 * that are the VM options themselves.
 *
 * Quoted parts of an option are kept together with their quotes and escape sequences, unchanged.
 */
public class VmOptionListParser implements Parser<List<String>> {

    /**
     * Despite its name, this holds the separator parser. Each call consumes one separator, so a
     * run of separators takes repeated calls.
     */
    private Parser<String> optionParser;

    public VmOptionListParser(Parser<String> separatorParser) {
        this.optionParser = separatorParser;
    }

    public static class SingleOptionParser implements Parser<String> {

        /**
         * Characters allowed in the unquoted part of a VM option.
         */
        private static final Pattern OPTION_CHARS = Pattern.compile("[a-zA-Z0-9]|_|\\.|=|:|\\+|-|/");
        
        @Override
        public String parse(ParserInput input) throws ParsingFailedException {
            StringBuilder builder = new StringBuilder();

            if (input.read() != '-') {
                throw new SyntaxException("VM option didn't start with a hyphen (-)", input.mark() - 1);
            }
            builder.append('-');
            input.mark();
            int b;
            // A mark is taken after each accepted character, so the reset below returns to just
            // after the last one. Space is not an allowed character, so an unquoted option such as
            // -Xmx2g ends before the space that follows it.
            while ((b = input.peek()) != -1 && OPTION_CHARS.matcher("" + (char) b).matches()) {
                builder.append((char) b);
                input.read();
                input.mark();
            }

            // A double quote right after the allowed characters starts a quoted part. For example,
            // -Dp="a b" reads -Dp= and then readQuoted returns a b" to complete it. Nothing after
            // the closing quote belongs to the option.
            if (b == '"') {
                input.read();
                builder.append('"');
                builder.append(readQuoted(input));
            } else {
                // Any other character, or the end of input, is left unread for the separator
                // parser.
                input.reset();
            }

            return builder.toString();
        }


        private String readQuoted(ParserInput input) throws SyntaxException {
            StringBuilder builder = new StringBuilder();

            // Reads up to and including the closing quote. A backslash and the character after it
            // are both copied, so \" does not end the quoted part. Input that ends after a
            // backslash or before the closing quote is a SyntaxException.
            int b = input.read();

            while (b != - 1) {
                if (b == '\\') {
                    builder.append((char) b);
                    b = input.read();
                    if (b == -1) {
                        throw new SyntaxException("incomplete escape character sequence", input.mark());
                    } else {
                        builder.append((char) b);
                    }
                } else if (b == '"') {
                    builder.append('"');
                    return builder.toString();
                } else {
                    builder.append((char) b);
                }
                b = input.read();
            }
            throw new SyntaxException("quoted part of VM option terminated early", input.mark());
        }


    }


    @Override
    public List<String> parse(ParserInput input) throws ParsingFailedException {
        List<String> results = new ArrayList<String>();
        // Empty input, or input holding only separators, gives an empty list.
        skipToOption(input);
        while (input.peek() != -1) {
            results.add(new SingleOptionParser().parse(input));
            // The loop stops after an option at the end of input, so no separator is needed after
            // the last option. For example, "-Xmx1g\n-Xss2m" yields two options.
            if (input.peek() == -1) {
                break;
            }
            // consume the separator between options
            this.optionParser.parse(input);
            // Also consumes trailing separators, so the loop then ends at the end of input.
            skipToOption(input);
        }
        return results;
    }

    /**
     * Skips separators preceding the next option, which starts with the hyphen no separator holds.
     * @param input the input stream
     * @throws ParsingFailedException if something other than a separator stands before the option
     */
    private void skipToOption(ParserInput input) throws ParsingFailedException {
        while (input.peek() != -1 && input.peek() != '-') {
            this.optionParser.parse(input);
        }
    }

    public static Parser<String> newLineSeparator = new Parser<String>() {
        @Override
        public String parse(ParserInput input) throws ParsingFailedException {
            StringBuilder builder = new StringBuilder();
            int b = input.read();
            // Accepts "\n" or "\r\n". A "\r" followed by anything else is rejected.
            if (b == '\r') {
                builder.append((char) b);
                b = input.read();
            }
            if (b == -1) {
                throw new SyntaxException("Premature end of stream before separator was read", input.mark());
            }
            if (b != '\n') {
                throw new SyntaxException("No separator found", input.mark());
            }
            builder.append((char) b);
            return builder.toString();
        }
    };

    /**
     * Accepts exactly one space per call. Runs of spaces are consumed by repeated calls from
     * skipToOption.
     */
    public static Parser<String> spaceSeparator = new Parser<String>() {
        @Override
        public String parse(ParserInput input) throws ParsingFailedException {
            StringBuilder builder = new StringBuilder();
            int b = input.read();
            if (b == -1) {
                throw new SyntaxException("Premature end of stream before separator was read", input.mark());
            }
            if (b != ' ') {
                throw new SyntaxException("No separator found", input.mark());
            }
            builder.append((char) b);
            return builder.toString();
        }
    };
}
