/*
 * Keeps the in-memory list of billing tenants and hands out export, import and check tasks for
 * them. refreshTenants merges the tenant rows read from the main DB with the rows read from the
 * billing DB. It writes back any differences or missing rows, then swaps in a new merged tenants
 * map. The getNext*Task methods call it through refresh() while holding the instance lock, then
 * filter and sort the tenants, reserve a connection slot and mark the chosen tenant as started in
 * the database. Tasks report back through the *TaskFinished and importTaskProgress callbacks,
 * which release the slot, record errors and statistics and persist the new progress timestamps.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;
import com.syratec.ls_billing.db.ServerConnectionKey;
import com.syratec.ls_billing.db.StructureChecker;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task selection and the finish and progress callbacks run under the instance monitor, either as
 * synchronized methods or inside synchronized (this) blocks. The three tenant maps are volatile
 * and are replaced whole rather than edited, so an unsynchronized reader sees either the old map
 * or the new one.
 */
public class TenantManager implements TenantManagerMBean {
    /**
     * Defaults to 1, so import runs in simulation mode unless the setting is explicitly 0; init
     * logs which mode is active.
     */
    public static final boolean IMPORTSIMULATIONMODE =
            ConfigReader.getInstance().getInt("ImportSimulationMode", 1, 0, 1) != 0;
    /**
     * Either 0 or 1; when 1, export selection uses the tenant's replica connection key and, if a
     * replica host is set, checks connection errors against that host.
     */
    public static final int USE_SLAVE_DB =
            ConfigReader.getInstance().getInt("UseSlaveDB", 0, 0, 1);
    private static final Logger log = LogManager.getLogger(TenantManager.class);
    /**
     * Tenants as last read from the main DB, keyed by partition id; replaced only when a fresh
     * read differs from the current map.
     */
    private volatile Map<Long, Tenant> mainDBTenants = new HashMap<>();
    /**
     * Tenants as held in the billing DB, keyed by partition id. When a billing row exists, these
     * objects are separate from those in tenants, so every status change is written to both.
     */
    private volatile Map<Long, Tenant> billingDBTenants = new HashMap<>();
    /**
     * Merged view used for task selection, rebuilt by refreshTenants from the two maps above.
     * Stats, lastExportTs and the hit-limit flags are copied from the previous map into each new
     * entry.
     */
    private volatile Map<Long, Tenant> tenants = new HashMap<>();

    /**
     * Billing hosts, initialized in init, looked up by tenant.hostId and also passed to the main
     * DB read.
     */
    private volatile HostList hostList = new HostList();
    /**
     * Aggregate task stats per kind, fed by the finish callbacks and read by the *10min getters.
     */
    private final TaskStatsHolder exportStats = new TaskStatsHolder("Export");
    private final TaskStatsHolder importStats = new TaskStatsHolder("Import");
    private final TaskStatsHolder checkStats = new TaskStatsHolder("Check");
    /**
     * Set from configuration in the constructor; it also fixes the zone of dtfz, which formats the
     * time range in the check-task log line.
     */
    private ZoneId timeZoneId = null;
    /**
     * Check window in epoch millis, taken from the configured start and end, or 0 when not
     * configured. With checkEndTs at 0, no check task is ever created, because every start value
     * is >= 0.
     */
    private long checkStartTs;
    private long checkEndTs;

    /**
     * Configuration allows 1..3600 s with a default of 30; the JMX setters later clamp to
     * 60..3600.
     */
    private volatile int exportSleepSeconds =
            ConfigReader.getInstance().getInt("ExportSleepSeconds", 30, 1, 3600);
    private volatile int importSleepSeconds =
            ConfigReader.getInstance().getInt("ImportSleepSeconds", 30, 1, 3600);

    public HostList getHostList() {
        return hostList;
    }

    /**
     * Cached value from the billing DB, passed into readTenantsFromMainDBInternal.
     * readWritebackEnabledDefault reloads it at most once per BILLING_DB_TENANTS_UPDATE_INTERVAL,
     * using tsWritebackEnabledDefault as the time of the last load.
     */
    private int writebackEnabledDefault = 0;
    private long tsWritebackEnabledDefault = 0;
    /**
     * Starts in the system zone and is replaced in the constructor by a formatter in the
     * configured zone.
     */
    private DateTimeFormatter dtfz = ConfigReader.DTF.withZone(ZoneId.systemDefault());

    public static final String MSG_TENANT_NOTFOUND = "Tenant not found in active tenants list: ";
    /**
     * When this is 0, tenants found only in the main DB are inserted disabled and are marked
     * disabled in the merged map.
     */
    static final boolean ENABLE_TENANTS_BY_DEFAULT =
            ConfigReader.getInstance().getInt("EnableTenantsByDefault", 1, 0, 1) != 0;
    /**
     * Shown in the in-progress error messages as the timeout in seconds: 30 minutes gives 1800 s.
     */
    static final long MAX_TASK_RUNTIME = TimeUnit.MINUTES.toMillis(30);

    /**
     * Returns a view of the values of the map current at call time; a later refresh swaps the map,
     * so the view keeps showing the old set.
     */
    public Collection<Tenant> getTenants() {
        return tenants.values();
    }

    public TenantManagerDB getTmdb() {
        return tmdb;
    }

    /**
     * Reads the check window and time zone from configuration and sets the staging-table cache
     * retention on tmdb. conf and tmdb are assigned first because everything after depends on
     * them.
     */
    public TenantManager() {
        this.conf = ConfigReader.getInstance();
        this.tmdb = new TenantManagerDB();
        Instant stDate = conf.getStartTS();
        Instant endDate = conf.getEndTS();
        if (stDate != null)
            checkStartTs = stDate.toEpochMilli();
        else
            checkStartTs = 0;
        if (endDate != null)
            checkEndTs = endDate.toEpochMilli();
        else
            checkEndTs = 0;
        timeZoneId = conf.getTimeZone();
        log.info("Timezone is : {}", timeZoneId);
        dtfz = ConfigReader.DTF.withZone(timeZoneId);
        // Retention defaults to 3 hours, within 2 minutes..1 day, and is handed on in
        // milliseconds; for example, 10800 s becomes 10,800,000 ms.
        int lstrSec = ConfigReader.getInstance().getInt("LsTableRecheckSeconds", TimeUnit.HOURS.toSeconds(3), TimeUnit.MINUTES.toSeconds(2), TimeUnit.DAYS.toSeconds(1));
        tmdb.setTableRetention(lstrSec * 1000L);
        log.trace("Staging table cache retention (in seconds) = {}", lstrSec);
        log.info("Export Sleep Seconds is: {}", exportSleepSeconds);
        log.info("Import Sleep Seconds is: {}", importSleepSeconds);
    }

    /**
     * The main DB list is re-read at most every 15 minutes (900,000 ms).
     */
    private static final long MAIN_DB_TENANTS_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    private long mainDBTenantsLastUpdate;

    // returns whether update is needed
    private boolean readTenantsFromMainDB() throws ExtractorException, SQLException {
        // Returns false without touching the DB until the interval has passed.
        // mainDBTenantsLastUpdate starts at 0, so the first call always reads.
        if (System.currentTimeMillis() < mainDBTenantsLastUpdate + MAIN_DB_TENANTS_UPDATE_INTERVAL)
            return false;


        long start = System.currentTimeMillis();
        Map<Long, Tenant> mainDBTenantsTemp = tmdb.readTenantsFromMainDBInternal(hostList, writebackEnabledDefault);
        long duration = System.currentTimeMillis() - start;
        log.info("Read {} tenants from MainDB in {} ms", mainDBTenantsTemp.size(),
                duration);
        // The timestamp moves even when nothing changed, so an unchanged result still restarts the
        // 15-minute wait.
        mainDBTenantsLastUpdate = System.currentTimeMillis();
        // Map equality decides the return value; only a differing result replaces mainDBTenants,
        // so an identical read leaves the existing objects in place.
        if (!mainDBTenants.equals(mainDBTenantsTemp)) {
            log.info("Updated MainDB tenant list: {} entries", mainDBTenantsTemp.size());
            mainDBTenants = mainDBTenantsTemp;
            return true;
        }
        return false;
    }

    private long billingDBTenantsLastUpdate;

    /**
     * Reads either all billing tenants (tenantId null) or a single one, handing tmdb the current
     * main and billing maps. After any read it replaces billingDBTenants with the returned map and
     * returns true.
     */
    private boolean readFromBillingDB(Long tenantId, boolean forceFlag) throws ExtractorException, SQLException {
        log.trace("readFromBillingDB(tenantId:={}, forceFlag = {}", tenantId, forceFlag);

        // Only the full, unforced read is throttled. A forced read, or a read for one tenant id,
        // always goes to the DB.
        if (!forceFlag && tenantId == null
                && System.currentTimeMillis() < billingDBTenantsLastUpdate + BILLING_DB_TENANTS_UPDATE_INTERVAL)
            return false;

        HashMap<Long, Tenant> billingDBTenantsTemp = null;

        long start = System.currentTimeMillis();
        billingDBTenantsTemp = tmdb.readFromBillingDBInternal(tenantId, mainDBTenants, billingDBTenants);
        long duration = System.currentTimeMillis() - start;
        log.debug("Read {} tenants from BillingDB in {} ms", billingDBTenantsTemp.size(),
                duration);
        // Single-tenant reads also refresh this timestamp, which postpones the next full read.
        billingDBTenantsLastUpdate = System.currentTimeMillis();
        log.info("Updated BillingDB tenant list:{} entries", billingDBTenantsTemp.size());
        billingDBTenants = billingDBTenantsTemp;
        return true;

    }

    /**
     * Three export cycles in milliseconds, read with its own default of 60 s; for example,
     * ExportSleepSeconds = 30 gives 3 * 1000 * 30 = 90,000 ms. The same interval paces
     * readWritebackEnabledDefault.
     */
    private static final long BILLING_DB_TENANTS_UPDATE_INTERVAL =
            3L * 1000 * ConfigReader.getInstance().getInt("ExportSleepSeconds", 60, 1, 3600);
    /**
     * Character length of the accumulated VALUES text at which updateBillingDBTenants sends a
     * batch insert.
     */
    private static final int MAX_INSERT_QUERY_SIZE = 100000;
    /**
     * init logs one of these two texts, depending on IMPORTSIMULATIONMODE.
     */
    private static final String SIMULATION_WARN =
            "ImportSimulationMode is set to 1: Import tasks will be running in SIMULATION MODE:"
                    + " VCC data will not be updated, old data will be used in updates instead of "
                    + "calculated by LogiSense";
    private static final String NOSIM_WARN =
            "ImportSimulationMode is set to 0: LogiSense calculated data will be saved to VCC"
    ;

    //called then the model is updated from mainDB but need to recheck piece by piece
    private void updateTenant(Tenant fromMain, Tenant toBilling) throws ExtractorException,
            SQLException {
        // toBilling computes the expected enabled state and disabled timestamp before the DB
        // write, so the row and the in-memory object receive the same values. The flag fields,
        // bill day and domain host are copied into the billing object only after tmdb.updateTenant
        // returns without throwing.
        boolean expectedEnabled = toBilling.getExpectedEnabledState();
        long expectedDisabledTs = toBilling.getExpectedDisabledTs();
        log.trace("Updating tenant with id = {} with {}, enabled:={}",
                fromMain.partitionId, fromMain.toTraceUpdateString(), expectedEnabled);
        tmdb.updateTenant(fromMain, toBilling, expectedEnabled, expectedDisabledTs);

        toBilling.domainFlags = fromMain.domainFlags;
        toBilling.accountFlags = fromMain.accountFlags;
        toBilling.partitionFlags = fromMain.partitionFlags;
        toBilling.extentsFlags = fromMain.extentsFlags;
        toBilling.enabled = expectedEnabled;
        toBilling.disabledTs = toBilling.getExpectedDisabledTs();
        toBilling.billDay = fromMain.billDay;
        toBilling.domainHostId = fromMain.domainHostId;
    }

    // updates or adds Billing Db entries so that they match main DB entries
    // without changing anything from outside modules
    // assumed that mainDBTenants and billingDBTenants are already obtained
    private boolean updateBillingDBTenants() throws ExtractorException, SQLException {
        // Returns true when any row was inserted or updated, or a per-tenant re-read happened.
        // Missing billing rows are collected as comma-separated VALUES fragments in one
        // StringBuilder and sent through insertTenants. Existing rows that differ in any compared
        // field go through updateTenant one at a time.
        boolean changed = false;
        StringBuilder list = new StringBuilder();

        for (Tenant mainTenant : mainDBTenants.values()) {
            Tenant bilTenant = null;

            // On a cache miss, a single-tenant read runs first and replaces billingDBTenants, so
            // the lookup below sees the refreshed map. NO_CREATE_IF_ABSENT is false and is passed
            // as forceFlag, which changes nothing for a single-tenant read.
            if (!billingDBTenants.containsKey(mainTenant.partitionId)) {
                log.trace("Found no pair for {} in memory. Re-read it from billing DB...", mainTenant);
                readFromBillingDB(mainTenant.partitionId, NO_CREATE_IF_ABSENT);
                changed = true;
            }
            bilTenant = billingDBTenants.get(mainTenant.partitionId);

            // Still null after the re-read means the billing DB has no row for this partition, so
            // one is queued for insertion.
            if (bilTenant == null) {
                log.trace("found no pair in Billing DB for {}", mainTenant);
                if (list.length() > 0)
                    list.append(", ");

                // With tenants enabled by default, the main DB flag is kept. Otherwise it is
                // forced off and the staging flag is set to 1; for example, enabled = true with
                // default 0 gives enabled = false and stagingTenantFlags = 1.
                mainTenant.enabled &= ENABLE_TENANTS_BY_DEFAULT;
                mainTenant.stagingTenantFlags = ENABLE_TENANTS_BY_DEFAULT ? 0 : 1;

                String insValuesSql = mainTenant.getInsertValueSQL();
                list.append(insValuesSql);
                log.trace("placed {}", insValuesSql);
                // A batch is sent once the text grows past 100,000 characters. Its result is ORed
                // into changed, so a later false never clears an earlier true.
                if (list.length() > MAX_INSERT_QUERY_SIZE) {
                    changed = tmdb.insertTenants(list) || changed;
                }

            } else {
                boolean expectedEnabled = bilTenant.getExpectedEnabledState();
                long expectedDisabledTs = bilTenant.getExpectedDisabledTs();
                // Same comparison as needUpdateState. enabled and disabledTs are compared against
                // what bilTenant reports as expected, so a row can be updated even when the main
                // DB data is unchanged.
                if ((mainTenant.providerId != bilTenant.providerId)
                        || !(mainTenant.accountNum.equals(bilTenant.accountNum))
                        || (mainTenant.billDay != bilTenant.billDay)
                        || (mainTenant.domainHostId != bilTenant.domainHostId)
                        || (mainTenant.domainFlags != bilTenant.domainFlags)
                        || (mainTenant.partitionFlags != bilTenant.partitionFlags)
                        || (mainTenant.accountFlags != bilTenant.accountFlags)
                        || (mainTenant.extentsFlags != bilTenant.extentsFlags)
                        || (bilTenant.enabled != expectedEnabled)
                        || (bilTenant.disabledTs != expectedDisabledTs)
                        ) {
                    this.updateTenant(mainTenant, bilTenant);
                    changed = true;
                }
            }
        }
        // Sends whatever remains after the loop; this call also runs when nothing was queued.
        changed = tmdb.insertTenants(list) || changed;
        log.trace("updateBillingDBTenants finished with changed = {}", changed);
        return changed;
    }

    //no DB access
    private boolean needUpdateState() {
        // Returns true at the first main DB tenant whose billing counterpart differs in a compared
        // field, or whose enabled/disabledTs differ from their expected values. Tenants without a
        // billing row are skipped, so they are inserted only when another condition in
        // refreshTenants triggers updateBillingDBTenants.
        for (Tenant t : mainDBTenants.values()) {
            Tenant t2 = billingDBTenants.get(t.partitionId);
            if (t2 == null)
                continue;

            if ((t.providerId != t2.providerId)
                    || !(t.accountNum.equals(t2.accountNum))
                    || (t.billDay != t2.billDay)
                    || (t.domainHostId != t2.domainHostId)
                    || (t.domainFlags != t2.domainFlags)
                    || (t.partitionFlags != t2.partitionFlags)
                    || (t.accountFlags != t2.accountFlags)
                    || (t.extentsFlags != t2.extentsFlags)
                    || (t2.enabled != t2.getExpectedEnabledState())
                    || (t2.disabledTs != t2.getExpectedDisabledTs())
                    )
                return true;
        }
        return false;
    }

    /**
     * Rebuilds the merged map when the main DB list changed, a billing read happened, stored
     * states differ from their expected values, or the caller forces it. The writeback default is
     * loaded before the main DB read that consumes it. Both maps are loaded before needUpdateState
     * compares them.
     */
    @SuppressWarnings("unchecked")
    void refreshTenants(boolean forceFlag) throws ExtractorException, SQLException {
        log.trace("refreshTenants started");
        long start = System.currentTimeMillis();
        readWritebackEnabledDefault(start);
        boolean mainDBChanged = readTenantsFromMainDB();
        // Unforced calls read all billing rows at most once per
        // BILLING_DB_TENANTS_UPDATE_INTERVAL, and each such read returns true, so the merge below
        // runs at least that often.
        boolean billingDBChanged = readFromBillingDB(null, forceFlag);

        boolean willUpdateState = needUpdateState();
        log.trace("mainDBChanged = {}; billingDBChanged = {}; needUpdateState= {}; forceFlag = {}",
                mainDBChanged, billingDBChanged, willUpdateState, forceFlag);

        if (mainDBChanged || billingDBChanged || willUpdateState || forceFlag) {
            // main DB was updated, so we need to put pieces together
            updateBillingDBTenants();
            // Built in a local map and published with one assignment, so readers of the volatile
            // field never see a half-filled map. Only partitions present in the main DB end up in
            // the merged view.
            HashMap<Long, Tenant> tenantsTemp = new HashMap<Long, Tenant>();
            for (Tenant mt : mainDBTenants.values()) {
                Tenant oldTenant = tenants.get(mt.partitionId);
                Tenant bt = billingDBTenants.get(mt.partitionId);
                Tenant newTenant;

                // With no billing row in memory, the main DB object itself goes into the map, with
                // enabled set to the configured default.
                if (bt == null) {
                    mt.enabled = ENABLE_TENANTS_BY_DEFAULT;
                    newTenant = mt;
                    tenantsTemp.put(mt.partitionId, newTenant);
                } else {
                    newTenant = new Tenant(mt, bt);
                    tenantsTemp.put(mt.partitionId, newTenant);
                }
                // The merged entries are new objects, so runtime state kept only in memory is
                // carried over from the previous entry with the same partition id. Stats are
                // copied only when non-null.
                if (oldTenant != null) {
                    if (oldTenant.importStats != null)
                        newTenant.importStats = oldTenant.importStats;
                    if (oldTenant.exportStats != null)
                        newTenant.exportStats = oldTenant.exportStats;
                    newTenant.lastExportTs = oldTenant.lastExportTs;
                    newTenant.impHitLimit = oldTenant.impHitLimit;
                    newTenant.expHitLimit = oldTenant.expHitLimit;
                }
            }
            tenants = tenantsTemp;
        }
        long duration = System.currentTimeMillis() - start;
        // Only refreshes that take over 1 s are logged.
        if (duration > 1000)
            log.debug("Tenants updated in {} ms", duration);
    }

    /**
     * Reloads the default only after BILLING_DB_TENANTS_UPDATE_INTERVAL has passed since the last
     * load; with the initial timestamp 0, the first refresh always loads it.
     */
    private void readWritebackEnabledDefault(long timestamp) throws ExtractorException, SQLException {
        if (timestamp > tsWritebackEnabledDefault + BILLING_DB_TENANTS_UPDATE_INTERVAL) {
            writebackEnabledDefault = tmdb.readWritebackEnabledDefaultInternal();
            tsWritebackEnabledDefault = timestamp;
        }
    }


    /**
     * Start-up order is host list, DB structure check, then a forced tenant refresh. Any exception
     * is logged and swallowed, so init returns normally and later refresh calls still run unforced
     * refreshes.
     */
    public void init() {
        log.info("Initializing TenantManager");
        log.warn(IMPORTSIMULATIONMODE ? SIMULATION_WARN : NOSIM_WARN);
        try {
            hostList.init();
            StructureChecker.checkDbStruct();
            refreshTenants(true);
        } catch (Exception e) {
            log.fatal("####################### ERROR WHEN STARTING ####################");
            log.error(e);
            log.error("original error", e);
        }
    }

    /**
     * Runs at the start of every tenant-list build for selection and for the export/import dumps.
     * Stalled tasks are purged in the DB before tenants are read. Failures are logged and
     * swallowed, which leaves the previous tenants map in use.
     */
    public void refresh() {
        try {
            tmdb.purgeStalledTasks();

            refreshTenants(false);
        } catch (Exception e) {
            log.fatal("####################### ERROR IN GETTING TENANTS LIST ####################");
            log.error("", e);
            // The caught exception shows where the error was thrown; this extra trace shows who
            // called refresh.
            String whereami = Arrays.toString(new Throwable().getStackTrace());
            log.error(whereami);
        }
    }

    /**
     * Export windows end this far before now; the default is 300 s within 60..3600, which gives
     * 300,000 ms.
     */
    public static final long BILLING_EXPORT_REALTIME_DELAY_MILLIS =
            1000L * ConfigReader.getInstance().getInt("ExportRealtimeDelaySeconds", 300, 60, 3600);
    private ConfigReader conf;
    private TenantManagerDB tmdb;

    /**
     * The replica is used only when asked for and the tenant has a replica data source name, a
     * replica host and a positive replica port. Otherwise the primary host and port are used; the
     * database name is the same either way.
     */
    public Connection getCustomerConnection(Tenant tenant, boolean useSlave) throws ExtractorException {
        if (useSlave && tenant.repDsName != null && tenant.repHostName != null && tenant.repPort > 0)
            return DbConnectionPool.getCustomerConn(tenant.getRepHostName(), tenant.getRepPort(), tenant.dbName);
        return DbConnectionPool.getCustomerConn(tenant.getHostName(), tenant.getPort(), tenant.dbName);
    }

    /**
     * Builds a key of the form host:port/dbname.table from the tenant's billing host, so the same
     * table name on different billing hosts yields distinct keys.
     */
    public String getTenantBillingTableKey(Tenant tenant) throws ExtractorException {
        Host h = hostList.get(tenant.hostId);
        return h.hostname + ":" + h.port + "/" + h.dbname + "." + tenant.getTenantTableName();
    }

    /**
     * Opens a connection to the billing database on the host referenced by tenant.hostId.
     */
    public Connection getBillingConnection(Tenant tenant) throws ExtractorException {
        Host h = hostList.get(tenant.hostId);
        return DbConnectionPool.getBillingConn(h.hostname, h.port, h.dbname);
    }

    /**
     * Looks the tenant up again in the current map, so the stored object is the one marked and
     * passed to the task. Returns null when an export is already flagged or the DB start update
     * fails; getNextExportTask releases the reserved connection on null.
     */
    private ExportTask createExportTask(Tenant t) throws ExtractorException, SQLException {
        Tenant tenant = tenants.get(t.partitionId);
        if (tenant == null) {
            log.error(MSG_TENANT_NOTFOUND + t.name);
            throw new ExtractorException(MSG_TENANT_NOTFOUND + t.name);
        }
        if (tenant.exportInProgress) {
            log.error("Attempted to run a task for tenant which is reportedly already in progress");
            log.error("(last ts = {}, which is {} seconds behind. Timeout is {} s.", tenant.lastExportedTs,
                    (System.currentTimeMillis() - tenant.lastExportedTs) / 1000, MAX_TASK_RUNTIME / 1000);
            return null;
        }
        if (!updateExportStarted(tenant))
            return null;

        long startTimeMs = 0;

        // Continues from the last exported timestamp; a tenant never exported starts
        // MAX_FULL_BILLING_PERIODS billing periods before its last bill day.
        if (tenant.lastExportedTs != 0) {
            startTimeMs = tenant.lastExportedTs;
        } else {
            startTimeMs = getDefBillingPeriodStart(t, Task.Kind.EXPORT);
        }

        // The end is taken at call time; with the 300 s delay and now at 12:00:00, the window ends
        // at 11:55:00.
        long endTimeMs = System.currentTimeMillis() - BILLING_EXPORT_REALTIME_DELAY_MILLIS;
        ExportTask et = ExportTask.createTask(tenant, startTimeMs, endTimeMs);
        et.tenantmanager = this;
        return et;
    }

    /**
     * Same lookup, guard and claim sequence as createExportTask, using the import flags. The range
     * starts at the later of the default import billing start and externalImportTs of the passed
     * tenant; for example, a billing start of Jan 15 and externalImportTs of Feb 2 gives Feb 2.
     */
    private ImportTask createImportTask(Tenant t) throws ExtractorException {
        Tenant tenant = tenants.get(t.partitionId);
        if (tenant == null) {
            log.error(MSG_TENANT_NOTFOUND + t.name);
            throw new ExtractorException(MSG_TENANT_NOTFOUND + t.name);
        }
        if (tenant.importInProgress) {
            log.error("Attempted to run a task for tenant which is reportedly has already import in progress");
            log.error("(last ts = {}, which is {} seconds behind. Timeout is {} s.", tenant.lastImportedTs,
                    (System.currentTimeMillis() - tenant.lastImportedTs) / 1000, MAX_TASK_RUNTIME / 1000);
            return null;
        }
        if (!updateImportStarted(tenant))
            return null;

        long billStart = getDefBillingPeriodStart(t, Task.Kind.IMPORT);
        long importLeftmostTimestamp = Math.max(billStart, t.externalImportTs);
        ImportTask et = ImportTask.createTask(tenant, IMPORTSIMULATIONMODE, importLeftmostTimestamp);
        et.tenantmanager = this;
        return et;
    }

    /**
     * A check window continues one millisecond after lastCheckTs, or begins at checkStartTs for a
     * tenant never checked. Its end is capped at lastExportedTs, so a check never covers
     * unexported time. For example, lastCheckTs 1000, checkEndTs 5000 and lastExportedTs 3000 give
     * 1001..3000.
     */
    private CheckTask createCheckTask(Tenant t) throws ExtractorException, SQLException {
        Tenant tenant = tenants.get(t.partitionId);
        if (tenant == null) {
            log.error(MSG_TENANT_NOTFOUND + t.name);
            throw new ExtractorException(MSG_TENANT_NOTFOUND + t.name);
        }
        if (tenant.checkInProgress) {
            log.error("Attempted to run a task for tenant which is reportedly already in progress");
            log.error("(last ts = {}, which is {} seconds behind. Timeout is {} s.", tenant.lastCheckTs,
                    (System.currentTimeMillis() - tenant.lastCheckTs) / 1000, MAX_TASK_RUNTIME / 1000);
            return null;
        }
        long startMsLocal = 0;

        if (tenant.lastCheckTs != 0) {
            startMsLocal = tenant.lastCheckTs + 1;
        } else {
            startMsLocal = checkStartTs;
        }
        // The range test runs before updateCheckStarted, so an exhausted window never marks the
        // tenant as in progress.
        if (startMsLocal >= checkEndTs)
            return null;
        if (!updateCheckStarted(tenant))
            return null;

        CheckTask ct = CheckTask.createTask(tenant, startMsLocal, Math.min(checkEndTs, tenant.lastExportedTs));
        ct.tenantmanager = this;
        return ct;
    }

    /**
     * Number of whole billing periods before the last bill day that a first export reaches back,
     * 0..36 with a default of 1; MAX_IMPORT_BILLING_PERIODS plays the same role for import.
     */
    public static final int MAX_FULL_BILLING_PERIODS =
            ConfigReader.getInstance().getInt("MaxFullBillingPeriods", 1, 0, 36);
    public static final int MAX_IMPORT_BILLING_PERIODS =
            ConfigReader.getInstance().getInt("MaxImportBillingPeriods", 1, 0, 36);

    /**
     * Returns the default window start in epoch millis, computed in the America/Los_Angeles zone.
     * This month's bill day is the first of the month plus billDay-1 days. If that lies after
     * today, the previous month's bill day is used, and then shift months are subtracted. Example:
     * billDay 15 on March 10 gives Feb 15, and shift 1 gives Jan 15 at 00:00; on March 20 the
     * result is Feb 15. Kinds other than EXPORT and IMPORT use shift 0.
     */
    private static long getDefBillingPeriodStart(Tenant t, Task.Kind kind) {
        ZoneId zid = ZoneId.of("America/Los_Angeles");
        int billDay = t.billDay;
        ZonedDateTime zdt = ZonedDateTime.now(zid).truncatedTo(ChronoUnit.DAYS);
        ZonedDateTime thisMonthsBday = ZonedDateTime.now(zid).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS).plusDays(billDay - 1);
        ZonedDateTime lastBDay;

        if (thisMonthsBday.isAfter(zdt)) {
            lastBDay = thisMonthsBday.minusMonths(1);
        } else {
            lastBDay = thisMonthsBday;
        }

        int shift = 0;
        if (kind == Task.Kind.EXPORT)
            shift = MAX_FULL_BILLING_PERIODS;
        else if (kind == Task.Kind.IMPORT)
            shift = MAX_IMPORT_BILLING_PERIODS;
        ZonedDateTime initialBDay = lastBDay.minusMonths(shift);

        return initialBDay.toEpochSecond() * 1000;
    }

    /**
     * Messages logged when a finish or progress status update throws.
     */
    private static final String ERR_UPD_IMPORT = "Exception while trying to update import task status";
    private static final String ERR_UPD_EXPORT = "Exception while trying to update export task status";
    private static final String ERR_UPD_CHECK = "Exception while trying to update check task status";

    // DB access
    private void updateExportFinished(Tenant t, long lastExportedTs) throws ExtractorException, SQLException {
        // Persists the end of an export, then mirrors it into both in-memory copies. The DB update
        // must touch exactly one row; any other count raises the export error count and throws
        // before memory changes, which leaves the tenant flagged in progress.
        Tenant tenant = tenants.get(t.partitionId);
        Tenant billingTenant = billingDBTenants.get(t.partitionId);
        if (tenant == null) {
            String msg = MSG_TENANT_NOTFOUND + t.name;
            log.error(msg);
            throw new ExtractorException(msg);
        }

        int rowsAffected = tmdb.updateExportFinishedInt(tenant, lastExportedTs);
        if (rowsAffected != 1) {
            exportErrorCount++;
            throw new ExtractorException("Rows affected != 1 while trying to update status of tenant " + tenant);
        }
        long now = System.currentTimeMillis();
        tenant.exportProcessingTs = 0L;
        tenant.exportInProgress = false;
        tenant.lastExportedTs = lastExportedTs;
        // lastExportedTs is the data position reached; lastExportTs is the wall-clock finish time
        // that export pacing and ordering use.
        tenant.lastExportTs = now;
        if (billingTenant != null) {
            billingTenant.exportProcessingTs = 0L;
            billingTenant.exportInProgress = false;
            billingTenant.lastExportedTs = lastExportedTs;
            billingTenant.lastExportTs = now;
        }
    }

    // DB access
    private void updateImportProgress(Tenant t, long lastImportedTs) throws ExtractorException, SQLException {
        // Records intermediate import progress as importProcessingTs in the DB and in both copies;
        // importInProgress stays set. A row count other than one throws without touching memory,
        // and this path does not raise an error counter.
        Tenant tenant = tenants.get(t.partitionId);
        Tenant billingTenant = billingDBTenants.get(t.partitionId);
        if (tenant == null) {
            String msg = MSG_TENANT_NOTFOUND + t.name;
            log.error(msg);
            throw new ExtractorException(msg);
        }

        int rowsAffected = tmdb.updateImportProgressInt(t, lastImportedTs);
        if (rowsAffected != 1)
            throw new ExtractorException("Rows affected != 1 while trying to update IMP status of tenant " + tenant);

        tenant.importProcessingTs = lastImportedTs;
        if (billingTenant != null)
            billingTenant.importProcessingTs = lastImportedTs;
    }

    // DB access
    private void updateImportFinished(Tenant t, long lastImportedTs, long lastImportTs)
            throws ExtractorException, SQLException {
        // Same pattern as updateExportFinished for import, with the actual row count included in
        // the error message.
        Tenant tenant = tenants.get(t.partitionId);
        Tenant billingTenant = billingDBTenants.get(t.partitionId);
        if (tenant == null) {
            String msg = MSG_TENANT_NOTFOUND + t.name;

            log.error(msg);
            throw new ExtractorException(msg);
        }

        // if all imports have returned NO DATA, lastImportedTs will be 0 and
        // we have to move to lastExportedTs
        if (lastImportedTs == 0) {
            if (t.lastImportedTs > 0)
                lastImportedTs = t.lastImportedTs;
            else if (t.lastExportedTs > 0)
                lastImportedTs = t.lastExportedTs;
        }

        int rowsAffected = tmdb.updateImportFinishedInt(tenant, lastImportedTs,
                lastImportTs);
        if (rowsAffected != 1) {
            importErrorCount++;
            throw new ExtractorException(
                    "Rows affected != 1 (" + rowsAffected + ") while trying to update status of tenant " + tenant);
        }
        tenant.importProcessingTs = 0L;
        tenant.importInProgress = false;
        tenant.lastImportedTs = lastImportedTs;
        tenant.lastImportTs = lastImportTs;
        if (billingTenant != null) {
            billingTenant.importProcessingTs = 0L;
            billingTenant.importInProgress = false;
            billingTenant.lastImportedTs = lastImportedTs;
            billingTenant.lastImportTs = lastImportTs;
        }
    }

    // DB access
    private boolean updateExportStarted(Tenant tenant) throws ExtractorException, SQLException {
        // The start time is taken before the DB update, and the in-memory flags change only if
        // tmdb reports success, so a refused claim leaves the tenant unflagged.
        long ts = System.currentTimeMillis();

        log.trace("tenant.last_exported_ts = {}", tenant.lastExportedTs);
        boolean success = tmdb.updateExportStartedInt(tenant, ts);

        if (!success)
            return false;

        tenant.exportProcessingTs = ts;
        tenant.exportInProgress = true;
        Tenant billingTenant = billingDBTenants.get(tenant.partitionId);
        if (billingTenant != null) {
            billingTenant.exportProcessingTs = ts;
            billingTenant.exportInProgress = true;
        }
        return true;
    }

    // DB access
    private boolean updateImportStarted(Tenant tenant) throws ExtractorException {
        // Import counterpart of updateExportStarted. It declares no SQLException, so
        // createImportTask and getNextImportTask handle only ExtractorException.
        long ts = System.currentTimeMillis();
        log.trace("tenant.last_imported_ts = {}", tenant.lastImportedTs);
        boolean success = tmdb.updateImportStartedInt(tenant, ts);
        if (!success)
            return false;

        tenant.importProcessingTs = ts;
        tenant.importInProgress = true;
        Tenant billingTenant = billingDBTenants.get(tenant.partitionId);
        if (billingTenant != null) {
            billingTenant.importProcessingTs = ts;
            billingTenant.importInProgress = true;
        }
        return true;
    }

    // DB access
    private boolean updateCheckStarted(Tenant tenant) throws ExtractorException, SQLException {
        // The check claim requires exactly one affected row. checkTs holds the start time while
        // the check is in progress and is reset to 0 on finish.
        long ts = System.currentTimeMillis();
        log.trace("tenant.lastCheckTs = {}", tenant.lastCheckTs);
        int rowsAffected = tmdb.updateCheckStartedInt(tenant, ts);
        if (rowsAffected != 1)
            return false;

        tenant.checkTs = ts;
        tenant.checkInProgress = true;
        Tenant billingTenant = billingDBTenants.get(tenant.partitionId);
        if (billingTenant != null) {
            billingTenant.checkTs = ts;
            billingTenant.checkInProgress = true;
        }
        return true;
    }

    // called back from Export task
    public void exportTaskFinished(ExportTask task, boolean success, long lastExportedTs) {
        // The wait for the monitor is timed apart from the work and logged above 200 ms. The
        // connection slot is released first, so it is freed even if the status update below fails.
        // A failed task also keeps the tenant out of export and check selection for five minutes
        // through saveTenantError.
        long start = System.currentTimeMillis();

        synchronized (this) {
            long delay = System.currentTimeMillis() - start;
            if (delay > DEBUG_LONG_LOCK_WAIT_THRESHOLD)
                log.debug("exportTaskFinished lock wait was {} ms", delay);

            Tenant tenant = task.getTenant();
            tmdb.releasedExportConnection(task.customerDbKey);

            if (success) {

                log.info("Finished export task for {} - {}", tenant.toString(task.customerDbKey),
                        task.stats);
                clearTenantImportError(tenant.partitionId);

            } else {
                log.error("Error while executing export task for {}", tenant);
                exportErrorCount++;
                this.saveTenantError(tenant.partitionId);
            }

            this.exportStats.add(task.stats);

            // Status-update errors are logged and swallowed, so the callback returns normally. In
            // that case the tenant stays flagged in progress in memory and the totals are not
            // advanced.
            try {
                start = System.currentTimeMillis();
                updateExportFinished(tenant, lastExportedTs);
                totalExportTasks++;

                long duration = System.currentTimeMillis() - start;
                if (duration > DEBUG_STATUS_UPDATE_THRESHOLD)
                    log.debug("updateExportFinished took {} ms", duration);
                // Durations come from the task's own recorded execution time, not from the time
                // spent in this callback.
                sumExportTaskDuration += task.stats.executionTime;
                if (maxExportTaskDuration < task.stats.executionTime)
                    maxExportTaskDuration = task.stats.executionTime;
            } catch (ExtractorException | SQLException e) {
                log.error(ERR_UPD_EXPORT, e);
            }


        }
    }

    // called back from Import task
    public void importTaskFinished(ImportTask task, boolean success, long lastImportedTs) {
        // Same sequence as exportTaskFinished for imports, without timing the lock wait. A failed
        // import records a mark in the import error map, which only getNextImportTask consults.
        synchronized (this) {
            Tenant tenant = task.getTenant();

            tmdb.releasedImportConnection(task.customerDbKey);
            if (success) {
                log.info("Finished import task {}", task::toLogString);

            } else {
                log.error("Error while executing import task {}", task::toLogString);
                saveTenantImportError(tenant.partitionId);
                importErrorCount++;
            }
            importStats.add(task.stats);

            try {
                // A zero result becomes one millisecond before lastExportedTs, or stays 0 if
                // nothing was exported; for example, lastExportedTs 5000 gives 4999.
                // updateImportFinished applies its own fallback to a value still at 0.
                if (lastImportedTs == 0)
                    lastImportedTs = tenant.lastExportedTs > 0 ? tenant.lastExportedTs - 1 : 0;
                updateImportFinished(tenant, lastImportedTs, System.currentTimeMillis());
                totalImportTasks++;

                sumImportTaskDuration += task.stats.executionTime;
                if (maxImportTaskDuration < task.stats.executionTime)
                    maxImportTaskDuration = task.stats.executionTime;
            } catch (ExtractorException | SQLException e) {
                log.error(ERR_UPD_IMPORT, e);
            }
        }
    }

    /**
     * Check counterpart of updateExportFinished: exactly one affected row is required, the error
     * is counted otherwise, and then both copies leave the in-progress state.
     */
    private void updateCheckFinished(Tenant t, long lastCheckTs) throws ExtractorException, SQLException {
        Tenant tenant = tenants.get(t.partitionId);
        Tenant billingTenant = billingDBTenants.get(t.partitionId);
        if (tenant == null) {
            String msg = MSG_TENANT_NOTFOUND + t.name;
            log.error(msg);
            throw new ExtractorException(msg);
        }

        int rowsAffected = tmdb.updateCheckFinishedInt(t, lastCheckTs);

        if (rowsAffected != 1) {
            checkErrorCount++;
            throw new ExtractorException("Rows affected != 1 while trying to update CHK status of tenant " + tenant);
        }

        tenant.checkTs = 0L;
        tenant.checkInProgress = false;
        tenant.lastCheckTs = lastCheckTs;
        if (billingTenant != null) {
            billingTenant.checkTs = 0L;
            billingTenant.checkInProgress = false;
            billingTenant.lastCheckTs = lastCheckTs;
        }
    }

    // called back from Check task
    public void checkTaskFinished(CheckTask task, boolean success, long lastCheckTs) {
        // On success, logs the checked range in the configured zone. On failure, sets the same
        // five-minute error mark that export and check selection consult.
        synchronized (this) {
            Tenant tenant = task.getTenant();

            tmdb.releasedCheckConnection(task.customerDbKey);
            if (success) {
                String timeRange = dtfz.format(Instant.ofEpochMilli(task.getStartTimeMs())) + ".."
                        + dtfz.format(Instant.ofEpochMilli(task.getEndTimeMs()));
                log.info("Finished check task [{}] for {}", timeRange, tenant);

            } else {
                log.error("Error while executing check task for {}", tenant);
                saveTenantError(tenant.partitionId);
                checkErrorCount++;
            }
            checkStats.add(task.stats);

            try {
                // The timed span here covers only updateCheckFinished, so sumCheckTaskDuration and
                // maxCheckTaskDuration accumulate status-update time.
                long start = System.currentTimeMillis();
                // A zero result falls back to one millisecond before the previous lastCheckTs; for
                // example, 1000 becomes 999.
                if (lastCheckTs == 0)
                    lastCheckTs = tenant.lastCheckTs > 0 ? tenant.lastCheckTs - 1 : 0;
                updateCheckFinished(tenant, lastCheckTs);
                totalCheckTasks++;

                long duration = System.currentTimeMillis() - start;
                sumCheckTaskDuration += duration;
                if (maxCheckTaskDuration < duration)
                    maxCheckTaskDuration = duration;
            } catch (ExtractorException | SQLException e) {
                log.error(ERR_UPD_CHECK, e);
            }
        }
    }

    // called back from Import task
    public synchronized void importTaskProgress(ImportTask task, long lastImportedTs) {
        // Called while an import is still running. Errors are logged and not propagated, so this
        // callback never throws them.
        Tenant tenant = task.getTenant();
        log.trace("Updating progress for import task {}", tenant);
        try {
            updateImportProgress(tenant, lastImportedTs);
        } catch (ExtractorException | SQLException e) {
            log.error(ERR_UPD_IMPORT, e);
        }
    }

    /**
     * Orders tenants by the later of the last export finish time and the last exported data
     * timestamp, ascending. For example, a tenant with 100 and 300 sorts after one with 250 and
     * 200, because 300 > 250.
     */
    static class ExportTenantComparator implements Comparator<Tenant>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Tenant t1, Tenant t2) {

            long t1ts = Math.max(t1.lastExportTs, t1.lastExportedTs);
            long t2ts = Math.max(t2.lastExportTs, t2.lastExportedTs);

            if (t1ts < t2ts)
                return -1;
            if (t1ts > t2ts)
                return 1;
            return 0;
        }
    }

    /**
     * Ascending by lastCheckTs, so the least recently checked tenant comes first.
     */
    static class CheckTenantComparator implements Comparator<Tenant>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(Tenant t1, Tenant t2) {
            if (t1.lastCheckTs < t2.lastCheckTs)
                return -1;
            if (t1.lastCheckTs > t2.lastCheckTs)
                return 1;
            return 0;
        }
    }

    /**
     * returns enabled tenants sorted by last run timestamp
     */
    private List<Tenant> getTenantListForExport() {
        // refresh runs first so the list reflects the latest merge; disabled tenants are dropped
        // before sorting.
        refresh();

        List<Tenant> list = tenants.values().stream().filter(t -> t.enabled)
                .collect(Collectors.toList());
        Collections.sort(list, new ExportTenantComparator());

        return list;
    }

    /**
     * Unlike the export list, this list keeps disabled tenants, which getNextCheckTask then skips.
     * Only tenants whose lastCheckTs is still below checkEndTs are kept.
     */
    private ArrayList<Tenant> getTenantListForCheck() {
        refresh();
        ArrayList<Tenant> list = new ArrayList<Tenant>();
        for (Tenant t : tenants.values())
            if (t.lastCheckTs < checkEndTs)
                list.add(t);

        Collections.sort(list, new CheckTenantComparator());
        return list;
    }

    /**
     * A failed export or check keeps the tenant out of export and check selection for this long.
     */
    private static final long TENANT_IGNORE_DURATION_AFTER_ERROR = TimeUnit.MINUTES.toMillis(5);
    /**
     * Static, so the marks are shared by every instance and survive tenant refreshes. Reads and
     * writes happen inside the synchronized selection and finish code.
     */
    private static final Map<Long, Long> tenantLastError = new HashMap<Long, Long>();

    private void saveTenantError(long tenantId) {
        tenantLastError.put(tenantId, System.currentTimeMillis());
    }

    /**
     * True while the last error is less than five minutes old; an error at 10:00:00 blocks the
     * tenant until 10:05:00.
     */
    private boolean checkLastTenantError(long tenantId) {
        Long ts = tenantLastError.get(tenantId);
        if (ts == null)
            return false;
        long currentTime = System.currentTimeMillis();
        return (ts + TENANT_IGNORE_DURATION_AFTER_ERROR) > currentTime;
    }

    // last import error time per tenant; a negative value marks a cleared error
    private static final Map<Long, Long> tenantLastImportError = new HashMap<Long, Long>();
    /**
     * Thresholds in ms above which lock waits, list builds and status updates are logged at debug
     * level.
     */
    private static final int DEBUG_LONG_LOCK_WAIT_THRESHOLD = 200;
    private static final int DEBUG_LONG_TENANT_LIST_CREATION_THRESHOLD = 400;
    private static final int DEBUG_STATUS_UPDATE_THRESHOLD = 200;

    private void saveTenantImportError(long tenantId) {
        tenantLastImportError.put(tenantId, System.currentTimeMillis());
    }

    /**
     * Stores the negated time. checkLastTenantImportError then adds five minutes to a negative
     * number, which never exceeds now, so the tenant counts as free of import errors.
     */
    private void clearTenantImportError(long tenantId) {
        tenantLastImportError.put(tenantId, -System.currentTimeMillis());
    }

    /**
     * Same five-minute rule as checkLastTenantError, applied to the import marks.
     */
    private boolean checkLastTenantImportError(long tenantId) {
        Long ts = tenantLastImportError.get(tenantId);
        if (ts == null)
            return false;
        long currentTime = System.currentTimeMillis();
        return (ts + TENANT_IGNORE_DURATION_AFTER_ERROR) > currentTime;
    }

    @Override
    public synchronized int getExportSleepSeconds() {
        return exportSleepSeconds;
    }

    @Override
    public synchronized int getImportSleepSeconds() {
        return importSleepSeconds;
    }

    @Override
    public synchronized void setExportSleepSeconds(int sleepSeconds) {
        int sanitizedSleepInt = sleepSeconds;
        if (sanitizedSleepInt < 60)
            sanitizedSleepInt = 60;
        if (sanitizedSleepInt > 3600)
            sanitizedSleepInt = 3600;
        log.info(" Setting exportSleepSeconds to {} seconds; requested interval was {}",
                sanitizedSleepInt, sleepSeconds);
        exportSleepSeconds = sanitizedSleepInt;
    }

    @Override
    public synchronized void setImportSleepSeconds(int sleepSeconds) {
        int sanitizedSleepInt = sleepSeconds;
        if (sanitizedSleepInt < 60)
            sanitizedSleepInt = 60;
        if (sanitizedSleepInt > 3600)
            sanitizedSleepInt = 3600;
        log.info(" Setting importSleepSeconds to {} seconds; requested interval was {}",
                sanitizedSleepInt, sleepSeconds);
        importSleepSeconds = sanitizedSleepInt;
    }

    /**
     * Collects, per skip reason, the ids of tenants passed over during one selection pass, for
     * trace logging. Export and import selection fill it only when trace logging is on, and they
     * record domain ids.
     */
    private static class NextTaskTrace {
        private List<Long> inprog = new ArrayList<Long>();
        private List<Long> disabled = new ArrayList<Long>();
        private List<Long> wbdisabled = new ArrayList<Long>();
        private List<Long> taskerr = new ArrayList<Long>();
        private List<Long> connerr = new ArrayList<Long>();
        private List<Long> tooshort = new ArrayList<Long>();
        private List<Long> inuse = new ArrayList<Long>();


        /**
         * Writes ids as comma-separated lines of at most 101 ids each. num reaches 101 on the
         * 101st id, which flushes the line and starts a new one headed by the prefix plus "...". A
         * trailing partial line is written only if it holds at least one id.
         */
        private void toLogInternal(List<Long> what, Logger log, String prefix) {
            int num = 0;
            StringBuilder sb = new StringBuilder(prefix + " ");
            for (long el : what) {
                sb.append(Long.toString(el)).append(",");
                if (++num > 100) {
                    log.trace(sb.toString());
                    num = 0;
                    sb = new StringBuilder(prefix + "... ");
                }
            }
            if (num > 0)
                log.trace(sb.toString());
        }

        public void inProgress(long id) {
            inprog.add(id);
        }

        public void isDisabled(long id) {
            disabled.add(id);
        }

        public void wbDisabled(long id) {
            wbdisabled.add(id);
        }

        public void taskError(long id) {
            taskerr.add(id);
        }

        public void connError(long id) {
            connerr.add(id);
        }

        public void tooShort(long id) {
            tooshort.add(id);
        }

        public void inUse(long id) {
            inuse.add(id);
        }

        /**
         * Logs only non-empty reasons, each tagged by appending its name to the given prefix.
         */
        public void toLog(Logger log, String prefix) {
            if (!inprog.isEmpty())
                toLogInternal(inprog, log, prefix + ":inprog");
            if (!disabled.isEmpty())
                toLogInternal(disabled, log, prefix + ":disabled");
            if (!wbdisabled.isEmpty())
                toLogInternal(wbdisabled, log, prefix + ":wbdisabled");
            if (!taskerr.isEmpty())
                toLogInternal(taskerr, log, prefix + ":taskerr");
            if (!connerr.isEmpty())
                toLogInternal(connerr, log, prefix + ":connerr");
            if (!tooshort.isEmpty())
                toLogInternal(tooshort, log, prefix + ":tooshort");
            if (!inuse.isEmpty())
                toLogInternal(inuse, log, prefix + ":inuse");
        }
    }

    /**
     * Returns the first tenant in export order that passes every filter, or null if none
     * qualifies. The filters are: not in progress, enabled, no error in the last five minutes, no
     * recent connection errors on its DB server, enough time since its last export unless it hit
     * its limit last run, and a free export slot. The sleep interval is read before the lock;
     * refresh runs inside it.
     */
    public ExportTask getNextExportTask() {
        long startTime = System.currentTimeMillis();
        long sleepMillis = getExportSleepSeconds() * 1000L;
        boolean useSlave = TenantManager.USE_SLAVE_DB > 0;
        boolean isTraceOn = log.isTraceEnabled();

        synchronized (this) {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEBUG_LONG_LOCK_WAIT_THRESHOLD)
                log.debug("getNextExportTask lock wait was {} ms", duration);

            List<Tenant> list = getTenantListForExport();

            duration = System.currentTimeMillis() - startTime;
            if (duration > DEBUG_LONG_TENANT_LIST_CREATION_THRESHOLD)
                log.debug("prepared tenant list of size {} in {} ms", list.size(),
                        duration);
            startTime = System.currentTimeMillis();

            int cntSkipped = 0;
            int cntDisabled = 0;
            int cntErrs = 0;
            int cntConnErrs = 0;
            int cnt2short = 0;
            int cntAllInUse = 0;
            NextTaskTrace nttrace = new NextTaskTrace();

            for (Tenant t : list) {
                String custConnectionKey;
                if (useSlave)
                    custConnectionKey = t.getRepConnectionKey();
                else
                    custConnectionKey = t.getPrimaryConnectionKey();

                if (t.exportInProgress) {
                    if (isTraceOn)
                        nttrace.inProgress(t.domainId);
                    ++cntSkipped;
                    continue;
                }
                if (!t.enabled) {
                    if (isTraceOn)
                        nttrace.isDisabled(t.domainId);
                    ++cntDisabled;
                    continue;
                }

                if (this.checkLastTenantError(t.partitionId)) {
                    if (isTraceOn)
                        nttrace.taskError(t.domainId);
                    ++cntErrs;
                    continue;
                }

                // Connection errors are checked on the replica only when replica mode is on and a
                // replica host exists; the slot key above switches on replica mode alone.
                ServerConnectionKey custSCK = new ServerConnectionKey(t.getHostName(),
                        Integer.toString(t.getPort()), conf.get("DbLogin"));
                if (useSlave && t.getRepHostName() != null)
                    custSCK = new ServerConnectionKey(t.getRepHostName(),
                            Integer.toString(t.getRepPort()), conf.get("DbLogin"));

                if (DbConnectionPool.checkConnectionErrors(custSCK)) {
                    if (isTraceOn)
                        nttrace.connError(t.domainId);
                    ++cntConnErrs;
                    continue;
                }

                // Pacing uses the wall-clock finish time. With a 60 s sleep and a last export 40 s
                // ago, 40,000 < 60,000, so the tenant waits; expHitLimit bypasses this wait.
                long periodLen = startTime - t.lastExportTs;
                if (!t.expHitLimit && (periodLen < sleepMillis)) {
                    if (isTraceOn)
                        nttrace.tooShort(t.domainId);
                    ++cnt2short;
                    continue;
                }

                // A true answer is treated as holding a slot for custConnectionKey. Every path
                // that ends without returning a task releases it; a returned task keeps it until
                // exportTaskFinished releases task.customerDbKey.
                if (!tmdb.canGetExportConnection(custConnectionKey)) {
                    if (isTraceOn)
                        nttrace.inUse(t.domainId);
                    ++cntAllInUse;
                    continue;
                }

                try {
                    ExportTask exportTask = createExportTask(t);
                    duration = System.currentTimeMillis() - startTime;
                    // null means the tenant was already flagged or the DB claim failed; the slot
                    // is released and the loop moves on to the next tenant.
                    if (exportTask == null) {
                        tmdb.releasedExportConnection(custConnectionKey);
                    } else {
                        if (duration > DEBUG_LONG_TENANT_LIST_CREATION_THRESHOLD)
                            log.debug("selected task from tenant list - in {} ms; skipped: {}; "
                                            + "disabled: {}; errors: {}; conn errs: {}; too short: {}; all " +
                                            "in use: {}", duration, cntSkipped, cntDisabled,
                                    cntErrs, cntConnErrs, cnt2short, cntAllInUse);
                        if (isTraceOn)
                            nttrace.toLog(log, "nextExportTask");
                        return exportTask;
                    }
                } catch (ExtractorException | SQLException e) {
                    log.error("Cannot create export task", e);
                    tmdb.releasedExportConnection(custConnectionKey);
                }
            }

            if (isTraceOn)
                nttrace.toLog(log, "nextExportTask");
            return null;
        }
    }

    /************************************************************************************
     * checkTask execution
     ************************************************************************************/
    public CheckTask getNextCheckTask() {
        // Check selection paces against the export sleep interval. The filters run in this order:
        // in progress, disabled, recent error, connection errors, too soon, nothing newly
        // exported, no free check slot. Slots are released the same way as in export selection.
        long startTime = System.currentTimeMillis();
        int sleepSeconds = this.getExportSleepSeconds();
        synchronized (this) {
            long duration = System.currentTimeMillis() - startTime;
            if (duration > DEBUG_LONG_LOCK_WAIT_THRESHOLD)
                log.debug("getNextCheckTask lock wait was {} ms", duration);

            ArrayList<Tenant> list = getTenantListForCheck();
            if (list.isEmpty())
                return null;

            duration = System.currentTimeMillis() - startTime;
            if (duration > DEBUG_LONG_TENANT_LIST_CREATION_THRESHOLD)
                log.debug("prepared tenant list of size {} in {} ms", list.size(),
                        duration);
            startTime = System.currentTimeMillis();

            int cntSkipped = 0;
            int cntDisabled = 0;
            int cntErrs = 0;
            int cntConnErrs = 0;
            int cnt2short = 0;
            int cntAllInUse = 0;
            for (Tenant t : list) {
                String tName = t.name;
                String primaryConnectionKey = t.getPrimaryConnectionKey();

                if (t.checkInProgress) {
                    log.trace("Skipping task for {} - check is in progress", tName);
                    ++cntSkipped;
                    continue;
                }
                if (!t.enabled) {
                    log.trace("Skipping task for {} - tenant is disabled", tName);
                    ++cntDisabled;
                    continue;
                }
                if (this.checkLastTenantError(t.partitionId)) {
                    log.trace("Skipping task for {} - tenant task recently finished with error", tName);
                    ++cntErrs;
                    continue;
                }
                if (DbConnectionPool.checkConnectionErrors(new ServerConnectionKey(t.getHostName(),
                        String.valueOf(t.getPort()), conf.get("DbLogin")))) {
                    log.trace("Skipping task for {} - connection errors occured recently", tName);
                    ++cntConnErrs;
                    continue;
                }

                // only 3/4 of the export period must have passed since the last check
                long periodLen = System.currentTimeMillis() - BILLING_EXPORT_REALTIME_DELAY_MILLIS
                        - t.lastCheckTs;
                // The elapsed time excludes the realtime delay. A 60 s sleep gives a 45,000 ms
                // threshold; with the 300 s delay, a tenant last checked 6 minutes ago has 360,000
                // - 300,000 = 60,000 ms and qualifies. At most 3600 * 1000 * 3 = 10,800,000, which
                // stays within int range.
                if (periodLen < (sleepSeconds * 1000 * 3 / 4)) {
                    log.trace("Skipping task for {} - interval too short", tName);
                    ++cnt2short;
                    continue;
                }

                // Nothing is checked until export has moved past the last checked point.
                if (t.lastCheckTs >= t.lastExportedTs) {
                    log.trace("Skipping task for {} - not exported enough", tName);
                    ++cntSkipped;
                    continue;
                }

                if (!tmdb.canGetCheckConnection(primaryConnectionKey)) {
                    log.trace("Skipping task for {} - all connections are in use for {}", tName,
                            primaryConnectionKey);
                    ++cntAllInUse;
                    continue;
                }
                try {
                    CheckTask checkTask = createCheckTask(t);
                    duration = System.currentTimeMillis() - startTime;
                    if (checkTask == null) {
                        tmdb.releasedCheckConnection(primaryConnectionKey);
                    } else {
                        if (duration > DEBUG_LONG_TENANT_LIST_CREATION_THRESHOLD)
                            log.debug("selected task from tenant list - in {} ms; skipped: {}; "
                                            + "disabled: {}; errors: {}; conn errs: {}; too short: {}; all " +
                                            "in use: {}", duration, cntSkipped, cntDisabled,
                                    cntErrs, cntConnErrs, cnt2short, cntAllInUse);
                        return checkTask;
                    }
                } catch (ExtractorException | SQLException e) {
                    log.error("Cannot create check task", e);
                    tmdb.releasedCheckConnection(primaryConnectionKey);
                }
            }
            return null;
        }
    }

    /**
     * Sorts by last import finish time, then by last imported data timestamp, both ascending, so
     * ties go to the tenant furthest behind.
     */
    static class ImportTenantComparator implements Comparator<Tenant>, Serializable {
        private static final long serialVersionUID = 1L;
        @Override
        public int compare(Tenant t1, Tenant t2) {
            if (t1.lastImportTs < t2.lastImportTs)
                return -1;
            if (t1.lastImportTs > t2.lastImportTs)
                return 1;

            if (t1.lastImportedTs < t2.lastImportedTs)
                return -1;
            if (t1.lastImportedTs > t2.lastImportedTs)
                return 1;

            return 0;
        }
    }

    /**
     * Same build as the export list, using import ordering.
     */
    private List<Tenant> getTenantListForImport() {
        refresh();
        List<Tenant> list = tenants.values().stream().filter(t -> t.enabled)
                .collect(Collectors.toList());
        Collections.sort(list, new ImportTenantComparator());
        return list;
    }

    /**
     * Import selection also skips tenants with writeback disabled and consults the import error
     * marks, so export or check failures do not delay import. The wait before re-importing adapts
     * to the tenant's last import size, and the chosen delay is handed to the task.
     */
    public ImportTask getNextImportTask() {
        boolean isTraceOn = log.isTraceEnabled();
        NextTaskTrace nttrace = new NextTaskTrace();

        synchronized (this) {
            List<Tenant> list = getTenantListForImport();
            for (Tenant t : list) {

                if (t.importInProgress) {
                    if (isTraceOn)
                        nttrace.inProgress(t.domainId);
                    continue;
                }
                if (!t.enabled) {
                    if (isTraceOn)
                        nttrace.isDisabled(t.domainId);
                    continue;
                }

                // A writeback value of 0 takes the tenant out of import selection entirely.
                if (t.writebackEnabled == 0) {
                    if (isTraceOn)
                        nttrace.wbDisabled(t.domainId);
                    continue;
                }
                if (this.checkLastTenantImportError(t.partitionId)) {
                    if (isTraceOn)
                        nttrace.taskError(t.domainId);
                    continue;
                }
                if (DbConnectionPool.checkConnectionErrors(new ServerConnectionKey(t.getHostName(),
                        String.valueOf(t.getPort()), conf.get("DbLogin")))) {
                    if (isTraceOn)
                        nttrace.connError(t.domainId);
                    continue;
                }

                long periodLen = System.currentTimeMillis() - t.lastImportTs;
                long localDelaySec = 0;

                // With importSleepSeconds 30: no stats yet gives 30 s; a last import under 5 rows
                // gives 90 s; one within 5 rows of IMPORT_RECORDS_CHUNK_SIZE gives 15 s; anything
                // else gives 30 s. importStats is dereferenced directly here, so each enabled
                // tenant must carry it.
                if (t.importStats.getSize() == 0) {
                    localDelaySec = importSleepSeconds;
                } else {
                    int lastImportSize = t.importStats.getStat();
                    if (lastImportSize < 5)
                        localDelaySec = importSleepSeconds * 3;
                    else if (lastImportSize > ImportTask.IMPORT_RECORDS_CHUNK_SIZE - 5)
                        localDelaySec = importSleepSeconds / 2;
                    else
                        localDelaySec = importSleepSeconds;
                }

                if (periodLen < TimeUnit.SECONDS.toMillis(localDelaySec)) {
                    if (isTraceOn)
                        nttrace.tooShort(t.domainId);
                    continue;
                }

                // Import always uses the primary connection key, whatever the replica setting.
                String primaryConnectionKey = t.getPrimaryConnectionKey();

                if (!tmdb.canGetImportConnection(primaryConnectionKey)) {
                    if (isTraceOn)
                        nttrace.inUse(t.domainId);
                    continue;
                }

                try {
                    ImportTask importTask = createImportTask(t);
                    if (importTask == null) {
                        tmdb.releasedImportConnection(primaryConnectionKey);
                    } else {
                        importTask.setSleepInterval(localDelaySec);

                        if (isTraceOn)
                            nttrace.toLog(log, "nextImportTask");
                        return importTask;
                    }
                } catch (ExtractorException e) {
                    log.error("Cannot create import task", e);
                    tmdb.releasedImportConnection(primaryConnectionKey);
                }
            }

            if (isTraceOn)
                nttrace.toLog(log, "nextImportTask");
            return null;
        }
    }

    @Override
    public synchronized int getActiveExportTasks() {
        int cnt = 0;
        for (Tenant t : tenants.values())
            if (t.exportInProgress)
                ++cnt;

        return cnt;
    }

    @Override
    public synchronized int getActiveImportTasks() {
        int cnt = 0;
        for (Tenant t : tenants.values())
            if (t.importInProgress)
                ++cnt;

        return cnt;
    }

    @Override
    public synchronized double getExportProcessingIntervalMinutes() {
        long minTs = 0;
        long maxTs = 0;
        for (Tenant t : tenants.values()) {
            if (!t.enabled)
                continue;

            if ((minTs == 0) || minTs > t.lastExportedTs)
                minTs = t.lastExportedTs;
            if ((maxTs == 0) || maxTs < t.lastExportedTs)
                maxTs = t.lastExportedTs;
        }
        return (maxTs - minTs) / (60d * 1000d);
    }


    /**
     * Hands the current merged map to tmdb for a writeback status dump, without taking the
     * instance lock.
     */
    public void dumpWritebackStatus() {
        log.info("dumpWritebackStatus invoked");
        tmdb.dumpWritebackStatus(tenants);
        log.info("dumpWritebackStatus finished");
    }

    @Override
    public synchronized double getImportProcessingIntervalMinutes() {
        long minTs = 0;
        long maxTs = 0;
        for (Tenant t : tenants.values()) {
            if (!t.enabled || (t.writebackEnabled == 0))
                continue;

            if ((minTs == 0) || minTs > t.lastImportedTs)
                minTs = t.lastImportedTs;
            if ((maxTs == 0) || maxTs < t.lastImportedTs)
                maxTs = t.lastImportedTs;
        }
        return (maxTs - minTs) / (60d * 1000d);
    }

    @Override
    public synchronized double getAvgExportTaskDurationSeconds() {
        // Average over finished tasks in seconds, or 0 before the first one; for example, 2000 and
        // 4000 ms give 6000 / 2 / 1000 = 3.0.
        return (totalExportTasks > 0 ? ((double) sumExportTaskDuration) / totalExportTasks : 0) / 1000;
    }

    @Override
    public synchronized double getAvgImportTaskDurationSeconds() {
        return (totalImportTasks > 0 ? ((double) sumImportTaskDuration) / totalImportTasks : 0) / 1000;
    }

    @Override
    public double getMaxExportTaskDurationSeconds() {
        synchronized (this) {
            return (double) maxExportTaskDuration / 1000;
        }
    }

    @Override
    public double getMaxImportTaskDurationSeconds() {
        synchronized (this) {
            return (double) maxImportTaskDuration / 1000;
        }
    }

    @Override
    public int getExportErrorCount() {
        synchronized (this) {
            return exportErrorCount;
        }
    }

    @Override
    public int getImportErrorCount() {
        synchronized (this) {
            return importErrorCount;
        }
    }

    @Override
    public int getCheckErrorCount() {
        synchronized (this) {
            return checkErrorCount;
        }
    }

    @Override
    public synchronized String dumpTenantsToExport() {
        List<Tenant> list = getTenantListForExport();
        StringBuilder buf = new StringBuilder();
        int cnt = 0;

        buf.append("Total tenants: " + list.size());
        buf.append("\n");
        for (Tenant t : list) {
            String primaryConnectionKey = t.getPrimaryConnectionKey();
            buf.append("" + t.partitionId + "\t")
                    .append(t.name + "\t" + primaryConnectionKey + "\t")
                    .append(t.exportInProgress ? "in progress "
                            + (System.currentTimeMillis() - t.exportProcessingTs)
                            + "ms" : "\t")
                    .append("\tlast exported:\t").append(Instant.ofEpochMilli(t.lastExportedTs)
                    + "\t")
                    .append(tmdb.exportConnectionUsageMap.peekCanGetConnection(primaryConnectionKey) ?
                            "can connect" : "no free connections")
                    .append("\n");
            if (++cnt > 50)
                break;
        }
        return buf.toString();
    }

    @Override
    public synchronized String dumpTenantsToImport() {
        List<Tenant> list = getTenantListForImport();
        StringBuilder buf = new StringBuilder();
        int cnt = 0;

        buf.append("Total tenants: " + list.size());
        buf.append("\n");
        for (Tenant t : list) {
            String primaryConnectionKey = t.getPrimaryConnectionKey();
            buf.append("" + t.partitionId + "\t")
                    .append(t.name + "\t" + primaryConnectionKey + "\t")
                    .append(t.importInProgress ? "in progress "
                            + (System.currentTimeMillis() - t.importProcessingTs)
                            + "ms" : "\t")
                    .append("\tlast writeback:\t").append(Instant.ofEpochMilli(t.lastImportedTs)
                    + "\t")
                    .append(tmdb.importConnectionUsageMap.peekCanGetConnection(primaryConnectionKey) ?
                            "can connect" : "no free connections")
                    .append("\n");
            if (++cnt > 50)
                break;
        }
        return buf.toString();
    }

    @Override
    public String dumpImportConnectionUsage() {
        return tmdb.dumpImportConnectionUsage();
    }

    @Override
    public String dumpExportConnectionUsage() {
        return tmdb.dumpExportConnectionUsage();
    }

    @Override
    public int getExportTotalTasksCount10min() {
        return exportStats.get().taskCount;
    }

    @Override
    public int getExportTotalRowsWritten10min() {
        return exportStats.get().rowsWritten;
    }

    @Override
    public int getExportTotalRowsRead10min() {
        return exportStats.get().rowsRead;
    }

    @Override
    public double getExportAvgExecutionSeconds10min() {
        return exportStats.get().getAvgExecutionTime();
    }

    @Override
    public double getExportAvgRowsWritten10min() {
        return exportStats.get().getAvgWriteRows();
    }

    @Override
    public double getExportAvgRowsRead10min() {
        return exportStats.get().getAvgReadRows();
    }

    @Override
    public double getExportAvgReadSeconds10min() {
        return exportStats.get().getAvgReadTime();
    }

    @Override
    public double getExportAvgWriteSeconds10min() {
        return exportStats.get().getAvgWriteTime();
    }

    @Override
    public int getImportTotalTasksCount10min() {
        return importStats.get().taskCount;
    }

    @Override
    public int getImportTotalRowsWritten10min() {
        return importStats.get().rowsWritten;
    }

    @Override
    public int getImportTotalRowsRead10min() {
        return importStats.get().rowsRead;
    }

    @Override
    public double getImportAvgExecutionSeconds10min() {
        return importStats.get().getAvgExecutionTime();
    }

    @Override
    public double getImportAvgRowsWritten10min() {
        return importStats.get().getAvgWriteRows();
    }

    @Override
    public double getImportAvgRowsRead10min() {
        return importStats.get().getAvgReadRows();
    }

    @Override
    public double getImportAvgReadSeconds10min() {
        return importStats.get().getAvgReadTime();
    }

    @Override
    public double getImportAvgWriteSeconds10min() {
        return importStats.get().getAvgWriteTime();
    }

    @Override
    public boolean getIsImportSimulationMode() {
        return IMPORTSIMULATIONMODE;
    }

    @Override
    public long getLsTableCacheRetention() {
        return tmdb.getTableRetention();
    }

    @Override
    public void setLsTableCacheRetention(long retention) {
        tmdb.setTableRetention(retention);
    }

    @Override
    public String dumpImportStatChart() {
        StringBuilder sb = new StringBuilder("Import stats chart\n");
        for (Map.Entry<Long, Tenant> ent : tenants.entrySet()) {
            TenantStats ts = ent.getValue().importStats;
            if (ts != null)
                sb.append(ent.getKey()).append(" [").append(ent.getValue().importStats.dump())
                        .append("]\n");
        }
        return sb.toString();
    }

    @Override
    public String dumpExportStatChart() {
        StringBuilder sb = new StringBuilder("Export stats chart\n");
        for (Map.Entry<Long, Tenant> ent : tenants.entrySet()) {
            TenantStats ts = ent.getValue().exportStats;
            if (ts != null)
                sb.append(ent.getKey()).append(" [").append(ent.getValue().exportStats.dump())
                        .append("]\n");
        }
        return sb.toString();
    }

    // for jmx
    private int exportErrorCount = 0; //total number of errors encountered by export tasks
    private int importErrorCount = 0; //total number of errors encountered by import tasks
    private int checkErrorCount = 0; //total number of errors encountered by check tasks
    /**
     * These totals change only inside the synchronized callbacks and are read under the same lock
     * by the JMX getters.
     */
    private long totalExportTasks = 0; // total number of finished tasks
    private long sumExportTaskDuration = 0; // sum of durations of all tasks in ms
    private long maxExportTaskDuration = 0; // max duration of a task in ms
    private long totalCheckTasks = 0; // total number of finished tasks
    private long sumCheckTaskDuration = 0; // sum of durations of all tasks in ms
    private long maxCheckTaskDuration = 0; // max duration of a task in ms
    private long totalImportTasks = 0; // total number of finished tasks
    private long sumImportTaskDuration = 0; // sum of durations of all tasks in ms
    private long maxImportTaskDuration = 0; // max duration of a task in ms

    public static final boolean DONT_USE_SLAVE = false;

    /**
     * Passed as forceFlag to readFromBillingDB; being false, it adds no forcing to the
     * single-tenant read.
     */
    public static final boolean NO_CREATE_IF_ABSENT = false;

}
