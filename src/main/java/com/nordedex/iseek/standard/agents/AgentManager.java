/*
 * Keeps a static, lock-guarded registry of Agent objects, each serialised as XML into a hidden
 * element inside an "agents" hidden folder of a writable database service, plus a map from each
 * agent to its element name. The first public call runs initialise, which registers a service
 * listener and loads agents from every writable service. That listener then passes database
 * status, add and remove events to a snapshot of the agents. saveNewAgent, updateAgent and
 * deleteAgent keep the stored elements, the list and the name map in step, and reset disposes
 * everything and reloads. Registered AgentListeners hear of each agent found while loading, and
 * the agent is then written back through updateAgent.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceChangeListener;
import com.nordedex.core.services.ServiceEvents;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * Manages the set of {@link Agent}s, which are stored as hidden elements
 * in the writable database services.
 * <p/>
 * This class is used to create, update and delete {@link Agent}s.
 */
public class AgentManager {
    public static final String AGENTS_FOLDER = "agents";

    /**
     * Holds the element name that the hidden folder returned for each agent; updateAgent ignores
     * an agent with no entry and deleteAgent rejects it, and loading skips any element name
     * already present as a value.
     */
    private static Map<Agent, String> agentElementNames = new HashMap<Agent, String>();
    /**
     * Agents in the order they were loaded or saved; outside callers only see copies, so their
     * iteration never races with additions or removals.
     */
    private static List<Agent> agents = new ArrayList<Agent>();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(AgentManager.class);
    }

    /**
     * Makes initialise register the listener and load agents only once, until reset sets it back
     * to false.
     */
    private static boolean initialised = false;

    /**
     * Once initialise registers it on ServiceEvents.root, this hears events for every service;
     * anything that is not a DatabaseService is dropped before any agent is told.
     */
    private static ServiceChangeListener serviceListener = new ServiceChangeListener.ServiceChangeAdapter() {

        @Override
        public void serviceStatusChanged(ServiceEvents source, GeneiousService.ServiceStatus beforeStatus, GeneiousService.ServiceStatus afterStatus) {
            // Also drops status events where the status did not actually change.
            if(!(source.getService() instanceof DatabaseService) || beforeStatus == afterStatus) {
                return;
            }
            // tell each agent that the status of a database service has changed,
            // iterating over a copy of the agent list
            List<Agent> agentsCopy = copyAgents();

            for(Agent agent : agentsCopy) {
                agent.serviceStatusChanged(source, beforeStatus, afterStatus);
            }
        }

        @Override
        public void serviceAdded(ServiceEvents parent, ServiceEvents child) {
            if(!(child.getService() instanceof DatabaseService)) {
                return;
            }
            List<Agent> agentsCopy = copyAgents();
            for(Agent agent : agentsCopy) {
                agent.serviceAdded(parent, child);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvents parent, ServiceEvents child) {
            if(!(child.getService() instanceof DatabaseService)) {
                return;
            }
            List<Agent> agentsCopy = copyAgents();
            for(Agent agent : agentsCopy) {
                agent.serviceRemoved(parent, child);
            }
        }
    };

    private static synchronized void initialise() {
       if(initialised) {
           return;
       }


        ServiceEvents.root.addActionListener(serviceListener);

        // Set before loading because loading calls notifyAgentAdded, which calls updateAgent,
        // which calls initialise again; with the flag already true, that nested call (on the same
        // thread, re-entering the lock) returns at once instead of loading twice.
        initialised = true;
        loadAgents();
    }

    /**
    * Shuts down all agents and reloads them
    * from the database services, notifying any listeners
    * of the new Agent objects.
    **/
    public static void reset() {
        // Runs before taking the lock: it detaches the listener and disposes the current agents
        // but leaves the list intact, so the clearing below is what empties the registry before
        // initialise re-registers and reloads.
        shutdown();
        synchronized(AgentManager.class) {
            agents.clear();
            agentElementNames.clear();
            initialised = false;
            initialise();
        }
    }

    public static boolean loadOnStart = true;

    /**
     * Gets the hidden folder in which agents are stored.
     *
     * @return the agents folder of the given database service.
     */
    private static WritableDatabaseService getAgentFolder(WritableDatabaseService databaseService) throws DatabaseServiceException {
        // Agents are bound to this hidden folder rather than to the service itself, which is what
        // updateAgent later compares against.
        return databaseService.getHiddenFolder(AGENTS_FOLDER, true);
    }

    public static synchronized void loadAgents() {
        // The raw List cast retypes the element type; each writable service is loaded in turn, and
        // a failure in one does not stop the rest because loadAgentsFrom catches its own errors.
        for(WritableDatabaseService s : (List<WritableDatabaseService>) (List) com.nordedex.geneious.common.privateapi.WritableServices.getWritableDatabaseServices()) {
            loadAgentsFrom(s);
        }
    }

     private static synchronized void loadAgentsFrom(WritableDatabaseService databaseService) {
         try {
             // Collects element names that could not be read or deserialised, so a single dialog
             // can report them after the loop.
             final List<String> failedNames = new ArrayList<String>();

             // Services that are shutting down are skipped before any folder lookup.
             if(databaseService.hasShutdownOrStartedShuttingDown()) {
                 return;
             }

             WritableDatabaseService folder = getAgentFolder(databaseService);

             final Preferences prefs = getPreferences();

             for (String elementName : folder.getHiddenElementNames()) {
                 // Skips elements already loaded, so a repeat call to loadAgents only adds new
                 // agents.
                 if(agentElementNames.values().contains(elementName)) {
                     continue;
                 }
                 // Names the user silenced through the dialog's checkbox are stored as true under
                 // the element name and are never loaded again.
                 if(prefs.getBoolean(elementName, false)) {
                     continue;
                 }
                 Agent agent;
                 try {

                      agent = XMLSerializer.classFromXML(
                              folder.getHiddenElement(elementName, ProgressListener.EMPTY),
                              Agent.class);

                 } catch (XMLSerializationException e) {
                     failedNames.add(elementName);
                     continue;
                 } catch (DatabaseServiceException e) {
                     failedNames.add(elementName);
                     continue;
                 }
                 // The name map entry must exist before notifyAgentAdded, because it ends in
                 // updateAgent, which returns without writing for an agent it cannot find in the
                 // map.
                 agent.setService(folder);
                 agentElementNames.put(agent, elementName);
                 agents.add(agent);
                 notifyAgentAdded(agent);

             }

             // Reports failures only while the service is still running, through invokeNowOrLater;
             // for example, 3 failed names give "3 agents could not be loaded" and 1 gives "An
             // agent could not be loaded".
             if(failedNames.size() > 0 && !databaseService.hasShutdownOrStartedShuttingDown()) {
                 ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {
                     String pluralSuffix = failedNames.size() > 1 ? failedNames.size() + " agents" : "An agent";
                     String message = pluralSuffix + " could not be loaded.\nThis may be because " + ProductInfo.getApplicationName() +" was incorrectly shut down";
                     Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Could Not Load Agent", null, Dialogs.DialogIcon.ERROR);
                     JCheckBox checkBox = new JCheckBox("Dont show this again", false);

                     Dialogs.showDialog(options, message, checkBox);
                     // Ticking the box stores true for each failed name, which the check above
                     // uses to skip them on later loads.
                     if(checkBox.isSelected()) {
                         for(String name : failedNames) {
                             prefs.putBoolean(name, true);
                         }
                     }
                 }});
                }

             DebugLog.log("done initialising");
         } catch (DatabaseServiceException e) {
             // Errors from a service that has started shutting down are dropped without logging.
             if(!databaseService.hasShutdownOrStartedShuttingDown()) {
                 ErrorLogger.log("Failed to load agents\n\n", e);
             }
         }
     }

     /**
     * Updates an {@link Agent}.
     *
     * @param agent the {@link Agent} to update.
     */
    public static synchronized void updateAgent(Agent agent) {
        initialise();
        DebugLog.log("after initialised");
        // Serialises first; a null element or an unregistered agent ends the call without touching
        // storage.
        Element element = XMLSerializer.classToXML("agent", agent);
        if (element == null) {
            return;
        }
        if (!agentElementNames.keySet().contains(agent)) {
            return;
        }
        try {


            WritableDatabaseService newAgentFolder = getAgentFolder(agent.getService());
            String elementName = agentElementNames.get(agent);
            // A reference comparison: when the agent's service now resolves to a different folder
            // object, the element is removed from the old folder, added to the new one, and the
            // new name replaces the old in the map; otherwise it is rewritten in place under the
            // same name.
            if(newAgentFolder != agent.getFolder()) {
                agent.getFolder().removeHiddenElement(elementName);
                agent.setService(newAgentFolder);
                elementName = newAgentFolder.addHiddenElement(element, ProgressListener.EMPTY);
                agentElementNames.put(agent,elementName);
            }else {
                newAgentFolder.updateHiddenElement(elementName, element, ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            ErrorLogger.log("Failed to update agent: " + e.getUserMessage(), e);
        }
    }

    /**
     * Saves a new {@link com.nordedex.iseek.standard.agents.Agent}.
     * This {@link com.nordedex.iseek.standard.agents.Agent} must
     * not already exist in this manager.
     *
     * @param agent the new {@link com.nordedex.iseek.standard.agents.Agent}
     */
    public static synchronized void saveNewAgent(Agent agent) {
        initialise();
        Element element = XMLSerializer.classToXML("agent", agent);
        // Unlike updateAgent, a null serialisation here is an error rather than a silent return.
        if (element == null) {
            throw new IllegalArgumentException("agent.toXml failed (returned null)");
        }
        try {
            WritableDatabaseService folder = getAgentFolder(agent.getService());
            // The agent's service is replaced by its hidden folder, so later calls compare and
            // write through that folder.
            agent.setService(folder);
            String elementName = folder.addHiddenElement(element, ProgressListener.EMPTY);
            // The agent is registered only after the element is stored; on failure it stays out of
            // the manager. Listeners are not notified here.
            agentElementNames.put(agent, elementName);
            agents.add(agent);
        } catch (DatabaseServiceException e) {
            ErrorLogger.log("Failed to save new agent.\n\n", e);
        }
    }

    /**
     * Deletes an existing {@link com.nordedex.iseek.standard.agents.Agent}.
     *
     * @param agent the {@link com.nordedex.iseek.standard.agents.Agent} to delete.
     */
    public static synchronized void deleteAgent(Agent agent) {
        initialise();
        // Runs even for an unregistered agent, before the exception below is thrown.
        agent.prepareForDeletion();

        String elementName = agentElementNames.get(agent);
        if (elementName == null) {
            throw new IllegalArgumentException("Cannot delete agent because it doesn't exist.");
        }
        try {
            // The map and list are updated only after the element is removed, so a failed removal
            // leaves the agent registered.
            agent.getFolder().removeHiddenElement(elementName);
            agentElementNames.remove(agent);
            agents.remove(agent);
        } catch (DatabaseServiceException e) {
            ErrorLogger.log("Failed to delete agent.\n\n", e);
        }
    }

    /**
     * @return A {@link List} of Agents in the manager.
     */
    public static synchronized List<Agent> getAgents() {
        if(!initialised) initialise();
        return copyAgents();
    }

    /** A copy taken under the lock, so callers can iterate while agents are added or removed. */
    private static synchronized List<Agent> copyAgents() {
        return new ArrayList<Agent>(agents);
    }

    /**
     * @return the number of {@link com.nordedex.iseek.standard.agents.Agent}s in this manager.
     */
    public static synchronized int getAgentCount() {
        if(!initialised) initialise();
        return agents.size();
    }

    /**
     * Not synchronized. The lock is held only to take a snapshot, so dispose runs outside
     * the lock. If called before initialisation, no agents are loaded.
     */
    public static void shutdown() {
        // The listener is removed even if initialise never ran; disposal works on a snapshot so it
        // needs no lock.
        ServiceEvents.root.removeActionListener(serviceListener);

        for(Agent agent : copyAgents()) {
            agent.dispose();
        }
    }



    /**
     * Adds a listener interested in new agents
     */
    public static void addListener(AgentListener listener) {
        // listeners is a Vector, whose own methods synchronise, so adding and removing need no
        // class lock.
        listeners.add(listener);
    }

    /**
     * Removes a listener interested in new agents
     */
    public static void removeListener(AgentListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notifies listeners that a new {@link Agent} has been created
     */
    public static void notifyAgentAdded(Agent agent) {
        // Listeners hear of the agent before it is written back; during loading this runs while
        // the class lock is held.
        for (AgentListener l : listeners) {
            l.agentAdded(agent);
        }
        updateAgent(agent);
    }

    private static Vector<AgentListener> listeners = new Vector<AgentListener>();

    /**
     * Listener interested in responding to new {@link Agent}s
     */
    public interface AgentListener {
        public void agentAdded(Agent agent);
    }

    /**
     * Turns each matching file name into an agent name, for example "agent_daily.agt" is cut at
     * the last ".agt" to "agent_daily" and the prefix removed to give "daily"; returns an empty
     * list when the directory is missing.
     */
    private static ArrayList<String> listAgentNames() {
        ArrayList<String> agentNames = new ArrayList<String>();
        File agentDir = getAgentDirectory();

        if (agentDir == null) return agentNames;

        File[] agentFiles = agentDir.listFiles(new AgentFileFilter());
        for (File agentFile : agentFiles) {
            String filename = agentFile.getName();
            String name = filename.substring(0, filename.lastIndexOf(FILE_EXTENSION));
            agentNames.add(name.replaceFirst(FILE_PREFIX, ""));
        }
        return agentNames;
    }


    // Agents stored as files named agent_<name>.agt in a local directory.

    public static String agentFolderPath = "agents";
    private static final String FILE_PREFIX = "agent_";
    private static final String FILE_EXTENSION = ".agt";

    private static File getAgentDirectory() {
        // A relative path, so it resolves against the process's working directory; null is
        // returned when it does not exist.
        File agentPath = new File(agentFolderPath);
        if (!agentPath.exists()) {
            return null;
        }

        return agentPath;
    }


    /**
     * Accepts only names that start with FILE_PREFIX and end with FILE_EXTENSION, such as
     * agent_x.agt.
     */
    static class AgentFileFilter implements FileFilter {
        public boolean accept(File files) {
            String fName = files.getName();
            return fName.startsWith(FILE_PREFIX) && fName.endsWith(FILE_EXTENSION);
        }
    }
}
