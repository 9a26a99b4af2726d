// Stand-in for the plugin that supplies the remote sequence search (BLAST) and sequence database services
// the command line uses. Load it as an outside plugin (extraPlugins= / LoadPluginsFrom=); its services work
// on local databases only (see LocalSequenceSearchService).
package standin.blast;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

public class LocalSequenceSearchPlugin extends GeneiousPlugin {
    private File userDirectory;

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
    }

    @Override
    public String getName() {
        return "Local sequence search";
    }

    @Override
    public String getDescription() {
        return "Sequence search on local databases by shared words";
    }

    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getAuthors() {
        return "";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        LocalSequenceDatabases databases = new LocalSequenceDatabases(new File(userDirectory, "sequence-databases"));
        LocalSequenceSearchService search = new LocalSequenceSearchService(databases);
        return new GeneiousService[]{search, new LocalSequenceDatabaseService(databases, search)};
    }
}
