// Stand-in for the activation client's ToolExecution (com.nordedex.activation): runs the FlexNet activation
// tool. This stand-in ALWAYS REFUSES: the activation tool is not present, so every run fails with
// DocumentOperationException and nothing is activated, returned, borrowed or listed.
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class ToolExecution {
    private final String folderName;
    private final String toolName;

    /**
     * @param folderName folder the tool is installed in
     * @param toolName name of the tool's executable
     */
    public ToolExecution(String folderName, String toolName) {
        this.folderName = folderName;
        this.toolName = toolName;
    }

    public void execute(String[] additionalArgs, boolean reloadLicenses) throws DocumentOperationException {
        execute(additionalArgs, reloadLicenses, null);
    }

    /**
     * @throws DocumentOperationException always: the activation tool is not installed
     */
    public void execute(String[] additionalArgs, boolean reloadLicenses, OutputHandler contentsHandler) throws DocumentOperationException {
        getProxy();
        throw new DocumentOperationException("The licence activation tool (" + folderName + "/" + toolName + ") is not available.");
    }

    /** @return the proxy for the tool's network access; subclasses supply it */
    protected ProxyConfig getProxy() {
        return new ProxyConfig();
    }
}
