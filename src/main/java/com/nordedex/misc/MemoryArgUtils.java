/*
 * Builds and interprets -Xmx/-Xms options in VM option lists. withMemoryArgs chooses the max heap
 * for a launch. It keeps or recomputes the -Xmx from the file, takes a share of system memory when
 * that value is 0, caps 32-bit VMs at MAX_32BIT_HEAP_MB, and writes the result back through
 * MaxMemorySettings.replaceMaxMemoryArg. On 32-bit VMs findMaxSafeMemory searches for a heap a
 * test VM accepts, calling MaxMemorySettings.verifyMemorySettings for each probe. The parse and
 * find helpers expect the "-Xmx"/"-Xms" prefix and a one-character unit suffix.
 */
package com.nordedex.misc;

import com.nordedex.geneious.common.privateapi.ListIteratorSearch;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.FileLineIterable;
import com.nordedex.utilities.RuntimeIOException;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nullable;

public class MemoryArgUtils {
    /**
     * Max heap size we can safely apply on a 32 bit machine.
     * If heap size is above somewhere in the region of this (before startup), we may get a startup failure.
     */
    public static final int MAX_32BIT_HEAP_MB = 1500;
    public static final int MIN_HEAP_MB = 300;

    public static final int DEFAULT_HEAP_MB = 1000;
    public static final int DEFAULT_HEAP_MB_64BIT = 1_000;

    private static final int BYTES_PER_MB = 1024*1024;
    public static final String CMS_GC_OPTION = "-XX:+UseConcMarkSweepGC";

    private static final int HEAP_HEADROOM_MB = 10;

    /**
     * Copies the input list rather than modifying it. When keepMemoryArgFromFileIfPresent is true,
     * the file's -Xmx is kept, subject only to the 32-bit cap. When it is false, the value may be
     * recomputed and, on 32-bit, probed by findMaxSafeMemory. With no -Xmx present, the value from
     * getDefaultMaxMemory is appended.
     */
    public static List<String> withMemoryArgs(List<String> vmOptsFromFile, boolean keepMemoryArgFromFileIfPresent) {
        List<String> mutableVmOpts = new ArrayList<String>(vmOptsFromFile);
        String maxHeapArgFromFile = getMaxMemoryArg(mutableVmOpts);
        if(maxHeapArgFromFile != null) {
            int maxHeapMbFromFile = parseMemoryArgMb(maxHeapArgFromFile);
            int maxHeapMbToUse;
            if(keepMemoryArgFromFileIfPresent) {
                maxHeapMbToUse = maxHeapMbFromFile;
            }
            else {
                Long systemMemory = null;
                try {
                    systemMemory = EdtUtilities.getSystemMemory();
                } catch (Utils.CantGetSystemMemoryException e) {
                    //ignore
                }
                // A file value of 0 is read as "not set"; if system memory could not be read, the
                // 0 is kept. Example: 16384 MB of system memory gives 16384 - min(2000, 4096) =
                // 14384.
                if(maxHeapMbFromFile == 0 && systemMemory != null) {
                    // No memory given in the file - use a portion of system memory
                    long systemMemoryMb = systemMemory / BYTES_PER_MB;
                    // Clamps to Integer.MAX_VALUE before the cast so a huge memory size cannot
                    // wrap to a negative int.
                    int memoryMb = systemMemoryMb > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)systemMemoryMb;
                    maxHeapMbToUse = reduceMemoryEstimate(memoryMb);
                }
                else {
                    maxHeapMbToUse = maxHeapMbFromFile;
                }

                maxHeapMbToUse = findMaxSafeMemory(maxHeapMbToUse, mutableVmOpts);
            }


            if(!SystemUtilities.is64BitVM()) {
                maxHeapMbToUse = Math.min(MAX_32BIT_HEAP_MB, maxHeapMbToUse);
            }
            mutableVmOpts = MaxMemorySettings.replaceMaxMemoryArg(maxHeapMbToUse, mutableVmOpts);
        }
        else {
            mutableVmOpts.add(toMaxMemoryArg(getDefaultMaxMemory()));
        }
        return mutableVmOpts;
    }

    /**
     * Below 1000 MB half is used, e.g. 800 gives 400. From 1000 MB up, a quarter is held back,
     * capped at 2000 MB: 4000 gives 3000, and 16000 gives 14000.
     */
    private static int reduceMemoryEstimate(int memoryMb) {
        if(memoryMb < 1000) {
            return memoryMb / 2;
        }
        //as memory goes up, we leave a smaller proportion of it free, at most 2000Mb.
        return memoryMb - Math.min(2000, memoryMb / 4);
    }


    static String getDefaultVmOptionsFileName() {
        String os = "64bit";
        if(!SystemUtilities.is64BitVM()) {
            os = "32bit";
        }

        // The file name picks the 64bit or 32bit variant from the running VM.
        return "Geneious.default." + os + ".vmoptions";
    }

    /**
     * Reads the first -Xmx from the default options file in the working directory. DEFAULT_HEAP_MB
     * is returned when the file is absent, throws RuntimeIOException while being read, or has no
     * -Xmx.
     */
    static int getDefaultMaxMemory() {
        String defaultUserVmOpts = getDefaultVmOptionsFileName();
        File defaultVmOptionsFile = new File(".", defaultUserVmOpts);
                    //this is the default for 64 bit
        int defaultMemory = DEFAULT_HEAP_MB;
        if(!SystemUtilities.is64BitVM()) {
            defaultMemory = DEFAULT_HEAP_MB;
        }
        Integer max = null;
        if(defaultVmOptionsFile.exists()) {
            try {
                max = findMaxMemoryMb(Lists.newArrayList(new FileLineIterable(defaultVmOptionsFile)));
            }
            catch (RuntimeIOException e) {
                max = null;
            }
        }

        return max == null ? defaultMemory : max;
    }

    @Nullable
    static ListIterator<String> findMaxMemoryArgIterator(List<String> currentOptions) {
        // Returns null when nothing matches; getMaxMemoryArg steps back with previous() to read
        // the match.
        return ListIteratorSearch.findFirst(currentOptions, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String optionString) {
                return isMaxMemoryArg(optionString);
            }
        });
    }

    @Nullable
    public static String getMaxMemoryArg(List<String> currentOptions) {
        ListIterator<String> maxMemoryIt = findMaxMemoryArgIterator(currentOptions);
        return maxMemoryIt == null ? null : maxMemoryIt.previous();
    }

    public static boolean isMaxMemoryArg(String optionString) {
        return optionString.startsWith("-Xmx");
    }

    public static boolean isMinMemoryArg(String optionString) {
        return optionString.startsWith("-Xms");
    }

    public static String toMaxMemoryArg(int maxMemoryMb) {
        return "-Xmx"+maxMemoryMb+"M";
    }

    /**
     * The characters from index 4 up to the last one are the number, and a trailing G or g
     * multiplies it by 1024. Example: "-Xmx2G" gives 2 × 1024 = 2048, and "-Xms512M" gives 512. A
     * non-numeric middle makes Integer.parseInt throw NumberFormatException.
     */
    public static int parseMemoryArgMb(String maxMemoryArg) {
        if(!isMaxMemoryArg(maxMemoryArg) && !isMinMemoryArg(maxMemoryArg)) {
            throw new IllegalArgumentException("Not a min or max memory string: "+maxMemoryArg);
        }
        return Integer.parseInt(
                maxMemoryArg.substring(4, maxMemoryArg.length()-1))
                    * ((maxMemoryArg.endsWith("G") || maxMemoryArg.endsWith("g")) ? 1024 : 1
                );
    }

    /**
     * Returns the first matching option only, ignoring later duplicates; null when there is none.
     */
    @Nullable
    public static Integer findMaxMemoryMb(Iterable<String> vmOptions) {
        for (String option : vmOptions) {
            if(isMaxMemoryArg(option)) {
                return parseMemoryArgMb(option);
            }
        }
        return null;
    }

    @Nullable
    public static Integer findMinMemoryMb(Iterable<String> vmOptions) {
        for (String option : vmOptions) {
            if(isMinMemoryArg(option)) {
                return parseMemoryArgMb(option);
            }
        }
        return null;
    }

    /**
     * 64-bit VMs return the estimate without probing. On 32-bit, EdtUtilities.findThreshold is
     * given the range from lowerBound to memoryEstimate, step HEAP_HEADROOM_MB, and the inverted
     * test as its condition, so each probe launches a test VM.
     */
    public static int findMaxSafeMemory(int memoryEstimate, final List<String> parameters) {
        if(SystemUtilities.is64BitVM()) {
            return memoryEstimate;
        }
        final EdtUtilities.DoubleCondition runsMemoryTest = new EdtUtilities.DoubleCondition(){
            @Override
            public boolean isSatisfied(double megabytes) {
                try {
                    // Success means a VM with this -Xmx started, and TestVmDidNotSucceedException
                    // means it did not. Other test errors are rethrown unchecked because
                    // isSatisfied declares no checked exceptions.
                    MaxMemorySettings.verifyMemorySettings((int)megabytes, parameters);
                    return true;
                }
                catch(MaxMemorySettings.TestVmDidNotSucceedException e) {
                    return false;
                }
                catch(MaxMemorySettings.MemoryTestFailedBaseException e) {
                    //not normal failure, something weird happened
                    //unexpected, and we can't throw it, so just wrap it
                    throw new RuntimeException(e);
                }

            }
        };
        final EdtUtilities.DoubleCondition doesntRunMemoryTest = new EdtUtilities.DoubleCondition() {
            @Override
            public boolean isSatisfied(double memory) {
                return !runsMemoryTest.isSatisfied(memory);
            }
        };


        Integer minMemory = findMinMemoryMb(parameters);
        // Example: -Xms512M gives a lower bound of 522, and no -Xms gives 300. Either is capped at
        // memoryEstimate so the search range is never inverted.
        int lowerBound = minMemory != null ? minMemory + HEAP_HEADROOM_MB : MIN_HEAP_MB;
        lowerBound = Math.min(lowerBound, memoryEstimate);

        Integer maxSafeMemory;
        try {
            maxSafeMemory = (int) EdtUtilities.findThreshold(lowerBound, memoryEstimate, -1, HEAP_HEADROOM_MB, false, doesntRunMemoryTest);
        }
        catch(RuntimeException e) {
            throw e;
        } catch (Utils.ResultLiesOutOfBoundsException e) {
            //always fails.
            maxSafeMemory = memoryEstimate;
        }
        return maxSafeMemory;
    }


    @Nullable
    public static List<String> reduceMaxMemoryArgs(List<String> currentOptions) {
        String memArg = getMaxMemoryArg(currentOptions);
        if(memArg != null) {
            int memory = parseMemoryArgMb(memArg);
            int memoryToTry = memory - HEAP_HEADROOM_MB;
            if(memoryToTry >= MIN_HEAP_MB) { //don't want to start with too little heap, might not work.
                return MaxMemorySettings.replaceMaxMemoryArg(memoryToTry, currentOptions);
            }
        }
        return null;
    }

    public static int getCurrentMaxMemoryMb() {
        // Runtime.maxMemory() bytes divided by 1,048,576 and truncated to whole MB.
        return (int) (Runtime.getRuntime().maxMemory() / BYTES_PER_MB);
    }

    public static int getSystemMemoryMb() {
        try {
            return (int) (EdtUtilities.getSystemMemory() / BYTES_PER_MB);
        } catch (Utils.CantGetSystemMemoryException e) {
            // -1 signals that system memory could not be read.
            return -1;
        }
    }
}
