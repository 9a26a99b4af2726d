/*
 * Tests reading, parsing and rewriting VM options. A config location ties a file to a line or
 * plist format, and parseOptions turns text into a list of options for a given format, rejecting
 * malformed text with ParsingFailedException. VmOptionsUtils reads and writes a single option
 * through a codec such as maxHeapCodec, in megabytes. substituteOptions lays the options from the
 * file over the launcher's own options.
 */
package com.nordedex.iseek.application.vmoptions;

import com.nordedex.utilities.parsing.ParsingFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Reading, changing and writing the VM options file.
 */
public class VmOptionsTest {
    /**
     * Each test gets a fresh folder, and the folder is deleted afterwards, so options files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void maxHeapIsChangedInTheOptionsFileAndReadBack() throws Exception {
        File file = folder.newFile("app.vmoptions");
        Files.write(file.toPath(), "-Xmx1000M\n-Dsome.prop=\"a b\"\n-XX:+UseG1GC\n".getBytes(StandardCharsets.UTF_8));
        VmOptionsConfigLocation location = new VmOptionsConfigLocation(VmOptionsConfigLocation.LocationType.USER_CONFIG_FILE, new VmOptionsConfigLocation.LineFormat(false), file);

        // Only the -Xmx line is rewritten, as 2048 megabytes with an M suffix; the quoted property
        // and the GC flag are kept as written.
        VmOptionsUtils.setOptionAt(location, VmOptionsUtils.maxHeapCodec, 2048);

        // The options are read back from the file, so the assertion covers what actually reached
        // disk.
        List<String> options = location.readOptions();
        assertEquals(Arrays.asList("-Xmx2048M", "-Dsome.prop=\"a b\"", "-XX:+UseG1GC"), options);
        assertEquals(Integer.valueOf(2048), VmOptionsUtils.getOption(options, VmOptionsUtils.maxHeapCodec));
    }

    @Test
    public void optionsFileOverridesTheLaunchersOwnOptions() {
        // Trace: -Xmx64m becomes -Xmx2g in place, -Xss1m stays, some.prop takes the new value, the
        // library paths join old then new inside one pair of quotes, -ea is not doubled, and
        // -Dextra=1, which only the file has, is appended last.
        List<String> merged = VmOptionsUtils.substituteOptions(
                Arrays.asList("-Xmx64m", "-Xss1m", "-Dsome.prop=old", "-Djava.library.path=/a", "-ea"),
                Arrays.asList("-Xmx2g", "-Dsome.prop=new", "-Djava.library.path=\"/b\"", "-ea", "-Dextra=1"));
        assertEquals(Arrays.asList("-Xmx2g", "-Xss1m", "-Dsome.prop=new", "-Djava.library.path=\"/a" + File.pathSeparator + "/b\"", "-ea", "-Dextra=1"), merged);
    }

    @Test
    public void lineFormatSkipsBlankLinesAndAcceptsCrLf() throws Exception {
        // Both the leading empty line and the empty CRLF line are dropped, and \r\n ends a line
        // like \n.
        List<String> options = VmOptionsConfigLocation.parseOptions("\n-Xmx512m\r\n\r\n-Xss2m", new VmOptionsConfigLocation.LineFormat(true));
        assertEquals(Arrays.asList("-Xmx512m", "-Xss2m"), options);
    }

    @Test
    public void unquotedPathsAndHyphenatedValuesAreRead() throws Exception {
        List<String> options = VmOptionsConfigLocation.parseOptions("-Xmx1g\n-Djava.io.tmpdir=/var/tmp\n-Dfile.encoding=UTF-8\n", new VmOptionsConfigLocation.LineFormat(false));
        assertEquals(Arrays.asList("-Xmx1g", "-Djava.io.tmpdir=/var/tmp", "-Dfile.encoding=UTF-8"), options);
    }

    @Test
    public void plistFormatReadsOnlyTheArchitecturesString() throws Exception {
        String plist = "<key>VMOptions.i386</key><string>-Xmx1g</string><key>VMOptions.x86_64</key><string>-Xmx2g  -Xss2m</string>";
        // Only the x86_64 string is read, and the run of two spaces splits it into two options.
        assertEquals(Arrays.asList("-Xmx2g", "-Xss2m"), VmOptionsConfigLocation.parseOptions(plist, new VmOptionsConfigLocation.PlistFormat(true)));
    }

    @Test
    public void malformedOptionsAreReported() throws Exception {
        // The three cases are a line without a leading hyphen, an unclosed quote, and a lone
        // carriage return used as a line break.
        for (String text : new String[]{"Xmx1g", "-Dx=\"unterminated", "-Xmx1g\r-Xss2m"}) {
            try {
                VmOptionsConfigLocation.parseOptions(text, new VmOptionsConfigLocation.LineFormat(false));
                fail("accepted " + text);
            } catch (ParsingFailedException expected) {
            }
        }
    }

    @Test
    public void maxHeapUnits() throws Exception {
        // The result is always in megabytes: 2g gives 2048, 1600m gives 1600, and 2048k gives
        // 2048/1024 = 2; -Xms is not the max heap, so it gives null.
        assertEquals(Integer.valueOf(2048), VmOptionsUtils.maxHeapCodec.parse("-Xmx2g"));
        assertEquals(Integer.valueOf(1600), VmOptionsUtils.maxHeapCodec.parse("-Xmx1600m"));
        assertEquals(Integer.valueOf(2), VmOptionsUtils.maxHeapCodec.parse("-Xmx2048k"));
        assertEquals(null, VmOptionsUtils.maxHeapCodec.parse("-Xms2g"));
    }
}
