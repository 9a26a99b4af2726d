package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A licensed-only operation (every wrapper plugin is one) is refused without a licence, and an
 * action that doesn't fit the selection only says why. Under a display the refusals are modal dialogs: the test
 * closes each one as it shows and keeps its title.
 */
public class NordedexActionTest {

    private static NordedexAction action(GeneiousActionOptions options, final AtomicInteger runs) {
        return new NordedexAction(options) {
            public void actionDone(ActionEvent event) {
                runs.incrementAndGet();
            }
        };
    }

    /**
     * Runs the action, closing the dialogs it shows; returns their titles (none without a display).
     */
    static List<String> performClosingDialogs(NordedexAction action) {
        try (DialogCloser dialogs = new DialogCloser(false)) {
            action.actionPerformed(null);
            return dialogs.getTitles();
        }
    }

    @Test
    public void licensedOnlyActionsDoNotRunWithoutALicence() {
        AtomicInteger runs = new AtomicInteger();
        List<String> titles = performClosingDialogs(action(new GeneiousActionOptions("Sort Sequences...").setProOnly(true), runs));
        assertEquals(0, runs.get());
        if (!GraphicsEnvironment.isHeadless()) {
            assertEquals("the refusal names the licence", List.of(License.proOnlyName("Sort Sequences...")), titles);
        }

        NordedexAction free = action(new GeneiousActionOptions("Free"), runs);
        free.setSemiDisabled(true);
        free.setSemiDisabledMessage("Select 2 sequences");
        titles = performClosingDialogs(free);
        assertEquals("a semi-disabled action only explains", 0, runs.get());
        if (!GraphicsEnvironment.isHeadless()) {
            assertEquals(List.of("Free"), titles);
        }
        free.setSemiDisabled(false);
        assertTrue(performClosingDialogs(free).isEmpty());
        assertEquals(1, runs.get());
    }
}
