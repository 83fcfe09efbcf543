package com.syratec.ls_billing.db;

import com.syratec.ls_billing.ConfigReader;

import java.util.Objects;

/**
 * Key of the connection pool maps: a database server, its port and the login. The server name is
 * kept as the HostSubstitution* settings turn it, so connections go to the substituted host.
 */
public final class ServerConnectionKey {
    private final String serverName;
    private final String port;
    private final String login;

    public ServerConnectionKey(String serverName, String port, String login) {
        // Substitution is done once, here, so keys built from names that substitute to the same
        // host compare equal and share pooled connections.
        this.serverName = ConfigReader.getInstance().getSubstitutedHost(serverName);
        this.port = port;
        this.login = login;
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
        // No password in the key: connections are told apart only by substituted server, port and
        // login.
        return Objects.equals(serverName, other.serverName) && Objects.equals(port, other.port) && Objects.equals(login, other.login);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, port, login);
    }

    @Override
    public String toString() {
        // For example, "billing@dbhost:3306".
        return login + "@" + serverName + ":" + port;
    }
}
