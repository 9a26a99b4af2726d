/*
 * Fills a WrapperPluginData with every descriptor field, an integer and a boolean inner option,
 * and a separator for "-k". WrapperPluginFolder writes it under a temporary plugins folder, and a
 * second WrapperPluginData is then built from only that folder and its descriptor file. The
 * reloaded copy must keep the name, menu label, type, separator, command arguments and an
 * unbounded nucleotide selection signature. Its createOptions result wraps the inner options,
 * whose values then feed buildCommand.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A wrapper plugin made in the editor is written to its folder and read back after a restart, and
 * the command it runs is built from the options and separators it was saved with.
 */
public class WrapperPluginFolderTest {

    @Test
    public void aSavedWrapperPluginLoadsAgainAndBuildsItsCommand() throws Exception {
        WrapperPluginData data = new WrapperPluginData();
        data.setName("Sorter");
        data.setMenuLabel("Sort Sequences...");
        data.setVersion("1.0");
        data.setAuthors("me");
        data.setDescription("sorts lines");
        data.setHelp("help");
        data.setPluginType(WrapperPluginData.PluginType.GeneralOperation);
        data.setSupportedAlphabets(Collections.singletonList(SequenceDocument.Alphabet.NUCLEOTIDE));
        // An upper bound of Integer.MAX_VALUE is checked after reload, so an unbounded maximum
        // must survive the write and read.
        data.setSelectionSignatures(Collections.singletonList(DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)));
        data.setFormat("fasta");
        // The template puts the other options before the input file names; the second argument is
        // what getArguments later returns.
        data.setCommandLine(new PluginCommandBuilder("[otherOptions] [inputFileNames]", "out.txt"));
        data.setOutputs(Collections.singletonList(new WrapperPluginData.OutputSpec("out.txt", "[inputNames] sorted", "autoDetect", "")));
        Options options = new Options(WrapperPluginData.class);
        // Default 2, range 1 to 9; the maximum of 9 is checked again on the reloaded inner
        // options.
        options.addIntegerOption("-k", "Key:", 2, 1, 9);
        options.addBooleanOption("-r", "Reverse", false);
        Map<String, String> separators = new HashMap<String, String>();
        // The separator "=" joins "-k" to its value, giving "-k=4" in the built command.
        separators.put("-k", "=");
        data.initialize(options, null, Collections.<String, List<SequenceDocument.Alphabet>>emptyMap(),
                Collections.<String, List<Utils.Platform>>emptyMap(), separators);

        File pluginsFolder = Files.createTempDirectory("wrapperPlugins").toFile();
        WrapperPluginFolder created = new WrapperPluginFolder(pluginsFolder, data);
        // The descriptor file, named by WrapperPluginManager, must exist inside the directory the
        // folder object created.
        File configFile = new File(created.getDirectory(), WrapperPluginManager.PLUGIN_DESCRIPTOR_FILE_NAME);
        assertTrue(configFile.isFile());

        // after a restart the folder is all there is
        WrapperPluginData loaded = new WrapperPluginData(created.getDirectory(), configFile);
        assertEquals("Sorter", loaded.getName());
        assertEquals("Sort Sequences...", loaded.getMenuLabel());
        assertEquals(WrapperPluginData.PluginType.GeneralOperation, loaded.getPluginType());
        assertEquals("=", loaded.getOptionSeparators().get("-k"));
        assertEquals("out.txt", loaded.getCommandLine().getArguments());
        DocumentSelectionSignature signature = loaded.getSelectionSignatures().get(0);
        assertTrue(signature.isNucleotideSequenceSignature());
        assertEquals(Integer.MAX_VALUE, signature.getNucleotideSequenceMaximum());

        // The cast holds because createOptions is expected to return the wrapper type, which
        // exposes the inner options.
        WrapperPluginData.WrapperPluginOptions runOptions = (WrapperPluginData.WrapperPluginOptions) loaded.createOptions();
        Options inner = runOptions.getInnerOptions();
        assertEquals(9, ((Options.IntegerOption) inner.getOption("-k")).getMaximum());
        inner.setValue("-k", 4);
        inner.setValue("-r", true);
        // Trace: the executable path comes first, then [otherOptions] expands to "-k=4" (value 4
        // with separator "=") and the bare switch "-r" for true, then [inputFileNames] to
        // "input.fasta".
        String[] command = loaded.getCommandLine().buildCommand("/usr/bin/sort", Collections.singletonList("input.fasta"), inner,
                Collections.<String>emptyList(), loaded.getOptionSeparators(), pluginsFolder, created.getDirectory());
        assertEquals(Arrays.asList("/usr/bin/sort", "-k=4", "-r", "input.fasta"), Arrays.asList(command));
    }
}
