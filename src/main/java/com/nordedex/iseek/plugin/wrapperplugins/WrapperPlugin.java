/*
 * Exposes one wrapper definition as a plugin, taking its name, description, help, authors, version
 * and minimum API version from the data. The plugin type decides whether it contributes one
 * document operation or one sequence annotation generator, never both. The other list comes from
 * the superclass default. Instances come only from create, since the constructor is private.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class WrapperPlugin extends GeneiousPlugin {
    private final WrapperPluginData data;

    private WrapperPlugin(WrapperPluginData data) {
        this.data = data;
    }

    public static WrapperPlugin create(WrapperPluginData data) throws DocumentOperationException {
        return new WrapperPlugin(data);
    }

    public WrapperPluginData getData() {
        return data;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Every type other than SequenceAnnotator becomes a document operation; annotators get the
        // superclass default here instead.
        if(data.getPluginType() != WrapperPluginData.PluginType.SequenceAnnotator) {
            return new DocumentOperation[]{new WrapperOperation(data)};
        } else {
            return super.getDocumentOperations();
        }
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        if(data.getPluginType() == WrapperPluginData.PluginType.SequenceAnnotator) {
            return new SequenceAnnotationGenerator[] { new WrapperAnnotationGenerator(data) };
        } else {
            return super.getSequenceAnnotationGenerators();
        }
    }

    @Override
    public String getName() {
        return data.getName();
    }

    @Override
    public String getDescription() {
        return data.getDescription();
    }

    @Override
    public String getHelp() {
        return data.getHelp();
    }

    @Override
    public String getAuthors() {
        return data.getAuthors();
    }

    @Override
    public String getVersion() {
        return data.getVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return data.getMinimumApiVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a fixed value, unlike the minimum, which comes from the data.
        return 4;
    }
}
