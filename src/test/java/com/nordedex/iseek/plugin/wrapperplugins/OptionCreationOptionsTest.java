package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashSet;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Step 3 of the wrapper editor: an option made in the option editor keeps its name-value separator (carried in its
 * constraints' category) when it is edited again and when it is added to the plugin's options.
 */
public class OptionCreationOptionsTest {

    @Test
    public void theSeparatorSurvivesEditingAgain() {
        OptionCreationOptions editor = new OptionCreationOptions(false, new HashSet<String>());
        editor.setValue("commandLine", "-k");
        editor.setValue("label", "Key:");
        editor.setStringValue("type", "integer");
        editor.setStringValue("nameValueSeparator", "=");

        WrapperOption option = editor.createOption();
        assertEquals("-k", option.getName());
        assertEquals("=", option.constraints.category);

        OptionCreationOptions editedAgain = new OptionCreationOptions(option, false, new HashSet<String>());
        assertEquals("=", editedAgain.getValueAsString("nameValueSeparator"));
        assertEquals("integer", editedAgain.getValueAsString("type"));

        Options pluginOptions = new Options(WrapperPluginData.class);
        editedAgain.createOption().addToOptions(pluginOptions);
        assertTrue(pluginOptions.getOption("-k") instanceof Options.IntegerOption);
    }
}
