/*
 * Forwards macOS events over a print stream instead of handling them. Each event is written as one
 * line holding a serialized Message, which is the form the pipe reader in MacOsIntegration reads
 * line by line. Serialization failures are ignored, so nothing is sent for that event.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

class PipeMacOsListener extends MacOsListener {
    final PrintStream prescribedOutput;

    PipeMacOsListener(PrintStream printStream){
        this.prescribedOutput = printStream;
    }

    @Override
    public void openFiles(List<File> files) {
        List<String> fileNames = new ArrayList<String>();
        for(File f : files) {
            try {
                // Canonical paths resolve relative parts and symbolic links. A file whose path
                // cannot be resolved is left out instead of failing the whole message.
                fileNames.add(f.getCanonicalPath());
            } catch (IOException ignored) {
            }
        }
        try {
            Message openFilesMessage = new MacOsOpenfilesMessage(fileNames);
            // println adds the newline that the reading side uses as the message boundary.
            prescribedOutput.println(openFilesMessage.serializeToString());
        } catch (IOException ignored) {}
    }

    @Override
    public void showAbout() {
        System.out.println("showAbout called ON THE WRONG THING!");
        try {
            Message showAboutMessage = new ShowAboutMessage();
            prescribedOutput.println(showAboutMessage.serializeToString());

        } catch (IOException ignored) {}

    }

    @Override
    public void showPreferences() {
        try {
            Message showPreferencesMessage = new ShowPreferencesMessage();
            prescribedOutput.println(showPreferencesMessage.serializeToString());

        } catch (IOException ignored) {}

    }
}
