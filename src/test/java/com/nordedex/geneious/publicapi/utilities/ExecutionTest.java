package com.nordedex.geneious.publicapi.utilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExecutionTest {
    @Test
    public void passesOutputLinesAndInputAndReturnsTheExitCode() throws Exception {
        final List<String> out = new ArrayList<String>();
        final List<String> err = new ArrayList<String>();
        Execution execution = new Execution(new String[]{"sh", "-c", "cat; echo problem >&2; exit 3"}, ProgressListener.EMPTY,
                new Execution.OutputListener() {
                    public void stdoutWritten(String line) {
                        out.add(line);
                    }

                    public void stderrWritten(String line) {
                        err.add(line);
                    }
                }, "line one\nline two\n", false);
        assertEquals(3, execution.execute());
        assertEquals(2, out.size());
        assertEquals("line two", out.get(1));
        assertEquals("problem", err.get(0));
    }

    @Test
    public void cancelingKillsTheCommand() throws Exception {
        final long start = System.currentTimeMillis();
        Cancelable afterHalfASecond = new Cancelable() {
            public boolean isCanceled() {
                return System.currentTimeMillis() - start > 500;
            }
        };
        int result = new Execution(new String[]{"sleep", "30"}, afterHalfASecond, null, null, false).execute();
        assertEquals(-1, result);
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
