/*
 * Runs the service's jobs in a fixed order, each test building on the database state the earlier
 * ones left. The databases are loaded by StandIns.load, and one TenantManager, started once, hands
 * out tasks. runAll drains export or import tasks on the test thread the way worker threads would,
 * while writeback builds a single ImportTask so simulation mode can be chosen. Results are read
 * over plain JDBC through StandIns.rows and column, and billing DB tables are compared with
 * customer DB or main DB tables.
 */
package com.syratec.ls_billing;

import static com.syratec.ls_billing.StandIns.CUSTOMER_DB_V1;
import static com.syratec.ls_billing.StandIns.CUSTOMER_DB_V2;
import static com.syratec.ls_billing.StandIns.billingDb;
import static com.syratec.ls_billing.StandIns.column;
import static com.syratec.ls_billing.StandIns.mainDb;
import static com.syratec.ls_billing.StandIns.rows;
import static com.syratec.ls_billing.StandIns.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the service, in the order the service runs them, through its own classes against
 * the stand-in databases of stubs/ on MariaDB.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    /**
     * The columns are named so the same query reads both the main and the billing dnis tables, and
     * the two results compare row by row in id order.
     */
    private static final String DNIS = "SELECT id, name, comments, flags, provider_fk, partition_fk, domain_host_fk, grp, "
            + "date_assigned, date_available, master_dnis_fk, pdc_dnis_fk, dial_plan_fk, number_category_fk, fail_sip_code "
            + "FROM dnis ORDER BY id";
    /**
     * Used on both sides of the carrier group comparisons, like DNIS.
     */
    private static final String CARRIER_GROUPS = "SELECT id, name, carrier_fk FROM carrier_groups ORDER BY id";
    /**
     * Reads the rated values of both version-1 call tables of account 1002 as one list. ORDER BY 1
     * applies to the whole UNION, so it lines up with tenant_102_cdr read in record_id order.
     */
    private static final String RATED_V1 = "SELECT participant_fk, minute_rate, amount FROM account_1002_cdr_pstn "
            + "UNION ALL SELECT participant_fk, minute_rate, amount FROM account_1002_cdr_ivr ORDER BY 1";

    /**
     * Shared by all tests, so the tenant list and the error counters carry over from one test to
     * the next. That is why later tests read the counters relative to their earlier values.
     */
    private static TenantManager tenantManager;

    @BeforeAll
    static void startTenantManager() throws Exception {
        // Loads the databases before the manager reads them; test 1 checks the tenant table right
        // after this without doing anything itself.
        StandIns.load();
        tenantManager = new TenantManager();
        tenantManager.init();
    }

    /** Runs the tasks the tenant manager hands out until it has none left, as the worker threads do. */
    private static void runAll(Supplier<? extends Task> next) throws Exception {
        // Stops at the first null from the supplier; the tasks run one at a time, in the order
        // they are handed out.
        for (Task task = next.get(); task != null; task = next.get()) {
            try {
                task.runTask();
            } catch (ExtractorException e) {
                // a failed task is logged and counted by the tenant manager; the workers go on
            }
        }
    }

    private static Tenant tenant(long partitionId) {
        // orElseThrow fails the test with NoSuchElementException when the manager has no tenant
        // for that partition.
        return tenantManager.getTenants().stream().filter(t -> t.partitionId == partitionId).findFirst().orElseThrow();
    }

    private static void writeback(long partitionId, boolean simulationMode) throws Exception {
        // Built outside the manager's queue so each call can pick simulation mode.
        ImportTask task = ImportTask.createTask(tenant(partitionId), simulationMode, 0);
        // Set by hand because test 5 expects this task's failures to show in
        // tenantManager.getImportErrorCount().
        task.tenantmanager = tenantManager;
        task.runTask();
    }

    @Test
    @Order(1)
    void tenantSyncKeepsTheTenantsOfTheConfiguredDataCenter() throws Exception {
        // Rows follow the select's column order. Partition 103 shares account 1002 with 102 but
        // has its own domain and domain host 22. Values compare with the types the driver returns,
        // e.g. Integer for bill_day and Long for the ids.
        assertEquals(List.of(
                List.of(101L, "Acme Sales", 1001L, 11L, 1L, 21L, 1, "A-1001", 0L, 0L, 8L),
                List.of(102L, "Beta Support", 1002L, 12L, 1L, 21L, 15, "A-1002", 4L, 2L, 0L),
                List.of(103L, "Beta Outbound", 1002L, 13L, 2L, 22L, 15, "A-1002", 0L, 2L, 0L)),
                rows(billingDb(), "SELECT id, name, account_id, domain_id, provider_id, domain_host_id, bill_day, account_num, "
                        + "domain_flags, account_flags, extents_flags FROM tenant ORDER BY id"));
    }

    @Test
    @Order(2)
    void exportCopiesCallRecordsAndMovesTheExportTime() throws Exception {
        // Drains every export task once. Tenants 101 and 102 export and 103 fails, as the count
        // below shows.
        runAll(tenantManager::getNextExportTask);

        assertEquals(List.of(
                List.of(1L, 1, "Spring's outbound", 10, 1, "4155550001"),
                List.of(2L, 1, "Spring's outbound", 20, 2, "4155550002"),
                List.of(3L, 1, "Inbound care", 10, 1, "4155550003"),
                List.of(4L, 1, "Inbound care", 20, 2, "4155550004"),
                List.of(5L, 4, "Spring's outbound", 0, 1, "4155550001"),
                List.of(6L, 4, "Inbound care", 0, 1, "4155550003")),
                rows(billingDb(), "SELECT record_id, record_type, campaign_name, carrier_id, carrier_group_id, ani "
                        + "FROM tenant_101_cdr ORDER BY record_id"));
        assertEquals(6, column(billingDb(), "SELECT record_id FROM tenant_102_cdr").size());
        // Tenant 101's export time must equal the newest bill_end_time in the version-2 customer
        // DB's PSTN table; both sides are single-element lists.
        assertEquals(column(CUSTOMER_DB_V2, "SELECT MAX(bill_end_time) FROM account_1001_cdr_pstn"),
                column(billingDb(), "SELECT last_exported_ts FROM tenant WHERE id = 101"));
        // tenant 103's customer DB lacks the call tables: its export fails and the others go on
        assertEquals(1, tenantManager.getExportErrorCount());
        // The failed export left tenant 103's table empty.
        assertEquals(List.of(), column(billingDb(), "SELECT record_id FROM tenant_103_cdr"));

        // a customer DB that cannot be reached fails the export too
        update(billingDb(), "DROP DATABASE lsb_cust3");
        // The finally block recreates lsb_cust3, empty, even when an assertion fails, so later
        // tests find the database.
        try {
            ExportTask task = ExportTask.createTask(tenant(103), 0, System.currentTimeMillis());
            task.tenantmanager = tenantManager;
            // The direct task throws, and the shared counter goes from 1 to 2.
            assertThrows(ExtractorException.class, task::runTask);
            assertEquals(2, tenantManager.getExportErrorCount());
        } finally {
            update(billingDb(), "CREATE DATABASE lsb_cust3");
        }
    }

    @Test
    @Order(3)
    void writebackWritesRatedValuesToTheCustomerDbs() throws Exception {
        // Runs stubs/rate.sh for each partition before writeback is switched on.
        StandIns.rate(101);
        StandIns.rate(102);
        // writeback_enabled is set in the billing DB, and refreshTenants(true) reloads the tenants
        // so the manager hands out import tasks for 101 and 102.
        update(billingDb(), "UPDATE tenant SET writeback_enabled = 1 WHERE id IN (?, ?)", 101, 102);
        tenantManager.refreshTenants(true);

        runAll(tenantManager::getNextImportTask);

        // version 2: rows of account_1001_cdr_billing
        assertEquals(rows(billingDb(), "SELECT record_id, ls_duration * 1000, ls_post_minute_rate, ls_post_amount, ls_location "
                        + "FROM tenant_101_cdr ORDER BY record_id"),
                rows(CUSTOMER_DB_V2, "SELECT participant_fk, bill_time, minute_rate, amount, location_fk "
                        + "FROM account_1001_cdr_billing ORDER BY participant_fk"));
        // version 1: updates of account_1002_cdr_pstn and _ivr
        assertEquals(rows(billingDb(), "SELECT record_id, ls_post_minute_rate, ls_post_amount FROM tenant_102_cdr ORDER BY record_id"),
                rows(CUSTOMER_DB_V1, RATED_V1));
        // UNION ALL keeps both counts. With plain UNION, two equal zeros would collapse into one
        // row and the list would be List.of(0L).
        assertEquals(List.of(0L, 0L), column(billingDb(), "SELECT COUNT(*) FROM tenant_101_cdr WHERE data_write_ms IS NULL "
                + "UNION ALL SELECT COUNT(*) FROM tenant_102_cdr WHERE data_write_ms IS NULL"));
    }

    @Test
    @Order(4)
    void simulationModeWritesNoRatedValues() throws Exception {
        // the rating engine rates the rows again
        update(billingDb(), "UPDATE tenant_101_cdr SET data_write_ms = NULL, ls_post_amount = ls_post_amount + 1");
        // Clears data_write_ms on every row, so all rows of both tenants are pending again, with
        // values that differ from those already written.
        update(billingDb(), "UPDATE tenant_102_cdr SET data_write_ms = NULL, ls_post_minute_rate = 0.05");
        // Snapshot of the version-2 table before the simulated writeback; the assertion below
        // requires it to stay unchanged.
        List<List<Object>> version2Rows = rows(CUSTOMER_DB_V2, "SELECT * FROM account_1001_cdr_billing ORDER BY 1");

        // The true argument selects simulation mode.
        writeback(101, true);
        writeback(102, true);

        assertEquals(version2Rows, rows(CUSTOMER_DB_V2, "SELECT * FROM account_1001_cdr_billing ORDER BY 1"));
        // version 1 writes the customer DB's own exported values back
        assertEquals(rows(billingDb(), "SELECT record_id, minute_rate, amount FROM tenant_102_cdr ORDER BY record_id"),
                rows(CUSTOMER_DB_V1, RATED_V1));
        // the rated rows stay pending for a real writeback
        assertEquals(List.of(6L, 6L), column(billingDb(), "SELECT COUNT(*) FROM tenant_101_cdr WHERE data_write_ms IS NULL "
                + "UNION ALL SELECT COUNT(*) FROM tenant_102_cdr WHERE data_write_ms IS NULL"));
    }

    @Test
    @Order(5)
    void writebackStopsOnMissingOrInconsistentTables() throws Exception {
        // Read first, since earlier failures are already counted in the shared manager.
        int errors = tenantManager.getImportErrorCount();
        // Makes all six rows of tenant 101 pending, so writeback has rows to write.
        update(billingDb(), "UPDATE tenant_101_cdr SET data_write_ms = NULL");
        // The version-2 billing table is no longer found under its name, so writeback must throw
        // and add one error.
        update(CUSTOMER_DB_V2, "RENAME TABLE account_1001_cdr_billing TO account_1001_cdr_billing_gone");
        assertThrows(ExtractorException.class, () -> writeback(101, false));
        assertEquals(errors + 1, tenantManager.getImportErrorCount());
        // the rows stay pending for a later writeback
        assertEquals(List.of(6L), column(billingDb(), "SELECT COUNT(*) FROM tenant_101_cdr WHERE data_write_ms IS NULL"));

        // The table is renamed back, so the second failure comes only from the dropped ls_duration
        // column. Its message must contain "Inconsistent".
        update(CUSTOMER_DB_V2, "RENAME TABLE account_1001_cdr_billing_gone TO account_1001_cdr_billing");
        update(billingDb(), "ALTER TABLE tenant_101_cdr DROP COLUMN ls_duration");
        ExtractorException e = assertThrows(ExtractorException.class, () -> writeback(101, false));
        assertTrue(e.getMessage().contains("Inconsistent"), e.getMessage());
        // Two failures in this test, so the counter ends two above its start.
        assertEquals(errors + 2, tenantManager.getImportErrorCount());
    }

    @Test
    @Order(6)
    void tenantSyncUpdatesChangedTenants() throws Exception {
        // Account 1001 belongs to tenant 101 and partition 102 to tenant 102. The changes are made
        // only in the main DB.
        update(mainDb(), "UPDATE account SET bill_day = ? WHERE id = ?", 20, 1001);
        update(mainDb(), "UPDATE `partition` SET flags = 1 WHERE id = ?", 102);

        // A new manager goes through init and then refreshTenants(true), and the tenant table must
        // reflect both main DB changes.
        TenantManager restarted = new TenantManager();
        restarted.init();
        restarted.refreshTenants(true);

        assertEquals(List.of(20, 0L), rows(billingDb(), "SELECT bill_day, partition_flags FROM tenant WHERE id = 101").get(0));
        // a partition disabled in the main DB is marked by the next refresh, and stays enabled until
        // its imports move on
        List<Object> disabled = rows(billingDb(), "SELECT partition_flags, enabled, disabled_ts FROM tenant WHERE id = 102").get(0);
        assertEquals(List.of(1L, 1), disabled.subList(0, 2));
        assertNotNull(disabled.get(2));
    }

    @Test
    @Order(7)
    void dnisSyncMakesBillingDnisEqualMainWithHistory() throws Exception {
        // The first run goes through main with no arguments and copies the whole dnis table. The
        // test expects ids 2 and 5 flagged customer_billed_flag.
        DnisImport.main(new String[0]);
        assertEquals(rows(mainDb(), DNIS), rows(billingDb(), DNIS));
        assertEquals(List.of(2L, 5L), column(billingDb(), "SELECT id FROM dnis WHERE customer_billed_flag = 1 ORDER BY id"));

        // One insert, one update and one delete in the main DB before the second sync.
        update(mainDb(), "INSERT INTO dnis (id, name, flags) VALUES (?, ?, ?)", 6, "8005550106", 0);
        update(mainDb(), "UPDATE dnis SET comments = ? WHERE id = ?", "moved", 3);
        update(mainDb(), "DELETE FROM dnis WHERE id = ?", 4);
        // The steps are called one by one so the checksums can be compared between them.
        DnisImport dnisImport = new DnisImport();
        dnisImport.init();
        // The two checksums differ while the main DB has changes not yet copied, and match after
        // importProcess, before finish.
        assertNotEquals(dnisImport.dbCheckSum(true), dnisImport.dbCheckSum(false));
        dnisImport.checkTables();
        dnisImport.importProcess();

        assertEquals(dnisImport.dbCheckSum(true), dnisImport.dbCheckSum(false));
        dnisImport.finish();
        assertEquals(rows(mainDb(), DNIS), rows(billingDb(), DNIS));
        // The first sync logged five inserts. In unique_id order the second run's entries are 3 U,
        // 4 D, 6 I, not the order the changes were made in (insert, update, delete).
        assertEquals(List.of(List.of(1L, "I"), List.of(2L, "I"), List.of(3L, "I"), List.of(4L, "I"), List.of(5L, "I"),
                List.of(3L, "U"), List.of(4L, "D"), List.of(6L, "I")),
                rows(billingDb(), "SELECT id, dml_op FROM dnis_history ORDER BY unique_id"));
    }

    @Test
    @Order(8)
    void carrierGroupsSyncMakesBillingEqualMain() throws Exception {
        // The same instance runs the first full copy and, after the changes, the second sync.
        CarrierGroupsExport export = new CarrierGroupsExport();
        export.init();
        export.checkTables();
        export.exportProcess();
        assertEquals(rows(mainDb(), CARRIER_GROUPS), rows(billingDb(), CARRIER_GROUPS));

        update(mainDb(), "INSERT INTO carrier_groups (id, name, carrier_fk) VALUES (?, ?, ?)", 4, "Carrier D", 30);
        update(mainDb(), "UPDATE carrier_groups SET name = ? WHERE id = ?", "Carrier B2", 2);
        update(mainDb(), "DELETE FROM carrier_groups WHERE id = ?", 3);
        // A null carrier_fk must come through as null.
        update(mainDb(), "UPDATE carrier_groups SET carrier_fk = NULL WHERE id = ?", 1);
        // a quote within the column's 32 characters
        update(mainDb(), "INSERT INTO carrier_groups (id, name, carrier_fk) VALUES (?, ?, ?)", 5, "St. John's Harbour Long Distance", 40);
        // The checksums differ before the second exportProcess and match after it.
        assertNotEquals(export.dbCheckSum(true), export.dbCheckSum(false));
        export.exportProcess();

        assertEquals(export.dbCheckSum(true), export.dbCheckSum(false));
        export.finish();
        assertEquals(rows(mainDb(), CARRIER_GROUPS), rows(billingDb(), CARRIER_GROUPS));
    }
}
