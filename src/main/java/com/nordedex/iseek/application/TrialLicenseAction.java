/*
 * Supplies the buttons for a license dialog: one to activate an existing license, one to request a
 * trial when LicenseSettings reports a trial is available, and a close button. The two
 * registration buttons share RegistrationDialogAction, which notifies the license-changed listener
 * and starts LicenseActivation with a TrialRegistrationCallback. That callback later asks
 * handleDialog whether the dialog should be disposed.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.LicenseSettings;
import com.nordedex.iseek.license.registration.LicenseActivation;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * Gives the user options to activate an existing license or request a trial.
 */
public abstract class TrialLicenseAction extends DialogActionProvider {
    
    private final Dialogs.DialogAction requestTrialAction;
    private final Dialogs.DialogAction activateAction;
    private final Dialogs.DialogAction[] buttons;

    /**
     * Trial availability is read once here, so the button set is fixed for this instance. Close
     * label examples: showRestrictedButton true with a trial available gives "Trial Later"; true
     * without a trial gives "Run in " plus License.restrictedName(true) plus " Mode"; false gives
     * "Cancel".
     */
    public TrialLicenseAction(final SimpleListener licenseChangedListener, final boolean showRestrictedButton) {
        requestTrialAction = new TrialRequestAction(licenseChangedListener);
        requestTrialAction.setTooltip(
                "<html>Start a free 14 day trial.<br>After your trial, you won't lose any data but  features will be " +
                        License.restrictedName(false) + ". To continue using " + Geneious.getName() + " you will then need to buy a license.</html>");
        boolean isTrialAvailable = LicenseSettings.isTrialAvailable();

        activateAction = new ActivateLicenseAction(licenseChangedListener);
        String closeOptionText =  showRestrictedButton ? (isTrialAvailable ? "Trial Later" : "Run in " + License.restrictedName(true) + " Mode") : "Cancel";
        Dialogs.DialogAction closeAction = new Dialogs.DialogAction(closeOptionText) {

            // Notifies the listener and then returns isApplicable(dialog), the same test that the
            // registration buttons apply later through handleDialog.
            @Override
            public boolean performed(GDialog dialog) {
                licenseChangedListener.objectChanged();
                return TrialLicenseAction.this.isApplicable(dialog);
            }
        };
        closeAction.setTooltip("<html>Use the " + License.restrictedName(false) + " version of " + Geneious.getName() + " (not all features will be enabled).<br>"+
                "The trial can be activated at any time from the Help menu.</html>");
        activateAction.setTooltip("Activate a license if you have already purchased " + Geneious.getName());

        // Activate always comes first and close always comes last; the trial button sits between
        // them only when a trial is available.
        buttons = isTrialAvailable ?
                new Dialogs.DialogAction[]{activateAction, requestTrialAction, closeAction} :
                new Dialogs.DialogAction[]{activateAction, closeAction};
    }

    abstract class RegistrationDialogAction extends Dialogs.DialogAction {
        private final SimpleListener licenseChangedListener;

        public RegistrationDialogAction(String name, SimpleListener licenseChangedListener) {
            super(name);
            this.licenseChangedListener = licenseChangedListener;
        }

        protected abstract String getRegistrationMessage(Component parent);

        protected abstract List<RegistrationTypeOptionValue> getRegistrationTypes();

        /**
         * Always returns false, and the dialog is handled later by TrialRegistrationCallback once
         * activation reports a result. The registration message is built before activate is
         * called, so any side effect of getRegistrationMessage happens first.
         */
        @Override
        public boolean performed(GDialog dialog) {
            licenseChangedListener.objectChanged();
            LicenseActivation.activate(dialog, getRegistrationMessage(dialog), getRegistrationTypes(), new TrialRegistrationCallback(this, dialog), null, null);
            return false;
        }

        /**
         * Called by TrialRegistrationCallback on the event dispatch thread after a registration; a
         * true result makes the callback dispose of the dialog.
         */
        protected boolean handleDialog(GDialog dialog) {
            return TrialLicenseAction.this.isApplicable(dialog);
        }
    }

    private class ActivateLicenseAction extends RegistrationDialogAction {

        ActivateLicenseAction(SimpleListener licenseChangedListener) {
            super("Activate a License", licenseChangedListener);
        }

        @Override
        protected String getRegistrationMessage(Component parent) {
            return null;
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return RegistrationTypeOptionValue.getRegistrationTypes(true);
        }
    }

    private class TrialRequestAction extends RegistrationDialogAction {

        public TrialRequestAction(SimpleListener licenseChangedListener) {
            super("Request Trial", licenseChangedListener);
        }

        /**
         * Opens the registration page in the browser as a side effect each time the button is
         * pressed, then returns the HTML prompt linking to the same URL.
         */
        @Override
        protected String getRegistrationMessage(Component parent) {
            final String registerUrl = LicenseSettings.getRegistrationUrl();
            SystemUtilities.openUrl(toUrl(registerUrl), parent);
            return "<html><a href=\"" + registerUrl + "\">Register online</a> for a trial and we'll email you a license to paste in below:</html>";
        }

        @Override
        protected List<RegistrationTypeOptionValue> getRegistrationTypes() {
            return Collections.singletonList(RegistrationTypeOptionValue.LICENSE_KEY);
        }

        /**
         * A malformed registration URL becomes a RuntimeException, so pressing the trial button
         * then fails before LicenseActivation.activate is reached.
         */
        private URL toUrl(String registerUrl) {
            URL url = null;
            try {
                url = new URL(registerUrl);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            return url;
        }
    }

    @Override
    public Dialogs.DialogAction[] getButtons() {
        return buttons;
    }

    @Override
    public Dialogs.DialogAction getDefaultButton() {
        // Re-reads trial availability on every call instead of using the value the constructor
        // captured.
        return LicenseSettings.isTrialAvailable() ? requestTrialAction : activateAction;
    }

}
