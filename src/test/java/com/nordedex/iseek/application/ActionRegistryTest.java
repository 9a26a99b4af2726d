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

    private static GeneiousAction action(String name) {
        return new GeneiousAction(name, name) {
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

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

    /** The main menu subscribes after plugins registered their actions: it is told of those first, then of changes. */
    @Test
    public void lateListenerHearsEarlierRegistrationsThenChanges() {
        GeneiousAction early = action("registryTestEarly");
        GeneiousAction removed = action("registryTestRemoved");
        GeneiousAction late = action("registryTestLate");
        ActionRegistry.register(early);
        ActionRegistry.addAction(removed);
        ActionRegistry.removeAction(removed);

        Recorder recorder = new Recorder();
        ActionRegistry.addListener(recorder);
        ActionRegistry.addAction(late);
        ActionRegistry.removeAction(early);
        ActionRegistry.removeListener(recorder);

        List<String> mine = new ArrayList<String>();
        for (String event : recorder.events) {
            if (event.contains("registryTest")) mine.add(event);
        }
        assertEquals("[+registryTestEarly, +registryTestLate, -registryTestEarly]", mine.toString());
        assertTrue(ActionRegistry.getActions().contains(late));
        ActionRegistry.removeAction(late);
    }
}
