// Stand-in for SimpleListener of the JAM Swing library (org.virion.jam), which no registry serves:
// a small working replacement written from its callers in this project.
package org.virion.jam.util;

/** Told that the object it listens to has changed. */
public interface SimpleListener {
    /** A listener that does nothing. */
    SimpleListener EMPTY = new SimpleListener() {
        public void objectChanged() {
        }
    };

    void objectChanged();
}
