package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Base of the plugins that come with the program: written by its maker, with the description as help.
 */
public abstract class NordedexGeneiousPlugin extends GeneiousPlugin {

    @Override
    public String getAuthors() {
        return ProductInfo.getName();
    }

    @Override
    public String getHelp() {
        return getDescription();
    }
}
