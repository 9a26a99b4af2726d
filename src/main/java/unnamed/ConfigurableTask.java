/*
 * A CLI job driven by options in three steps: getOptions builds them, restoreOptions loads values
 * into them from a file, and run consumes them while reporting progress.
 */
package unnamed;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public interface ConfigurableTask extends CliJob {
    Options getOptions() throws DocumentOperationException;
    void restoreOptions(Options options, File optionsFile) throws DocumentOperationException, JDOMException, IOException;
    void run(Options options, ProgressListener progressListener);
}
