package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.ListStatus;
import com.nordedex.core.documents.SearchResults;
import com.nordedex.geneious.publicapi.components.DialogCloser;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * A search or browse whose service fails: the list must end up INTERRUPTED, which is what makes the
 * service panel search again instead of reusing the failed browse results.
 */
public class SearchControllerTest {

    /** A service whose server cannot be reached. */
    private static final DatabaseService UNREACHABLE = new DatabaseService() {
        public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
            throw new DatabaseServiceException("The server could not be reached", true);
        }
        public String getUniqueID() { return "unreachable"; }
        public String getName() { return "Unreachable"; }
        public String getDescription() { return ""; }
        public String getHelp() { return ""; }
        public Icons getIcons() { return null; }
        protected void initialize(GeneiousServiceListener listener) { }
    };

    @Test
    public void failedBrowseEndsInterrupted() throws Exception {
        SearchController controller = new SearchController(UNREACHABLE, Collections.<WritableDatabaseService>emptyList());
        // The failure is reported in a dialog, which is closed as soon as it shows.
        try (DialogCloser dialogs = new DialogCloser(false)) {
            SearchResults results = controller.search(Query.Factory.createBrowseQuery());
            long end = System.currentTimeMillis() + 10000;
            while (results.getStatus() != ListStatus.Status.INTERRUPTED && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(ListStatus.Status.INTERRUPTED, results.getStatus());
        }
    }
}
