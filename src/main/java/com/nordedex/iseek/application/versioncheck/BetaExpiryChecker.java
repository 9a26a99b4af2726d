/*
 * Decides whether a pre-release build must warn about or enforce its own expiry. checkExpiry first
 * treats a build more than two months past its build date as expired. It then downloads a
 * properties file that maps version strings to dates, and counts a beta as expiring two weeks
 * after its listed date. Before that day it shows a warning; after it, a Quit dialog that exits
 * the JVM unless tests are running. If the license is judged too old for this release, the message
 * adds a downgrade option and upgrade links.
 */
package com.nordedex.iseek.application.versioncheck;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

public class BetaExpiryChecker {
    private final String downloadUrl;

    public BetaExpiryChecker() {
        this("http://downloads.example/assets/installers/app/FullVersionRelease.txt");
    }

    BetaExpiryChecker(String url) {
        this.downloadUrl = url;
    }

    public void checkExpiry() {
        // testOverride or the build-info test flag skips both checks entirely;
        // TestGeneious.isRunningTest below is a separate flag that instead forces the build-age
        // check to run.
        if(StartupCheckThread.isRunningTest()) {
            return;
        }

        // The build-age check passes no release date, so isLicenseOlderThan falls back to
        // comparing the license's major version; whenever handleExpiredBeta returns, execution
        // continues to the remote check.
        if (ProductInfo.isPreRelease() || TestGeneious.isRunningTest()) {
            if (isBuildStale()) {
                // the default implementation exits unless we're running tests
                handleExpiredBeta(isLicenseOlderThan(null));
            }
        }

        Date betaDate = null, releaseDate = null;
        boolean hadProblems = false;
        try {
            Properties props = fetchProperties();

            betaDate = parseDate(props.getProperty(ProductInfo.getVersion()));
            // The release date is keyed by the major version plus ".0", so major 11 looks up
            // "11.0"; a missing key yields null rather than an error.
            releaseDate = parseDate(props.getProperty("" + ProductInfo.getMajorVersion() + ".0"));
        } catch (IOException e) {
            hadProblems = true;
        } catch (ParseException e) {
            hadProblems = true;
        }

        // Network failures, timeouts and malformed dates all end the check without any dialog.
        if (hadProblems) {
            // fail quietly
            return;
        }

        // A version not listed in the file has no beta expiry.
        if (betaDate == null) {
            return;
        }

        // add 2 weeks
        Date expiryDate = plusTwoWeeks(betaDate);
        boolean oldLicense = isLicenseOlderThan(releaseDate);
        // For example, a beta dated 20 days ago expired 6 days ago and quits, while one dated 10
        // days ago gets a warning naming the day 4 days from now.
        if (expiryDate.before(new Date())) { // beta expired
            showExpiredAndQuit(oldLicense);
        } else { // warn in advance
            showDialog(
                    "<b>This beta version of " + ProductInfo.getProductName() + " will expire on " +
                            new SimpleDateFormat("dd MMM yyyy").format(expiryDate) + ".</b><br><br>" +
                            buildDownloadMessage(oldLicense),
                    "Full Release Available",
                    "OK",
                    Dialogs.DialogIcon.WARNING);

        }
    }

    private void showExpiredAndQuit(boolean oldLicense) {
        showDialog(
                "<b>This beta version of " + ProductInfo.getProductName() + " has expired</b><br><br>" +
                        buildDownloadMessage(oldLicense),
                "Beta Expired",
                "Quit",
                Dialogs.DialogIcon.WARNING);
        // Under tests showDialog displays nothing and the process keeps running.
        if(!TestGeneious.isRunningTest()) {
            System.exit(0);
        }
    }

    /**
     * Overridable so the dialog content can be captured; nothing is displayed while tests run.
     */
    protected void showDialog(String htmlMessage, String title, String buttonLabel, Dialogs.DialogIcon icon) {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new String[]{buttonLabel},
                title,
                null,
                icon);

        if(!TestGeneious.isRunningTest()) {
            Dialogs.showDialog(dialogOptions, htmlMessage);
        }
    }

    protected void handleExpiredBeta(boolean oldLicense) {
        showExpiredAndQuit(oldLicense);
    }

    /**
     * Stale means more than two calendar months since the build date; an unreadable build date
     * also counts as stale.
     */
    protected boolean isBuildStale() {
        try {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(BuildInfo.getBuildDate());
            cal.add(Calendar.MONTH, 2);
            return cal.getTime().getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            // if we can't parse it, it's pretty much as good as stale
            return true;
        }
    }

    private static String buildDownloadMessage(boolean oldLicense) {
        String message = "Please <a href=\"http://downloads.example/download\">download the full release of " + ProductInfo.getReleaseName() + "</a>";
        if (oldLicense) {
            message += " or downgrade." +
                    "<br><br>Your license does not support " + ProductInfo.getReleaseName() + " but you can " +
                    "get a free trial or <a href=\"" + ProductInfo.Links.getPurchaseUrl() + "\">purchase an upgrade</a>.";
        } else {
            message += ".";
        }
        return message;
    }

    /**
     * A perpetual license whose upgrade eligibility ended before the release date counts as old;
     * otherwise, or with no release date, license major 10 against product major 11 is old, and -1
     * (no version) never is.
     */
    private static boolean isLicenseOlderThan(Date releaseDate) {
        if (releaseDate != null) {
            Date oldEnough = GeneiousLicenseImplementation.getUpgradeEligibilityExpiryIfOldPerpetual();
            if (oldEnough != null) {
                return oldEnough.before(releaseDate);
            }
        }

        int licenseVersion = GeneiousLicenseImplementation.getUltraVersion();
        return (licenseVersion != -1) && (licenseVersion < ProductInfo.getMajorVersion());
    }


    private static Date plusTwoWeeks(Date d) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        cal.add(Calendar.DAY_OF_YEAR, 14);
        return cal.getTime();
    }


    private static Date parseDate(String s) throws ParseException {
        // Null passes through so a missing property differs from a malformed one, which throws
        // ParseException.
        if (s == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy.MM.dd").parse(s);
    }

    private Properties fetchProperties() throws IOException {
        Properties p = new Properties();

        URL url = buildUrl();

        URLConnection conn = url.openConnection();
        // Five-second connect and read limits keep a slow server from stalling start-up; caching
        // is off so the current file is read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);

        p.load(conn.getInputStream());
        return p;
    }

    private URL buildUrl() throws MalformedURLException {
        return new URL(downloadUrl);
    }

}
