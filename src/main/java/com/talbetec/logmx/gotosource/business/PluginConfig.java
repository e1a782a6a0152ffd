/*
 * The listener's settings: the address and port it binds, and whether it runs at all.
 */
package com.talbetec.logmx.gotosource.business;

/**
 * Socket listener configuration
 */
public class PluginConfig
{

    private final String host;

    private final int port;

    private final boolean enabled;

    public PluginConfig(String pHost, int pPort, boolean pEnabled)
    {
        host = pHost;
        port = pPort;
        enabled = pEnabled;
    }

    /** Address to listen on; null or empty means every local address */
    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

}
