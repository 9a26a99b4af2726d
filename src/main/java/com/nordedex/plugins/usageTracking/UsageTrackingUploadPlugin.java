/*
 * Registers the usage-tracking upload feature with the host application; its only service is a new
 * UsageTrackingUploadService, and it declares its own version and the range of host API versions
 * it accepts.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UsageTrackingUploadPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Usage Tracking Upload Plugin";
    }

    @Override
    public String getDescription() {
        return "Uploads data about usage of functions in Geneious if the user has opted in";
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] {
                new UsageTrackingUploadService()
        };
    }
}
