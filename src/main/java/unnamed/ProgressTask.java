/*
 * A CLI job that runs with only a progress listener and needs no options.
 */
package unnamed;

import jebl.util.ProgressListener;

public interface ProgressTask extends CliJob {
    void run(ProgressListener progressListener);

}
