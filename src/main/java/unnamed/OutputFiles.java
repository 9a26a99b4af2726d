/*
 * Holds the results file a task writes to and an optional file where a failure is recorded instead
 * of being handled the task's default way.
 */
package unnamed;

import java.io.File;

import javax.annotation.Nullable;

public class OutputFiles {
    public final File outputFile;
    @Nullable public final File exceptionFile;

    public OutputFiles(File outputFile, @Nullable File exceptionFile) {
        this.outputFile = outputFile;
        this.exceptionFile = exceptionFile;
    }
}
