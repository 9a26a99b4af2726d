package com.nordedex.geneious.common.talkback.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Problem reports ("talkback"). Reports are kept locally: each is appended as a line to the file
 * talkback.log in the folder named by the system property "iseek.talkbackDir" (default: the temp folder).
 */
public class TalkbackClient {

    private static final Set<String> maskedErrors = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Reports an event or error.
     * @param event short name of what happened, plus any details
     * @return true if it was written, false if masked or the file could not be written
     */
    public static boolean report(String event) {
        synchronized (maskedErrors) {
            for (String masked : maskedErrors) {
                if (event.contains(masked)) {
                    return false;
                }
            }
        }
        File file = getReportFile();
        synchronized (TalkbackClient.class) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + event.replace('\n', ' '));
                return true;
            } catch (IOException e) {
                System.err.println("Could not write report to " + file + ": " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Errors containing this text are not reported (e.g. an error already explained to the user).
     */
    public static void addMaskedError(String errorText) {
        if (errorText != null && errorText.length() > 0) {
            maskedErrors.add(errorText);
        }
    }

    public static File getReportFile() {
        File dir = new File(System.getProperty("iseek.talkbackDir", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        return new File(dir, "talkback.log");
    }
}
