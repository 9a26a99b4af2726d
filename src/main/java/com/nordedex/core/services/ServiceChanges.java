package com.nordedex.core.services;

/**
 * Selection changes of the service tree, broadcast by {@link ServiceEvents#serviceChanges}.
 * Extend {@link ServiceChangeListener.ServiceChangeAdapter}.
 */
public interface ServiceChanges extends ServiceChangeListener {
}
