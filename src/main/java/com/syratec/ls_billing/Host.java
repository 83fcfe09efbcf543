/*
 * Describes one billing database host; every field except slaveHost is final, and HostList sets
 * slaveHost when a replica row points to this host.
 */
package com.syratec.ls_billing;

/**
 * Represents a billing DB host
 */

@SuppressWarnings({ "boxing" })
public class Host {
    public final long id;
    public final String hostname;
    public final int port;
    public final String dbname;
    public final int role; // 0=master, 1=slave
    public final Long masterFk; // present for slave
    // Stays null for a master without a replica and for replica hosts themselves.
    public Host slaveHost = null;

    public Host(long id, String host, int port, String dbname, int role, Long masterFk) {
        this.id = id;
        this.hostname = host;
        this.port = port;
        this.dbname = dbname;
        this.role = role;
        this.masterFk = masterFk;
    }

    @Override
    public String toString() {
        // Role 0 prints MASTER, 1 prints SLAVE and any other value prints UNKNOWN.
        return "[id=" + id + ", host=" + hostname + ", port=" + port + ", dbname=" + dbname + ", role="
                + (role == 0 ? "MASTER" : (role == 1 ? "SLAVE" : "UNKNOWN")) + (masterFk == null ? "" : (", master=" + masterFk))
                + ((slaveHost == null) ? "" : (", slave=" + slaveHost)) + "]";
    }

}
