/*
 * Builds the HTML text and shows the dialogs that report license state: a nag for a missing
 * license, an expired trial or license, a license not usable yet, tampering, and an expired
 * borrowed license. It also builds short and long license summaries for display.
 * handleLoadedLicense is the entry point after a license is loaded: it sets the flag read by
 * isLicenseLoaded and picks which expiry dialog to show. Many dialogs are shown on newly started
 * threads, so the caller returns at once. describeLicense and getLicenseDescription share
 * usableFromText and formatDate for their date wording.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.TrialLicenseAction;

import java.awt.Component;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class LicenseDialogs {

    /**
     * HTML fragment starting with a line break; getLicenseDescription appends it only for a
     * registered license bound to a computer that does not use a license server. It is a public,
     * non-final static, so other code can replace the text.
     */
    public static String licenseNote = "<br>This copy of " + ProductInfo.getName() + " is licensed for all users of this computer.";

    /**
     * Shows a dialog telling the user they don't have a license. Also shows the 'buy license' button.
     *
     * @param message                    The title of the dialog.
     * @param owner                      The component the dialog is shown over.
     * @param rememberMyPreferenceButton Whether to offer a "Don't show again" option.
     */
    public static void showNagDialog(final String message, Component owner, boolean rememberMyPreferenceButton) {
        // The same flag decides whether the trial action offers a remember option and which show
        // method is used below.
        DialogAction[] buttons = createNagActions(rememberMyPreferenceButton);

        final DialogOptions options = new DialogOptions(buttons, message, owner, DialogIcon.INFORMATION);


        final StringBuilder html = new StringBuilder();

        // The middle clause depends on LicenseSettings.isTrialAvailable: with no trial the text
        // sends the user to the website, and with one it offers a free trial first. Both end with
        // a link to the buy URL.
        html.append("<html>You don't have a license for ").append(ProductInfo.getLicensedProductName()).append(!LicenseSettings.isTrialAvailable() ? ". Please visit our website if you would like" : " but you can trial it for free. After that you will want").
                append(" to <a href=").append("\"").append(ProductInfo.website.getBuyUrl()).append("\"").
                append(">buy a license</a>.</html>");

        // Widens the dialog's maximum width by 50 pixels beyond its current limit.
        options.setMaxWidth(options.getMaxDimensions().width + 50);
        if (rememberMyPreferenceButton) {
            // The preference key includes the version name, so "Don't show again" only hides the
            // nag for this version name; a different version name shows it again.
            Dialogs.showDialogWithRememberMyPreference(options, html.toString(), "trialNag_" + ProductInfo.getVersionName(), "Don't show again");
        } else {
            Dialogs.showDialog(options, html.toString());
        }
    }

    /**
     * Wraps an anonymous TrialLicenseAction whose listener does nothing and whose isApplicable
     * always returns true, and returns its buttons. showNagDialog passes its own flag, while
     * showLicenseExpiredDialog always passes true.
     */
    private static DialogAction[] createNagActions(boolean rememberMyPreferenceButton) {
        return new TrialLicenseAction(new SimpleListener() {
            public void objectChanged() {
            }
        }, rememberMyPreferenceButton) {
            @Override
            protected boolean isApplicable(GDialog g) {
                return true;
            }
        }.getButtons();

    }

    /**
     * Runs on the calling thread with a null owner, unlike the threaded info dialogs below, and
     * puts the given numeric code in the text.
     */
    static void showTamperingDialog(int code) {
        Dialogs.showMessageDialog(
                ProductInfo.getName() +
                        " has detected tampering with its license system. " +
                        "Features have been " + License.restrictedName(false) + " until " + ProductInfo.getName() + " restarts. " +
                        "License error code: " + code, "License error", null, Dialogs.DialogIcon.WARNING);
    }

    /**
     * Set to true by handleLoadedLicense and never cleared in this class.
     */
    private static boolean licenseLoaded = false;

    public static boolean isLicenseLoaded() {
        return licenseLoaded;
    }

    public static void showTrialExpiredDialog() {
        showLicenseExpiredDialog("Your trial has expired",
                "<p>Your free trial has expired. </p>" +
                        "<p>If you loved it, you can continue using " + Geneious.getName() + " by purchasing a license (" + "or requesting a quote first!) at " + ProductInfo.website.formatLink(ProductInfo.website.getBuyUrl()) +
                        ".</p>");

    }

    /**
     * A 7-day trial always gets the trial-expired dialog, even during tests. Otherwise nothing is
     * shown while a test runs. Otherwise a usable date before now means expired, and any other
     * date means not usable yet. Because before is strict, a date exactly equal to now counts as
     * not usable yet.
     */
    static void handleLoadedLicense(LicenseContext foundLicense) {
        licenseLoaded = true;
        if(foundLicense.getLicenseInformation().getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS)) {
            showTrialExpiredDialog();
        }
        else if (!TestGeneious.isRunningTest()) {
            if(foundLicense.getLicenseInformation().getDateBecomesUsable().before(new Date())) {
                showLicenseExpiredDialog("Your License Has Expired", getExpiredLicenseMessage(false));
            }
            else {
                showNotUsableYetDialog(foundLicense);
            }
        }
    }

    private static void showNotUsableYetDialog(LicenseContext foundLicense) {
        showInfoDialog(getActivationMessage(foundLicense), "License Not Usable Yet");
    }

    public static String getActivationMessage(LicenseContext foundLicense) {
        // A null context gives generic start-date wording. Otherwise the usable date is written by
        // formatDate as day, full month name and year.
        return "<p>Your license has been activated, " + (foundLicense == null ? "but its start date has not yet been reached" : "but its start date is on " + formatDate(foundLicense.getLicenseInformation().getDateBecomesUsable())) + ".</p>" +
                "<p>Geneious will automatically start using your license when its start date is reached.</p>";
    }

    public static void showBorrowedLicenseExpired() {
        Dialogs.showMessageDialog("Your borrowed license has expired", "Borrowed License Expired", null, DialogIcon.INFORMATION);
    }

    public static String getExpiredLicenseMessage(boolean floating) {
        // With floating true the text begins "However, your", so it reads as a follow-on to an
        // earlier sentence.
        String beginning = floating ? "<p>However, your " : "<p>Your ";
        return beginning + " license has expired." +
                "</p><p>If you want to keep using " + ProductInfo.getName() + ", you can do so by purchasing a license (" + "or requesting a quote first!) at " + ProductInfo.website.formatLink(ProductInfo.website.getBuyUrl()) +
                ".</p>";
    }

    static void showSystemWideLicenseExpired(String systemWideLicense, String yourLicense) {
        showInfoDialog("Your personal " + yourLicense + " license has expired. " + ProductInfo.getName() + " will now begin using the system-wide " + systemWideLicense + " license registered on this computer", "License expired");
    }

    /**
     * Returns at once: the dialog is shown on a new thread and is parented to the main frame.
     */
    public static void showInfoDialog(final String message, final String title) {
        showMessageInThread(message, title, Dialogs.DialogIcon.INFORMATION);
    }

    private static void showMessageInThread(final String message, final String title, final Dialogs.DialogIcon information) {
        new Thread() {
            public void run() {
                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), information);
            }
        }.start();
    }

    /**
     * The thread name contains the whole message, HTML included.
     */
    private static void showDialogInThread(final DialogOptions options, final String message) {
        new Thread("Show dialog: " + message) {

            public void run() {
                Dialogs.showDialog(options, message, null);
            }
        }.start();
    }

    /**
     * Produces a one-line summary: the level description (possibly relabelled by
     * applyQueuedLabel), the version name and an optional " Beta". Suffixes follow in a fixed
     * order: a non-commercial note, then a date or time-left note, then an unsupported-version
     * note, then " - disabled" when licenseOk is false.
     */
    static String describeLicense(LicenseInformation info, boolean showStartDate, boolean licenseOk) {
        String licenseTypeDescription = applyQueuedLabel(info.getLicenseType().getLicenseLevelDescription());

        StringBuilder licenseText = new StringBuilder();

        if(!info.getLicenseType().isForCommercialUse()) {
            licenseText.append(" - For non-commercial use only");
        }

        Date expiryDate = info.getExpiryDate();
        if (expiryDate != null) {
            if (showStartDate) {
                // When showStartDate is set, a 7-day trial is labelled with the free level's
                // description and gets no start-date suffix.
                if(info.getLicenseType().equals(FreeLicenseType.TRIAL_7_DAYS)) {
                    licenseTypeDescription = FreeLicenseType.FREE.getLicenseLevelDescription();
                }
                else {
                    licenseText.append(usableFromText(info.getStartDate()));
                }
            } else {
                // Without showStartDate, the remaining time is shown only within 30 days
                // (2,592,000,000 ms). Math.abs lets a past expiry count too. For example, an
                // expiry 2 hours ago gives 7,200,000 ms, which is under 86,400,000, so it reads
                // "less than 1 day". An expiry 10 days ahead gives 864,000,000 ms and uses
                // formatTimeUntil instead.
                long millisPerDay = 86400000L;
                long daysLeftMillis = 30 * millisPerDay;
                long timeLeftMillis = Math.abs(expiryDate.getTime() - System.currentTimeMillis());
                if (timeLeftMillis <= daysLeftMillis) {
                    String timeLeftString = timeLeftMillis < millisPerDay ? "less than 1 day" : com.nordedex.utilities.EdtUtilities.formatTimeUntil(expiryDate, 6, 2);
                    // Trial licenses read " - X left"; all others read " - Expires in X".
                    String leftString = info.getLicenseType().isTrialLicense() ? " - " + timeLeftString + " left" : " - Expires in " + timeLeftString;
                    licenseText.append(leftString);
                }
            }
        } else {
            // With no expiry date, a non-null message means this version is not covered. Only the
            // fixed text is shown, not the message itself.
            if (info.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false) != null) {
                licenseText.append(" - Your license does not cover this version");
            }
        }
        if (!licenseOk) {
            licenseText.append(" - disabled");
        }
        return licenseTypeDescription + " " + ProductInfo.getVersionName() + (BuildInfo.isBeta() ? " Beta" : "") + licenseText;
    }

    /**
     * Acts only while GeneiousLicenseImplementation.isQueueing is true. It then replaces every
     * occurrence of License.restrictedName(true) with "License Queued". Otherwise the input is
     * returned unchanged.
     */
    public static String applyQueuedLabel(String licenseTypeDescription) {
        if(GeneiousLicenseImplementation.isQueueing() && licenseTypeDescription.contains(License.restrictedName(true))) {
            licenseTypeDescription = licenseTypeDescription.replace(License.restrictedName(true), "License Queued");
        }
        return licenseTypeDescription;
    }

    /**
     * Longer HTML form of describeLicense that starts from info.getDescription(). Its usable-from
     * text uses getDateBecomesUsable rather than getStartDate, and it gives an absolute expiry
     * date instead of time left. The unsupported-version message is looked up only when
     * getUltraVersion is not -1, and it is shown in bold. Licensee lines come last.
     */
    public static String getLicenseDescription(LicenseInformation info, boolean showStartDate, boolean licenseOk) {
        String text = info.getDescription();

        int ultraVersion = info.getUltraVersion();
        Date expiryDate = info.getExpiryDate();
        if (expiryDate != null) {
            if (showStartDate) {
                text += usableFromText(info.getDateBecomesUsable());
            } else {
                String expiryString = formatDate(expiryDate);
                // A purchased license reads " subscription - expires <date>"; any other reads " -
                // expires <date>".
                text += (info.isPurchased() ? " subscription" : "") + " - expires " + expiryString;
            }
        } else {
            if (ultraVersion != -1) {
                String licenseUnavailablePurelyBecauseOfTheUltraVersionMessage = info.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
                if (licenseUnavailablePurelyBecauseOfTheUltraVersionMessage != null) {
                    text += "<br><b>" + licenseUnavailablePurelyBecauseOfTheUltraVersionMessage + ".</b>";
                }
            }
        }
        if (!licenseOk) {
            text += " disabled";
        }
        if (info.hasLicensee()) {
            text += "<br>Registered to <b>" + info.getLicenseeName() + "</b>";
            if(!info.isUsingLicenseServer() && info.isLicensedToAComputerNotAUser()) {
                text += licenseNote;
            }
        }
        return text;
    }

    /**
     * Returns "usable from" only for a date strictly in the future. A date at or before now gives
     * " - expired", so a past start date is shown as expired.
     */
    private static String usableFromText(Date usable) {
        if (usable.after(new Date())) {
            String date = formatDate(usable);
            return " - usable from " + date;
        }
        return " - expired";
    }

    /**
     * The pattern gives a two-digit day, the full month name and a four-digit year, in the default
     * locale.
     */
    private static String formatDate(Date expiry) {
        return new SimpleDateFormat("dd MMMM yyyy").format(expiry);
    }

    /**
     * Defers the work to the Swing event thread, where it builds an OK-only dialog and a checkbox
     * and hands both to KeyServerStartThread. The checkbox is always created, but it is passed as
     * the third argument only when includeKeyserverOption is true, and null otherwise.
     */
    public static void showDialogLater(final String message, final String title, final boolean includeKeyserverOption) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final DialogOptions options = new DialogOptions(Dialogs.OK_ONLY, title);
                final JCheckBox checkBox = new JCheckBox("Do not try to connect to KeyServer on startup");
                final JCheckBox keyServerCheckBox = includeKeyserverOption ? checkBox : null;
                new KeyServerStartThread(message, options, keyServerCheckBox, checkBox).start();
            }
        });
    }

    /**
     * The outer thread calls makeSureInitialized before building the dialog, and
     * showDialogInThread then shows it on yet another thread. The added closing paragraph says
     * features stay restricted unless a license is activated.
     */
    private static void showLicenseExpiredDialog(final String title, final String message) {
        new Thread("Show license expired dialog") {
            public void run() {
                GeneiousLicenseImplementation.makeSureInitialized();
                showDialogInThread(new DialogOptions(createNagActions(true), title, null, DialogIcon.INFORMATION),
                        "<html>" +
                                message +
                                "<p>If you don't activate a license " + Geneious.getName() + " will run with " + License.restrictedName(false) + " features so you can still access and export your data.</p>" +
                                "</html>");
            }
        }.start();
    }
}
