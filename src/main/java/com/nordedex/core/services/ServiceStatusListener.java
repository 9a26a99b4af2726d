package com.nordedex.core.services;

/**
 * Status changes of a selected service. Extend {@link ServiceChangeListener.ServiceChangeAdapter}.
 */
public interface ServiceStatusListener extends ServiceChangeListener {
}
