/*
 * Defines the combo-box choices for which operating systems a wrapper plugin runs on. Each of the
 * four fixed values carries a list of platforms, which is written to XML as child "platform"
 * elements holding enum constant names and read back the same way. forPlatforms maps a list back
 * to one of the fixed values by list equality, so element order matters. addComboBox registers all
 * four choices under the option name "platform".
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

@SuppressWarnings("UnusedDeclaration")
class PlatformOptionValue extends Options.OptionValue {
    public static final PlatformOptionValue windowsOnly = new PlatformOptionValue("windowsOnly", "Windows only", Collections.singletonList(Utils.Platform.Windows));
    public static final PlatformOptionValue macOnly = new PlatformOptionValue("macosOnly", "MacOS only", Collections.singletonList(Utils.Platform.MacOS));
    public static final PlatformOptionValue linuxOnly = new PlatformOptionValue("linuxOnly", "Linux only", Collections.singletonList(Utils.Platform.Linux));
    /**
     * The order here is Windows, MacOS, Linux, and forPlatforms compares lists with equals, so
     * only a list in exactly this order maps to allPlatforms.
     */
    public static final PlatformOptionValue allPlatforms = new PlatformOptionValue("allPlatforms", "All Platforms", Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux));
    
    /**
     * This list is also the candidate set that forPlatforms searches, in this order.
     */
    public static final List<PlatformOptionValue> allOptions = Arrays.asList(allPlatforms, windowsOnly, macOnly, linuxOnly);
    private final List<Utils.Platform> platforms;

    protected PlatformOptionValue(Element optionValElement) throws XMLSerializationException {
        super(optionValElement);
        platforms = new ArrayList<Utils.Platform>();
        // Each child's text must be exactly a constant name such as "Linux", because valueOf
        // throws for any other text.
        for (Element pe : (List<Element>) optionValElement.getChildren("platform")) {
            platforms.add(Utils.Platform.valueOf(pe.getText()));
        }
    }

    public PlatformOptionValue(String name, String label, List<Utils.Platform> platforms) {
        super(name, label);
        // The list is stored as given rather than copied; for the four constants it is fixed-size,
        // coming from singletonList or Arrays.asList.
        this.platforms = platforms;
    }

    @Override
    public Element toXML() {
        Element toReturn = super.toXML();
        for (Utils.Platform p : platforms) {
            toReturn.addContent(new Element("platform").setText(p.name()));
        }
        return toReturn;
    }

    public List<Utils.Platform> getPlatforms() {
        return platforms;
    }

    public static PlatformOptionValue forPlatforms(List<Utils.Platform> platforms) {
        for (PlatformOptionValue checkCombo : allOptions) {
            // List equality is element-wise and ordered, so [Linux] matches linuxOnly, while
            // [MacOS, Windows] matches nothing and falls through to the exception.
            if(checkCombo.getPlatforms().equals(platforms)) {
                return checkCombo;
            }
        }
        throw new IllegalArgumentException("No option value for this combination of platforms: " + platforms);
    }

    public static Options.ComboBoxOption<PlatformOptionValue> addComboBox(Options options, PlatformOptionValue defaultCombo) {
        //noinspection unchecked
        return options.addComboBoxOption("platform", "Available on platforms: ", allOptions, defaultCombo);
    }
}
