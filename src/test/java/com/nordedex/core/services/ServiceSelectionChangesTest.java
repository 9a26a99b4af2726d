/*
 * Fires three selection changes: nothing to first, first to second, and second to nothing. Checks
 * the order of the listener's events, which shows that an unselect event's current argument is the
 * service losing the selection.
 */
package com.nordedex.core.services;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Selecting another folder in the service tree swaps the folder actions in the menus. The menu
 * listener removes the actions of the service passed as <code>current</code> of the unselect event.
 */
public class ServiceSelectionChangesTest {

    /**
     * A proxy whose toString returns the given name and whose other methods return null; the
     * events only need it to print that name.
     */
    private static ServiceEvents node(final String name) {
        return (ServiceEvents) Proxy.newProxyInstance(ServiceEvents.class.getClassLoader(), new Class<?>[]{ServiceEvents.class},
                (proxy, method, args) -> method.getName().equals("toString") ? name : null);
    }

    @Test
    public void unselectNamesTheServiceThatLostTheSelectionThenSelectNamesTheNewOne() {
        final List<String> events = new ArrayList<String>();
        ServiceEvents.serviceChanges.addListener(new ServiceChangeListener.ServiceChangeAdapter() {
            public void serviceUnselected(ServiceEvents previous, ServiceEvents current) {
                events.add("unselected " + current);
            }

            public void serviceSelected(ServiceEvents previous, ServiceEvents current) {
                events.add("selected " + current);
            }
        });
        ServiceEvents first = node("first");
        ServiceEvents second = node("second");

        // With no previous service only a select event arrives, and with no new service only an
        // unselect event arrives.
        ServiceEvents.serviceChanges.fireSelectionChanged(null, first);
        ServiceEvents.serviceChanges.fireSelectionChanged(first, second);
        ServiceEvents.serviceChanges.fireSelectionChanged(second, null);

        assertEquals(Arrays.asList("selected first", "unselected first", "selected second", "unselected second"), events);
    }
}
