/*
 * Checks how the command builder turns a template, input file names and options into an argument
 * list headed by the program name. The build helper passes "sort" as the program, no extra
 * arguments and fixed work and plugin folders, and returns the list. The tests cover option
 * separators, alphabet prefixes and choice names, an input name embedded in one argument, and an
 * empty input list.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class PluginCommandBuilderTest {

    /**
     * [inputFolderName] expands to this path, as the second test shows.
     */
    private static final File WORK = new File("/tmp/work");
    private static final File PLUGIN = new File("/tmp");

    private static List<String> build(String template, List<String> inputs, Options options, Map<String, String> separators) throws DocumentOperationException {
        return Arrays.asList(new PluginCommandBuilder(template, null).buildCommand("sort", inputs, options,
                Collections.<String>emptyList(), separators, WORK, PLUGIN));
    }

    @Test
    public void optionsAreWrittenWithTheirSeparators() throws DocumentOperationException {
        Options options = new Options(PluginCommandBuilderTest.class);
        options.addStringOption("-t", "Title:", "two words");
        options.addIntegerOption("-k", "Key:", 2, 1, 9);
        options.addStringOption("extra", "Extra:", "-r -u");
        options.addBooleanOption("-f", "Fold", true);
        options.addBooleanOption("-n", "Numeric", false);
        options.addStringOption("-o", "Unused:", "");
        options.addStringOption(WrapperOption.NUCLEOTIDE_ONLY_PREFIX + "-s", "Stable:", "yes").setVisible(false);
        Map<String, String> separators = new HashMap<String, String>();
        separators.put("-k", "=");
        separators.put("extra", "Ignore");

        // -t keeps "two words" as one argument, and -k with separator = gives -k=2. extra with
        // Ignore drops its name and splits "-r -u" into two. -f true gives just -f, while -n
        // false, the empty -o and the hidden nucleotide-only -s give nothing. The inputs follow in
        // order.
        List<String> command = build("[otherOptions] [inputFileNames]", Arrays.asList("input1.fasta", "input2.fasta"), options, separators);

        assertEquals(Arrays.asList("sort", "-t", "two words", "-k=2", "-r", "-u", "-f", "input1.fasta", "input2.fasta"), command);
    }

    @Test
    public void alphabetPrefixesAreStrippedAndChoicesGiveTheirNames() throws DocumentOperationException {
        Options options = new Options(PluginCommandBuilderTest.class);
        Options.OptionValue dna = new Options.OptionValue("dna", "DNA");
        options.addComboBoxOption(WrapperOption.PROTEIN_ONLY_PREFIX + "-type", "Type:", Collections.singletonList(dna), dna);
        Map<String, String> separators = new HashMap<String, String>();
        separators.put(WrapperOption.PROTEIN_ONLY_PREFIX + "-type", ":");

        // The protein-only prefix is removed to give -type. The separator joins it to the choice's
        // name dna, not its label DNA, and [inputFolderName]x becomes the work folder followed by
        // x.
        assertEquals(Arrays.asList("sort", "-in=input.fasta", "-type:dna", "[inputFolderName]x".replace("[inputFolderName]", WORK.toString())),
                build("-in=[inputFileNames] [otherOptions] [inputFolderName]x", Collections.singletonList("input.fasta"), options, separators));
    }

    @Test
    public void anEmbeddedInputNameNeedsExactlyOneInput() {
        try {
            build("-in=[inputFileNames]", Arrays.asList("a", "b"), new Options(PluginCommandBuilderTest.class), Collections.<String, String>emptyMap());
            fail("two inputs can't go into one argument");
        } catch (DocumentOperationException expected) {
            // Two names cannot fill one argument, so the builder refuses, and its message points
            // to the stand-alone form.
            assertTrue(expected.getMessage().contains("stand-alone"));
        }
    }

    @Test
    public void noInputFilesStillBuildsTheCommand() throws DocumentOperationException {
        // With no inputs, [inputFileNames] expands to nothing, leaving only -r after the program.
        assertEquals(Arrays.asList("sort", "-r"),
                build("-r [inputFileNames]", Collections.<String>emptyList(), new Options(PluginCommandBuilderTest.class), Collections.<String, String>emptyMap()));
    }
}
