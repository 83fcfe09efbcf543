/*
 * Copies one time window of call-detail rows from a tenant's customer database, or its read
 * replica when one is configured, into that tenant's billing table. runTask opens both
 * connections, shortens the window by the replica's lag, fills placeholders in an SQL template
 * read from a resource, loads the rows into a RecordsChunk and writes them as a batch, then
 * records stats and an effective end timestamp. Its finally block closes both connections and
 * passes the outcome to tenantmanager.exportTaskFinished, so that report is made on success, on
 * early return and on failure. Instances come only from createTask, and the connection getters
 * return non-null values only while runTask is running.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;

/**
 * The single unit of work in communicating with the data.
 */

@SuppressWarnings("nls")
public class ExportTask extends Task {
    /**
     * Read once at class load; when "SimulateSlaveDelay" is positive, the replica lag is taken
     * from getReplicationDelaySecTest on the billing connection instead of being queried on the
     * replica.
     */
    public static final boolean REPL_DELAY_SIMULATION = ConfigReader.getInstance().getInt("SimulateSlaveDelay", 0) > 0;
    /**
     * Fallback step: with nothing exported, the effective end moves to one day before endTimeMs,
     * but never before startTimeMs.
     */
    private final static long ONE_DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Widens the query start for the {wide_start_timestamp} placeholder.
     */
    private final static long TWO_HRS = TimeUnit.HOURS.toMillis(2);
    private Connection vccCustomerConn;
    private Connection lsTenantConn;
    private long startTimeMs;
    private long endTimeMs;
    /**
     * Fixed in the constructor; it picks both the connection key and whether replica lag is
     * checked.
     */
    private boolean useSlave;

    public static ExportTask createTask(Tenant tenant, long startTimeMs, long endTimeMs) {
        return new ExportTask(tenant, startTimeMs, endTimeMs);
    }

    public Connection getVCCConn() {
        return vccCustomerConn;
    }

    public Connection getBillingConn() {
        return lsTenantConn;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /**
     * Any row returned by SHOW COLUMNS means the tenant's ivr CDR table has an end_time column.
     * Needs an open connection whose catalog ensureProperSchema has already set.
     */
    private boolean checkIvrHasNewField() throws SQLException {
        String ivrHasANewColumn = "show columns from `" + tenant.getCdrTableName("ivr") + "` like 'end_time'";
        try (Statement vccStmt = vccCustomerConn.createStatement()) {
            try (ResultSet vccRs = vccStmt.executeQuery(ivrHasANewColumn)) {
                return vccRs.next();
            }
        }
    }

    private ExportTask(Tenant t, long start, long endMs) {
        super(t);
        startTimeMs = start;
        endTimeMs = endMs;
        this.log = LogManager.getLogger(getClass().getSimpleName() + "." + tenant.partitionId);
        // The replica is used only when the global USE_SLAVE_DB switch is positive and the tenant
        // has a replica name, a host and a positive port; otherwise the primary key is used.
        useSlave = TenantManager.USE_SLAVE_DB > 0 && t.repDsName != null && t.repHostName != null && t.repPort > 0;
        if (useSlave) {
            // if we able and configured to use Slave DB
            customerDbKey = t.getRepConnectionKey();
        } else {
            customerDbKey = t.getPrimaryConnectionKey();
        }
        status = "created";
    }

    @Override
    public String toString() {
        return "Export: [" + TenantManagerDB.zdtf(startTimeMs) + " - " + TenantManagerDB.zdtf(endTimeMs) + "] tenant: "
                + tenant.toString(customerDbKey) + " period: [" + startTimeMs + ".." + endTimeMs + "]";
    }

    /**
     * Substituted for {limit_rows}, so it caps how many rows one run reads.
     */
    public static final int MAX_FETCH_COUNT = ConfigReader.getInstance().getInt("ExportLimit", 1000, 10, 30000);
    public static final boolean OLD_CDR_COMPATIBILITY_MODE = true;
    /**
     * Ninety percent of the cap, truncated; for the default 1000 this is 900. A chunk at least
     * this big sets tenant.expHitLimit, meaning the window was probably cut off by the row limit.
     */
    private static final int LOOSE_FETCH_LIMIT = (int) (MAX_FETCH_COUNT * 0.9);

    @Override
    public void runTask() throws ExtractorException {
        // variables possibly cleaned in 'finally'
        vccCustomerConn = null;
        lsTenantConn = null;

        final StringBuilder cargo = new StringBuilder();
        status = "started";
        boolean errorFlag = false;
        long queryEndTimeMs = endTimeMs;
        // Starts at startTimeMs so that a failure before the write reports no progress to
        // exportTaskFinished.
        long effectiveEndTs = startTimeMs;

        long replDelaySec = 0;
        TenantManagerDB tmdb = tenantmanager.getTmdb();
        String effEndTime = "-";
        String qEndTime = "-";
        try {
            vccCustomerConn = tenantmanager.getCustomerConnection(tenant, useSlave);
            lsTenantConn = tenantmanager.getBillingConnection(tenant);
            // Must run before any query so that unqualified table names resolve in tenant.dbName.
            ensureProperSchema();

            tmdb.updateDataCenterLocation(vccCustomerConn, tenant);
            // check read replica delay
            long adjustReplDelay;
            if (useSlave) {
                if (REPL_DELAY_SIMULATION) {
                    replDelaySec = tmdb.getReplicationDelaySecTest(lsTenantConn, tenant);
                } else {
                    replDelaySec = tmdb.getReplicationDelaySec(vccCustomerConn, tenant);
                }
                // Lag in milliseconds plus a one-second margin; a 4 s lag gives 5000 ms.
                adjustReplDelay = 1000 * (replDelaySec + 1);
                log.trace("replDelaySec {}, adj end_ms {}, start {}, end {} start", replDelaySec, TenantManagerDB.zdtf(endTimeMs - adjustReplDelay),
                        TenantManagerDB.zdtf(startTimeMs), endTimeMs - adjustReplDelay < startTimeMs ? "<" : ">=");
                // Window 10:00:00 to 10:00:03 with a 4 s lag gives an adjusted end of 09:59:58,
                // before the start, so nothing is read and finally reports success with
                // effectiveEndTs still equal to startTimeMs.
                if (endTimeMs - adjustReplDelay < startTimeMs) { // replica has not caught up with the period start yet
                    tenant.expHitLimit = false;
                    return;
                }
            } else {
                adjustReplDelay = 0;
            }
            // if slave is processing repl events for more than 1 seconds
            // adjust the last import position accordingly
            queryEndTimeMs = endTimeMs - adjustReplDelay;

            // Two hours before the start, clamped at zero for small start values.
            long wideStartTimeMs = Math.max(startTimeMs - TWO_HRS, 0);

            final String grCondition = getRangeClause("p.id", tenant.location);
            final String grConditionInner = getRangeClause("participant_fk", tenant.location);

            boolean targetTableExists = tmdb.checkBillingTablesExist(lsTenantConn, tenant, true, tenantmanager.getHostList());
            // check version of CDR

            boolean oldCdrCompatMode = !checkIvrHasNewField();
            log.trace("ensured target table exists: {}, src IVR has end_time col: {}", targetTableExists, !oldCdrCompatMode);

            String cdrSqlTemplate = TenantManagerDB.getQueryFromFile("/sql/export_query.sql");

            // Plain text replacement: each listed placeholder is replaced wherever it appears, and
            // any placeholder not listed stays in the SQL as literal text. All values are numbers
            // except the two range clauses from getRangeClause.
            String cdrSql = cdrSqlTemplate.replace("{start_timestamp}", Long.toString(startTimeMs))
                    .replace("{wide_start_timestamp}", Long.toString(wideStartTimeMs)).replace("{end_timestamp}", Long.toString(queryEndTimeMs))
                    .replace("{limit_rows}", Long.toString(MAX_FETCH_COUNT)).replace("{account_id}", Long.toString(tenant.accountId))
                    .replace("{domain_id}", Long.toString(tenant.domainId)).replace("{partition_id}", Long.toString(tenant.partitionId))
                    .replace("{BASE_FOR_IDS_15}", Long.toString(BASE_FOR_IDS_15))
                    .replace("{BASE_FOR_IDS_19}", Long.toString(BASE_FOR_IDS_19))
                    .replace("{gr_condition}", grCondition).replace("{gr_cond_inner}", grConditionInner);

            final long readStartTs = System.currentTimeMillis();
            long readFinishTs = 0;
            int numReadRecords = 0;

            log.trace("Tenant {} -> SQL {}", tenant.domainId, cdrSql);
            log.trace("pstn d_id: {}, st: {} / {}, en: {} / {} ", () -> tenant.domainId, () -> Long.toString(startTimeMs),
                    () -> TenantManagerDB.zdtf(startTimeMs), () -> Long.toString(endTimeMs), () -> TenantManagerDB.zdtf(endTimeMs));

            long readDuration = 0;
            RecordsChunk cdrChunk = new RecordsChunk();
            // The whole result set is read into the chunk before anything is written.
            try (Statement stmt = vccCustomerConn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(cdrSql)) {
                    numReadRecords = cdrChunk.readFromRs(rs);
                    readFinishTs = System.currentTimeMillis();
                    readDuration = readFinishTs - readStartTs;
                    log.trace("Records read from CDR: {} in {} ms", numReadRecords, readDuration);
                    stats.rowsRead += numReadRecords;
                }
            }
            stats.readDuration += readDuration;

            // ============================== write
            long writeStart = System.currentTimeMillis();
            int rowsAffected = 0;
            try (Statement writeStmt = lsTenantConn.createStatement()) {
                // The write uses the billing connection and the tenant's own table name.
                rowsAffected = cdrChunk.writeBatch(log, writeStmt, tenant.getTenantTableName(), writeStart);
            }
            long writeDuration = System.currentTimeMillis() - writeStart;
            stats.writeDuration += writeDuration;

            final int finalSize = cdrChunk.size();
            stats.rowsWritten += finalSize;
            tenant.expHitLimit = cdrChunk.size() >= LOOSE_FETCH_LIMIT;
            // Uses the chunk's timestamp when rows were written and it is positive. Otherwise,
            // with start 1,000,000 ms and end 90,000,000 ms, the result is max(1,000,000,
            // 90,000,000 − 86,400,000) = 3,600,000; this uses endTimeMs, not the lag-adjusted end.
            if (finalSize > 0 && cdrChunk.getEffectiveTs() > 0) {
                effectiveEndTs = cdrChunk.getEffectiveTs();
            } else {
                effectiveEndTs = Math.max(startTimeMs, endTimeMs - ONE_DAY);
            }
            qEndTime = TenantManagerDB.zdtf(queryEndTimeMs);
            effEndTime = TenantManagerDB.zdtf(effectiveEndTs);
            cargo.append("qry: ").append(queryEndTimeMs).append('=').append(qEndTime).append("; eff: ").append(effectiveEndTs).append('=').append(effEndTime)
                    .append("; read recs:").append(numReadRecords).append("; wrtn recs:").append(rowsAffected);
            stats.cargo = cargo.toString();
            log.trace("Tenant d: {} finalSize={}, effectiveEndTs = {} / {}", tenant.domainId, finalSize, effectiveEndTs, effEndTime);
            long duration = System.currentTimeMillis() - readStartTs;
            stats.executionTime += duration;
            tenant.exportStats.addStat(finalSize);
            status = "finished";

        } catch (SQLException e) {
            log.error("Export task {} has failed: {}", tenant.toString(), e.getMessage());
            errorFlag = true;
            stats.errorCount++;
        } catch (ExtractorException e) {
            errorFlag = true;
            // Rethrown after the finally block has closed the connections and reported the
            // failure.
            throw e;
        } finally {
            DbConnectionPool.close(vccCustomerConn);
            DbConnectionPool.close(lsTenantConn);
            vccCustomerConn = null;
            lsTenantConn = null;
            tenantmanager.exportTaskFinished(this, !errorFlag, effectiveEndTs);
            // Cleared after each run, so toString afterwards shows the tenant without a connection
            // key.
            customerDbKey = "";
        }
    }

    private void ensureProperSchema() throws SQLException {
        // The catalog is switched only when the connection is not already on the tenant's
        // database.
        if (!tenant.dbName.equals(vccCustomerConn.getCatalog())) {
            vccCustomerConn.setCatalog(tenant.dbName);
        }
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }
}
