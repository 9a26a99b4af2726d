/*
 * Registers against a floating license server. register reads the server and port from the options
 * and may return early based on the current licensing method. Otherwise it asks the license
 * implementation to check out or queue for a server license and maps the resulting queuing state
 * to a RegistrationResult. When a plugin is being activated (motd not null), checkServerHasLicense
 * also requires the server to hold that plugin's license.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.FlexNetQueue;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseExceptionMessages;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;

import java.util.Arrays;
import java.util.List;

public class ServerRegistrationValue extends RegistrationTypeOptionValue {

    public ServerRegistrationValue() {
        super("flexnet", "Use floating license server", "Select this option if your organisation has purchased floating licenses");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // The licensing methods this registration type covers: a server license, queueing or
        // waiting for one, and a borrowed one.
        return Arrays.asList(LicensingMethod.Flexnet_server, LicensingMethod.Geneious_queueing_for_flexnet, LicensingMethod.Geneious_waiting_for_flexnet, LicensingMethod.Flexnet_borrowed);
    }

    @Override
    RegistrationResult register(RegistrationOptions options, String motd, String productName) {
        String server = options.getServer();
        String port = options.getPort();
        LicensingMethod currentMethod = GeneiousLicenseImplementation.currentLicensingMethod();

        // Early exits apply only when not queuing for this server and port. With an active server
        // license only the plugin check remains. With a queueing method the user is told and
        // RegisteredButQueued is returned without a new request.
        if (!FlexNetQueue.isQueuingFor(server, port)) {
            if (currentMethod == LicensingMethod.Flexnet_server) {
                if (!checkServerHasLicense(motd, productName)) return RegistrationResult.DidntRegister;
                return RegistrationResult.Registered;
            }
            if (currentMethod == LicensingMethod.Geneious_queueing_for_flexnet) {
                Dialogs.showMessageDialog("You are already queuing for a license from this server", "Already Queuing");
                return RegistrationResult.RegisteredButQueued;
            }
        }

        // Default failure text, replaced by the exception's message when the attempt throws.
        String message = "<html><b>Server does not exist or " + ProductInfo.getProductName() + " license not found on the server.</b><br><br>" +
                "If you are trying to activate a plugin, a " + ProductInfo.getProductName() + " license must also be available on the license server.</html>";

        FlexNetQueue.QueuingState state;
        try {
            state = GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(false);
        } catch (InvalidLicenseException e) {
            message = LicenseExceptionMessages.messageFor(e);
            // A thrown attempt is treated as NotQueuing, so it ends in the error dialog below
            // unless the plugin check fails first.
            state = FlexNetQueue.QueuingState.NotQueuing;
        }
        // The plugin check runs before the state is examined, so a missing plugin license returns
        // DidntRegister even after a server license was checked out.
        if (!checkServerHasLicense(motd, productName)) return RegistrationResult.DidntRegister;

        if (state == FlexNetQueue.QueuingState.CheckedOut) {
            String purchaseMessage = LicenseActivation.getPurchaseMessage();
            Dialogs.showMessageDialog("License obtained from FLEXnet server. " + (purchaseMessage == null ? "" : purchaseMessage),
                    "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return RegistrationResult.Registered;
        } else if (state == FlexNetQueue.QueuingState.Queuing) {
            return RegistrationResult.RegisteredButQueued;
        } else {
            Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
            return RegistrationResult.DidntRegister;
        }
    }

    /**
     * A null motd means there is no plugin to check, so the result is true. Otherwise the plugin
     * is switched to the server license type before asking whether it is licensed.
     */
    private boolean checkServerHasLicense(String motd, String productName) {
        if (motd != null) {
            PluginLicenseManager.setLicenseType(motd, PluginLicenseManager.PluginLicenseType.flexNetServer);
            if (!PluginLicenseManager.hasLicense(motd)) {
                Dialogs.showMessageDialog("You are connected to the license server but it doesn't have a license for " + productName + ".");
                return false;
            }
        }
        return true;
    }
}
