/*
 * Checks which release ReleaseListParser offers from a release list read line by line. Before each
 * test the installed version is set to 6.0.0, and the parser's overrides pin a 64-bit Linux
 * install with a bundled JRE. After each test the property is cleared and all three overrides go
 * back to null.
 */
package com.nordedex.iseek.application.versioncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nordedex.utilities.Utils;

public class ReleaseListParserTest {

    @Before
    public void linux64WithJre() {
        System.setProperty("iseek.version", "6.0.0");
        ReleaseListParser.platformOverride = Utils.Platform.Linux;
        ReleaseListParser.is64BitOverride = true;
        ReleaseListParser.jreOverride = true;
    }

    @After
    public void restore() {
        System.clearProperty("iseek.version");
        ReleaseListParser.platformOverride = null;
        ReleaseListParser.is64BitOverride = null;
        ReleaseListParser.jreOverride = null;
    }

    /**
     * Joins the lines with newlines and loads them through a reader; includeBeta decides whether
     * beta lines count, and the last argument is always true here.
     */
    private static ReleaseListParser parse(boolean includeBeta, String... lines) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(line).append('\n');
        return ReleaseListParser.loadInstance(new BufferedReader(new StringReader(text.toString())), includeBeta, true);
    }

    /** Only a release newer than the installed one for this platform is offered, the newest one; betas only when asked for. */
    @Test
    public void offersNewestReleaseOfNewerMajorForThisPlatform() throws Exception {
        // Each line starts with a major version and a kind; the landing line gives a URL, while
        // release and beta lines give a version and an installer file name.
        String[] list = {
                "7 landing http://downloads.example/7",
                "5 release 5.6.0 Geneious_linux64_5_6_0_with_jre.sh",
                "6 release 6.0.0 Geneious_linux64_6_0_0_with_jre.sh",
                "7 release 7.0.1 Geneious_linux64_7_0_1_with_jre.sh",
                "7 release 7.0.2 Geneious_win64_7_0_2_with_jre.exe",
                "7 release 7.0.0 Geneious_linux64_7_0_0_with_jre.sh",
                "8 beta 8.0.0 Geneious_linux64_8_0_0_with_jre.sh"};

        ReleaseListParser parser = parse(false, list);
        // Only major 7 is left: 5 and 6 are not newer than 6.0.0, 8 is a beta, and 7.0.2 is a
        // Windows installer. Of 7.0.0 and 7.0.1 the newer, 7.0.1, wins even though it comes first.
        assertEquals(1, parser.getReleases().size());
        assertEquals("7.0.1", parser.getRelease("7").version);
        assertEquals("http://downloads.example/7", parser.getLandingUrl("7"));
        assertNull("the installed release is not an upgrade", parser.getRelease("6"));
        assertNull("an older major is not an upgrade", parser.getRelease("5"));

        // With betas included, major 8 is offered as 8.0.0.
        assertEquals("8.0.0", parse(true, list).getRelease("8").version);
        // A list holding only the installed release offers nothing.
        assertTrue("nothing newer: no updates", parse(true, "6 release 6.0.0 Geneious_linux64_6_0_0_with_jre.sh").isEmpty());
    }
}
