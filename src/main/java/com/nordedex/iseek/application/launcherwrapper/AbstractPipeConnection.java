package com.nordedex.iseek.application.launcherwrapper;

import com.exe4j.Controller;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractPipeConnection implements FileOpenListener, Controller.StartupListener {
    public static final String OPEN_FILE_PREFIX = "OpenFile:";
    private final AtomicReference<Boolean> connected = new AtomicReference<Boolean>(null);//An atomic reference, because this is assigned and read on different threads.

    protected AbstractPipeConnection() {
    }

    /**
     * Starts the Pipe Connection.
     */
    public void startConnectionThread() {
        System.out.println("Launching pipe connection thread");
        Thread connectionThread = new Thread("LaunchPipeConnection") {

            public void run() {
                try {
                    System.out.println("Awaiting connection...");
                    connected.set(tryConnect());
                } finally {
                    // Just in case something goes wrong in tryConnect
                    if(connected.get() == null) {
                        connected.set(false);
                    }
                    System.out.println("Connected, value is " + connected.get());
                    synchronized(AbstractPipeConnection.this) {
                        AbstractPipeConnection.this.notifyAll();
                    }
                }
            }
        };
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    /**
     * Abstracts checking of connection for tasks that need to know when iSeek is open
     * @param connected the AtomicReference to check if it has been connected
     * @return true if successfully connected (blocks until finished)
     */
    private boolean awaitConnection(final AtomicReference<Boolean> connected) {
        while(connected.get() == null) {
            try {
                synchronized(this) {
                    this.wait(10000);
                }
            } catch (InterruptedException e) {
                // Ignore and continue, re-check if a connection is established yet
            }
        }
        return connected.get();
    }

    protected abstract boolean tryConnect();



    /**
     * Instructs ISeekMain to open the specified files, if any. Several files come as quoted paths
     * separated by spaces, e.g. "a" "b".
     * @param filenames to open
     */
    public final void startupPerformed(String filenames) {
        if(filenames == null || filenames.length() == 0) {
            return;
        }
        java.util.regex.Matcher quoted = java.util.regex.Pattern.compile("\"([^\"]*)\"").matcher(filenames);
        boolean found = false;
        while (quoted.find()) {
            found = true;
            requestFileOpen(quoted.group(1));
        }
        if (!found) {
            requestFileOpen(filenames);
        }
    }

    /**
     * Runs the task on a new thread once the connection has been established successfully
     * @param task The task
     */
    public void runAfterSuccessfulInit(final Runnable task) {
        new Thread(new Runnable() {

            public void run() {
                System.out.println("Inside task that is waiting for connection");
                awaitConnection(connected);

                if(connected.get()) {
                    System.out.println("Initialization was successful, so performing post-initialization task");
                    task.run();
                }
            }
        }, "doAfterSuccessfulInitializationTask").start();
    }


    /**
     *
     * @param filename absolute path to a filename to open a file in iSeek
     */
    public void requestFileOpen(String filename) {
        sendMessage(toOpenFileMessage(filename));
    }


    /**
     * produces the correct "open file" message that tells iSeekMain to open the file specified at the path.
     * @param path absolute path to a file to open in iSeek
     * @return the correct message
     */
    private static String toOpenFileMessage(String path) {
        // Strip surrounding double quotes from the path
        String trimmedPath = path;
        if (path.startsWith("\"")) {
            trimmedPath = path.substring(1, path.length());
        }
        if(trimmedPath.endsWith("\"")){//trailing quote then.
            trimmedPath = trimmedPath.substring(0, trimmedPath.length()-1);
        }
        return OPEN_FILE_PREFIX + trimmedPath;
    }

    private final Object sendLock = new Object();

    /**
     * Sends a message once the connection has been established.
     * @param message The message to send
     */
    void sendMessage(final String message) {
        if (!awaitConnection(connected)) {
            return;
        }
        System.out.println("waiting to send message " + message);
        synchronized(sendLock) {
            System.out.println("sending message " + message);
            writeMessage(message);
        }
    }

    protected abstract void writeMessage(String message);

    public final void openFile(String tempFile) {
        System.out.println("File open requested: " + tempFile);
        startupPerformed(tempFile);
    }

}
