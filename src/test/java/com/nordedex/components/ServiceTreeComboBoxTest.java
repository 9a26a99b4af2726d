/*
 * Builds the local database tree Local > A > B in a temporary folder and checks the combo's item
 * names in three cases: with no filter, with a filter that rejects A and leaves it out, and with
 * the same filter keeping A listed but not selectable.
 */
package com.nordedex.components;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.plugins.local.LocalDatabaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The folder combo of the destination dialog lists the database's folders as a tree, so a folder just
 * made with "New Folder" can be selected.
 */
public class ServiceTreeComboBoxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Items are compared by their toString text, so the lists below hold folder names in display
     * order.
     */
    private static List<String> names(ServiceTreeComboBox combo) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) names.add(combo.getItemAt(i).toString());
        return names;
    }

    @Test
    public void listsChildFoldersAndLeavesOutOrGreysRefusedOnes() throws Exception {
        // The document model is initialized before the local database root is created in the
        // temporary folder.
        DocumentSupport.initialize();
        LocalDatabaseService root = LocalDatabaseService.createRoot(folder.getRoot());
        root.initializeService(new GeneiousServiceListener() {
        });
        WritableDatabaseService a = root.createChildFolder("A");
        final WritableDatabaseService b = a.createChildFolder("B");
        // Rejects only the folder named A; its child B still passes.
        ServiceTreeComboBox.ServiceFilter notA = new ServiceTreeComboBox.ServiceFilter() {
            public boolean isTrue(GeneiousService service) {
                return !service.getName().equals("A");
            }
        };

        ServiceTreeComboBox all = new ServiceTreeComboBox(Collections.singletonList(root), null, null, false);
        assertEquals(java.util.Arrays.asList("Local", "A", "B"), names(all));
        // With no filter the nested B can be selected, and the combo then returns that same
        // object.
        assertTrue(all.setSelectedService(b));
        assertSame(b, all.getSelectedService());

        // With the last argument false, the rejected A is dropped, but B below it stays listed.
        assertEquals(java.util.Arrays.asList("Local", "B"), names(new ServiceTreeComboBox(Collections.singletonList(root), notA, null, false)));
        // With the last argument true, A is still listed, yet selecting it is refused.
        ServiceTreeComboBox greyed = new ServiceTreeComboBox(Collections.singletonList(root), notA, null, true);
        assertEquals(java.util.Arrays.asList("Local", "A", "B"), names(greyed));
        assertFalse(greyed.setSelectedService(a));
    }
}
