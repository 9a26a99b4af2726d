/*
 * Captures one file's failed import: the file, its importer, the exception and a message taken
 * from that exception. reportFailures merges a list of these into one DocumentImportException with
 * HTML-style text. Before merging, it rethrows any failure that ErrorLogger.shouldRethrow accepts,
 * or that wraps a ProOnlyException, unchanged. describe builds each entry as a bold heading plus
 * the message with any trailing support note removed. The support note is then appended once at
 * the end.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.util.List;

class FileImportFailure {
    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String message;

    FileImportFailure(File file, DocumentFileImporter importer, DocumentImportException exception) {
        this.file = file;
        this.importer = importer;
        this.exception = exception;
        // The message falls back in this order: the exception's message, then the cause's message,
        // then the cause's simple class name, then an empty string. With assertions enabled, the
        // last two fallbacks fail.
        if(exception.getMessage() != null) {
            this.message = exception.getMessage();
        }
        else {
            Throwable cause = exception.getCause();
            if(cause == null) {
                assert false : "DocumentImportException with no message";
                this.message = "";
            }
            else if(cause.getMessage() != null) {
                this.message = cause.getMessage();
            }
            else {
                assert false : "DocumentImportException with no message";
                this.message = cause.getClass().getSimpleName();
            }
        }
    }

    private static String stripFooter(String message) {
        // Each message loses its own trailing support note, since the combined text ends with one
        // copy of it.
        if(message.endsWith(SUPPORT_NOTE)) {
            return message.substring(0, message.length() - SUPPORT_NOTE.length());
        }
        return message;
    }

    /**
     * Combines import failures into a single DocumentImportException. Does nothing if failures are empty
     * @param failures The failures to combine
     * @throws DocumentImportException Describing the failures, whenever there are any
     */
    static void reportFailures(List<FileImportFailure> failures) throws DocumentImportException {
        if(failures.isEmpty()) {
            return;
        }
        for (FileImportFailure failure : failures) {
            // All failures are checked before anything is combined, so a matching failure anywhere
            // in the list is rethrown, even when an earlier one matched neither test.
            if(ErrorLogger.shouldRethrow(failure.message)) {
                throw failure.exception; // should be caught & reported by whatever called this method
            }
            if (failure.exception instanceof ProOnlyException) {
                throw failure.exception;
            }
        }
        StringBuilder messageBuilder = new StringBuilder();
        // With 15 failures, the header reads "15 of these files" and only the first ten are
        // described. With 3 failures, it reads "3 of these files". With 1 failure there is no
        // header.
        if(failures.size() > 10) {
            messageBuilder.append(failures.size()).append(" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
            failures = failures.subList(0, 10);
        }
        else if(failures.size() > 1) {
            messageBuilder.append(failures.size()).append(" of these files could not be imported:\n\n");
        }
        for (FileImportFailure failure : failures) {
            messageBuilder.append(failure.describe(failures.size() > 1)).append("\n");
        }
        messageBuilder.append(SUPPORT_NOTE);
        // After the trim, the list holds at most ten entries. The original exception is passed as
        // the cause only when exactly one failure was reported.
        throw new DocumentImportException(messageBuilder.toString(), failures.size() == 1 ? failures.get(0).exception : null);
    }

    private String describe(boolean suppressDecription) {
        StringBuilder builder = new StringBuilder();
        builder.append("<b>");
        // A message that already starts with the prefix gets the generic heading, so "Failed to
        // import" is not repeated.
        if(message.startsWith(FAILED_IMPORT_PREFIX)) {
            builder.append("Import failure");
        }
        else {
            builder.append(FAILED_IMPORT_PREFIX)
                    .append(" ").append(file.getName());
        }

        // When several failures are listed, the message follows on the same line. A lone failure
        // gets a blank line before its message.
        builder.append("</b>")
               .append(" (").append(importer.getFileTypeDescription())
                .append(" importer): ")
               .append(suppressDecription ? "" : "\n\n")
               .append(stripFooter(message));

        return builder.toString();
    }

    private static final String FAILED_IMPORT_PREFIX = "Failed to import";
    private static String SUPPORT_NOTE = "\n<font size=-1 color=#444444>If you believe this is not a problem with the file(s), but rather, the problem is with the Geneious importer, please send the file and the above error message to us using Help > Contact Support from the menu.</font>";
}
