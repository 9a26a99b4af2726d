/*
 * Brings macOS application events into the application by two routes. One is a listener registered
 * directly with MacOsUtilities. The other is a daemon thread that reads serialized Message XML
 * from a pipe file, one line at a time. Both routes end in MacOsEventListener, which imports
 * opened files and passes URIs to GeneiousUrlHandler. It also handles quit by asking the main
 * frame to shut down, and shows Preferences or About only after the static menusEnabled flag has
 * been set.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;
import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.AboutFrame;
import com.nordedex.iseek.application.ApplicationController;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.fileimport.FileImportManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MacOsIntegration {

    private MacOsIntegration() {
        // No public constructor
    }

    /**
     * Imports each path in order through the same handler used for double-clicked files; an empty
     * list does nothing.
     */
    public static void importFiles(List<String> fileNames) {
        for (String fileName : fileNames) {
            File fileToOpen = new File(fileName);
            FileImportManager.importOnDoubleClick(fileToOpen);
        }
    }

    public static void startPipeListener(final File pipeLocation) {
        try {
            // The pipe is opened on the calling thread, so a missing file reaches the caller as an
            // unchecked exception instead of failing inside the reader thread.
            final BufferedReader reader = new BufferedReader(new FileReader(pipeLocation));
            final Thread macOsEventReadingThread = new Thread("NamedPipeMacosThread") {
                @Override
                public void run() {
                    while (true) {
                        String line;
                        try {
                            line = reader.readLine();
                        } catch (IOException ignored) {
                            // A read error does not end the loop; the next line is simply
                            // attempted.
                            continue;
                        }
                        // End of stream means the writing side closed the pipe, so the reader is
                        // closed and the thread finishes.
                        if (line == null) {
                            try {
                                reader.close();
                            } catch (IOException ignored) {
                            }
                            break; // the wrapper closed the pipe
                        }

                        Message message;
                        try {
                            // Each line must be one complete XML document, and its root element is
                            // deserialized into a Message subclass.
                            final Document doc = new SAXBuilder().build(new StringReader(line));
                            message = (Message) XMLSerializer.classFromXML(doc.getRootElement());
                            // A new listener for each message does no harm, because the only state
                            // it reads, menusEnabled, is static.
                            MacOsListener listener = new MacOsEventListener();
                            if (message instanceof MacOsOpenfilesMessage) {
                                List<String> pathNames = ((MacOsOpenfilesMessage)message).getPathNames();
                                List<File> files = new ArrayList<File>();
                                for (String pathName : pathNames) {
                                    files.add(new File(pathName));
                                }
                                listener.openFiles(files);
                            }else if(message instanceof ShowAboutMessage){
                                listener.showAbout();
                            }else if(message instanceof ShowPreferencesMessage){
                                listener.showPreferences();
                            }
                            else{
                                // An unknown message type is not caught by the handlers below, so
                                // it escapes run and ends the reading thread.
                                throw new RuntimeException("unexpected message type: " + message.getClass());
                            }
                        } catch (JDOMException | IOException e) {
                            // Malformed XML or a read error while parsing is logged, and the loop
                            // moves on to the next line.
                            ErrorLogger.log(e.getMessage(), e);
                        } catch (XMLSerializationException e) {
                            // A deserialization failure, by contrast, is rethrown and ends the
                            // reading thread.
                            throw new RuntimeException(e);
                        }
                    }
                }
            };
            macOsEventReadingThread.setDaemon(true);//Prevents the reader thread from keeping the VM from finishing.
            macOsEventReadingThread.start();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void installMacOsListener() {
        MacOsUtilities.addMacOsListener(new MacOsEventListener());
    }

    public static void setMacOsMenusEnabled(boolean enabled) {
        MacOsIntegration.menusEnabled = enabled;
    }

    /**
     * Starts false, so About and Preferences requests from either route are ignored until the
     * setter is called with true.
     */
    private static boolean menusEnabled = false;

    private static class MacOsEventListener extends MacOsListener {

        @Override
        public void openFiles(List<File> files) {
            // Converts files to absolute path strings so that both routes share importFiles.
            List<String> fileNames = new ArrayList<String>();
            for(File f : files) {
                fileNames.add(f.getAbsolutePath());
            }
            MacOsIntegration.importFiles(fileNames);
        }

        @Override
        public void showPreferences() {
            if(!menusEnabled){
                return;
            }
            ApplicationController.showPreferences();
        }

        @Override
        public void showAbout() {
            if(!menusEnabled){
                return;
            }
            AboutFrame parentFrame = new AboutFrame(GuiUtilities.getMainFrame());
            parentFrame.initialise();
        }

        /**
         * The quit goes ahead only through the shutdown callback. If there is no main frame, or
         * tryShutdown reports that it did not try, the quit is cancelled.
         */
        public void quit(final QuitResponse response) {
            final ISeekFrame iSeekFrame = (ISeekFrame) GuiUtilities.getMainFrame();
            if (iSeekFrame != null) {
                boolean didTry = iSeekFrame.tryShutdown(true, true, new Runnable() {
                    public void run() {
                        response.performQuit();
                    }
                }, null);
                if (!didTry) {
                    response.cancelQuit();
                }
            } else {
                response.cancelQuit();
            }
        }

        public void openURI(URI uri) {
            GeneiousUrlHandler.handleUrl(uri.toString());
        }
    }
}
