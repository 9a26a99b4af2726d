package com.nordedex.iseek.plugin.wrapperplugins;

/**
 * One choice of a dropdown or radio option of a wrapper plugin: the text put on the command line (name), the text
 * the user sees (label), and an optional description.
 */
class PossibleValue {
    final String name;
    final String label;
    final String description;

    PossibleValue(String name, String label, String description) {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    @Override
    public String toString() {
        return label + " (" + name + ")";
    }
}
