/*
 * Tests the program-wide licence state after the licence implementation is installed once for the
 * class. The tests check the restricted default, check that key entry and each outside activation
 * path fail, and check key parsing. They also step a LicenseContext through active,
 * user-deactivated, forced-deactivated and expired states, using hand-built keyed licences. The
 * last test checks that LicenseMerger.chooseBest picks the usable licence and handles null inputs.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.iseek.application.LicenseImplementationInstaller;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * With no licence the program starts with the restricted licence, and no way of activating one gets past
 * the outside licence services (which always refuse here).
 */
public class LicenseStartTest {

    @BeforeClass
    public static void installLicenseImplementation() {
        // Every test reads the static licence state this installs, so it runs once before any
        // test.
        LicenseImplementationInstaller.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
    }

    @Test
    public void withoutALicenseTheRestrictedLicenseIsInUse() {
        assertFalse(License.isProVersion());
        assertFalse(License.isCommercialUser());
        assertEquals(LicensingMethod.Geneious, GeneiousLicenseImplementation.currentLicensingMethod());
        assertEquals(LicenseStatus.NoLicense, GeneiousLicenseImplementation.getCurrentProStatus());
        // The description is passed as the failure message, so a failing run shows the text that
        // did not match.
        assertTrue(GeneiousLicenseImplementation.getLicenseDescription(), GeneiousLicenseImplementation.getLicenseDescription().startsWith(License.restrictedName(true)));
        License.PluginLicense pluginLicense = new License.PluginLicense("somePlugin", "Some plugin", 1, 0);
        // Registering a plugin licence does not make it active while no licence backs it.
        PluginLicenseManager.register(pluginLicense, true);
        assertFalse(License.isPluginLicenseActive(null, pluginLicense, true));
    }

    @Test
    public void everyActivationPathIsRefused() throws Exception {
        try {
            GeneiousLicenseImplementation.license.applyKey("G1234-5678-9ABC", "Someone");
            fail("a key was accepted");
        } catch (InvalidLicenseException expected) {
        }
        // The key-server switch, local activation and server activation each report failure:
        // false, or NotQueuing for the server queue.
        assertFalse(GeneiousLicenseImplementation.switchToSassafrasLicenseIfPossible(KeyServerConnector.NotificationLevel.Polling));
        assertFalse(GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(ApplicationActivationType.publisherActivation));
        // A server address is set so the server path actually runs its check rather than stopping
        // for want of a server.
        FlexNetQueue.setServer("localhost", "27000");
        assertEquals(FlexNetQueue.QueuingState.NotQueuing, GeneiousLicenseImplementation.tryToGetFlexNetServerLicense(true));
        assertFalse(PluginLicenseManager.loadLicense("somePlugin"));
        // After every refused path, the program still runs the restricted licence.
        assertFalse(License.isProVersion());
        assertEquals(LicenseStatus.NoLicense, GeneiousLicenseImplementation.getCurrentProStatus());
    }

    @Test
    public void keysAreReadOnlyWhenTheKeyCheckConfirmsThem() throws Exception {
        // A key-shaped string and free text both fail parsing with InvalidLicenseException.
        for (String key : new String[]{"G1234-5678-9ABC", "not a key"}) {
            try {
                LicenseWithKey.parseLicense(key, "Someone");
                fail(key + " was accepted");
            } catch (InvalidLicenseException expected) {
            }
        }
        // An empty key is not an error; it yields a free licence with no key.
        LicenseInformation noKey = LicenseWithKey.parseLicense("", "Someone");
        assertFalse(noKey.hasKey());
        assertEquals(FreeLicenseType.FREE, noKey.getLicenseType());
    }

    /** A licence with a key, for the state rules (no such licence can be obtained in this build). */
    private static LicenseInformation keyedLicense(final Date start, final Date expiry) {
        // Overriding the package-private methods works only because this test shares the licence
        // package.
        return new LicenseInformation() {
            public String getLicenseeName() { return "Someone"; }
            public String getKey() { return "K"; }
            public LicenseType getLicenseType() { return ConcreteLicenseType.ACADEMIC; }
            public boolean hasKey() { return true; }
            public int getUltraVersion() { return -1; }
            boolean hasLicensee() { return true; }
            List<String> getSerializableFields() { return Collections.emptyList(); }
            Date getIssueDate() { return start; }
            public Date getStartDate() { return start; }
            public Date getExpiryDate() { return expiry; }
        };
    }

    @Test
    public void aLicenseGivesFeaturesOnlyWhileItIsUsable() {
        // One day in milliseconds: 24 × 60 × 60 × 1000.
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // The licence started a day ago and expires in a day, so it is Active and grants pro
        // features.
        LicenseContext current = new LicenseContext(new LicenseSource2(), keyedLicense(new Date(now - day), new Date(now + day)));
        assertEquals(LicenseStatus.Active, current.getStatus());
        assertTrue(current.isProVersion());
        // true shows that the user may switch a usable licence off.
        assertTrue(current.setActive(false));
        assertEquals(LicenseStatus.UserDeactivated, current.getStatus());
        assertFalse(current.isProVersion());
        // The licence is switched back on first, so ForcedDeactivated below can only come from
        // restrictLicense.
        current.setActive(true);
        current.restrictLicense();
        assertEquals(LicenseStatus.ForcedDeactivated, current.getStatus());
        // After a forced deactivation, the user cannot switch the licence back on.
        assertFalse(current.setActive(true));

        // Two unusable cases: a licence that expired yesterday, and one that starts tomorrow with
        // no expiry; both report Expired.
        for (LicenseInformation unusable : Arrays.asList(keyedLicense(new Date(now - 2 * day), new Date(now - day)), keyedLicense(new Date(now + day), null))) {
            LicenseContext context = new LicenseContext(new LicenseSource2(), unusable);
            assertEquals(LicenseStatus.Expired, context.getStatus());
            assertFalse(context.isValid());
            assertFalse(context.isProVersion());
        }
    }

    @Test
    public void theBetterLicenseIsChosen() {
        long now = System.currentTimeMillis();
        LicenseContext restricted = LicenseContext.createDefault();
        // With no start date and an expiry 1,000,000 ms ahead, the keyed licence is usable.
        LicenseContext usable = new LicenseContext(new LicenseSource2(), keyedLicense(null, new Date(now + 1000000)));
        assertSame(usable, LicenseMerger.chooseBest(restricted, usable));
        // When one side is null, the other is returned as is.
        assertSame(restricted, LicenseMerger.chooseBest(restricted, null));
        assertNull(LicenseMerger.chooseBest(null, null));
    }
}
