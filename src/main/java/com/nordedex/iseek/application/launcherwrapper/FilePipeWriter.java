/*
 * Writing end of a file-based pipe connection. The output stream is opened only when the inherited
 * connection thread calls tryConnect, and each message is then written as one line.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FilePipeWriter extends AbstractPipeConnection {

    private PrintStream stream;
    private final String path;

    public FilePipeWriter(File file) throws FileNotFoundException {
        this.path = file.getAbsolutePath();
    }

    @Override
    protected boolean tryConnect() {
        try {
            stream = new PrintStream(new FileOutputStream(path));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void writeMessage(String message) {
        System.out.println("Written message = " + message);
        // The stream stays null until tryConnect succeeds, and the base class only calls this
        // after a successful connection.
        stream.println(message);
    }

    /**
     * Wraps the path in double quotes so that a path containing spaces stays a single token.
     */
    public String getQuotedPath() {
        return "\"" + path + "\"";
    }

    PrintStream getStream() {
        return stream;
    }
}
