package com.nordedex.geneious.privateApi.plugin;

/**
 * Lets a menu open the wrapper-plugin manager without knowing it: the manager registers how to show itself.
 */
public final class WrapperPluginUtilities {
    private static volatile Runnable showWrapperPluginGuiRunnable;

    private WrapperPluginUtilities() {
    }

    public static void setShowWrapperPluginGuiRunnable(Runnable runnable) {
        showWrapperPluginGuiRunnable = runnable;
    }

    /**
     * Shows the wrapper-plugin manager.
     * @throws IllegalStateException when no manager has registered
     */
    public static void showWrapperPluginGui() {
        Runnable runnable = showWrapperPluginGuiRunnable;
        if (runnable == null) {
            throw new IllegalStateException("The wrapper plugin manager has not been started");
        }
        runnable.run();
    }
}
