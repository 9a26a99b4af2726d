/*
 * Builds the panel of licenses the user can release and turns the chosen ones into a single
 * release job. create gathers candidates from the current licensing method, an old-style
 * concurrent registration, activated non-trial personal licenses and plugin activations. Expired
 * personal licenses go into a separate list that is released without a checkbox. getWhatToRelease
 * merges that list with the checked boxes into a CompositeRelease, which releases each part and
 * collects successes and failures. A ReleasableLicense reporting isReleasable true is one whose
 * successful release also changes the preferred licensing method and reloads licensing.
 */
package com.nordedex.iseek.application;

import com.nordedex.activation.EntryQuery;
import com.nordedex.activation.EntryQuery.Entry;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.ReleasableLicense.ReleaseResult;
import com.nordedex.iseek.license.ActivatedLicense;
import com.nordedex.iseek.license.FlexNetLicense;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Vertical list of checkboxes, one for each license that needs the user's choice.
 */
class ReleaseList extends JPanel {

    /**
     * Only the Sassafras and FlexNet server methods add a candidate for the current licensing
     * method; any other method adds none here.
     */
    static ReleaseList create() {
        List<ReleasableLicense> licensesToReleaseAfterAsking = new ArrayList<ReleasableLicense>();
        List<ReleasableLicense> licensesToReleaseWithoutEvenAsking = new ArrayList<ReleasableLicense>();
        LicensingMethod method = GeneiousLicenseImplementation.currentLicensingMethod();
        if(method == LicensingMethod.Sassafras) {
            licensesToReleaseAfterAsking.add(new SassafrasRelease());
        } else if(method == LicensingMethod.Flexnet_server) {
            licensesToReleaseAfterAsking.add(new FlexNetServerRelease());
        }
        if(GeneiousLicenseImplementation.oldStyleConcurrentRegistered()) {
            licensesToReleaseAfterAsking.add(new OldStyleConcurrentRelease());
        }
        for(Entry entry : Activation.getActivatedEntries(ApplicationActivationType.publisherActivation)) {
            if(FlexNetLicense.isTrial(entry.getLicenseKey())) continue; // lets keep trial

            if(!Activation.isMostRecentlyActivated(entry.getLicenseKey())) {
                continue; //no longer used
            }
            ActivatedLicense activatedLicense;
            // Entries that fail to parse as an ActivatedLicense are left out of both lists.
            try {
                activatedLicense = new ActivatedLicense(entry);
            } catch (InvalidLicenseException e) {
                continue;
            }

            PersonalLicenseRelease personalLicenseRelease = new PersonalLicenseRelease(entry, activatedLicense);
            // A license with no expiry date, or one expiring now or later, needs the user's
            // choice, while one whose expiry is already past is released without asking. For
            // example, an expiry date of yesterday puts the license in the second list.
            if(activatedLicense.getExpiryDate() == null || !activatedLicense.getExpiryDate().before(new Date())) {
                licensesToReleaseAfterAsking.add(personalLicenseRelease);
            }
            else {
                licensesToReleaseWithoutEvenAsking.add(personalLicenseRelease);
            }
        }
        // Plugin activations are always offered as checkboxes, after the application licenses.
        licensesToReleaseAfterAsking.addAll(getPluginReleasables());
        return new ReleaseList(licensesToReleaseAfterAsking, licensesToReleaseWithoutEvenAsking);
    }

    /**
     * Queries activation entries whose feature name is not an application product name and makes
     * one release per entry. The name comes from the installed plugin license when there is one.
     * Otherwise it is cut from the entry attributes between the leading NAME= and the first
     * semicolon, so attributes of NAME=Foo;X=1 give Foo. That path needs the attributes to start
     * with NAME= and to contain a semicolon.
     */
    private static List<PluginLicenseRelease> getPluginReleasables() {
        List<PluginLicenseRelease> result = new ArrayList<PluginLicenseRelease>();
        for(Entry entry : Activation.queryEntries(new EntryQuery() {
            @Override
            protected boolean inRelevantFulfillment(Entry fulfillment) {
                return !ApplicationActivationType.getProductNames().contains(fulfillment.getFeatureName());
            }
        })) {
            License.PluginLicense pluginLicense = PluginLicenseManager.getPluginLicense(entry.getLicenseKey());
            boolean hasLicense = pluginLicense != null;
            result.add(new PluginLicenseRelease(entry, hasLicense ? pluginLicense.getName() : entry.getAttributes().substring("NAME=".length(), entry.getAttributes().indexOf(";")), hasLicense));
        }
        return result;
    }

    private final List<ReleasableCheckbox> checkboxes = new ArrayList<ReleasableCheckbox>();
    /**
     * Released together with the checked boxes on every release, without ever being shown in the
     * panel.
     */
    private final List<ReleasableLicense> licensesToReleaseWithoutEvenAsking;

    private ReleaseList(List<ReleasableLicense> licensesToReleaseAfterAsking, List<ReleasableLicense> licensesToReleaseWithoutEvenAsking) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for(ReleasableLicense r : licensesToReleaseAfterAsking) {
            ReleasableCheckbox checkbox = new ReleasableCheckbox(r);
            checkboxes.add(checkbox);
            add(checkbox);
        }
        this.licensesToReleaseWithoutEvenAsking = licensesToReleaseWithoutEvenAsking;
    }

    ReleasableLicense getWhatToRelease() {
        return new CompositeRelease(getLicensesToRelease());
    }

    /**
     * Counts the same list getWhatToRelease would release, rebuilt from the current checkbox
     * states.
     */
    int getReleaseCount() {
        return getLicensesToRelease().size();
    }

    /**
     * Builds a fresh list on each call, starting from the unasked licenses. With exactly one
     * checkbox, its license is included whether or not the box is ticked; with two or more, only
     * the ticked ones are. With no checkboxes the result holds just the unasked licenses.
     */
    private List<ReleasableLicense> getLicensesToRelease() {
        List<ReleasableLicense> licensesToRelease = new ArrayList<ReleasableLicense>(licensesToReleaseWithoutEvenAsking);
        if(checkboxes.size() == 1) {
            licensesToRelease.add(checkboxes.get(0).releasable);
        }
        else {
            for(ReleasableCheckbox checkbox : checkboxes) {
                if(checkbox.isSelected()) {
                    licensesToRelease.add(checkbox.releasable);
                }
            }
        }
        return licensesToRelease;
    }

    private static class ReleasableCheckbox extends GCheckBox {
        private final ReleasableLicense releasable;

        ReleasableCheckbox(ReleasableLicense releasable) {
            this.releasable = releasable;
            setText(releasable.getDescription());
        }
    }

    private static String getLicenseDescription() {
        return stripHtmlTags(GeneiousLicenseImplementation.getLicenseDescription());
    }

    private static String stripHtmlTags(String d) {
        return d.replace("<br>", ". ").replace("<b>", "").replace("</b>", "");
    }

    int checkboxCount() {
        return checkboxes.size();
    }

    /**
     * Releasing moves the preferred method to local FlexNet and reloads, and it always reports
     * success.
     */
    private static class SassafrasRelease implements ReleasableLicense {
        private final String description;

        private SassafrasRelease() {
            // Captured once at construction, so later license reloads don't change the checkbox
            // text.
            this.description = getLicenseDescription();
        }

        public ReleaseResult release() {
            LicensingMethod.setPreferredLicensingMethodDoNotSetEverSet(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseResult(Collections.<ReleasableLicense>singletonList(this), Collections.<ReleasableLicense>emptyList());
        }

        @Override
        public boolean isReleasable() {
            return true;
        }

        @Override
        public String getWarning() {
            return null;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * isReleasable is always false here, so CompositeRelease releases plugin licenses before any
     * reloading release, and ActivationRelease never reloads for them.
     */
    private static class PluginLicenseRelease extends ActivationRelease {

        private final String licenseName;
        private final boolean hasPluginLicense;

        PluginLicenseRelease(Entry fulfillment,
                             String licenseName, boolean hasPluginLicense)
        {
            super(fulfillment , licenseName + " license", fulfillment.getLicenseKey());

            this.licenseName = licenseName;
            this.hasPluginLicense = hasPluginLicense;
        }

        @Override
        public String getWarning() {
            return null; //default to nothing.
        }

        /**
         * The installed plugin license is removed only after the activation release succeeded, and
         * only if one was found when the list was built.
         */
        public ReleaseResult release() {
            ReleaseResult releaseResult = super.release();
            if(hasPluginLicense && releaseResult.isSuccessful()) {
                PluginLicenseManager.removePluginLicense(licenseName);
            }
            return releaseResult;
        }

        @Override
        public boolean isReleasable() {
            return false;
        }
    }

    private static class OldStyleConcurrentRelease implements ReleasableLicense {
        private final LicenseInformation oldStyleInfo;

        OldStyleConcurrentRelease() {
            this.oldStyleInfo = GeneiousLicenseImplementation.getOldStyleConcurrentInfoEvenIfNotInUse();
        }

        /**
         * clearOldStyleConcurrent returns a Boolean, and a null result counts as failure.
         */
        public ReleaseResult release() {
            Boolean success = GeneiousLicenseImplementation.clearOldStyleConcurrent();
            if(success != null && success) {
                if(isReleasable()) { //is releasable as in, if it is currently taking precedence and therefore needs to do a full reload.
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                    GeneiousLicenseImplementation.reload(false);
                }
                return new ReleaseResult(Collections.<ReleasableLicense>singletonList(this), Collections.<ReleasableLicense>emptyList());
            }
            return new ReleaseResult(Collections.<ReleasableLicense>emptyList(), Collections.<ReleasableLicense>singletonList(this));
        }

        public String getWarning() {
            return null;
        }

        @Override
        public boolean isReleasable() {
            return GeneiousLicenseImplementation.isOldStyleConcurrent();
        }

        public String getDescription() {
            // Drops the trailing license note, which the assert expects to be there, then appends
            // the last six characters of the key; a key ending ABC123 gives Key ends with ABC123.
            // A key shorter than six characters makes substring throw.
            String genericDescription = LicenseDialogs.getLicenseDescription(oldStyleInfo, oldStyleInfo.isExpiredAt(new Date()), true);
            assert genericDescription.endsWith(LicenseDialogs.licenseNote);
            String withoutNote = genericDescription.substring(0, genericDescription.length()-LicenseDialogs.licenseNote.length());
            String key = oldStyleInfo.getKey();
            return stripHtmlTags(withoutNote)+". Key ends with "+key.substring(key.length()-6);
        }
    }

    private static class FlexNetServerRelease implements ReleasableLicense {
        private final String description;

        private FlexNetServerRelease() {
            this.description = getLicenseDescription();
        }

        /**
         * On failure nothing else changes; on success the preferred method becomes local FlexNet
         * and licensing reloads.
         */
        public ReleaseResult release() {
            boolean success = GeneiousLicenseImplementation.releaseFlexNetServerLicense();
            if(!success) {
                return new ReleaseResult(Collections.<ReleasableLicense>emptyList(), Collections.<ReleasableLicense>singletonList(this));
            }
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
            GeneiousLicenseImplementation.reload(false);
            return new ReleaseResult(Collections.<ReleasableLicense>singletonList(this), Collections.<ReleasableLicense>emptyList());
        }

        @Override
        public boolean isReleasable() {
            return true;
        }

        @Override
        public String getWarning() {
            return null;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Shared release for licenses held as activation entries: it releases the single fulfillment
     * through Activation.
     */
    private static abstract class ActivationRelease implements ReleasableLicense {
        private final Entry fulfillment;
        private final String title;
        private final String key;

        public ActivationRelease(Entry fulfillment, String title, String activationKey) {
            this.fulfillment = fulfillment;
            this.title = title;
            this.key = activationKey;
        }

        public ReleaseResult release() {
            // releaseLicenses returns failure messages. Joined with no separator, any non-empty
            // text means failure, and it is shown to the user before this license is reported as
            // failed.
            String failures = StringUtilities.join("", Activation.releaseLicenses(Collections.singletonList(fulfillment)));
            if (!failures.isEmpty()) {
                Dialogs.showMessageDialog(failures, "Release Failed");
                return new ReleaseResult(Collections.<ReleasableLicense>emptyList(), Collections.<ReleasableLicense>singletonList(this));
            }
            // Only releases that report isReleasable switch back to the Geneious method and
            // reload.
            if(isReleasable()) {
                LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
                GeneiousLicenseImplementation.reload(false);
            }
            return new ReleaseResult(Collections.<ReleasableLicense>singletonList(this), Collections.<ReleasableLicense>emptyList());
        }

        public String getDescription() {
            String title = this.title;
            // With dashes, the suffix starts at the last dash, so AB-CD-EF gives Key ends with
            // -EF; without a dash the whole key follows a colon.
            if(key.contains("-")) {
                title += ". Key ends with "+key.substring(key.lastIndexOf("-"));
            }
            else {
                title += ": "+key;
            }
            return title;
        }
    }

    private static class PersonalLicenseRelease extends ActivationRelease {
        final boolean isActiveSingleUser;

        public PersonalLicenseRelease(Entry fulfillment, ActivatedLicense activatedLicense) {
            super(fulfillment, stripHtmlTags(LicenseDialogs.getLicenseDescription(activatedLicense, activatedLicense.isExpiredAt(new Date()), true)), activatedLicense.getKey());
            // True only when this entry's key is the currently activated, non-trial single-user
            // key, which makes it the reloading release within CompositeRelease.
            this.isActiveSingleUser = fulfillment.getLicenseKey().equals(GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense());
        }

        @Override
        public String getWarning() {
            return "Personal licenses can only be released twice every six months.";
        }

        @Override
        public boolean isReleasable() {
            return isActiveSingleUser;
        }
    }

    private static class CompositeRelease implements ReleasableLicense {
        private final List<ReleasableLicense> releasables;

        public CompositeRelease(List<ReleasableLicense> releasables) {
            this.releasables = releasables;
        }

        /**
         * The first member reporting isReleasable is held back. Members reporting false are
         * released in list order, and the held-back one is released last, so any license reload it
         * triggers runs after the others. Each released member lands in success or failed
         * according to its own result.
         */
        public ReleaseResult release() {
            ReleasableLicense releasable = null;
            for(ReleasableLicense r : releasables) {
                if(r.isReleasable()) {
                    releasable = r;
                    break;
                }
            }
            List<ReleasableLicense> success = new ArrayList<ReleasableLicense>();
            List<ReleasableLicense> failed = new ArrayList<ReleasableLicense>();
            for(ReleasableLicense r : releasables) {
                if(r.isReleasable()) {
                    continue;
                }
                ReleaseResult result = r.release();
                if(result.isSuccessful()) {
                    success.add(r);
                }
                else {
                    failed.add(r);
                }
            }
            if(releasable != null) {
                ReleaseResult result = releasable.release();
                if(result.isSuccessful()) {
                    success.add(releasable);
                }
                else {
                    failed.add(releasable);
                }
            }

            return new ReleaseResult(success, failed);
        }

        /**
         * Collects distinct non-null warnings in a set, so two personal licenses produce their
         * shared warning once. The join order follows HashSet iteration, and the method returns
         * null when no member warns.
         */
        public String getWarning() {
            Set<String> warnings = new HashSet<String>();
            for(ReleasableLicense r : releasables) {
                String warning = r.getWarning();
                if(warning != null) {
                    warnings.add(warning);
                }
            }
            if(warnings.isEmpty()) {
                return null;
            }
            return StringUtilities.join("\n", warnings);
        }

        @Override
        public boolean isReleasable() {
            // A composite has no single answer; callers must ask its members instead.
            throw new UnsupportedOperationException("Do not call this on composite!");
        }

        public String getDescription() {
            return getDescriptionList("\n", releasables);
        }
    }

    /**
     * Joins the members' descriptions with the separator. Lists.transform gives a lazy view, so
     * each description is read at join time.
     */
    protected static String getDescriptionList(String separator, List<ReleasableLicense> releases) {
        return StringUtilities.join(separator, Lists.transform(releases, new Function<ReleasableLicense, String>() {
            public String apply(ReleasableLicense input) {
                return input.getDescription();
            }
        }));
    }
}
