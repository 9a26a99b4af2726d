package com.nordedex.utilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VersionUtilitiesTest {
    @Test
    public void comparesPartsNumericallyWithMissingPartsAsZero() {
        assertTrue(VersionUtilities.compareVersions("9.10.0", "9.9.3") > 0);
        assertEquals(0, VersionUtilities.compareVersions("6", "6.0.0"));
        assertTrue(VersionUtilities.compareVersions("6.0.1", "6") > 0);
    }

    @Test
    public void preReleaseAndUnknownVersionsComeFirst() {
        assertTrue(VersionUtilities.compareVersions("9.0b1", "9.0") < 0);
        assertTrue(VersionUtilities.compareVersions(null, "1.0") < 0);
        assertTrue(VersionUtilities.compareVersions("1.0", null) > 0);
    }

    @Test
    public void dataAndMajorVersionsCompareOnlyTheFirstPart() {
        assertEquals(0, VersionUtilities.compareDataVersions("9.1.0", "9.0.5"));
        assertTrue(VersionUtilities.compareDataVersions("8.1", "9.0.0") < 0);
        assertTrue(VersionUtilities.compareMajorVersion(10, "9.5") > 0);
    }
}
