/*
 * Tests ActionRegistry, a static registry of actions and annotation generators that replays what
 * is already registered to a newly added listener and then reports each change. A Recorder
 * listener logs action events as +name and -name. One test follows a plugin's generator through
 * PluginManager start and shutdown; the other checks the replay and the order of action events.
 * Because the registry is shared between tests, names carry a registryTest marker, and listeners
 * and actions are removed afterwards.
 */
package com.nordedex.iseek.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ActionRegistryTest {

    /**
     * Builds a named action that does nothing when performed; only its NAME matters to the
     * Recorder.
     */
    private static GeneiousAction action(String name) {
        return new GeneiousAction(name, name) {
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    /**
     * Keeps action events in arrival order; the viewer and generator callbacks are left empty for
     * subclasses to fill in.
     */
    private static class Recorder implements ActionRegistry.ActionRegistryListener {
        final List<String> events = new ArrayList<String>();

        public void actionAdded(GeneiousAction action) {
            events.add("+" + action.getValue(javax.swing.Action.NAME));
        }

        public void actionRemoved(GeneiousAction action) {
            events.add("-" + action.getValue(javax.swing.Action.NAME));
        }

        public void viewerFactoryAdded(DocumentViewerFactory factory) {
        }

        public void viewerFactoryRemoved(DocumentViewerFactory factory) {
        }

        public void generatorAdded(SequenceAnnotationGenerator generator) {
        }

        public void generatorRemoved(SequenceAnnotationGenerator generator) {
        }
    }

    /** A started plugin's annotation generator gets its bulk action through the registry; stopping the plugin takes it away. */
    @Test
    public void aPluginsGeneratorIsRegisteredWhileThePluginRuns() throws Exception {
        // The test is skipped when no display is available.
        org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        // Points the data directory at a fresh temporary folder, so the plugin start works in an
        // empty location of its own.
        com.nordedex.utilities.GeneiousDirectories.setDataDirectory(java.nio.file.Files.createTempDirectory("generators").toFile());
        final SequenceAnnotationGenerator generator = new SequenceAnnotationGenerator() {
            public com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions getActionOptions() {
                return new com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions("Registry test generator");
            }
            public String getHelp() {
                return "";
            }
            public com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature[] getSelectionSignatures() {
                return new com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature[0];
            }
        };
        // A minimal plugin whose only contribution is the generator above.
        com.nordedex.geneious.publicapi.plugin.GeneiousPlugin plugin = new com.nordedex.geneious.publicapi.plugin.GeneiousPlugin() {
            public String getName() { return "registry test"; }
            public String getDescription() { return ""; }
            public String getHelp() { return ""; }
            public String getAuthors() { return ""; }
            public String getVersion() { return "1"; }
            public String getMinimumApiVersion() { return "4.0"; }
            public int getMaximumApiVersion() { return 4; }
            public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
                return new SequenceAnnotationGenerator[]{generator};
            }
        };
        final List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        // Mirrors the generators the registry currently reports, adding on generatorAdded and
        // removing on generatorRemoved.
        Recorder recorder = new Recorder() {
            public void generatorAdded(SequenceAnnotationGenerator g) {
                generators.add(g);
            }
            public void generatorRemoved(SequenceAnnotationGenerator g) {
                generators.remove(g);
            }
        };
        ActionRegistry.addListener(recorder);
        try {
            // Starting the plugin must register its generator and notify the listener.
            com.nordedex.iseek.plugin.PluginManager.initialisePlugin(plugin, plugin.getName(), null);
            assertTrue(generators.contains(generator));
            // Shutdown must report the removal, which leaves the list empty again.
            com.nordedex.iseek.plugin.PluginManager.shutdownPlugin(plugin);
            assertTrue(generators.isEmpty());
        } finally {
            // The listener is removed even when an assertion fails, so later tests on the shared
            // registry don't feed it.
            ActionRegistry.removeListener(recorder);
        }
    }

    /** The main menu subscribes after plugins registered their actions: it is told of those first, then of changes. */
    @Test
    public void lateListenerHearsEarlierRegistrationsThenChanges() {
        GeneiousAction early = action("registryTestEarly");
        GeneiousAction removed = action("registryTestRemoved");
        GeneiousAction late = action("registryTestLate");
        // These calls happen before any listener exists; register and addAction both put an action
        // in the registry. removed is added and taken out again, so it must not be replayed.
        ActionRegistry.register(early);
        ActionRegistry.addAction(removed);
        ActionRegistry.removeAction(removed);

        Recorder recorder = new Recorder();
        // Adding the listener replays early, which is still registered; the later changes arrive
        // live.
        ActionRegistry.addListener(recorder);
        ActionRegistry.addAction(late);
        ActionRegistry.removeAction(early);
        ActionRegistry.removeListener(recorder);

        // Other code may have registered actions of its own, so only events carrying the
        // registryTest marker are kept.
        List<String> mine = new ArrayList<String>();
        for (String event : recorder.events) {
            if (event.contains("registryTest")) mine.add(event);
        }
        // The expected order is the replay of early, then the live add of late, then the live
        // removal of early; removed never appears.
        assertEquals("[+registryTestEarly, +registryTestLate, -registryTestEarly]", mine.toString());
        assertTrue(ActionRegistry.getActions().contains(late));
        // Leaves the shared registry without this test's action.
        ActionRegistry.removeAction(late);
    }
}
