// Stand-in for the activation client's ProxyConfig (com.nordedex.activation): the HTTP proxy the activation
// tool is told to use (none when made with no arguments).
package com.nordedex.activation;

public class ProxyConfig {
    private final String host;
    private final String port;
    private String user;
    private String password;

    public ProxyConfig() {
        this(null, null);
    }

    public ProxyConfig(String host, String port) {
        this.host = host;
        this.port = port;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public boolean isSet() {
        return host != null;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }
}
