package com.nordedex.iseek.standard.agents;

import com.nordedex.core.services.ServiceEvents;
import com.nordedex.core.services.ServicePanelManager;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import org.jdom.Element;

/**
 * A job that runs every {@link #getFrequencySeconds()} seconds against the service with id {@link #getServiceId()}
 * and delivers what it finds into its destination folder. Agents are stored (as XML) by {@link AgentManager} in the
 * hidden "agents" folder of the database that holds their destination; the setters store the change.
 */
public abstract class Agent implements XMLSerializable {

    static final String SERVICE_ID = "serviceId";
    static final String DESTINATION_ID = "destinationId";
    static final String FREQUENCY = "frequencySeconds";
    static final String SKIP_FIRST = "skipFirstResults";

    private String serviceId;
    private String destinationId;
    private WritableDatabaseService destination;
    private int frequencySeconds;
    private WritableDatabaseService folder;
    protected volatile boolean skipFirstResults;

    /** For {@link #fromXML}. */
    protected Agent() {
    }

    protected Agent(String serviceId, WritableDatabaseService destination, int frequencySeconds, boolean skipFirstResults) {
        this.serviceId = serviceId;
        this.destination = destination;
        this.destinationId = destination == null ? null : destination.getUniqueID();
        this.frequencySeconds = frequencySeconds;
        this.skipFirstResults = skipFirstResults;
    }

    /** Starts running on schedule. */
    public abstract void start();

    /** Stops running (the program is shutting down or the agents are reloaded). */
    public abstract void dispose();

    public abstract void setQuery(Query query);

    public abstract boolean isQueryAgent();

    /** The agent is about to be deleted: stops it for good. */
    public void prepareForDeletion() {
        dispose();
    }

    // ---- where it is stored ----

    /** @param folder the hidden folder the agent is stored in */
    public void setService(WritableDatabaseService folder) {
        this.folder = folder;
    }

    /** @return the hidden folder the agent is stored in */
    public WritableDatabaseService getFolder() {
        return folder;
    }

    /**
     * @return the database that holds the destination (the agent is stored in its hidden agents folder), or, while
     * the destination can't be found, the database it is stored in now
     */
    public WritableDatabaseService getService() {
        WritableDatabaseService d = getDestination();
        if (d != null) {
            return d.getDatabaseRoot();
        }
        return folder == null ? null : folder.getDatabaseRoot();
    }

    // ---- settings ----

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
        changed();
    }

    public int getFrequencySeconds() {
        return frequencySeconds;
    }

    public void setFrequencySeconds(int frequencySeconds) {
        this.frequencySeconds = frequencySeconds;
        changed();
    }

    /** @return the folder documents are delivered to, or null if it is not available (now) */
    public WritableDatabaseService getDestination() {
        if (destination == null && destinationId != null) {
            ServiceEvents node = ServicePanelManager.getServiceById(destinationId);
            if (node != null && node.getService() instanceof WritableDatabaseService) {
                destination = (WritableDatabaseService) node.getService();
            }
        }
        return destination;
    }

    public void setDestination(WritableDatabaseService destination) {
        this.destination = destination;
        this.destinationId = destination.getUniqueID();
        changed();
    }

    /** The next run's results are only remembered as seen, not delivered. */
    public void setSkipFirstResults(boolean skip) {
        skipFirstResults = skip;
        changed();
    }

    /** Stores the agent after a change, once it is stored at all. */
    protected void changed() {
        if (folder != null) {
            AgentManager.updateAgent(this);
        }
    }

    // ---- service events (forwarded by AgentManager) ----

    public void serviceStatusChanged(ServiceEvents source, GeneiousService.ServiceStatus before, GeneiousService.ServiceStatus after) {
    }

    public void serviceAdded(ServiceEvents parent, ServiceEvents child) {
        if (destination == null && destinationId != null && destinationId.equals(child.getService().getUniqueID())) {
            getDestination();
        }
    }

    public void serviceRemoved(ServiceEvents parent, ServiceEvents child) {
        if (destination != null && destination == child.getService()) {
            destination = null;
        }
    }

    // ---- XML ----

    public Element toXML() {
        Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
        if (serviceId != null) root.addContent(new Element(SERVICE_ID).setText(serviceId));
        if (destinationId != null) root.addContent(new Element(DESTINATION_ID).setText(destinationId));
        root.addContent(new Element(FREQUENCY).setText(Integer.toString(frequencySeconds)));
        root.addContent(new Element(SKIP_FIRST).setText(Boolean.toString(skipFirstResults)));
        return root;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        serviceId = element.getChildText(SERVICE_ID);
        destinationId = element.getChildText(DESTINATION_ID);
        destination = null;
        try {
            frequencySeconds = Integer.parseInt(element.getChildText(FREQUENCY));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Bad agent frequency: " + element.getChildText(FREQUENCY));
        } catch (NullPointerException e) {
            throw new XMLSerializationException("Agent has no frequency");
        }
        skipFirstResults = Boolean.parseBoolean(element.getChildText(SKIP_FIRST));
    }
}
