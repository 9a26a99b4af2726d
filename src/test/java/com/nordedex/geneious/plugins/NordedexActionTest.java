package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 2 of issue 8: a licensed-only operation (every wrapper plugin is one) is refused without a licence, and an
 * action that doesn't fit the selection only says why.
 */
public class NordedexActionTest {

    private static NordedexAction action(GeneiousActionOptions options, final AtomicInteger runs) {
        return new NordedexAction(options) {
            public void actionDone(ActionEvent event) {
                runs.incrementAndGet();
            }
        };
    }

    @Test
    public void licensedOnlyActionsDoNotRunWithoutALicence() {
        AtomicInteger runs = new AtomicInteger();
        action(new GeneiousActionOptions("Sort Sequences...").setProOnly(true), runs).actionPerformed(null);
        assertEquals(0, runs.get());

        NordedexAction free = action(new GeneiousActionOptions("Free"), runs);
        free.setSemiDisabled(true);
        free.actionPerformed(null);
        assertEquals("a semi-disabled action only explains", 0, runs.get());
        free.setSemiDisabled(false);
        free.actionPerformed(null);
        assertEquals(1, runs.get());
    }
}
