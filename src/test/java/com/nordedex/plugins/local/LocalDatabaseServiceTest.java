/*
 * Each test starts a LocalDatabaseService root on a fresh temporary folder and then changes
 * folders, documents or hidden elements. Many tests then shut the root down and start a second one
 * on the same directory to see what was persisted. Helpers build small nucleotide sequence
 * documents and reduce query results to sets of names, so result order does not matter. Other
 * tests cover folder naming and move rules, text, field and boolean queries, residue searches, and
 * sequence length as a search field.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.documents.DocumentSupport;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local database: folders and documents are kept on disk and found again by a database opened
 * on the same folder (a restart).
 */
public class LocalDatabaseServiceTest {
    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so no test sees
     * another's database.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void installDocumentModel() {
        // The document model is set up once, before any test creates a sequence document.
        DocumentSupport.initialize();
    }

    /**
     * Creates the root on the directory and initializes it with a listener that overrides nothing;
     * the tests call this again on the same directory to simulate a restart.
     */
    private static LocalDatabaseService start(File directory) {
        LocalDatabaseService root = LocalDatabaseService.createRoot(directory);
        root.initializeService(new GeneiousServiceListener() {
        });
        return root;
    }

    private static AnnotatedPluginDocument sequence(String name, String description, String residues) {
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(name, description, residues, new Date()));
    }

    /**
     * Collecting into a set drops order and duplicates, so the tests compare only which documents
     * were found.
     */
    private static Set<String> names(List<AnnotatedPluginDocument> documents) {
        Set<String> names = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) names.add(document.getName());
        return names;
    }

    @Test
    public void foldersSurviveARestart() throws Exception {
        File dir = folder.getRoot();
        LocalDatabaseService root = start(dir);
        WritableDatabaseService a = root.createChildFolder("A");
        WritableDatabaseService b = root.createChildFolder("B");
        // After the rename, the old service object counts as deleted; the folder must be looked up
        // again under its new name.
        b.renameFolder("Bee");
        WritableDatabaseService bee = root.getChildService("Bee");
        assertNull(root.getChildService("B"));
        assertTrue(b.isDeleted());
        bee.moveTo(a);
        // The colour is set on a folder found again through its new parent, which checks the move
        // also updated the lookup path.
        root.getChildService("A").getChildService("Bee").setColor(new Color(10, 200, 30));
        root.shutdown();

        LocalDatabaseService restarted = start(dir);
        List<String> topLevel = new ArrayList<String>();
        for (GeneiousService child : restarted.getChildServices()) topLevel.add(child.getName());
        // Only A remains at the top level, because Bee was moved inside it.
        assertEquals(Collections.singletonList("A"), topLevel);
        WritableDatabaseService movedBee = restarted.getChildService("A").getChildService("Bee");
        // The unique ID follows the folder's current path, so the move changed it to sit under A.
        assertEquals("LocalDocuments/A/Bee", movedBee.getUniqueID());
        assertEquals(new Color(10, 200, 30), movedBee.getColor(false));
        // Folders loaded after the restart report the new root object as their database root.
        assertSame(restarted, movedBee.getDatabaseRoot());
    }

    @Test
    public void folderRulesRefuseBadChanges() throws Exception {
        LocalDatabaseService root = start(folder.getRoot());
        WritableDatabaseService a = root.createChildFolder("A");
        WritableDatabaseService inner = a.createChildFolder("Inner");
        // A folder cannot move into its own child, and a child cannot move to the parent it is
        // already in.
        assertFalse("a folder cannot go below itself", a.canMoveTo(inner));
        assertFalse("a folder is already in its parent", inner.canMoveTo(a));
        // An empty name and a name containing "/" are both refused with DatabaseServiceException.
        for (String bad : new String[]{"", "x/y"}) {
            try {
                root.createChildFolder(bad);
                fail("accepted folder name \"" + bad + "\"");
            } catch (DatabaseServiceException expected) {
            }
        }
        try {
            // A second folder named "A" beside the existing one is also refused.
            root.createChildFolder("A");
            fail("accepted a second folder A");
        } catch (DatabaseServiceException expected) {
        }
        // Locking Inner's folder properties blocks both its removal from A and its renaming.
        inner.setAllowChangingFolderProperties(false);
        assertFalse(a.canRemoveChildFolder("Inner"));
        try {
            inner.renameFolder("Other");
            fail("renamed a folder whose properties are locked");
        } catch (DatabaseServiceException expected) {
        }
    }

    @Test
    public void documentsAreFoundByBrowseAndTextAndSurviveARestart() throws Exception {
        File dir = folder.getRoot();
        LocalDatabaseService root = start(dir);
        WritableDatabaseService genes = root.createChildFolder("Genes");
        AnnotatedPluginDocument stored = genes.addDocumentCopy(sequence("alpha", "kinase gene", "ACGTACGT"), ProgressListener.EMPTY);
        genes.addDocumentCopy(sequence("beta", "membrane protein", "TTGGCCAA"), ProgressListener.EMPTY);
        genes.addDocumentCopy(sequence("gamma", "kinase subunit", "GGGCCC"), ProgressListener.EMPTY);
        // The returned copy is the stored document, and it reports the Genes folder as its
        // database.
        assertSame(genes, stored.getDatabase());

        assertEquals(3, genes.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY).size());
        // Text search ignores case: "KINASE" matches the descriptions of alpha and gamma.
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "gamma")), names(genes.retrieve("KINASE")));
        // alpha has "kinase" but not "subunit", so only gamma matches the two-word query.
        assertEquals(new HashSet<String>(Arrays.asList("gamma")), names(genes.retrieve("kinase subunit")));
        assertTrue(genes.retrieve("nothing-matches-this").isEmpty());
        // The three documents in Genes count with true but not with false; the root itself holds
        // none.
        assertEquals(3, root.getDocumentCount(true));
        assertEquals(0, root.getDocumentCount(false));
        // The URN is kept so the same document can be looked up in the restarted database.
        URN urn = stored.getURN();
        root.shutdown();

        LocalDatabaseService restarted = start(dir);
        WritableDatabaseService genesAgain = restarted.getChildService("Genes");
        // An empty text query returns every document in the folder.
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta", "gamma")), names(genesAgain.retrieve("")));
        assertTrue(restarted.containsDocumentAnywhereWithinDatabase(urn));
        // The location returned is the folder object from the restarted tree, not the one from
        // before the shutdown.
        assertSame(genesAgain, restarted.getDocumentLocation(urn));
        assertEquals("alpha", restarted.getDocument(urn).getName());
    }

    @Test
    public void fieldTermsCombineWithAndAndOr() throws Exception {
        WritableDatabaseService genes = start(folder.getRoot()).createChildFolder("Genes");
        genes.addDocumentCopy(sequence("alpha", "kinase gene", "ACGT"), ProgressListener.EMPTY);
        genes.addDocumentCopy(sequence("beta", "kinase subunit", "ACGT"), ProgressListener.EMPTY);
        // EQUAL with "ALPHA" is expected to match the name "alpha", so name equality ignores case
        // here.
        Query nameAlpha = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.EQUAL, new Object[]{"ALPHA"});
        // DocumentField.ALL searches every field, so the word "kinase" in both descriptions
        // matches both documents.
        Query anyKinase = Query.Factory.createFieldQuery(DocumentField.ALL, Condition.CONTAINS, new Object[]{"kinase"});
        Query nameBeta = Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS, new Object[]{"bet"});
        // The boolean queries below take no extra options, so an empty map is passed.
        Map<String, Object> none = Collections.emptyMap();

        assertEquals(Collections.singleton("alpha"), names(genes.retrieve(nameAlpha, ProgressListener.EMPTY)));
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta")), names(genes.retrieve(anyKinase, ProgressListener.EMPTY)));
        // No document is both named alpha and has "bet" in its name, so AND finds nothing, while
        // OR finds both.
        assertTrue(genes.retrieve(Query.Factory.createAndQuery(new Query[]{nameAlpha, nameBeta}, none), ProgressListener.EMPTY).isEmpty());
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta")),
                names(genes.retrieve(Query.Factory.createOrQuery(new Query[]{nameAlpha, nameBeta}, none), ProgressListener.EMPTY)));
    }

    @Test
    public void searchTypeNucleotideMatchesResiduesAndSequenceLengthIsSearchable() throws Exception {
        WritableDatabaseService genes = start(folder.getRoot()).createChildFolder("Genes");
        genes.addDocumentCopy(sequence("alpha", "kinase gene", "ACGTTTGCA"), ProgressListener.EMPTY);
        // beta's description contains "tttgc", but its residues do not; alpha's residues ACGTTTGCA
        // do.
        genes.addDocumentCopy(sequence("beta", "tttgc in words", "GGGG"), ProgressListener.EMPTY);
        Map<String, Object> nucleotide = Collections.<String, Object>singletonMap(LocalDatabaseService.SEARCH_TYPE, "nucleotide");
        Map<String, Object> protein = Collections.<String, Object>singletonMap(LocalDatabaseService.SEARCH_TYPE, "protein");

        // The nucleotide search type matches alpha through its residues despite the lowercase
        // query with a space, and it ignores beta's description.
        assertEquals(Collections.singleton("alpha"), names(genes.retrieve(Query.Factory.createExtendedQuery("tt tgc", nucleotide), ProgressListener.EMPTY)));
        // A plain text query finds beta through its description, not alpha through its residues.
        assertEquals(Collections.singleton("beta"), names(genes.retrieve(Query.Factory.createQuery("tttgc"), ProgressListener.EMPTY)));
        // The same letters searched as protein match neither document.
        assertTrue(genes.retrieve(Query.Factory.createExtendedQuery("TTTGC", protein), ProgressListener.EMPTY).isEmpty());
        // Exactly one extended search option is offered.
        assertEquals(1, genes.getExtendedSearchOptions(false).length);
        // Greater than 4: alpha has 9 residues and beta has 4, so only alpha qualifies.
        Query longer = Query.Factory.createFieldQuery(DocumentField.SEQUENCE_LENGTH, Condition.GREATER_THAN, new Object[]{4});
        // SEQUENCE_LENGTH must also appear among the folder's search fields.
        assertTrue(Arrays.asList(genes.getSearchFields()).stream().anyMatch(f -> f.field == DocumentField.SEQUENCE_LENGTH));
        assertEquals(Collections.singleton("alpha"), names(genes.retrieve(longer, ProgressListener.EMPTY)));
    }

    @Test
    public void movedAndRemovedDocumentsStayThatWay() throws Exception {
        File dir = folder.getRoot();
        LocalDatabaseService root = start(dir);
        WritableDatabaseService from = root.createChildFolder("From");
        WritableDatabaseService to = root.createChildFolder("To");
        AnnotatedPluginDocument moving = from.addDocumentCopy(sequence("moving", "", "ACGT"), ProgressListener.EMPTY);
        AnnotatedPluginDocument removed = from.addDocumentCopy(sequence("removed", "", "ACGT"), ProgressListener.EMPTY);
        // The destination folder takes the document; afterwards it reports To as its database,
        // while the removed one reports none.
        to.moveDocument(moving, ProgressListener.EMPTY);
        from.removeDocument(removed, ProgressListener.EMPTY);
        assertSame(to, moving.getDatabase());
        assertNull(removed.getDatabase());
        root.shutdown();

        LocalDatabaseService restarted = start(dir);
        assertTrue(restarted.getChildService("From").retrieve("").isEmpty());
        assertEquals(names(restarted.getChildService("To").retrieve("")), new HashSet<String>(Collections.singletonList("moving")));
        // After the restart, the removed document's URN is found nowhere in the database.
        assertFalse(restarted.containsDocumentAnywhereWithinDatabase(removed.getURN()));
    }

    @Test
    public void hiddenFoldersAndElementsAreKeptButNotListed() throws Exception {
        File dir = folder.getRoot();
        LocalDatabaseService root = start(dir);
        // The hidden folder is requested with true here; after the restart, asking with false
        // returns it for "agents" and null for a name never used.
        WritableDatabaseService agents = root.getHiddenFolder("agents", true);
        Element element = new Element("agent");
        element.setText("search");
        // The returned name is the only handle for reading or removing the element later.
        String name = agents.addHiddenElement(element, ProgressListener.EMPTY);
        // Hidden folders are not listed among the root's child services.
        assertTrue(root.getChildServices().isEmpty());
        root.shutdown();

        LocalDatabaseService restarted = start(dir);
        assertNull(restarted.getHiddenFolder("other", false));
        WritableDatabaseService agentsAgain = restarted.getHiddenFolder("agents", false);
        assertNotNull(agentsAgain);
        assertEquals("search", agentsAgain.getHiddenElement(name, ProgressListener.EMPTY).getText());
        agentsAgain.removeHiddenElement(name);
        // After the removal, the hidden folder has no element names left.
        assertEquals(0, agentsAgain.getHiddenElementNames().length);
    }
}
