package com.nordedex.core.services;

/**
 * Told by the main window when the selected service changes.
 */
public interface ApplicationServiceListener {

    void serviceSelected(ServiceEvents service);

    void serviceUnselected();
}
