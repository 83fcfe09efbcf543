package com.syratec.ls_billing.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.syratec.ls_billing.ConfigReader;
import com.syratec.ls_billing.ExtractorException;

/**
 * The connection pool and the table helpers that the jobs' database access rests on, in a scratch
 * database on the billing DB's server of conf/ls_billing.conf.
 */
class DbPackageTest {
    private static final String DB = "lsb_dbtest";
    private static String host;
    private static int port;

    @BeforeAll
    static void createDatabase() throws SQLException {
        host = ConfigReader.getInstance().get("LsDbHost");
        port = Integer.parseInt(ConfigReader.getInstance().get("LsDbPort"));
        // Dropped and created again, so each run starts from an empty database.
        rootUpdate("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB);
    }

    private static void rootUpdate(String... sql) throws SQLException {
        ConfigReader conf = ConfigReader.getInstance();
        // No database in the URL, so it can drop and create them.
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", conf.get("LsDbLogin"),
                conf.get("LsDbPassword")); Statement stmt = conn.createStatement()) {
            for (String s : sql) {
                stmt.executeUpdate(s);
            }
        }
    }

    private static String firstValue(Statement stmt, String sql) throws SQLException {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            // Expects at least one row. The value of the first column is read as a string.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void poolKeepsLoginsApartAndReleasesAFailedConnection() throws Exception {
        ConfigReader conf = ConfigReader.getInstance();
        String login = conf.get("LsDbLogin");
        String password = conf.get("LsDbPassword");
        rootUpdate("CREATE USER IF NOT EXISTS 'lsb_second'@'%' IDENTIFIED BY 'second'", "GRANT ALL ON " + DB + ".* TO 'lsb_second'@'%'");
        // a free connection of the customer DB login on the billing DB's server
        DbConnectionPool.close(DbConnectionPool.getCustomerConn(host, port, DB));
        // The billing login is switched only after that, so a billing connection to the same
        // server and database would come from a separate pool entry.
        conf.put("LsDbLogin", "lsb_second");
        conf.put("LsDbPassword", "second");
        try {
            Connection billing = DbConnectionPool.getBillingConn(host, port, DB);
            try (Statement stmt = billing.createStatement()) {
                // The server names the user of the connection, which proves the free customer
                // connection was not reused.
                assertEquals("lsb_second@%", firstValue(stmt, "SELECT CURRENT_USER()"));
            } finally {
                DbConnectionPool.close(billing);
            }
        } finally {
            // Restored in finally, as ConfigReader is shared by every test in this JVM.
            conf.put("LsDbLogin", login);
            conf.put("LsDbPassword", password);
            rootUpdate("DROP USER 'lsb_second'@'%'");
        }

        // a pooled connection that cannot switch to a missing database is not left in use
        int inUse = new DbConnectionPool().getTotalConnectionsInUse();
        assertThrows(ExtractorException.class, () -> DbConnectionPool.getCustomerConn(host, port, "lsb_no_such_db"));
        assertEquals(inUse, new DbConnectionPool().getTotalConnectionsInUse());
    }

    @Test
    void tableHelpersChangeWhatTheyAreAskedTo() throws Exception {
        // Taken from the pool and returned to it in finally, even when an assertion fails.
        Connection conn = DbConnectionPool.getCustomerConn(host, port, DB);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, note VARCHAR(10) NOT NULL)");

            // the add of an existing column is skipped, and a type with a comma stays whole
            DBUtils.alterTable(stmt, "t", "add column note varchar(10), add column amount decimal(10,2) not null");
            assertEquals("decimal(10,2)", firstValue(stmt, "SELECT column_type FROM information_schema.columns "
                    + "WHERE table_schema = '" + DB + "' AND table_name = 't' AND column_name = 'amount'"));

            // no default asked for a column that has none leaves it without one
            DBUtils.updateColumnDefaultValue(stmt, "t", "note", null);
            assertNull(DBUtils.getColumnProperties(stmt, "t", "note").columnDefault);

            // the referenced-table filter alone finds the key on the second column
            stmt.executeUpdate("CREATE TABLE p1 (id INT PRIMARY KEY)");
            stmt.executeUpdate("CREATE TABLE p2 (id INT PRIMARY KEY)");
            stmt.executeUpdate("CREATE TABLE c (a INT, b INT, CONSTRAINT fk_a FOREIGN KEY (a) REFERENCES p1 (id), "
                    + "CONSTRAINT fk_b FOREIGN KEY (b) REFERENCES p2 (id))");
            // Only the referenced table is given, with the column and name filters null.
            assertEquals("fk_b", FKProperties.get(stmt, "c", null, "p2", null).fkName);
        } finally {
            DbConnectionPool.close(conn);
        }
    }
}
