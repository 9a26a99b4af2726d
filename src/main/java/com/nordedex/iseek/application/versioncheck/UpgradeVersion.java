/*
 * Describes one release offered by the update check and turns it into a user notification. wasSeen
 * decides whether to stay quiet by comparing the release with the installed version and with the
 * last version stored in preferences. notifyAvailable builds HTML through buildMessageHtml, which
 * adds licence wording from checkLicenseValidity, and shows it in a dialog on the event thread.
 * When the user accepts the dialog, save records this version so that a later wasSeen that
 * considers preferences returns true for it. Preference keys are prefixed with mostMajorVersion,
 * so each release line keeps its own record.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.DataDirectoryLocker;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.standard.preferences.GeneralPreferences;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.utilities.VersionUtilities;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import unnamed.DebugLog;

@SuppressWarnings("LoopStatementThatDoesntLoop")
public class UpgradeVersion {
    private static final String releaseNotesUrl = "http://desktop-links.vendor.example/assets/documentation/product/release_notes.html";

    /**
     * Leading version components naming the release line, such as "11". Its dot count sets how
     * much of the installed version isNewerMajorThanInstalled compares, and it prefixes the
     * preference keys. getMostMajorVersion parses it as an int for the licence checks.
     */
    final String mostMajorVersion;

    final String version;
    final String name;
    final String folder;
    final boolean isBeta;

    UpgradeVersion(String mostMajorVersion, String version, String name, String folder, boolean isBeta) {
        this.mostMajorVersion = mostMajorVersion;
        this.version = version;
        this.name = name;
        this.folder = folder;
        this.isBeta = isBeta;
    }

    /**
     * Combined with mostMajorVersion in versionPrefKey. If this text changes, values stored under
     * the old key are no longer found, so releases already accepted would be shown again.
     */
    static final String lastVersionFoundKey = "lastVersionFound2";
    private static final String lastVersionWasBetaKey = "lastVersionWasBeta";

    /**
     * Called from showNotification only when the dialog was not dismissed with the later option.
     * Example: mostMajorVersion "11" writes the key "11_lastVersionFound2".
     */
    void save() {
        Preferences preferences = UpgradeChecker.preferences();
        preferences.put(versionPrefKey(), version);
        preferences.putBoolean(betaPrefKey(), isBeta);
    }

    private String versionPrefKey() {
        return mostMajorVersion + "_" + lastVersionFoundKey;
    }

    private String betaPrefKey() {
        return mostMajorVersion + "_" + lastVersionWasBetaKey;
    }

    public String getVersion() {
        return version;
    }

    /**
     * True means do not notify. A release whose line ranks below the installed version counts as
     * seen whatever the preferences hold. Otherwise it is seen only when considerPreference is set
     * and the stored value for its line equals version exactly. With considerPreference false, the
     * comparison is against an empty string.
     */
    boolean wasSeen(boolean considerPreference) {
        if(isNewerMajorThanInstalled()) {
            return true;
        }

        String lastSeen = "";
        if(considerPreference) {
            lastSeen = UpgradeChecker.preferences().get(versionPrefKey(), "");
        }
        if(version.equals(lastSeen)) {
            return true;
        } else {
            DebugLog.info("Last version seen was: " + lastSeen + ". This version is: " + version);
        }
        return false;
    }

    /**
     * Cuts the installed version to as many dot-separated components as mostMajorVersion has, then
     * asks VersionUtilities whether mostMajorVersion ranks lower. Example: installed "11.2.3" with
     * "11.2" gives count 1; pos starts at 2, the loop moves it to 4, and the prefix is "11.2".
     * With "11", count 0 keeps pos at 2 and the prefix is "11".
     */
    private boolean isNewerMajorThanInstalled() {
        String installed = ProductInfo.getVersion();
        // Truncate the installed version to as many components as mostMajorVersion has
        int count = CharSequenceUtilities.count('.', mostMajorVersion);
        int pos = installed.indexOf(".");
        for (int i = 0; i < count; i++) {
            if(pos == installed.length()) {
                throw new IllegalStateException("too many dots");
            }
            pos = installed.indexOf(".", pos + 1);
            // No further dot, so the whole installed version is kept: installed "11" against
            // "11.2" yields "11".
            if(pos == -1) {
                pos = installed.length();
            }
        }

        String installedMajor = installed.substring(0, pos);
        return VersionUtilities.compareVersions(mostMajorVersion, installedMajor) < 0;
    }

    /**
     * A plain string prefix test, not a comparison of components. Example: "11" matches installed
     * "11.2.3", so the result is false.
     */
    protected boolean isDifferentMajorVersion() {
        return !ProductInfo.getVersion().startsWith(mostMajorVersion);
    }

    /**
     * For the installed line the about link is dropped, so buildMessageHtml builds the download
     * variant. For any other line it builds the about-link variant.
     */
    void notifyAvailable(boolean showEvenIfVersionIsntNew, boolean confirmationIfDownloadPageOnWebsite, final String aboutUrl) throws MalformedURLException {
        final boolean showDontCheckPanel = !isDifferentMajorVersion();
        String html = buildMessageHtml(
                showDontCheckPanel ? null : aboutUrl
        );
        showNotification("New " + (isBeta ? "beta" : "") + " version of " + ProductInfo.getProductName() + " available", html, showEvenIfVersionIsntNew, confirmationIfDownloadPageOnWebsite);
    }

    /**
     * Shown on the event dispatch thread through UpgradeChecker.runOnEdt, which also receives
     * showEvenIfVersionIsntNew. save runs inside that task, and only when showUpgradeDialog
     * returns true.
     */
    protected boolean showNotification(final String title, final String message, boolean showEvenIfVersionIsntNew, final boolean confirmationIfDownloadPageOnWebsite) throws MalformedURLException {
        final AtomicBoolean ab = new AtomicBoolean();
        //noinspection ConstantConditions
        UpgradeChecker.runOnEdt(showEvenIfVersionIsntNew, new Runnable() {
            public void run() {
                if(showUpgradeDialog(title, message, confirmationIfDownloadPageOnWebsite)) {
                    save();
                }
            }
        });
        return ab.get();
    }

    /**
     * The button turns off the browser-settings flag in the stored proxy settings and saves them.
     * It then closes the dialog by disposing the window that is the parent of the button's root
     * pane.
     */
    private JComponent createDontCheckPanel() {
        JPanel southPanel = new JPanel(new FlowLayout());
        JButton button = new JButton(new AbstractAction("Don't check for updates") {
            public void actionPerformed(ActionEvent e) {
                ProxySettings proxySettings = GeneralPreferences.loadGeneralPreferences();
                proxySettings.setBrowserSettingsAllowed(false);
                GeneralPreferences.saveSettings(proxySettings);
                ((Window)((AbstractButton)e.getSource()).getRootPane().getParent()).dispose();
            }
        });
        southPanel.add(button);
        southPanel.setPreferredSize(new Dimension(button.getPreferredSize().width + 10, button.getPreferredSize().height + 10));
        return southPanel;
    }

    /**
     * Returns false only when the user picks the later option, so OK counts as acceptance. That
     * option and the panel for turning off checks appear only outside development builds, and only
     * when confirmationIfDownloadPageOnWebsite is set.
     */
    private boolean showUpgradeDialog(final String title, final String message, final boolean confirmationIfDownloadPageOnWebsite) {
        String someCancelString = "Tell me again later";
        boolean showCancel = !ProductInfo.isDevelopmentBuild() && confirmationIfDownloadPageOnWebsite;
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(showCancel ? new String[]{"OK", someCancelString} : new String[]{"OK"}, title);
        options.setMaxWidth(600);
        return !Dialogs.showDialog(options, message, showCancel ? createDontCheckPanel() : null).equals(someCancelString);
    }

    /**
     * Example: folder "beta" and name "setup.exe" append "beta/setup.exe" to the base path, while
     * folder "." appends just "setup.exe".
     */
    public String getDownloadUrl() {
        return "http://desktop-links.vendor.example/assets/installers/product/" + (folder.equals(".") ? "" : folder + "/") + name;
    }

    /**
     * With moreAboutUrl null, builds the download variant: a bug-fix note when the major.minor
     * strings match the installed one, then licence wording, install instructions and a download
     * link carrying UpgradeChecker.buildQueryString. Otherwise it links to moreAboutUrl with the
     * pro-upgrade licence wording. Both variants end with release notes, plus a beta explanation
     * for betas.
     */
    String buildMessageHtml(String moreAboutUrl) {
        final String version = this.version;
        String majorMinor = DataDirectoryLocker.getMajorMinorVersion(version);
        LicenseValidity validity = checkLicenseValidity();

        String message = "<center>" + "<h3>" +ProductInfo.getProductName() + " " + version + (isBeta ? " (beta)" : "") + " is now available!</h3>";
        if(moreAboutUrl == null) {
            if(majorMinor.equals(ProductInfo.getMajorMinorVersion())) {
                message += "<b>This is a bug fix release, we strongly recommend upgrading.</b><br><br>";
            }

            message += buildLicenseMessage(false, validity) +
                        "Download the installer below then shut down " +ProductInfo.getProductName() + " and install the new version to the same location as this version." + "<br><br>" +
                        "<a style=\"font-size:16pt\" href=\"" + getDownloadUrl() + UpgradeChecker.buildQueryString() + "\">Download " + ProductInfo.getProductName() + " " + version + "</a><br><br>";
        }
        else {
            message += buildLicenseMessage(true, validity) + "<a style=\"font-size:16pt\" href=\"" + moreAboutUrl + "\">About Geneious " + majorMinor + "</a><br><br>";
        }

        message += "<a href=\""+releaseNotesUrl+"\">Release notes</a>";
        if(isBeta) {
            message += "<br><br><b>What is a beta?</b> A version that has been made available prior to official release for the purposes of testing. " +
                    "The level of quality may not be as high as an official release so we recommend backing up all data before upgrading.";
        }
        message += "</center>";
        return message;
    }

    /**
     * Returns empty text when there is nothing to say. unsure stays silent within the installed
     * line and warns across lines. valid shows a tick, plus a website pointer in the about-link
     * variant. notValid warns, and its wording depends on whether the release is a beta.
     */
    private String buildLicenseMessage(boolean isProUpgrade, LicenseValidity validity) {
        if (validity == LicenseValidity.noComment) {
            return "";
        }
        String warningIcon = "<img src=\""+ IconUtilities.createIconUrl(StandardIcons.warning.getIcons().getIcon16())+"\"/>";
        if (validity == LicenseValidity.unsure) {
            if(getMostMajorVersion() == ProductInfo.getMostMajorVersion()) {
                return "";
            }

            return "<center>"+warningIcon+"&nbsp;<b>Your license may not be valid for the new version,</b><br>" +
                                "please contact <a href=\"mailto:sales@vendor.example\">sales</a> if you are unsure what your support package covers.</center><br>";
        }
        else if (validity == LicenseValidity.valid) {
            String checkmarkIcon = "<img src=\""+ IconUtilities.createIconUrl(IconUtilities.getIcons("tick16.png").getIcon16())+"\"/>";
            String message = "<center>" + checkmarkIcon +"&nbsp;Your license is valid for the new version.<br>";
            if(isProUpgrade) {
                message += "<br>To find out more and to download it, visit our website:";
            }
            message += "</center><br>";
            return message;
        }
        else {
            String message = "<center>" + warningIcon + "&nbsp;<b>Your license is not valid for the new version</b>,<br>";
            if(isBeta) {
                message = message + "but you can use the beta for free. When the beta period ends, you will need to buy an upgrade.";
            }
            else {
               message = message + "but you can install it and request a trial before you decide whether to buy an upgrade.";
            }
            message = message + "</center><br>";
            return message;
        }
    }

    /**
     * unsure is returned whenever an old-perpetual upgrade expiry date exists; noComment is
     * returned when the licence version is -1.
     */
    private enum LicenseValidity {
        valid,
        notValid,
        noComment,
        unsure
    }

    /**
     * The order matters. A licence version of -1 gives noComment even when an expiry exists, and
     * any expiry gives unsure before the numbers are compared. Example: licence 10 against
     * mostMajorVersion "11" is notValid, and licence 11 is valid.
     */
    private LicenseValidity checkLicenseValidity() {
        Date oldPerpetualsUsableUpgradeExpiry = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
        int licenseVersion = GeneiousLicenseImplementation.getUltraVersion();
        if(licenseVersion == -1) {
            return LicenseValidity.noComment;
        }
        if(oldPerpetualsUsableUpgradeExpiry != null) {
            return LicenseValidity.unsure;
        }
        if(licenseVersion >= getMostMajorVersion()) {
            return LicenseValidity.valid;
        }
        else {
            return LicenseValidity.notValid;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a dotted value such as "11.2", so the
     * licence paths need a whole number here.
     */
    private int getMostMajorVersion() {
        return Integer.parseInt(mostMajorVersion);
    }

    /**
     * All five fields take part, matching hashCode. mostMajorVersion is dereferenced directly, so
     * it must not be null; the other strings may be.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpgradeVersion that = (UpgradeVersion) o;

        if (isBeta != that.isBeta) return false;
        if (!mostMajorVersion.equals(that.mostMajorVersion)) return false;
        if (folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mostMajorVersion.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (isBeta ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpgradeVersion{" +
                "mostMajorOfVersions=" + mostMajorVersion +
                ", version='" + version + '\'' +
                ", name='" + name + '\'' +
                ", folder='" + folder + '\'' +
                ", isBeta=" + isBeta +
                '}';
    }
}
