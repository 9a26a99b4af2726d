// Stand-in for StatusListener of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.panels;

/** Told when a StatusProvider's status code or text changes. */
public interface StatusListener {
    void statusChanged(int status, String statusText);
}
