package com.nordedex.core.documents;

import com.nordedex.iseek.application.StartedServices;

import java.awt.EventQueue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Fields registered while the program runs are kept in the local database's hidden
 * "displayableFields" folder, so a new registry (the next run) finds them.
 */
public class DisplayableFieldPersistenceTest {

    @Test
    public void aRegisteredFieldIsFoundByTheNextRegistry() throws Exception {
        StartedServices.start();
        String code = "labCode" + System.nanoTime();
        assertNull(DisplayableFieldRegistry.getFieldByCode(code));

        DisplayableFieldRegistry.registerField(new Field("Lab code", "Code of the lab", code, String.class));
        // the registry writes on the event thread
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        DisplayableFieldRegistry.reset();

        Field found = DisplayableFieldRegistry.getFieldByCode(code);
        assertNotNull(found);
        assertEquals("Lab code", found.getName());
    }
}
