/*
 * Loads billing database hosts from the `host` table on the billing connection into a list and an
 * id map. init first creates the table or corrects its role and master_fk columns, then builds one
 * Host per row of a master-to-replica join, and inserts a default row from config when the table
 * is empty. init must run before get or getNextHostId, and after it runs the list holds at least
 * one host.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.AllowNull;
import com.syratec.ls_billing.db.DBUtils;
import com.syratec.ls_billing.db.DbConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * List of billing DB hosts
 */

public class HostList {
    private ArrayList<Host> hosts = new ArrayList<>();
    private HashMap<Long, Host> hostMap = new HashMap<>();
    private final static Logger log = LogManager.getLogger(HostList.class);
    /**
     * Seeded with the current time, so host picks differ between runs.
     */
    private Random rnd = new Random(System.currentTimeMillis());
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `host` (`id` BIGINT(20) NOT NULL AUTO_INCREMENT , `hostname` VARCHAR(255) NOT NULL , `port` INT NOT NULL DEFAULT 3306 , `dbname` VARCHAR(255) NOT NULL, `role` TINYINT NOT NULL DEFAULT 0, `master_fk` BIGINT(20) NULL, PRIMARY KEY (`id`) )";

    public void init() throws Exception {
        ConfigReader conf = ConfigReader.getInstance();
        Connection conn = null;
        log.debug("Reading host table");
        try {
            conn = DbConnectionPool.getBillingConn();
            try (Statement stmt = conn.createStatement()) {
                // A new table gets the full schema; an existing one only has its role and
                // master_fk columns enforced.
                if (!DBUtils.tableExists(stmt, "host")) {
                    stmt.executeUpdate(CREATE_TABLE_SQL);
                } else { // enforce correctness of table
                    DBUtils.enforceColumnCorrectness(stmt, "host", "role", "TINYINT", AllowNull.NO, 0, true, "role TINYINT NOT NULL DEFAULT 0", null);
                    DBUtils.enforceColumnCorrectness(stmt, "host", "master_fk", "BIGINT", AllowNull.YES, null, true, "master_fk BIGINT(20) NULL", null);

                }
            }

            // Only role-0 rows are masters; the left join attaches any host whose master_fk is
            // that master's id, and a master without one gets NULL replica columns.
            final String sql = "SELECT \n" +
                    "mh.id, mh.hostname, mh.port, mh.dbname, \n" +
                    "sh.id, sh.hostname, sh.port, sh.dbname \n" +
                    " FROM host mh left join host sh on sh.master_fk=mh.id where mh.role=0";
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        final long hostId = rs.getLong(1);
                        final Host h = new Host(hostId, rs.getString(2), rs.getInt(3), rs.getString(4), 0, null);
                        final long slaveId = rs.getLong(5);
                        // wasNull is needed because getLong returns 0 for SQL NULL, which would
                        // otherwise create a replica with id 0.
                        if (!rs.wasNull()) {
                            final Host slave = new Host(slaveId, rs.getString(6), rs.getInt(7), rs.getString(8), 1, hostId);
                            h.slaveHost = slave;
                        }
                        hosts.add(h);
                        hostMap.put(h.id, h);
                    }
                }
            }

            if (hosts.isEmpty()) {
                // populate entry with default Host from config
                final Host h = new Host(1, conf.get("LsDbHost"), Integer.parseInt(conf.get("LsDbPort")), conf.get("LsDbDatabase"), 0, null);
                log.debug("Existing records not found in host table, creating default one: {}", h);
                // role is left to the table default of 0, which matches the in-memory master role.
                String createHostSql = "INSERT INTO host (id, hostname, port, dbname) VALUES (?,?,?,?)";
                try (PreparedStatement stmt = conn.prepareStatement(createHostSql)) {
                    stmt.setLong(1, h.id);
                    stmt.setString(2, h.hostname);
                    stmt.setInt(3, h.port);
                    stmt.setString(4, h.dbname);
                    stmt.executeUpdate();
                }
                this.hosts.add(h);
                hostMap.put(h.id, h);
            } else {
                log.debug("Existing host records found: {}", hosts);
            }
        } finally {
            // The connection is closed even when table checks or queries throw; the exception
            // still propagates from init.
            DbConnectionPool.close(conn);
        }
    }

    /**
     * An unknown id raises ExtractorException instead of returning null.
     */
    public Host get(long hostId) throws ExtractorException {
        final Host res = hostMap.get(hostId);
        if (res == null)
            throw new ExtractorException("Billing DB host " + hostId + " not found!");
        return res;
    }

    public long getNextHostId() {
        // Each host is equally likely; nextInt would throw on an empty list, which cannot happen
        // after init.
        int index = rnd.nextInt(hosts.size());
        return hosts.get(index).id;
    }
}
