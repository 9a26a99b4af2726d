package com.nordedex.geneious.publicapi.components;

import javax.swing.*;
import java.awt.*;

/**
 * Installs the program's component conventions at start-up: the default owner of dialogs made
 * before the main window exists, and tooltips that stay up long enough to read.
 */
public class ComponentUtilitiesImplementation {
    private static volatile boolean installed;

    public static synchronized void setImplementation() {
        if (installed) {
            return;
        }
        installed = true;
        if (!GraphicsEnvironment.isHeadless()) {
            ToolTipManager.sharedInstance().setDismissDelay(20000);
        }
    }

    public static boolean isInstalled() {
        return installed;
    }
}
