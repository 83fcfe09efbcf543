/*
 * Holds the DDL for a shared_obj table keyed by object name, and a helper that swaps the InnoDB
 * lock wait timeout on a connection.
 */
package com.syratec.ls_billing.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbLockUtils {

    public static final String SQL_LOCKS = "CREATE TABLE IF NOT EXISTS `shared_obj` ( \n"
            + "\t\t  `objname` varchar(64) NOT NULL, \n"
            + "\t\t  `objts` bigint(20) DEFAULT NULL, \n"
            + "\t\t  `objsign` varchar(250) DEFAULT NULL, \n"
            + "\t\t  PRIMARY KEY (`objname`) \n"
            + "\t\t) DEFAULT CHARSET=latin1";

    /**
     * SQLState value kept for comparing against the state of a failed statement.
     */
    public static final String LOCK_WAIT_TIMEOUT_SQLSTATE="41000";


    /**
     * Reads the current innodb_lock_wait_timeout from the second column of SHOW VARIABLES before
     * setting the new value, and returns the old one so it can be set back later. It returns -1
     * when no variable row comes back.
     */
    public static long changeLockWaitTimeout(Connection conn, long newTimeout) throws SQLException {
        long res = -1;
        try (Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery("show variables like 'innodb_lock_wait_timeout'")) {
                if (rs.next()) {
                    res = rs.getLong(2);
                }
            }
        }

        try (PreparedStatement setStatement = conn.prepareStatement("set innodb_lock_wait_timeout=?")) {
            setStatement.setLong(1, newTimeout);
            setStatement.executeUpdate();
        }
        return res;
    }

}
