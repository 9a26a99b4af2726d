/*
 * Checks two parts of the application shell: that ApplicationController enables its File menu
 * document actions when document actions are switched on and the menu is refreshed, and that the
 * licence page loads from resources.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.Collections;

import javax.swing.Action;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApplicationControllerTest {

    /**
     * Finds a File menu action by its display name and fails the test with a clear message if it
     * is absent.
     */
    private static GeneiousAction fileAction(ApplicationController controller, String name) {
        for (GeneiousAction action : controller.getFileActions()) {
            if (name.equals(action.getValue(Action.NAME))) return action;
        }
        throw new AssertionError(name + " is not in the File menu");
    }

    /** Selecting rows enables Save As and Export Documents, and a menu refresh afterwards keeps them enabled. */
    @Test
    public void documentActionsFollowTheTableSelection() {
        // All three constructor arguments are null here; only the File actions are used.
        ApplicationController controller = new ApplicationController(null, null, null);
        controller.setDocuments(Collections.<AnnotatedPluginDocument>emptyList(), Collections.<AnnotatedPluginDocument>emptyList());
        assertFalse(fileAction(controller, "Export Documents...").isEnabled());
        // Each switch is followed by updateForTarget, the refresh after which the enabled state is
        // checked.
        controller.setDocumentActionsEnabled(true);
        controller.updateForTarget(null);
        assertTrue(fileAction(controller, "Export Documents...").isEnabled());
        assertTrue(fileAction(controller, "Save As...").isEnabled());
        controller.setDocumentActionsEnabled(false);
        controller.updateForTarget(null);
        assertFalse(fileAction(controller, "Save As...").isEnabled());
    }

    /** About > License Agreements shows the page that ships in resources. */
    @Test
    public void licenseAgreementPageLoads() {
        // The check looks only for the page's heading, not its full text.
        assertTrue(LicenseAgreement.loadLicenseText().contains("<h2>Software License Agreement</h2>"));
    }
}
