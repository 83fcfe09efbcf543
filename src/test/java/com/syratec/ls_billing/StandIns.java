/*
 * Test helpers, all static. load and rate run bash scripts from stubs/ and fail the test on a
 * nonzero exit, showing the script's output. rows, column and update open a new JDBC connection
 * for each call, to the named database on the billing DB's server with its login. They bind
 * parameters by position and close the connection, statement and result set on return. The main
 * and billing database names come from ConfigReader.
 */
package com.syratec.ls_billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in databases of stubs/ for the tests, and plain JDBC access to them through the billing
 * DB's server and login in conf/ls_billing.conf, which hold all of them on this machine.
 */
final class StandIns {
    /**
     * The customer DBs that JobsTest reads for the version-2 and the version-1 call tables.
     */
    static final String CUSTOMER_DB_V2 = "lsb_cust1";
    static final String CUSTOMER_DB_V1 = "lsb_cust2";

    private StandIns() {
    }

    static String mainDb() {
        return ConfigReader.getInstance().get("MainDbDatabase");
    }

    static String billingDb() {
        return ConfigReader.getInstance().get("LsDbDatabase");
    }

    static void load() throws Exception {
        script("stubs/load.sh");
    }

    static void rate(long partitionId) throws Exception {
        script("stubs/rate.sh", Long.toString(partitionId));
    }

    private static void script(String... command) throws Exception {
        // The script runs through bash, so it needs no execute permission, and the extra arguments
        // follow the script path.
        List<String> cmd = new ArrayList<>(List.of("bash"));
        cmd.addAll(List.of(command));
        // Merging stderr into stdout puts both in the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a script writing a lot cannot stall on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
    }

    private static Connection connect(String db) throws SQLException {
        ConfigReader conf = ConfigReader.getInstance();
        // The database is appended to one server URL, so every database the tests name must live
        // on the billing DB's server.
        return DriverManager.getConnection("jdbc:mysql://" + conf.get("LsDbHost") + ":" + conf.get("LsDbPort") + "/" + db,
                conf.get("LsDbLogin"), conf.get("LsDbPassword"));
    }

    static List<List<Object>> rows(String db, String sql, Object... params) throws SQLException {
        List<List<Object>> res = new ArrayList<>();
        try (Connection conn = connect(db); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // Values are kept as getObject returns them, so tests compare driver types such as
                // Long and Integer.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                res.add(row);
            }
        }
        return res;
    }

    /** The first column of each row. */
    static List<Object> column(String db, String sql, Object... params) throws SQLException {
        List<Object> res = new ArrayList<>();
        for (List<Object> row : rows(db, sql, params)) {
            res.add(row.get(0));
        }
        return res;
    }

    static void update(String db, String sql, Object... params) throws SQLException {
        try (Connection conn = connect(db); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are numbered from 1.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
