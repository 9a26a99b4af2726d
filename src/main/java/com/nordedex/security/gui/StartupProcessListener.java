/*
 * Receives startup progress text passed to SplashWindow.fireStatusChange.
 */
package com.nordedex.security.gui;

public interface StartupProcessListener {


    void statusChanged(String status);

}
