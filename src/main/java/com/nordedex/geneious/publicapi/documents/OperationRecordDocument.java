/*
 * Keeps a record of one operation run: the URNs of its input and output documents, the operation
 * and sub-operation ids, a time in milliseconds and a copy of the options XML. Output URNs can be
 * added one at a time until setFinishedAddingOutputDocuments locks the list. That flag is written
 * to XML and read back, so a restored record stays locked. toXML and fromXML extend the base
 * class's element with attributes and parents/outputs/optionsValues children, and each must stay
 * in step with the other. The options element is cloned on the way in and on the way out, so no
 * caller holds the stored element.
 */
package com.nordedex.geneious.publicapi.documents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Records one run of an operation: the input (parent) documents, the output documents, the
 * operation's id and the option values it ran with, so the run can be repeated.
 */
public class OperationRecordDocument extends AbstractPluginDocument {
    /**
     * Both URN lists are final and change only through addAll, add and clear here, so the
     * unmodifiable views from the getters show later additions.
     */
    private final List<URN> parentDocuments = new ArrayList<URN>();
    private final List<URN> outputDocuments = new ArrayList<URN>();
    private String operationId;
    private String subOperationId;
    /**
     * Read as milliseconds since the epoch by new Date(time) in getDescription.
     */
    private long time;
    private Element optionsValues;
    /**
     * Once true, addOutputDocument throws; only fromXML can set it back, from the "finished"
     * attribute.
     */
    private boolean finishedAddingOutputDocuments;

    /**
     * Empty record filled in by fromXML.
     */
    public OperationRecordDocument() {
    }

    public OperationRecordDocument(List<URN> parentDocuments, String operationId, long time) {
        // A run with no outputs, sub-operation or options; the empty list is copied into the
        // mutable field, so outputs can still be added later.
        this(parentDocuments, Collections.<URN>emptyList(), operationId, null, time, null);
    }

    public OperationRecordDocument(List<URN> parentDocuments, List<URN> outputDocuments, String operationId, String subOperationId, long time, Element optionsValues) {
        this.parentDocuments.addAll(parentDocuments);
        this.outputDocuments.addAll(outputDocuments);
        this.operationId = operationId;
        this.subOperationId = subOperationId;
        this.time = time;
        // A JDOM clone has no parent, so later edits to the caller's element don't reach the
        // record and the copy can be added under another element.
        this.optionsValues = optionsValues == null ? null : (Element) optionsValues.clone();
    }

    public List<URN> getParentDocuments() {
        return Collections.unmodifiableList(parentDocuments);
    }

    public List<URN> getOutputDocuments() {
        return Collections.unmodifiableList(outputDocuments);
    }

    public void addOutputDocument(URN urn) {
        if (finishedAddingOutputDocuments) {
            throw new IllegalStateException("output documents are complete");
        }
        outputDocuments.add(urn);
    }

    public void setFinishedAddingOutputDocuments() {
        finishedAddingOutputDocuments = true;
    }

    public String getOperationId() {
        return operationId;
    }

    /** @return the option values the operation ran with, or null */
    public Element getOptionsValues() {
        // A fresh clone on each call, so editing the result never alters the record.
        return optionsValues == null ? null : (Element) optionsValues.clone();
    }

    public String getName() {
        return "Operation " + operationId;
    }

    public String getDescription() {
        return "Run of " + operationId + " at " + new Date(time);
    }

    public String toHTML() {
        return "<p>" + getDescription() + "</p>";
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        // A null id is written as "", so after a round trip operationId is "" rather than null.
        root.setAttribute("operationId", operationId == null ? "" : operationId);
        // Left out when null; getAttributeValue then returns null in fromXML, so a null
        // sub-operation round-trips as null.
        if (subOperationId != null) {
            root.setAttribute("subOperationId", subOperationId);
        }
        root.setAttribute("time", Long.toString(time));
        root.setAttribute("finished", Boolean.toString(finishedAddingOutputDocuments));
        Element parents = new Element("parents");
        for (URN urn : parentDocuments) {
            parents.addContent(urn.toXML("urn"));
        }
        root.addContent(parents);
        Element outputs = new Element("outputs");
        for (URN urn : outputDocuments) {
            outputs.addContent(urn.toXML("urn"));
        }
        root.addContent(outputs);
        if (optionsValues != null) {
            // Cloned because a JDOM element can have only one parent; adding the stored element
            // itself would attach it to this output.
            root.addContent(new Element("optionsValues").addContent((Element) optionsValues.clone()));
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        operationId = element.getAttributeValue("operationId");
        subOperationId = element.getAttributeValue("subOperationId");
        // A missing attribute gives parseBoolean(null), which is false.
        finishedAddingOutputDocuments = Boolean.parseBoolean(element.getAttributeValue("finished"));
        try {
            // A missing time gives NumberFormatException, and a missing parents or outputs child
            // gives NullPointerException; both are RuntimeExceptions and are wrapped below.
            time = Long.parseLong(element.getAttributeValue("time"));
            parentDocuments.clear();
            outputDocuments.clear();
            for (Object o : element.getChild("parents").getChildren()) {
                parentDocuments.add(URN.fromXML((Element) o));
            }
            for (Object o : element.getChild("outputs").getChildren()) {
                outputDocuments.add(URN.fromXML((Element) o));
            }
        } catch (MalformedURNException | RuntimeException e) {
            throw new XMLSerializationException("bad operation record: " + e.getMessage(), e);
        }
        Element options = element.getChild("optionsValues");
        // Only the first child of optionsValues is kept; an absent or empty optionsValues element
        // gives null.
        optionsValues = options == null || options.getChildren().isEmpty() ? null : (Element) ((Element) options.getChildren().get(0)).clone();
    }
}
