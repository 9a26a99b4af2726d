package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A service-specific search option, passed to the service in {@link Query#getExtendedOptionValues()} under its code.
 */
public class ExtendedSearchOption {

    private final String code;
    private final Object defaultValue;

    public ExtendedSearchOption(String code, Object defaultValue) {
        this.code = code;
        this.defaultValue = defaultValue;
    }

    public String getCode() {
        return code;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
