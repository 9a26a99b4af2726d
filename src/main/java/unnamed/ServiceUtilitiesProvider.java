package unnamed;

import com.nordedex.core.services.ServiceEvents;

/**
 * Knows which service the user has selected (the main window).
 */
public interface ServiceUtilitiesProvider {
    /** @return the selected service, or null */
    ServiceEvents getSelectedService();
}
