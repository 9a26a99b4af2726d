package com.nordedex.geneious.publicapi.documents;

import java.util.UUID;

import org.jdom.Element;

/**
 * A document's unique identifier, written "urn:namespace:assigner:id". Local URNs have the
 * namespace "local"; an empty or "." assigner marks one made on this computer.
 */
public final class URN implements Comparable<URN> {
    public final String namespace;
    public final String assigner;
    public final String id;

    public URN(String urn) throws MalformedURNException {
        if (urn == null) {
            throw new MalformedURNException("URN is null");
        }
        String[] parts = urn.trim().split(":", 4);
        if (parts.length != 4 || !parts[0].equalsIgnoreCase("urn") || parts[1].isEmpty() || parts[3].isEmpty()) {
            throw new MalformedURNException("Malformed URN: " + urn);
        }
        this.namespace = parts[1];
        this.assigner = parts[2];
        this.id = parts[3];
    }

    public URN(String namespace, String assigner, String id) {
        this.namespace = namespace;
        this.assigner = assigner;
        this.id = id;
    }

    public static URN generateUniqueLocalURN() {
        return generateUniqueLocalURN(".");
    }

    /** @param assigner names who made the URN; empty or null means this computer */
    public static URN generateUniqueLocalURN(String assigner) {
        String a = assigner == null || assigner.isEmpty() ? "." : assigner.replace(":", "_");
        return new URN("local", a, UUID.randomUUID().toString().replace("-", ""));
    }

    public boolean isLocal() {
        return "local".equals(namespace);
    }

    public String getNamespace() {
        return namespace;
    }

    /** The element is marked class="urn", so the URN translation of copied or imported documents finds it. */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("class", "urn");
        element.setText(toString());
        return element;
    }

    public static URN fromXML(Element element) throws MalformedURNException {
        return new URN(element.getTextTrim());
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":" + assigner + ":" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof URN)) return false;
        URN other = (URN) o;
        return namespace.equals(other.namespace) && assigner.equals(other.assigner) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return (namespace.hashCode() * 31 + assigner.hashCode()) * 31 + id.hashCode();
    }

    public int compareTo(URN o) {
        return toString().compareTo(o.toString());
    }
}
