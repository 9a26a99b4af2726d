/*
 * Fixed icon sets shared by the program, each holding the image file names for the sizes that
 * exist.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.Icons;

/**
 * Icons shared across the program.
 */
public enum StandardIcons {
    /**
     * Each name's number picks its slot in IconUtilities.getIcons, so sizes that aren't listed,
     * such as 24 for warning, stay empty.
     */
    folder("folder16.png", "folder24.png", "folder32.png"),
    warning("warning16.png", "warning32.png"),
    tree("tree16.png", "tree24.png"),
    plus("plus16.png"),
    edit("edit16.png"),
    delete("delete16.png"),
    upArrow("upArrow16.png"),
    downArrow("downArrow16.png"),
    leftArrow("leftArrow16.png"),
    rightArrow("rightArrow16.png"),
    tools("tools16.png"),
    structure("structure16.png", "structure24.png"),
    plugin("plugin16.png", "plugin32.png"),
    document("document16.png", "document32.png"),
    database("database16.png", "database32.png"),
    alignment("alignment16.png", "alignment24.png"),
    agent("agent16.png", "agent24.png");

    private final String[] imageNames;

    StandardIcons(String... imageNames) {
        this.imageNames = imageNames;
    }

    public Icons getIcons() {
        // Built again on each call, but IconUtilities caches each image by its name.
        return IconUtilities.getIcons(imageNames);
    }
}
