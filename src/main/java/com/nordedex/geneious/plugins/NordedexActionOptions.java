package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import javax.swing.KeyStroke;

/**
 * Action options of the program's own actions, which also give their position in their main menu.
 */
public class NordedexActionOptions extends GeneiousActionOptions {

    public NordedexActionOptions(String name, String description, Icons icons, Category category, MainMenu mainMenuLocation,
                                 boolean inPopupMenu, boolean inMainToolbar, KeyStroke shortcut, boolean proOnly, double mainMenuPosition) {
        super(name, description, icons, category, mainMenuLocation, inPopupMenu, inMainToolbar, shortcut, proOnly);
        setMainMenuLocation(mainMenuLocation, mainMenuPosition);
    }

    /**
     * A copy of the options, placed at the position in its main menu.
     */
    public NordedexActionOptions(GeneiousActionOptions options, double mainMenuPosition) {
        this(options.getName(), options.getDescription(), options.getIcons(), options.getCategory(), options.getMainMenuLocation(),
                options.isInPopupMenu(), options.isInMainToolbar(), options.getDefaultShortcut(), options.isProOnly(), mainMenuPosition);
        setToolbarName(options.getToolbarName());
        setAvailableToWorkflows(options.isAvailableToWorkflows());
    }
}
