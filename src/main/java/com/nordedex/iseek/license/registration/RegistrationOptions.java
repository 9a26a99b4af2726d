/*
 * Builds the registration form and reads back its values. A radio group for choosing the
 * registration type is created only when more than one type is offered. Each type's fields are
 * added only when that type is in the list, and they are attached as dependents of its radio
 * choice. verifyOptionsAreValid checks the fields of the selected type, and the package-private
 * getters normalize input before the register implementations use it.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.FlexNetQueue;
import com.sassafras.ksapi;

import java.awt.Component;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

public class RegistrationOptions extends Options {
    /**
     * Null when only one registration type is offered; getSelectedType then falls back to that
     * sole entry.
     */
    private final RadioOption<RegistrationTypeOptionValue> typeOption;
    /**
     * These fields are null when their registration type is absent, so the matching getters may be
     * called only when that type was passed to the constructor.
     */
    private final StringOption licenseeName;
    private final MultipleLineStringOption licenseKey;
    private final StringOption portOption;
    private final StringOption serverOption;
    private Component parentComponent;
    private final List<RegistrationTypeOptionValue> registrationTypes;

    RegistrationOptions(Component parentComponent, String introHtml, List<RegistrationTypeOptionValue> registrationTypes) {
        this.parentComponent = parentComponent;
        this.registrationTypes = registrationTypes;
        if(introHtml != null) {
            addCustomComponent(GTextPane.createHtmlPane(introHtml));
        }
        if (registrationTypes.size() > 1) {
            typeOption = addRadioOption("type", "", (List<RegistrationTypeOptionValue>)registrationTypes, registrationTypes.get(0), Alignment.VERTICAL_ALIGN);
            // Replaces the initial selection of the first entry with the type that matches the
            // preferred licensing method.
            typeOption.setValue(RegistrationTypeOptionValue.getPreferred());
        } else {
            typeOption = null;
        }
        if(registrationTypes.contains(RegistrationTypeOptionValue.LICENSE_KEY)) {
            licenseeName = addStringOption("licensee", "Licensee name: ", "");
            licenseKey = addMultipleLineStringOption("key", "License Key:", "", 5, true);
            licenseKey.setValue("");
            if(typeOption != null) {
                typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, licenseeName, true);
                typeOption.addDependent(RegistrationTypeOptionValue.LICENSE_KEY, licenseKey, true);
            }
        } else {
            licenseeName = null;
            licenseKey = null;
        }
        if(registrationTypes.contains(RegistrationTypeOptionValue.SERVER)) {
            beginAlignHorizontally("", false);
            serverOption = addStringOption("server", "Server: ", "");
            portOption = addStringOption("port", "Port: ", "");
            // Server and port start from the values FlexNetQueue currently holds.
            serverOption.setValue(FlexNetQueue.getServerName());
            portOption.setValue(FlexNetQueue.getServerPort());
            endAlignHorizontally();
            if(typeOption != null) {
                typeOption.addDependent(RegistrationTypeOptionValue.SERVER, serverOption, true);
                typeOption.addDependent(RegistrationTypeOptionValue.SERVER, portOption, true);
            }
        } else {
            serverOption = null;
            portOption = null;
        }
    }

    public JComponent getJComponent() {
        return parentComponent instanceof JComponent ? (JComponent) parentComponent : null;
    }

    public Window getParentWindow() {
        Component parent;
        if(parentComponent instanceof JComponent) {
            // A JComponent is resolved to the parent of its root pane, which is returned only if
            // it is a Window; otherwise the method returns null.
            parent = ((JComponent)parentComponent).getRootPane().getParent();
        } else if(parentComponent instanceof Window) {
            parent = parentComponent;
        } else {
            parent = null;
        }
        return parent instanceof Window ? (Window)parent : null;
    }

    public RegistrationTypeOptionValue getSelectedType() {
        return typeOption == null ? registrationTypes.get(0) : typeOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returns the first problem found as a message, or null when the selected type's fields
        // are acceptable. Any type that is neither the license key type nor the key-server type is
        // validated as the server type.
        if(getSelectedType() == RegistrationTypeOptionValue.LICENSE_KEY) {
            if(isEmpty(licenseeName)) {
                return "Licensee name cannot be empty";
            }
            if(isEmpty(licenseKey)) {
                return "Key cannot be empty";
            }
        }
        else if (getSelectedType().getName().equals(SassafrasRegistrationValue.NAME)) {
            // A nonzero result from KeyInitLib is treated as the client not being installed; on a
            // 64-bit Linux VM the message also mentions a 32-bit install.
            if( ksapi.KeyInitLib() != 0) {
                String msg = "KeyClient is not installed on this computer";
                if(SystemUtilities.is64BitVM() && SystemUtilities.isLinux()) {
                    msg += " or 32-bit KeyClient is installed on 64-bit system";
                }
                return msg;
            }
        }
        else {
            if(isEmpty(serverOption)) {
                return "Server name cannot be empty";
            }
            if(!isValidPort(getPort())) {
                return "Port must be an integer between 0 and 65535";                
            }
        }
        return null;
    }

    /**
     * Accepts 0 to 65535 inclusive: "8080" passes, while "65536" and "-1" fail. " 80" also fails,
     * because parseInt does not trim and getPort passes the raw text.
     */
    public static boolean isValidPort(String portAsString) {
        try {
            int i = Integer.parseInt(portAsString);
            if(i < 0 || i > 65535) {
                return false;
            }
        } catch (NumberFormatException e1) {
            return false;
        }
        return true;
    }


    String getLicenseeName() {
        return licenseeName.getValue().trim();
    }

    String getLicenseKey() {
        // Removes every whitespace character, including those inside the key, so a key split over
        // several lines is joined back together; the HINTS matching depends on this.
        return licenseKey.getValue().replaceAll("\\s", "");
    }

    String getPort() {
        return portOption.getValue();
    }

    String getServer() {
        return serverOption.getValue().trim();
    }

    /**
     * Compares the raw value with the empty string, before the trimming that the getters apply.
     */
    private static boolean isEmpty(Option option) {
        return "".equals(option.getValue());
    }
}
