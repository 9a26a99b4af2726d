package com.nordedex.iseek.license.registration;

import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.BuildFlags;
import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.FlexNetLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseExceptionMessages;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {
    public LicenseKeyRegistrationValue() {
        super("key", "Use license key", null);
    }

    /**
     * Lets RegistrationTypeOptionValue.getPreferred preselect this option when the preferred
     * licensing method is either of these two.
     */
    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    private static void showExtraContentWarning(String correctValue, RegistrationOptions options) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID.<br>" +
                "<br><b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received." +
                "<br><br>" + correctValue + "</html>",
                "Extra Content in Activation Dialog", options.getParentWindow(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * The keys contain no spaces because getLicenseKey strips all whitespace before matching, so a
     * pasted "Activation ID:" arrives as "ActivationID:". Singular and plural keys never match
     * each other, because in the singular key the colon follows the word directly; for example,
     * "ActivationIDs:" does not contain "ActivationID:".
     */
    private static final Map<String, String> HINTS = MapUtilities.merge(
            MapUtilities.mapOf("RegistrationNumber:", "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
            MapUtilities.mapOf("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
            MapUtilities.mapOf("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
            MapUtilities.mapOf("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\"."));

    @Override
    RegistrationResult register(RegistrationOptions options, String feature, String featureName) {
        if(hasExtraContent(options)) {
            return RegistrationResult.DidntRegister;
        }
        String key = options.getLicenseKey();
        // The prefix test is case-sensitive and runs on the whitespace-stripped key. The old key
        // is read before activation, so it still names the license that the new one replaces.
        if(key.startsWith("G") || key.startsWith("H") || key.startsWith("I")) {
            String oldKey = GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense();
            boolean result = LicenseActivation.tryActivate(key,
                    options.getLicenseeName());
            // The old license is returned only when the new activation succeeded, an old non-trial
            // single-user key existed, and Activation.confirmReleaseOldLicense returns true.
            if(result && oldKey != null && Activation.confirmReleaseOldLicense()) {
                ProgressFrame frame = new ProgressFrame("Releasing License", "Releasing license");
                frame.setIndeterminateProgress();
                Activation.returnLicenses(Collections.singletonList(oldKey), false, true);
                frame.setComplete();
            }
            return result ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
        }
        return activateFlexnetLicense(options, feature, featureName);
    }

    /**
     * Tests each HINTS key in turn as a substring; the first match shows its hint and stops the
     * loop, so at most one warning appears.
     */
    private static boolean hasExtraContent(RegistrationOptions options) {
        String key = options.getLicenseKey();
        for (String extraContent : HINTS.keySet()) {
            if(key.contains(extraContent)) {
                showExtraContentWarning(HINTS.get(extraContent), options);
                return true;
            }
        }
        return false;
    }

    private static RegistrationResult activateFlexnetLicense(RegistrationOptions options, String feature, String featureName) {
        // The frame cannot be cancelled. It is completed just before the final report dialog and
        // again in the finally block, so it also closes on early returns and exceptions.
        ProgressFrame frame = new ProgressFrame("Activating FLEXnet license", "", 0, false, options.getParentWindow());
        frame.setCancelable(false);

        frame.setMessage("Activating license");
        frame.setIndeterminateProgress();
        try {
            String activationId = options.getLicenseKey();
            List<String> customNames = new ArrayList<String>();
            // The main application feature is requested only when no non-trial single-user license
            // is currently activated; otherwise customNames is passed empty.
            if (GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() == null) {
                customNames.add(ApplicationActivationType.publisherActivation.featureName);
            }
            Activation.ActivationResult result = Activation.activate(activationId, customNames, frame.getWindow());
            Map<String, String> results = new HashMap<String, String>();
            // A null result returns without any dialog from this method.
            if (result == null) {
                return RegistrationResult.DidntRegister;
            }
            if (result.licenses.isEmpty()) {
                Dialogs.showMessageDialog("Although Geneious reported successful activation, nothing was found in Trusted Storage; please use the Support button in the Geneious toolbar to contact us" +
                        "\nActivation ID: " + activationId + "\n", "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return RegistrationResult.DidntRegister;
            }

            // When the licensing service was installed during this activation and needs a restart,
            // nothing is loaded. The main feature only records the preferred method, and other
            // features get their license type set but are neither loaded nor added to results.
            boolean installedFLEXnet = result.installState == InstallFlexnetAction.FlexNetInstalled.ItIsNowButRestartRequired;

            for (String customName : result.licenses) {
                // The main feature is recorded as most recently activated. When loading is
                // possible, its load error, or null on success, goes into results under its
                // feature name.
                if (customName.equals(ApplicationActivationType.publisherActivation.featureName)) {
                    Activation.setMostRecentlyActivated(activationId);
                    if (installedFLEXnet) {
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                    } else {
                        String error = loadLicenseActivationMessage(frame, activationId);
                        results.put(customName, error);
                    }
                } else {
                    // The license type is set even when loading is skipped for the restart case.
                    PluginLicenseManager.setLicenseType(customName, PluginLicenseManager.PluginLicenseType.flexNetLocal);
                    if (installedFLEXnet) {
                        continue;
                    }

                    boolean success = PluginLicenseManager.loadLicense(customName);
                    if (!success) {
                        // An empty string marks a failed load with no reason; when several
                        // features are listed, the report shows it as "Failed to load license".
                        results.put(customName, "");
                    } else {
                        results.put(customName, null);
                    }
                }
            }

            // Trial activation IDs also record the current ultra version in LicenseSettings.
            if (FlexNetLicense.isTrial(activationId)) {
                LicenseSettings.setTrialUltraVersion(ProductInfo.getCurrentUltraVersion());
            }

            if (installedFLEXnet) {
                Dialogs.showMessageDialog("<html><b>License activated successfully.</b><br><br>" +
                        "Because the licensing service was just installed, you will need to restart " + Geneious.getName() + " to use the license.</html>", "Restart Required");
                return RegistrationResult.RegisteredButRestartRequired;
            } else {
                // A true result from reportActivationResult becomes Registered. The results map is
                // read only here, never in the restart path.
                frame.setComplete();
                return reportActivationResult(results, feature, featureName) ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
            }
        } finally {
            frame.setComplete();
        }
    }

    /**
     * Checks, in order, that license information exists, that it has not expired and that its
     * ultra version is current, and returns the first failure's text without trying to load. Only
     * when all three pass is the local license loaded; a null return means it loaded and the local
     * method is now preferred. An InvalidLicenseException from reading the information is rethrown
     * unchecked.
     */
    private static String loadLicenseActivationMessage(ProgressFrame frame, String activationId) {
        try {
            LicenseInformation information = LicenseExceptionMessages.getLicenseInformation();
            if (information == null) {
                return "Although Geneious reported successful activation, no Geneious license was found in Trusted Storage; please use the Support button in the Geneious toolbar to contact us" +
                        "\nActivation ID: " + activationId + "\n";
            } else if (isExpired(information)) {
                return "You cannot use this license because it has expired.";
            } else if (isUltraVersionTooOld(information)) {
                return information.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            }
            frame.setMessage("Loading license");
            String error;
            try {
                error = getLocalLicenseError();
            } catch (IllegalStateException e) {
                throw new IllegalStateException("Could not obtain data for license " + activationId, e);
            }
            if (error == null) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            }
            return error;
        } catch (InvalidLicenseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null expiry date counts as never expiring.
     */
    private static boolean isExpired(LicenseInformation information) {
        return information.getExpiryDate() != null && information.getExpiryDate().before(new Date());
    }

    /**
     * An ultra version of -1 never fails this check, and no license fails it when the build flag
     * skips the check. Example: license version 5 with current version 6 is too old, while 6 with
     * 6 passes.
     */
    private static boolean isUltraVersionTooOld(LicenseInformation information) {
        return information.getUltraVersion() != -1 && !BuildFlags.isUltraVersionCheckSkipped() && information.getUltraVersion() < ProductInfo.getCurrentUltraVersion();
    }

    // returns null when the local license was obtained, otherwise the reason it could not be
    private static String getLocalLicenseError() {
        try {
            return GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(ApplicationActivationType.publisherActivation) ? null : "Invalid license";
        } catch (InvalidLicenseException e) {
            // For failures caused by a FlexlmException, only the text before the first "(" of its
            // basic message is kept, so "No such feature (details)" becomes "No such feature ".
            if (e.getCause() instanceof FlexlmException) {
                String message = ((FlexlmException) e.getCause()).getBasicMessage();
                return message.substring(0, message.indexOf("("));
            } else {
                return e.getMessage();
            }
        }
    }

    /**
     * allHaveLoaded stays true only when every value is null. hadErrors becomes true when any
     * value is null or non-empty, so it stays false only for an empty map or a map holding nothing
     * but empty strings. That case shows no dialog and returns true for an empty map and false
     * otherwise.
     */
    private static boolean reportActivationResult(Map<String, String> results, String feature, String featureName) {
        boolean allHaveLoaded = true;
        boolean hadErrors = false;
        for (Map.Entry<String, String> stringStringEntry : results.entrySet()) {
            if (stringStringEntry.getValue() != null) {
                allHaveLoaded = false;
            }
            if (stringStringEntry.getValue() == null || stringStringEntry.getValue().length() > 0) {
                hadErrors = true;
            }
        }
        if (hadErrors) {
            // With one entry, a non-null value is its error and is shown. Otherwise the license
            // loaded, and the dialog depends on whether it matches the requested feature and
            // whether that feature is installed; only the last case returns true. Example: a map
            // of the main feature to null, with feature null and the feature installed, shows the
            // success message.
            if (results.size() == 1) {
                String message = results.values().iterator().next();
                String product = results.keySet().iterator().next();
                String displayName = getDisplayName(product);
                if (message != null) {
                    Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                    return false;
                } else if (feature != null && !feature.equals(product)) {
                    Dialogs.showMessageDialog("<html><b>" + featureName + " has not been activated.</b><br><br>" +
                            "This license activated " + displayName + " instead.</html>",
                            "Wrong License Activated");
                    return false;
                } else if (!isFeatureInstalled(product)) {
                    Dialogs.showMessageDialog("<html><b>This license has activated a feature which is not currently installed: " + displayName + ".</b><br><br>" +
                            "You may need to install the associated plugin using Tools / Plugins from the menu.</html>",
                            "License Activated");
                    return false;
                } else {
                    if (ProductInfo.getProductName().equals(displayName)) {
                        message = LicenseActivation.successMessage("activation of " + displayName);
                    } else {
                        message = displayName + " has been successfully activated.";
                    }

                    Dialogs.showMessageDialog(message, "License Activated");
                    return true;
                }
            } else {
                StringBuilder message = new StringBuilder("<html>");
                if (!allHaveLoaded) {
                    message.append("<b>Your package license was activated but there were problems loading it:</b><br><br>");
                } else if (feature != null && !results.containsKey(feature)) {
                    message.append("<b>Your package license was activated successfully but it doesn't include access to ").append(featureName).append(".</b><br><br>" +
                            "These are the features enabled by this license:<br><br>");
                    allHaveLoaded = false;
                } else {
                    message.append("<b>Your package license was activated successfully, enabling the following features:</b><br><br>");
                }
                // Writes one line per feature. A feature that is not installed is flagged first,
                // otherwise any error is appended, with an empty value shown as "Failed to load
                // license"; a loaded feature shows only its name.
                for (Map.Entry<String, String> stringStringEntry : results.entrySet()) {
                    message.append(getDisplayName(stringStringEntry.getKey()));
                    if (!isFeatureInstalled(stringStringEntry.getKey())) {
                        message.append(" (Not installed)");
                    } else if (stringStringEntry.getValue() != null) {
                        String error = stringStringEntry.getValue().length() == 0 ? "Failed to load license" : stringStringEntry.getValue();
                        message.append(": ").append(error);
                    }
                    message.append("<br>");
                }
                message.append("</html>");
                Dialogs.showMessageDialog(message.toString(), "Package License Activated");
            }

            return allHaveLoaded;
        } else {
            return allHaveLoaded;
        }
    }

    /**
     * Searches Activation.getActivationTypes linearly for an exact featureName match.
     */
    private static boolean isFeatureInstalled(String typeName) {
        boolean result = false;
        for (ActivationType activationType : Activation.getActivationTypes()) {
            if (activationType.featureName.equals(typeName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only the main application feature gets a fixed display name; plugin features are shown by
     * their raw feature name.
     */
    private static String getDisplayName(String typeName) {
        return typeName.equals(ApplicationActivationType.publisherActivation.featureName) ? "Geneious" : typeName;
    }

}
