/*
 * Tests Options: typed values set by name, a dotted path into child options, a repeatable row
 * group, XML round trips of values alone and of the whole option tree, restoring defaults, and
 * dependent visibility. Every test starts from build(), which adds one option of each kind under
 * fixed names. Values saved from one instance can therefore be loaded into a fresh instance built
 * the same way.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest {

    /**
     * Shared by every build, so the combo and radio options draw on the same two choices.
     */
    private static final Options.OptionValue FAST = new Options.OptionValue("fast", "Fast");
    private static final Options.OptionValue SLOW = new Options.OptionValue("slow", "Slow");

    /**
     * Options built the way an operation builds them each time it is asked.
     */
    private static Options build() {
        Options options = new Options(OptionsTest.class);
        options.addStringOption("name", "Name:", "default");
        // Default 5 within 1 to 10; a saved 99 is later clamped to the maximum, 10.
        options.addIntegerOption("count", "Count:", 5, 1, 10);
        options.addBooleanOption("flag", "Flag", false);
        options.addComboBoxOption("speed", "Speed:", Arrays.asList(FAST, SLOW), FAST);
        Options child = new Options(OptionsTest.class);
        child.addDoubleOption("gap", "Gap:", 1.5, 0, 100);
        // The child's options are reached by a dotted name, here child.gap.
        options.addChildOptions("child", "Child", null, child);
        Options row = new Options(OptionsTest.class);
        row.addStringOption("file", "File:", "");
        // The row group starts with one row built from this template, as the one-row assertions on
        // a fresh build show.
        options.addMultipleOptions("outputs", row, false);
        return options;
    }

    @Test
    public void valuesSurviveAnXmlRoundTripIntoFreshOptions() {
        Options options = build();
        options.setValue("name", "my run");
        options.setValue("count", 7);
        options.setValue("flag", true);
        options.setValue("speed", SLOW);
        options.setValue("child.gap", 2.25);
        // Edits the row the group starts with, then adds a second row, so two rows must come back.
        Options.MultipleOptions outputs = options.getMultipleOptions().get(0);
        outputs.getValues().get(0).setValue("file", "a.txt");
        outputs.addValue(true).setValue("file", "b.txt");

        // Only values go into this XML; the options themselves come from building again.
        Element xml = options.valuesToXML("values");
        Options restored = build();
        // A clone is loaded so that the saved element stays as written for the final comparison.
        restored.valuesFromXML((Element) xml.clone());

        assertEquals("my run", restored.getValue("name"));
        assertEquals(7, restored.getValue("count"));
        assertEquals(true, restored.getValue("flag"));
        assertEquals(SLOW, restored.getValue("speed"));
        assertEquals(2.25, (Double) restored.getValue("child.gap"), 0);
        List<Options> rows = restored.getMultipleOptions().get(0).getValues();
        assertEquals(2, rows.size());
        assertEquals("a.txt", rows.get(0).getValue("file"));
        assertEquals("b.txt", rows.get(1).getValue("file"));
        XMLOutputter out = new XMLOutputter();
        // Writing the restored values again gives the same XML text, so nothing was lost or added
        // on the way.
        assertEquals(out.outputString(xml), out.outputString(restored.valuesToXML("values")));
    }

    @Test
    public void restoringKeepsOptionsWithoutSavedValuesAndIgnoresUnknownOnes() {
        // Hand-written saved values: one for an option that doesn't exist, one out of range and
        // one unknown choice. The name option has no entry at all, so its set value must survive.
        Element xml = new Element("values");
        xml.addContent(new Element("option").setAttribute("name", "gone").setText("x"));
        xml.addContent(new Element("option").setAttribute("name", "count").setText("99"));
        xml.addContent(new Element("option").setAttribute("name", "speed").setText("no such choice"));
        Options options = build();
        options.setValue("name", "kept");

        options.valuesFromXML(xml);

        assertEquals("kept", options.getValue("name"));
        assertEquals("a saved value out of range is clamped", 10, options.getValue("count"));
        assertEquals("an unknown choice falls back to the default", FAST, options.getValue("speed"));
    }

    @Test
    public void stringValuesAreParsedByTheOption() {
        Options options = build();
        // setStringValue parses the text by the option's type: "3" becomes the Integer 3, and
        // "Slow" matches the label of SLOW. setValue on the boolean option accepts the string
        // "true" as well.
        options.setStringValue("count", "3");
        options.setStringValue("speed", "Slow");
        options.setValue("flag", "true");
        assertEquals(3, options.getValue("count"));
        assertEquals("a choice is found by label too", SLOW, options.getValue("speed"));
        assertEquals(true, options.getValue("flag"));
        // The string form of a choice is its name, not its label.
        assertEquals("slow", options.getValueAsString("speed"));
        // An unknown name under an existing child gives null rather than throwing.
        assertNull(options.getOption("child.nothing"));
    }

    /** Restoring defaults gives back the first row of a list that can't be empty with the template's value, not the user's edit. */
    @Test
    public void restoringDefaultsUndoesAnEditOfTheFirstRow() {
        Options options = build();
        Options.MultipleOptions outputs = options.getMultipleOptions().get(0);
        outputs.getValues().get(0).setValue("file", "edited.txt");

        // Both the edited first row and the template come back to the template's empty string.
        options.restoreDefaults();

        assertEquals("", outputs.getValues().get(0).getValue("file"));
        assertEquals("", outputs.getTemplate().getValue("file"));
    }

    @Test
    public void dependentsFollowTheValueTheyHangOn() {
        Options options = new Options(OptionsTest.class);
        Options.RadioOption<Options.OptionValue> mode = options.addRadioOption("mode", "", Arrays.asList(FAST, SLOW), FAST, Options.Alignment.VERTICAL_ALIGN);
        Options.StringOption detail = options.addStringOption("detail", "Detail:", "");
        // detail is shown only while mode holds SLOW; it starts hidden because mode defaults to
        // FAST.
        mode.addDependent(SLOW, detail, true);
        assertFalse(detail.isVisible());
        mode.setValue(SLOW);
        assertTrue(detail.isVisible());
    }

    @Test
    public void theOptionsThemselvesAreRebuiltFromXml() throws Exception {
        Options options = build();
        options.setValue("count", 8);
        // The path names a file that is absent, so validating the rebuilt options fails on it.
        options.addExecutableFileSelectionOption("executable", "Program:", "/no/such/program");
        options.getOption("name").setDescription("what to call it");

        // Unlike valuesFromXML, this constructor rebuilds the option tree itself, with its source
        // class, defaults, bounds, descriptions and choices.
        Options rebuilt = new Options(options.toXML());

        assertEquals(OptionsTest.class, rebuilt.getSourceClass());
        Options.IntegerOption count = (Options.IntegerOption) rebuilt.getOption("count");
        assertEquals(8, (int) count.getValue());
        // The current value 8 and the default 5 are kept apart.
        assertEquals(5, (int) count.getDefaultValue());
        assertEquals(10, count.getMaximum());
        assertEquals("what to call it", rebuilt.getOption("name").getDescription());
        Options.ComboBoxOption<?> speed = (Options.ComboBoxOption<?>) rebuilt.getOption("speed");
        assertEquals(Arrays.asList(FAST, SLOW), speed.getPossibleOptionValues());
        assertEquals("Slow", speed.getPossibleOptionValues().get(1).getLabel());
        assertEquals(1.5, (Double) rebuilt.getValue("child.gap"), 0);
        assertEquals(1, rebuilt.getMultipleOptions().get(0).getValues().size());
        assertEquals("the executable must exist", "Program: must be an existing file", rebuilt.verifyOptionsAreValid());
        XMLOutputter out = new XMLOutputter();
        // The rebuilt tree writes the same XML as the original.
        assertEquals(out.outputString(options.toXML()), out.outputString(rebuilt.toXML()));
    }
}
