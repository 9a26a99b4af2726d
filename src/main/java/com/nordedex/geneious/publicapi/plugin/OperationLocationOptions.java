package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user choose where an operation runs: on this computer or on one of the given services.
 */
public class OperationLocationOptions extends Options {
    public static final String LOCATION_OPTION_NAME = "location";
    private static final String LOCAL_NAME = "local";

    private final List<GeneiousService> services;
    private final ComboBoxOption<OptionValue> locationOption;

    /**
     * @param includeLocal whether "This computer" is one of the choices
     * @param services the services that can run the operation
     */
    public OperationLocationOptions(boolean includeLocal, List<? extends GeneiousService> services) {
        super(OperationLocationOptions.class);
        this.services = Collections.unmodifiableList(new ArrayList<GeneiousService>(services));
        List<OptionValue> values = new ArrayList<OptionValue>();
        if (includeLocal) {
            values.add(new OptionValue(LOCAL_NAME, "This computer"));
        }
        for (GeneiousService service : services) {
            values.add(new OptionValue(service.getUniqueID(), service.getName()));
        }
        if (values.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one location");
        }
        locationOption = addComboBoxOption(LOCATION_OPTION_NAME, "Run on:", values, values.get(0));
    }

    public List<GeneiousService> getServices() {
        return services;
    }

    /**
     * @return the chosen service, or null when the operation runs on this computer
     */
    public GeneiousService getSelectedLocation() {
        OptionValue value = locationOption.getValue();
        for (GeneiousService service : services) {
            if (service.getUniqueID().equals(value.getName())) {
                return service;
            }
        }
        return null;
    }
}
