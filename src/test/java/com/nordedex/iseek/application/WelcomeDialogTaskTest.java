package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.iseek.license.registration.LicenseActivation;
import com.nordedex.plugins.usageTracking.UsageTrackingPreferences;

public class WelcomeDialogTaskTest {

    /**
     * Closing the welcome dialog's window does what its close button ("Trial Later") does: the start is told and goes
     * on, and the pre-ticked usage opt-in is kept as the user's choice, so the box is not offered again.
     */
    @Test
    public void closingTheWelcomeDialogGoesOnAsItsCloseButton() throws Exception {
        Class.forName(LicenseActivation.class.getName()); // the program loads it before the dialog, off the event thread
        Preferences.userNodeForPackage(UsageTrackingPreferences.class).remove("usageTrackingEnabled"); // no choice made yet
        AtomicInteger told = new AtomicInteger();
        SwingUtilities.invokeAndWait(new WelcomeDialogTask(new AtomicReference<JCheckBox>(), told::incrementAndGet, null));
        Dialog welcome = DialogCloser.awaitShowing("Welcome to Geneious");
        assertNotNull(welcome);
        SwingUtilities.invokeAndWait(() -> welcome.dispatchEvent(new WindowEvent(welcome, WindowEvent.WINDOW_CLOSING)));
        assertEquals(1, told.get());
        assertFalse(welcome.isShowing());
        assertNull(UsageTrackingPreferences.createOptInCheckBox());
    }
}
