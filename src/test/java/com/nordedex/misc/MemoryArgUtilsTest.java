/*
 * Checks MemoryArgUtils against VmOptionsUtils.maxHeapCodec for g, M and m units, the relaunch
 * step that lowers -Xmx, and that toMaxMemoryArg output parses back to the same number.
 */
package com.nordedex.misc;

import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The heap arithmetic of the launcher agrees with the VM options codec.
 */
public class MemoryArgUtilsTest {

    @Test
    public void memoryArgumentsParseWithTheSameUnitsAsTheCodec() throws Exception {
        for (String arg : new String[]{"-Xmx2g", "-Xmx1500M", "-Xmx300m"}) {
            // Each argument is the assertion message, so a failure names the unit case; for
            // example "-Xmx2g" must give the same megabytes from both parsers.
            assertEquals(arg, VmOptionsUtils.maxHeapCodec.parse(arg).intValue(), MemoryArgUtils.parseMemoryArgMb(arg));
        }
        assertEquals(512, MemoryArgUtils.parseMemoryArgMb("-Xms512m"));
    }

    @Test
    public void relaunchLowersTheHeapBy10MbDownTo300() {
        // Only the -Xmx entry changes, 1000 to 990, and it keeps its place between the others.
        assertEquals(Arrays.asList("-Xms64m", "-Xmx990M", "-Xss2m"), MemoryArgUtils.reduceMaxMemoryArgs(Arrays.asList("-Xms64m", "-Xmx1000M", "-Xss2m")));
        // 310 minus 10 reaches exactly 300 and is written with an uppercase M.
        assertEquals(Arrays.asList("-Xmx300M"), MemoryArgUtils.reduceMaxMemoryArgs(Arrays.asList("-Xmx310m")));
        // 305 minus 10 would be 295, below 300, so no lowered list is returned.
        assertEquals(null, MemoryArgUtils.reduceMaxMemoryArgs(Arrays.asList("-Xmx305M")));
    }

    @Test
    public void formattedMaxHeapParsesBack() {
        assertEquals(1234, MemoryArgUtils.parseMemoryArgMb(MemoryArgUtils.toMaxMemoryArg(1234)));
    }
}
