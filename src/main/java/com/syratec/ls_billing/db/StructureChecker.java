/*
 * Makes sure the billing database holds the tenant table in the expected shape. checkDbStruct
 * borrows a billing connection from DbConnectionPool, opens one Statement and asks tableExists
 * whether the tenant table is present. When it is missing, the full CREATE_TENANT_SQL definition
 * is run. When it exists, a fixed list of columns is passed one by one to
 * enforceColumnCorrectness, each with its expected type, nullability, default and definition text.
 * The connection is handed back to the pool in a finally block on every path.
 */
package com.syratec.ls_billing.db;

import com.syratec.ls_billing.ExtractorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import static com.syratec.ls_billing.db.AllowNull.NO;
import static com.syratec.ls_billing.db.AllowNull.YES;
import static com.syratec.ls_billing.db.DBUtils.enforceColumnCorrectness;
import static com.syratec.ls_billing.db.DBUtils.tableExists;

public class StructureChecker {
    public static final String TENANT_TABLE = "tenant";
    /**
     * These are bare type names with no display width, used as the expected column type; the
     * definition strings carry the full SQL type.
     */
    public static final String VARCHAR = "VARCHAR";
    public static final String BIGINT = "BIGINT";
    public static final String TINYINT = "TINYINT";

    /**
     * Used only when the table is absent. The foreign key on host_fk references host(id), so the
     * host table must already exist or the statement fails. IF NOT EXISTS keeps the statement
     * harmless if the table appears between the check and the create. Each index pairs an
     * in_progress flag with its processing timestamp.
     */
    private static final String   CREATE_TENANT_SQL =
            "CREATE TABLE IF NOT EXISTS tenant (\n"
            + "`id` BIGINT(20) NOT NULL PRIMARY KEY COMMENT '== partition_id' ,\n"
            + "`name` VARCHAR(255) NOT NULL,\n"
            + "`account_id` BIGINT(20) NOT NULL,\n"
            + "`domain_id` BIGINT(20) NOT NULL,\n"
            + "`provider_id` BIGINT(20) NOT NULL,\n"
            + "`domain_host_id` BIGINT(20) NULL,\n"
            + "`host_fk` BIGINT(20) NOT NULL,\n"
            + "`enabled` TINYINT NOT NULL DEFAULT 1,\n"
            + "`bill_day` TINYINT NOT NULL DEFAULT 1,\n"
            + "`export_processing_ts` BIGINT(20) NULL,\n"
            + "`last_exported_ts` BIGINT(20) NULL,\n"
            + "`export_in_progress` TINYINT NOT NULL DEFAULT 0,\n"
            + "`import_processing_ts` BIGINT(20) NULL,\n"
            + "`last_imported_ts` BIGINT(20) NULL\n"
            + ",`import_in_progress` TINYINT NOT NULL DEFAULT 0,\n"
            + "`last_import_ts` BIGINT(20) NULL\n"
            + ",`account_num` VARCHAR(250) NULL"
            + ", \n`domain_flags` BIGINT(20) NOT NULL DEFAULT 0"
            + ", \n`partition_flags` BIGINT(20) NOT NULL DEFAULT 0"
            + ", \n`account_flags` BIGINT(20) NOT NULL DEFAULT 0"
            + ", \n`extents_flags` BIGINT(20) NOT NULL DEFAULT 0"
            + ", \n`disabled_ts` BIGINT(20) NULL"
            + ", \n`check_processing_ts` BIGINT(20) NULL,\n"
            + "`last_check_ts` BIGINT(20) NULL\n"
            + ",`check_in_progress` TINYINT NOT NULL DEFAULT 0,\n"
            + "`writeback_enabled` TINYINT NOT NULL DEFAULT 0,\n"
            + "`staging_flags` BIGINT(20) NOT NULL DEFAULT 0,\n"
            + "`external_import_ts` BIGINT(20) NOT NULL DEFAULT 0\n"
            + ",KEY `export_status_index` (`export_in_progress`, `export_processing_ts`),\n"
            + "KEY `import_status_index` (`import_in_progress`, `import_processing_ts`),\n"
            + "CONSTRAINT fk_tenant_host FOREIGN KEY (host_fk) REFERENCES host (id)\n"
            + ") DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci";

    /**
     * Nothing is caught here. Because the column calls run in sequence, an exception on one column
     * leaves the columns listed after it unchecked.
     */
    public static void checkDbStruct() throws SQLException, ExtractorException {
        Connection conn = null;
        try {
            conn = DbConnectionPool.getBillingConn();
            // Try-with-resources closes the statement before the finally block returns the
            // connection.
            try (Statement stmt = conn.createStatement()) {
                if (! tableExists(stmt, TENANT_TABLE)) {
                    // A freshly created table skips the column checks, since this DDL already
                    // declares every listed column.
                    stmt.executeUpdate(CREATE_TENANT_SQL);
                } else {
                    // The arguments are: table, column, expected base type, whether NULL is
                    // allowed, expected default (null for none), a flag passed as true in every
                    // call, the column definition text and a collation. Only the two VARCHAR
                    // columns pass a collation.
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "name", VARCHAR, NO, null, true,
                            "`name` VARCHAR(250) CHARACTER SET utf8 COLLATE utf8_unicode_ci NOT NULL", "utf8_unicode_ci");
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "account_num", VARCHAR, YES, null, true,
                            "`account_num` VARCHAR(250) CHARACTER SET utf8 COLLATE utf8_unicode_ci NULL", "utf8_unicode_ci");
                    // Each flag column expects NOT NULL with default 0, matching
                    // CREATE_TENANT_SQL.
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "domain_flags", BIGINT, NO, 0, true, "`domain_flags` BIGINT NOT NULL DEFAULT 0", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "partition_flags", BIGINT, NO, 0, true, "`partition_flags` BIGINT NOT NULL DEFAULT 0", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "account_flags", BIGINT, NO, 0, true, "`account_flags` BIGINT NOT NULL DEFAULT 0", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "extents_flags", BIGINT, NO, 0, true, "`extents_flags` BIGINT NOT NULL DEFAULT 0", null);
                    // Nullable timestamp and id columns pass YES with a null default.
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "disabled_ts", BIGINT, YES, null, true, "`disabled_ts` BIGINT NULL", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "last_import_ts", BIGINT, YES, null, true, "`last_import_ts` BIGINT NULL", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "domain_host_id", BIGINT, YES, null, true, "`domain_host_id` BIGINT NULL", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "check_processing_ts", BIGINT, YES, null, true,
                            "check_processing_ts BIGINT NULL DEFAULT NULL", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "last_check_ts", BIGINT, YES, null, true,
                            "last_check_ts BIGINT NULL DEFAULT NULL", null);
                    // TINYINT state flags expect NOT NULL with default 0, like export_in_progress
                    // in the create statement.
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "check_in_progress", TINYINT, NO, 0, true,
                            "check_in_progress TINYINT NOT NULL DEFAULT 0", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "writeback_enabled", TINYINT, NO, 0, true,
                            "writeback_enabled TINYINT NOT NULL DEFAULT 0", null);
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "staging_flags", BIGINT, NO, 0, true,
                            "staging_flags BIGINT(20) NOT NULL DEFAULT 0", null);
                    // Unlike the other timestamp columns, this one is NOT NULL with default 0, so
                    // a row that was never imported holds 0 rather than NULL.
                    enforceColumnCorrectness(stmt, TENANT_TABLE, "external_import_ts", BIGINT, NO, 0, true,
                            "`external_import_ts` BIGINT NOT NULL DEFAULT 0", null);
                }
            }
        } finally {
            // This runs whether the create, a column call or the connection lookup threw.
            DbConnectionPool.close(conn);
        }
    }
}
