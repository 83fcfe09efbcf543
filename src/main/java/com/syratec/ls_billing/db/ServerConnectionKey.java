package com.syratec.ls_billing.db;

import com.syratec.ls_billing.ConfigReader;

import java.util.Objects;

/**
 * Key of the connection pool maps: a database server and its port. The server name is kept as
 * the HostSubstitution* settings turn it, so connections go to the substituted host.
 */
public final class ServerConnectionKey {
    private final String serverName;
    private final String port;

    public ServerConnectionKey(String serverName, String port) {
        this.serverName = ConfigReader.getInstance().getSubstitutedHost(serverName);
        this.port = port;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ServerConnectionKey))
            return false;
        ServerConnectionKey other = (ServerConnectionKey) obj;
        return Objects.equals(serverName, other.serverName) && Objects.equals(port, other.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, port);
    }

    @Override
    public String toString() {
        return serverName + ":" + port;
    }
}
