// Stand-in for the outside plugin that logs in to a remote compute server (a host that can't be had here). Load it
// as an outside plugin (extraPlugins= / LoadPluginsFrom=); its one server service runs each job in this program
// (InProcessGeneiousServerService), so operations that can run on a server offer it as a location.
package standin.server;

import com.nordedex.geneious.privateApi.plugin.InProcessGeneiousServerService;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class InProcessServerPlugin extends GeneiousPlugin {
    @Override
    public String getName() {
        return "In-process server";
    }

    @Override
    public String getDescription() {
        return "A compute server that runs its jobs in this program";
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
        return new GeneiousService[]{new InProcessGeneiousServerService("local")};
    }
}
