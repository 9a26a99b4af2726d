package com.nordedex.geneious.publicapi.plugin;

/** Told when a viewer is taken off the screen; stillExists is false when its documents were closed or removed. */
public abstract class NoLongerViewedListener {
    public abstract void noLongerViewed(boolean stillExists);
}
