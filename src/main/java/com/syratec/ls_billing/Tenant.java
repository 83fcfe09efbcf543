/*
 * Holds one billing tenant: its identifiers, where its database lives, its flag words, and the
 * timestamps and in-progress markers of its export, import and check cycles. Instances come from
 * the builder, from a row-style constructor that rejects zero domain or partition ids, or from a
 * merge constructor that joins a main record with a billing record. Status methods read bit 0 of
 * the partition flags and the staging flags to work out the expected enabled state and disable
 * timestamp. The SQL helpers produce a multi-row INSERT into the tenant table and per-partition
 * and per-account CDR table names.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.util.concurrent.ExecutionException;

/**
 * Most state is public and mutable, so callers update timestamps in place. Only identity and
 * primary-connection fields are final.
 */
public class Tenant {
    /**
     * Identifier fields below are set once per instance; partitionId doubles as the tenant table
     * id and as the number in the tenant CDR table name.
     */
    public final long domainId;
    public final long partitionId;
    public final long accountId;
    public final long providerId;
    public final long hostId;

    public final String name;
    /**
     * Not final, unlike name and dsName, so the bill day can be changed after construction.
     */
    public int billDay;
    public final String dsName;
    /**
     * Report-side connection settings are mutable and are only filled by the builder or the merge
     * constructor; the two full constructors leave them null or zero.
     */
    public String repDsName;
    public final String hostName;
    public String repHostName;
    public final int port;
    public int repPort;
    public final String dbName;
    /**
     * Zero means no domain host; getInsertValueSQL then writes SQL NULL instead of 0.
     */
    public long domainHostId;
    /**
     * The row-style constructor always sets this to false.
     */
    public final boolean isInMainDb;

    /**
     * Collects values through chained setters, each returning this, until createTenant builds the
     * Tenant. Unset fields keep Java defaults: zero, null or false.
     */
    public static class TenantBuilder {
        private long nDomainId;
        private long nPartitionId;
        private long nAccountId;
        private long nProviderId;
        private long nHostId;
        private String nName;
        private int nBillDay;
        private String nDsName;
        private String nRepDsName;
        private String nHostName;
        private String nRepHostName;
        private int nPort;
        private int nRepPort;
        private String nDbName;
        private long nDomainHostId;
        private boolean nIsInMainDb;
        /**
         * Defaults to true, and createTenant copies it over the value the constructor derived from
         * partitionFlags, so a built tenant is enabled even with partition bit 0 set unless
         * isEnabled(false) is called.
         */
        private boolean nEnabled = true;
        private String nAccountNum;
        private long nDomainFlags;
        private long nPartitionFlags;
        private long nAccountFlags;
        private long nExtentsFlags;
        private int  nWritebackEnabled;
        private boolean nIsPrimary;
        private long nPdcId;
        private long nBdcId;

        /**
         * The domain id is the only value the constructor requires; domainId() can still replace
         * it later in the chain.
         */
        public TenantBuilder(long newDomainId) {
            nDomainId = newDomainId;
        }

        public TenantBuilder domainId(long newDomainId) {
            nDomainId = newDomainId;
            return this;
        }

        public TenantBuilder partitionId(long newPartitionId) {
            nPartitionId = newPartitionId;
            return this;
        }

        public TenantBuilder accountId(long newAccountId) {
            nAccountId = newAccountId;
            return this;
        }

        public TenantBuilder providerId(long newProviderId) {
            nProviderId = newProviderId;
            return this;
        }

        public TenantBuilder hostId(long newHostId) {
            nHostId = newHostId;
            return this;
        }

        public TenantBuilder name(String newName) {
            nName = newName;
            return this;
        }

        public TenantBuilder billDay(int newBillDay) {
            nBillDay = newBillDay;
            return this;
        }

        public TenantBuilder dsName(String newDsName) {
            nDsName = newDsName;
            return this;
        }

        public TenantBuilder repDsName(String newRepDsName) {
            nRepDsName = newRepDsName;
            return this;
        }

        /**
         * Sets the primary connection, database name and primary role in one call. A later
         * dbName() call overwrites the database name given here, since the last call wins.
         */
        public TenantBuilder host(String newHost, int newPort, String newDbName, boolean nIsPrimary) {
            nHostName = newHost;
            nPort = newPort;
            nDbName = newDbName;
            this.nIsPrimary = nIsPrimary;
            return this;
        }

        /**
         * If never called, repHostName stays null and getRepConnectionKey falls back to the
         * primary host and port.
         */
        public TenantBuilder reportHost(String host, int port) {
            nRepHostName = host;
            nRepPort = port;
            return this;
        }

        public TenantBuilder dbName(String newDbName) {
            nDbName = newDbName;
            return this;
        }

        public TenantBuilder domainHostId(long domainHostId) {
            this.nDomainHostId = domainHostId;
            return this;
        }

        public TenantBuilder inMainDB(boolean newIsInMainDb) {
            nIsInMainDb = newIsInMainDb;
            return this;
        }

        public TenantBuilder isEnabled(boolean newEnabled) {
            nEnabled = newEnabled;
            return this;
        }
        public TenantBuilder accountNum(String newAccNum) {
            nAccountNum = newAccNum;
            return this;
        }

        public TenantBuilder domainFlags(long flags) {
            nDomainFlags = flags;
            return this;
        }

        public TenantBuilder partitionFlags(long flags) {
            nPartitionFlags = flags;
            return this;
        }

        public TenantBuilder accountFlags(long flags) {
            nAccountFlags = flags;
            return this;
        }

        public TenantBuilder extentsFlags(long flags) {
            nExtentsFlags = flags;
            return this;
        }

        public TenantBuilder writebackEnabled(int enabled) {
            nWritebackEnabled = enabled;
            return this;
        }

        public TenantBuilder pdcId(long id) {
            nPdcId = id;
            return this;
        }

        public TenantBuilder bdcId(long id) {
            nBdcId = id;
            return this;
        }


        public Tenant createTenant() {
            Tenant t = new Tenant( nDomainId, nPartitionId, nAccountId, nProviderId, nHostId, nName, nDsName, nHostName, nPort, nDbName, nDomainHostId, nIsInMainDb, nBillDay, nAccountNum, nDomainFlags, nPartitionFlags, nAccountFlags, nExtentsFlags, nWritebackEnabled );
            t.isPrimary = nIsPrimary;
            t.pdcId = nPdcId;
            t.bdcId = nBdcId;
            t.enabled = nEnabled;
            t.repDsName = nRepDsName;
            t.repHostName = nRepHostName;
            t.repPort = nRepPort;
            return t;
        }
    }

    /**
     * Set from partition flag bit 0 by the 19-argument constructor, passed in directly by the
     * row-style constructor, and taken from the billing record by the merge constructor.
     */
    public boolean enabled = true;
    /**
     * Export, import and check cycle state: processing timestamps, last completed timestamps and
     * in-progress markers, written in groups by setExports, setImports and setChecks.
     */
    public long exportProcessingTs;
    public long lastExportedTs;
    public long lastExportTs = 0;
    public boolean exportInProgress;
    public long importProcessingTs;
    public long lastImportedTs;
    public long lastImportTs;
    /**
     * Changed only by setExternalImportTs and the merge constructor here.
     */
    public long externalImportTs;
    public boolean importInProgress;
    public String accountNum;
    public long domainFlags;
    public long partitionFlags;
    public long accountFlags;
    public long extentsFlags;
    /**
     * Time the disabled bit was first seen on an enabled tenant, as produced by
     * getExpectedDisabledTs; zero means not yet recorded.
     */
    public long disabledTs;
    public long checkTs;
    public long lastCheckTs;
    public boolean checkInProgress;
    public int writebackEnabled;
    public int location;
    public long pdcId;
    public long bdcId;
    public long stagingTenantFlags = 0; // state flags from Staging LS

    /**
     * Package-private per-direction statistics; each Tenant gets its own pair, and the merge
     * constructor creates fresh ones rather than copying them.
     */
    TenantStats importStats = new TenantStats();
    TenantStats exportStats = new TenantStats();
    public boolean isPrimary;

    /**
     * Start false on every construction path; the merge constructor does not carry them over.
     */
    public boolean expHitLimit = false;
    public boolean impHitLimit = false;

    public static final int   PARTITION_FLAG_DISABLED      = 0;
    public static final int   STAGING_FLAG_DISABLED        = 0;
    /**
     * 5*60*1000 = 300000 milliseconds, the grace period getExpectedEnabledState applies between
     * disabledTs and lastImportedTs before turning a tenant off.
     */
    public static final long  DISABLE_INTERVAL             = 5*60*1000; // 5 minutes

    /**
     * Returns the enabled state the tenant should move to. Enabling is immediate, but disabling
     * waits until an import has finished more than DISABLE_INTERVAL after disabledTs. Works with
     * getExpectedDisabledTs, which supplies that timestamp.
     */
    public boolean getExpectedEnabledState() {
        // check if disabled in STaging LS (bit 0 of staging flags)
        boolean disabledInStaging = (stagingTenantFlags&1L)!=0;
        // Staging bit 0 wins over everything else, including partition flags that say enabled.
        if (disabledInStaging) return false;
        // process enable/disable status (bit 0 of partition flags)
        boolean enabledFromFlags = (partitionFlags & 1L)==0;
        // Currently disabled but partition bit 0 is clear: switch on at once, with no grace
        // period.
        if (!enabled && enabledFromFlags) {
            // need to enable tenant and start accumulating bills
            return true;
        }
        // All four conditions are needed: a zero disabledTs or lastImportedTs means there is
        // nothing to measure yet. Example: disabledTs=1000000 and lastImportedTs=1400000 gives
        // 1400000-300000=1100000, which is above 1000000, so false. With lastImportedTs=1200000
        // the bound is 900000, so the tenant stays enabled.
        if (enabled && !enabledFromFlags && disabledTs != 0 && lastImportedTs != 0 &&
                disabledTs < (lastImportedTs - Tenant.DISABLE_INTERVAL)) {
            // disable tenant and stop any billing
            return false;
        }
        // No rule fired, so the current state is kept; this also covers an enabled tenant inside
        // its grace period.
        return enabled;
    }

    /**
     * Returns the disable timestamp to keep. It is non-zero only for a tenant that is still
     * enabled while partition bit 0 says disabled.
     */
    public long getExpectedDisabledTs() {
        // check if disabled in STaging LS (bit 0 of staging flags)
        boolean disabledInStaging = (stagingTenantFlags&1L)!=0;
        // Zero here because staging disable takes effect at once in getExpectedEnabledState and
        // needs no grace timestamp.
        if (disabledInStaging) return 0;
        // process disabled_ts (bit 0 of partition flags)
        boolean enabledFromFlags = (partitionFlags & 1L)==0;
        // With the next check, any clear partition bit 0 yields 0 whatever the enabled state,
        // which clears a stale timestamp.
        if (!enabled && enabledFromFlags) {
            // need to enable tenant and start accumulating bills
            return 0;
        }
        if (enabled && enabledFromFlags) {
            return 0;
        }
        // Reached only with bit 0 set: already disabled, so no pending timestamp is needed.
        if (!enabled) {
            // Disabled.
                return 0;
        }
        // First time an enabled tenant is seen with bit 0 set: stamp the current time. The grace
        // period in getExpectedEnabledState counts from this value.
        if (disabledTs == 0) {
            // tenant is enabled but timestamp is not set
            // set it to current time
            return System.currentTimeMillis();
        }
        // Keep the existing stamp so repeated calls do not push the grace period forward.
        return disabledTs;
    }

    /**
     * Key has the form host:port, for example db1:3306, using the primary connection only.
     */
    public String getPrimaryConnectionKey() {
        return hostName + ":" + port;
    }

    /**
     * Uses the report host when one is set, else the same key as getPrimaryConnectionKey. The
     * report port is used only together with the report host.
     */
    public String getRepConnectionKey() {
        if (repHostName!=null) return repHostName + ":" + repPort;
        return  hostName + ":" + port;
    }

    /**
     * Example: partitionId 42 gives tenant_42_cdr, the table that getTenantCreateSql creates.
     */
    public String getTenantTableName() {
        return "tenant_" + Long.toString(partitionId)+"_cdr";
    }

    /**
     * Keyed by accountId, not partitionId. Example: accountId 7 and suffix x give account_7_cdr_x;
     * a null suffix is appended as the text null.
     */
    public String getCdrTableName(String suffix) {
        return "account_" + Long.toString(accountId)+"_cdr_"+suffix;
    }


    /**
     * Ends with VALUES so callers can append one or more getInsertValueSQL tuples,
     * comma-separated. INSERT IGNORE makes MySQL skip rows whose key already exists instead of
     * failing. The 15 columns here must stay in the same order as the values built in
     * getInsertValueSQL.
     */
    public static String getInsertFieldsSQL() {
        return "INSERT IGNORE INTO tenant (id, name, account_id, domain_id, provider_id, domain_host_id, enabled, bill_day, host_fk, account_num, domain_flags, partition_flags, account_flags, extents_flags,  staging_flags) VALUES ";

    }

    /**
     * Builds one value tuple in the column order of getInsertFieldsSQL: partitionId fills id, and
     * hostId fills host_fk. The two strings go through DbConnectionPool.quoteSQLString with 250 as
     * its second argument; the numbers are concatenated as is. enabled becomes 1 or 0, and a zero
     * domainHostId becomes NULL.
     */
    public String getInsertValueSQL() {
        return "("+partitionId+","+ DbConnectionPool.quoteSQLString(name,250)+","+accountId+","+domainId+","+  providerId+", "+(domainHostId!=0?domainHostId:"NULL")+ ", " +
                 (enabled?"1":"0")+", "+  billDay + ","+hostId+","+ DbConnectionPool.quoteSQLString(accountNum,250) + ", "+domainFlags+","+partitionFlags+","+ accountFlags+","+extentsFlags+","+stagingTenantFlags+")";
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless for an existing table. record_id is the primary
     * key, and the three secondary keys cover lookups by write time plus ls_id, by ls_id plus
     * record type, and by start time.
     */
    public String getTenantCreateSql() {
        return "CREATE TABLE IF NOT EXISTS `" + getTenantTableName() + "` ( \n" +
                "`record_id` BIGINT(20) NOT NULL COMMENT 'Unique ID - as a session can have multiple records (Five9 Participant ID)', \n" +
                "`session_id` BIGINT(20) NOT NULL COMMENT 'Five9 CDR_SESSION->ID (call id)' , \n" +
                "`dc_location` INT NULL COMMENT 'Origination point of the call' , \n" +
                "`record_type` INT NULL COMMENT 'CDR/IVR/... (Five9 Participant Type)' , \n" +
                "`campaign_id` BIGINT(20) NULL COMMENT 'Mainly for internal audit references' , \n" +
                "`campaign_name` VARCHAR(255) NULL , \n" +
                "`campaign_type` INT NULL , \n" +
                "`carrier_id` INT NULL COMMENT 'Carrier Table from VCC' , \n" +
                "`carrier_group_id` INT NULL COMMENT 'Carrier Group Table will be available from VCC' , \n" +
                "`carrier_type` INT NULL COMMENT 'SIP, PSTN, ...' , " +
                "`call_type` INT NULL COMMENT 'Inbound , Outbound (Outbound, Manual/Agent, Third Party Transfer/Consult/Conference, Forward, Station)', \n" +
                "`ani` VARCHAR(255) NULL, \n" +
                "`dnis` VARCHAR(255) NULL, \n" +
                "`minute_rate` DOUBLE NULL, \n" +
                "`amount` DOUBLE NULL , \n" +
                "`location` INT NULL COMMENT 'Interstate/Intrastate/Alaska/HI,....This identifies the origination point of an inbound call or termination point for an outbound call', \n" +
                "`start_ms` BIGINT(20) NULL COMMENT 'Start Time of Record in UTC format', \n" +
                "`end_ms` BIGINT(20) NULL COMMENT 'End Time of Record in UTC format', \n" +
                "`billing_duration_ms` BIGINT(20) NULL COMMENT 'In case of IVR we do not track end timestamp so will pass the duration as determined by VCC' , " +
                "`data_read_ms` BIGINT(20) NULL COMMENT 'New column in Database need to be populated when data is read to be pushed to Central Repository' , \n" +
                "`ls_id` BIGINT(20) NULL, \n" +
                "`ls_pre_minute_rate` DOUBLE NULL , \n" +
                "`ls_pre_amount` DOUBLE NULL, \n" +
                "`ls_post_minute_rate` DOUBLE NULL, \n" +
                "`ls_post_amount` DOUBLE NULL, \n" +
                "`ls_location` INT NULL COMMENT 'need this so we can compare how LS identifies the call location', \n" +
                "`data_write_ms` BIGINT(20) NULL COMMENT 'time when data is pushed back in to VCC', \n" +
                "`ls_duration` BIGINT(20) NULL COMMENT 'Duration calculated by LS, in seconds', \n" +
                "PRIMARY KEY (`record_id`), \n" +
                "KEY idx_data_write_ms_ls_id (`data_write_ms`, `ls_id`), \n" +
                "KEY idx_ls_id_record_type_record_id (`ls_id`, `record_type`, `record_id`), \n" +
                "KEY idx_start_ms (`start_ms`) \n" +
                ") ENGINE = InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci";
    }


    /**
     * Applies the same zero-id rule that the row-style constructor enforces by throwing, but as a
     * boolean check that also returns false for null.
     */
    public static boolean checkTenantFields( Tenant t) {
        if ( t == null) return false;
        if ( t.domainId == 0) return false;
        if ( t.partitionId == 0) return false;
        return true;
    }

    /**
     * Field-level constructor used by the builder. It derives enabled from partition flag bit 0
     * (set means disabled) and zeroes the processing and last timestamps; report settings,
     * disabledTs and the staging flags stay at defaults.
     */
    public Tenant(long domainId, long partitionId, long accountId, long providerId, long hostId, String name, String dsName, String hostName, int port, String dbName, long domainHostId, boolean isInMainDb, int billDay, String accountNum, long domainFlags, long partitionFlags, long accountFlags, long extentsFlags, int writebackEnabled ) {
        this.domainId = domainId;
        this.partitionId = partitionId;
        this.accountId = accountId;
        this.name = name;
        this.dsName = dsName;
        this.hostName = hostName;
        this.port = port;
        this.dbName = dbName;

        this.domainHostId = domainHostId;
        this.isInMainDb = isInMainDb;

        this.exportProcessingTs = 0;
        this.lastExportedTs = 0;

        this.importProcessingTs = 0;
        this.lastImportedTs = 0;

        this.lastCheckTs = 0;

        this.billDay = billDay;
        this.providerId = providerId;
        this.hostId = hostId;
        this.accountNum = accountNum;
        this.domainFlags = domainFlags;
        this.partitionFlags = partitionFlags;
        this.accountFlags = accountFlags;
        this.extentsFlags = extentsFlags;
        boolean disabled = (partitionFlags & 1L) != 0;
        this.enabled = !disabled;
        this.writebackEnabled = writebackEnabled;
    }


    // Tenant initialization
    public Tenant( long domainId, long partitionId, long accountId, long providerId, long hostId, String name,
                   int billDay, String accountNum, boolean enabled,
                   long exportProcessingTs, long lastExportedTs, boolean exportInProgress,
                   long importProcessingTs, long lastImportedTs, boolean importInProgress,
                   long domainFlags, long partitionFlags, long accountFlags, long extentsFlags,  long disabledTs,
                   long lastImportTs, long domainHostId,
                   long checkProcessingTs, long lastCheckTs, boolean checkInProgress, int writebackEnabled
                  ) throws ExecutionException {
        // Rejects records that lack a domain or partition id before any field is set, so no
        // half-built Tenant escapes. Connection fields are then fixed to null or zero, leaving
        // these tenants without a database location.
        if( domainId == 0 || partitionId == 0) {
            throw new ExecutionException("Invalid customer db connection parameters for domain id=" + domainId, new Throwable());
        }

        this.domainId = domainId;
        this.partitionId = partitionId;
        this.accountId = accountId;
        this.name = name;

        this.dsName = null;
        this.hostName = null;
        this.port = 0;
        this.dbName = null;
        this.domainHostId = domainHostId;
        this.isInMainDb = false;

        this.exportProcessingTs = exportProcessingTs;
        this.lastExportedTs = lastExportedTs;
        this.exportInProgress = exportInProgress;

        this.importProcessingTs = importProcessingTs;
        this.lastImportedTs = lastImportedTs;
        this.lastImportTs = lastImportTs;
        this.importInProgress = importInProgress;

        this.billDay = billDay ;
        this.providerId = providerId;
        this.hostId = hostId;
        this.accountNum = accountNum;
        this.domainFlags = domainFlags;
        this.partitionFlags = partitionFlags;
        this.accountFlags = accountFlags;
        this.extentsFlags = extentsFlags;
        this.disabledTs = disabledTs;

        this.enabled = enabled;
        this.checkTs = checkProcessingTs;
        this.lastCheckTs = lastCheckTs;
        this.checkInProgress = checkInProgress;
        this.writebackEnabled = writebackEnabled;
    }

    /**
     * Merges two records of the same tenant. Identity, connection, bill day, provider and flag
     * words come from main; enabled state, cycle timestamps, in-progress markers, disabledTs and
     * staging flags come from billing.
     */
    public Tenant(Tenant main, Tenant billing ) {
        this.domainId = main.domainId;
        this.partitionId = main.partitionId;
        this.accountId = main.accountId;
        this.name = main.name;
        this.dsName = main.dsName;
        this.repDsName = main.repDsName;
        this.hostName = main.hostName;
        this.port = main.port;
        this.repHostName = main.repHostName;
        this.repPort = main.repPort;
        this.dbName = main.dbName;
        this.domainHostId = main.domainHostId;
        this.isInMainDb = main.isInMainDb;

        this.enabled = billing.enabled;
        this.exportProcessingTs = billing.exportProcessingTs;
        this.lastExportedTs = billing.lastExportedTs;
        this.lastExportTs = billing.lastExportTs;

        this.importProcessingTs = billing.importProcessingTs;
        this.lastImportedTs = billing.lastImportedTs;
        this.lastImportTs = billing.lastImportTs;
        this.externalImportTs = billing.externalImportTs;

        this.billDay = main.billDay ;
        this.exportInProgress = billing.exportInProgress;
        this.importInProgress = billing.importInProgress;
        this.providerId = main.providerId;
        // hostId and accountNum come from the billing record, unlike the other identifiers, which
        // come from main.
        this.hostId = billing.hostId;
        this.accountNum = billing.accountNum;
        this.checkInProgress = billing.checkInProgress;
        this.lastCheckTs = billing.lastCheckTs;
        this.checkTs = billing.checkTs;

        this.disabledTs = billing.disabledTs;

        this.domainFlags = main.domainFlags;
        this.partitionFlags = main.partitionFlags;
        this.accountFlags = main.accountFlags;
        this.extentsFlags = main.extentsFlags;
        this.location = main.location;
        this.writebackEnabled = billing.writebackEnabled;
        this.stagingTenantFlags = billing.stagingTenantFlags;
    }

    /**
     * Any nonzero inprogress counts as in progress; for example 2 gives true.
     */
    public void setExports(long processingTs, long lastTs, int inprogress) {
        exportProcessingTs = processingTs;
        lastExportedTs = lastTs;
        exportInProgress = inprogress!=0;
    }

    /**
     * Unlike setExports, it also takes lastImportTs as a fourth value.
     */
    public void setImports(long processingTs, long lastTs, int inprogress, long ts) {
        importProcessingTs = processingTs;
        lastImportedTs = lastTs;
        importInProgress = inprogress!=0;
        lastImportTs = ts;
    }

    /**
     * Fills checkTs from processingTs, the same field the row-style constructor fills from
     * checkProcessingTs.
     */
    public void setChecks(long processingTs, long lastTs, int inprogress) {
        checkTs = processingTs;
        lastCheckTs = lastTs;
        checkInProgress = inprogress!=0;
    }

    public void setExternalImportTs(long ts) {
        externalImportTs = ts;
    }

    /**
     * Returns the numeric id as text, so it differs in type from the public long field of the same
     * name.
     */
    public String getDomainId() {
        return String.valueOf(domainId);
    }

    public String getPartitionId() {
        return String.valueOf(partitionId);
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public String getRepHostName() {
        return repHostName;
    }

    public int getPort() {
        return port;
    }

    public int getRepPort() {
        return repPort;
    }

    @Override
    public String toString() {
        // Uses the primary host; toString(String) takes the host part from the caller instead.
        return "[partitionId=" + getPartitionId() + " db=" + dbName + "@" + getHostName() + " name=" + getName() + "]";
    }

    public String toShortString() {
        return "[partitionId=" + getPartitionId() + " name=" + getName() + "]";
    }

    public String toString(String connKey) {
        return "[partitionId=" + getPartitionId() + " db=" + dbName + "@" + connKey + " name=" + getName() + "]";
    }

    /**
     * Multi-line dump of most stored fields, one name=value per line; report settings, staging
     * flags and the check timestamps are not included.
     */
    public String toLongString() {

        StringBuilder sb = new StringBuilder();
        sb.append("[tenant]")
          .append("\ndomainId=").append(domainId)
          .append("\npartitionId=").append( partitionId)
          .append("\naccountId=").append(accountId)
          .append("\nproviderId=").append(providerId)
          .append("\nhostId=").append(hostId)
          .append("\nname=").append(name)
          .append("\nbillDay=").append(billDay)
          .append("\ndsName=").append(dsName)
          .append("\nhostName=").append(hostName)
          .append("\nport=").append(port)
          .append("\ndbName=").append(dbName)
          .append("\ndomainHostId=").append(domainHostId)
          .append("\nisInMainDb=").append(isInMainDb)
          .append("\nenabled=").append(enabled)
          .append("\nexport_processing_ts=").append(exportProcessingTs)
          .append("\nlast_exported_ts=").append(lastExportedTs)
          .append("\nexportInProgress=").append(exportInProgress)
          .append("\nimport_processing_ts=").append(importProcessingTs)
          .append("\nlast_imported_ts=").append(lastImportedTs)
          .append("\nlast_import_ts=").append(lastImportTs)
          .append("\nimportInProgress=").append(importInProgress)
          .append("\naccountNum=").append(accountNum)
          .append("\ndomainFlags=").append(domainFlags)
          .append("\npartitionFlags=").append(partitionFlags)
          .append("\naccountFlags=").append(accountFlags)
          .append("\nextentsFlags=").append(extentsFlags)
          .append("\ndisabled_ts=").append(disabledTs)
          .append("\ncheckInProgress=").append(checkInProgress)
          .append("\nwritebackEnabled=").append(writebackEnabled);

        return sb.toString();
    }

    /**
     * Single-line summary of the values that can change when the tenant row is updated, joined
     * with semicolons.
     */
    public String toTraceUpdateString() {

        StringBuilder sb = new StringBuilder();
        sb .append("providerId=").append(providerId)
                .append("; accountNum=").append(accountNum)
                .append("; domainHostId=").append(domainHostId)
                .append("; domainFlags=").append(domainFlags)
                .append("; accountFlags=").append(accountFlags)
                .append("; extentsFlags=").append(extentsFlags)
                .append("; disabled_ts=").append(disabledTs)
                .append("; billDay=").append(billDay);

        return sb.toString();
    }


    /**
     * Standard 31-multiplier hash: each long folds its high and low halves with xor, and each
     * boolean adds 1231 or 1237 as Boolean.hashCode does. It mixes mutable timestamps and flags,
     * so the hash changes whenever setExports, setImports or a field update runs.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (accountId ^ (accountId >>> 32));
        result = prime * result + billDay;
        result = prime * result + ((dbName == null) ? 0 : dbName.hashCode());
        result = prime * result + (int) (domainHostId ^ (domainHostId >>> 32));
        result = prime * result + (int) (domainId ^ (domainId >>> 32));
        result = prime * result + ((dsName == null) ? 0 : dsName.hashCode());
        // Every field hashed here is also compared in equals, so equal tenants always get equal
        // hashes, even though equals checks some fields, such as lastCheckTs and checkTs, that are
        // not hashed.
        result = prime * result + (enabled ? 1231 : 1237);
        result = prime * result + (exportInProgress ? 1231 : 1237);
        result = prime * result + (int) (exportProcessingTs ^ (exportProcessingTs >>> 32));
        result = prime * result + (int) (hostId ^ (hostId >>> 32));
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        result = prime * result + (importInProgress ? 1231 : 1237);
        result = prime * result + (int) (importProcessingTs ^ (importProcessingTs >>> 32));
        result = prime * result + (isInMainDb ? 1231 : 1237);
        result = prime * result + (int) (lastExportedTs ^ (lastExportedTs >>> 32));
        result = prime * result + (int) (lastImportedTs ^ (lastImportedTs >>> 32));
        result = prime * result + (int) (lastExportTs ^ (lastExportTs >>> 32));
        result = prime * result + (int) (lastImportTs ^ (lastImportTs >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int) (partitionId ^ (partitionId >>> 32));
        result = prime * result + port;
        result = prime * result + (int) (providerId ^ (providerId >>> 32));
        result = prime * result + ((accountNum == null) ? 0 : accountNum.hashCode());
        result = prime * result + (int) (disabledTs ^ (disabledTs >>> 32));
        result = prime * result + (int) (domainFlags ^ (domainFlags >>> 32));
        result = prime * result + (int) (partitionFlags ^ (partitionFlags >>> 32));
        result = prime * result + (int) (accountFlags ^ (accountFlags >>> 32));
        result = prime * result + (int) (extentsFlags ^ (extentsFlags >>> 32));
        result = prime * result + (checkInProgress ? 1231 : 1237);
        result = prime * result + writebackEnabled;
        return result;
    }

    /**
     * Compares identity, connection, flag, enabled and cycle-state fields. Tenants that differ
     * only in report host settings, isPrimary, pdcId, bdcId, location, staging flags or
     * externalImportTs count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Tenant.
        if (getClass() != obj.getClass())
            return false;
        Tenant other = (Tenant) obj;
        if (accountId != other.accountId)
            return false;
        if (billDay != other.billDay)
            return false;
        if (enabled != other.enabled)
            return false;
        // Null-safe string comparison: two nulls match, and null against a value does not; the
        // same pattern repeats for dsName, hostName, name and accountNum.
        if (dbName == null) {
            if (other.dbName != null)
                return false;
        } else if (!dbName.equals(other.dbName))
            return false;
        if (domainHostId != other.domainHostId)
            return false;
        if (domainId != other.domainId)
            return false;
        if (dsName == null) {
            if (other.dsName != null)
                return false;
        } else if (!dsName.equals(other.dsName))
            return false;
        if (exportInProgress != other.exportInProgress)
            return false;
        if (exportProcessingTs != other.exportProcessingTs)
            return false;
        if (hostId != other.hostId)
            return false;
        if (hostName == null) {
            if (other.hostName != null)
                return false;
        } else if (!hostName.equals(other.hostName))
            return false;
        if (importInProgress != other.importInProgress)
            return false;
        if (checkInProgress != other.checkInProgress)
            return false;
        if (importProcessingTs != other.importProcessingTs)
            return false;
        if (isInMainDb != other.isInMainDb)
            return false;
        if (lastExportedTs != other.lastExportedTs)
            return false;
        if (lastImportedTs != other.lastImportedTs)
            return false;
        if (lastExportTs != other.lastExportTs)
            return false;
        if (lastImportTs != other.lastImportTs)
            return false;
        if (lastCheckTs != other.lastCheckTs)
            return false;
        if (checkTs != other.checkTs)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (accountNum == null) {
            if (other.accountNum != null)
                return false;
        } else if (!accountNum.equals(other.accountNum))
            return false;
        if (partitionId != other.partitionId)
            return false;
        if (port != other.port)
            return false;
        if ( providerId != other.providerId)
            return false;
        if ( disabledTs != other.disabledTs)
            return false;
        if ( domainFlags != other.domainFlags)
            return false;
        if ( partitionFlags != other.partitionFlags)
            return false;
        if ( accountFlags != other.accountFlags)
            return false;
        if ( extentsFlags != other.extentsFlags)
            return false;
        if ( writebackEnabled != other.writebackEnabled)
            return false;
        return true;
    }


}
