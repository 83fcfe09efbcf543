package com.syratec.ls_billing;

import com.syratec.ls_billing.db.ColumnProperties;
import com.syratec.ls_billing.db.DBUtils;
import com.syratec.ls_billing.db.DbConnectionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TenantManagerDB {

	public final static String SQL_ALWAYS = " 1 = 1 "; // 'WHERE' clause matching every record
	public final static String SQL_NEVER = " 1 = 0 "; // 'WHERE' clause matching no record

	public static final String DOMAIN_ID = "domain_id";
	public static final String PARTITION_ID = "partition_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String PARTITION_NAME = "p_name";
	public static final String DB_NAME = "db_name";
	public static final String DS_NAME = "ds_name";
	public static final String D_FLAGS = "d_flags";
	public static final String A_FLAGS = "a_flags";
	public static final String P_FLAGS = "p_flags";
	public static final String E_FLAGS = "e_flags";
	public static final String ST_FLAGS = "staging_flags";
	public static final String PROVIDER_ID = "provider_id";
	public static final String BILL_DAY = "bill_day";
	public static final String ACC_NUM = "account_num";
	public static final String DOMAIN_HOST_ID = "domain_host_fk";
	public static final String HOST_ID = "host_fk";
	public static final String ENABLED = "enabled";
	public static final String DISABLED_TS = "disabled_ts";
	public static final String LAST_IMPORT_TS = "last_import_ts";
	public static final String WRITEBACK_ENABLED = "writeback_enabled";
	public static final String EXPORT_PRC_TS = "export_processing_ts";
	public static final String IMPORT_PRC_TS = "import_processing_ts";
	public static final String CHECK_PRC_TS = "check_processing_ts";
	public static final String LAST_EXPD_TS = "last_exported_ts";
	public static final String LAST_IMPD_TS = "last_imported_ts";
	public static final String LAST_I_TS = "last_import_ts";
	public static final String LAST_CHK_TS = "last_check_ts";
	public static final String EXP_IN_PROGRESS = "export_in_progress";
	public static final String IMP_IN_PROGRESS = "import_in_progress";
	public static final String CHK_IN_PROGRESS = "check_in_progress";
	public static final String LSB_NAME = "name";
		
	public static final String MSG_TENANT_NOTFOUND = "Tenant not found in active tenants list: ";

	public static final int MAX_IDS_BATCH_SIZE = 100;
	private long lastPurgeTime;
	
	private final static long PURGE_INTERVAL = TimeUnit.MINUTES.toMillis(30);

	final Map<String, Integer> checkConnectionUsageMap = new HashMap<>();

	/**
	 * We have this cache of table existence so we won't have to execute checks every time
	 */
	private static Map<String, Long> billingDbExistsMap = new HashMap<>();
	/**
	 * This is for VCC BillingDB, similar map for LSB billing DB above
	 */
	private static Map<String, Long> vccBillingDbExistsMap = new HashMap<>();

	/** MAX_DB_CONNECTIONS - Maximum Connections Per Server
	 * Determines how many connections can access the same MySQL host (server)
	 */
	public final static int MAX_EXPORT_DB_CONNECTIONS = ConfigReader.getInstance().getInt("ExportConnectionsPerServer", 4, 1, 100);

	public final static int MAX_WRITEBACK_DB_CONNECTIONS = ConfigReader.getInstance().getInt("ImportConnectionsPerServer", 4, 1, 100);

	public final static int MAX_CHECK_DB_CONNECTIONS = ConfigReader.getInstance().getInt("CheckConnectionsPerServer", 4, 1, 10);

	final ConnectionUsageMap exportConnectionUsageMap = new ConnectionUsageMap(MAX_EXPORT_DB_CONNECTIONS);

	final ConnectionUsageMap importConnectionUsageMap = new ConnectionUsageMap(MAX_WRITEBACK_DB_CONNECTIONS);

	private volatile Long lsTableCacheRetention = TimeUnit.MINUTES.toMillis(10);
	
	/**
	 * Sets how long cached table existence checks stay valid
	 * @param rt retention in milliseconds
	 */
	public void setTableRetention(long rt) {
		lsTableCacheRetention = rt;
	}

	/**
	 * @return retention of cached table existence checks, in milliseconds
	 */
	public long getTableRetention() {
		return lsTableCacheRetention;
	}
	/**
	 * @param name resource path of the query file
	 * @return whole content of the resource
	 */
	public static String getQueryFromFile(String name) {
		// Get a resource as a stream
		InputStream is = TenantManagerDB.class.getResourceAsStream(name);

		try (Scanner s = new Scanner(is)) {
			// The "\A" delimiter makes the first token the whole stream; an empty resource yields
			// "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	// see customer_dbs.sql
	private static final String SQL_GET_MAIN_DOMAINS = getQueryFromFile("/sql/customer_dbs.sql");
	public static final String GET_BILLINGDB_DOMAINS_SQL = getQueryFromFile("/sql/billing_tenants.sql");

	private final static Logger log = LogManager.getLogger(TenantManagerDB.class);

	private ConfigReader conf;

	/**
	 * C O N S T R U C T O R
	 */
	public TenantManagerDB() {
		conf = ConfigReader.getInstance();
	}

	private static final String UPD_TENANT_SQL = "UPDATE tenant SET provider_id=?, account_num=?, domain_host_id=?, domain_flags=?, partition_flags=?, account_flags=?, extents_flags=?, disabled_ts=?, enabled=?, bill_day=?  WHERE id=?";

	protected String getFilterForTenantList(List<Long> ids, String fieldName) {
		// An empty list gives a condition that matches no row; one id uses "=", several use "in
		// (...)".
		String result = SQL_NEVER;

		if(ids.size() == 1) {
			result = fieldName + " = " + ids.get(0);
		} 
		else if (ids.size() > 1) {
			result = fieldName + " in (" + StringUtils.join(ids, ",") + ")";
		}
		return result;
	}

	/**
	 * Main (customer) DB is a set of customer metadata Databases including host/ports, db names, time-stamps and flags
	 * 
	 * @return tenants served by our data center, keyed by partition id, or null if no data center is configured
	 * @throws SQLException 
	 * @throws ExtractorException 
	 */
	public Map<Long, Tenant> readTenantsFromMainDBInternal(HostList hostList, int wbackEnabledDefault) throws ExtractorException, SQLException {
		String sqlQuery;
		String condition;
		String enabledCondition;

		long domainId;
		long partitionId;
		String partitionName;
		String repDsName;
		long pdcFk;
		long bdcFk;
		long randomHostId;

		Connection conn = null;
		HashMap<Long, Tenant> mainDBTenantsTemp = new HashMap<>();
		try {
			conn = DbConnectionPool.getMainDBConn();

			log.info("Refreshing MainDB tenant list from DB");
	
			condition = SQL_ALWAYS;
			// if partition list is specified in config, - trust it first, 
			// disregard provider list and domain list completely
			if( !conf.getPartitionIds().isEmpty() ) {
				condition = getFilterForTenantList(conf.getPartitionIds(), "p.id");
			} else if (!conf.getProviderIds().isEmpty()) {
				condition = getFilterForTenantList(conf.getProviderIds(), "h.provider_fk");
			} else if (!conf.getDomainHostIds().isEmpty()) {
				condition = getFilterForTenantList(conf.getDomainHostIds(), "d.domain_host_fk");
			}

			List<Long> dcIds = conf.getDataCenterIds();
			// Without a data center no tenant could be marked primary or backup, so the refresh
			// returns null rather than an empty map.
			if( dcIds.isEmpty()) {
				log.error("No data center ID specified! Cannot perform tasks");
				return null;
			}
			long specifiedDcId = dcIds.get(0);

			// skip tenants disabled more than 31 days ago
			long now = System.currentTimeMillis();
			// Tenants disabled more than 31 days before now are left out; a NULL disabled_at keeps
			// the tenant.
			long disabledThreshold = now - TimeUnit.DAYS.toMillis(31);
			enabledCondition = String.format("(disabled_at is null or disabled_at > %d)", disabledThreshold);

			sqlQuery = SQL_GET_MAIN_DOMAINS + " WHERE (" + condition + ") AND " + enabledCondition + " ORDER BY p.id";
			log.trace("SQL for getting MainDB partitions list: \n" + sqlQuery);

			try (Statement stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery(sqlQuery)) {
				while (rs.next()) {
					// A host id is drawn for every row, including rows skipped below because
					// neither data center is ours.
					randomHostId = hostList.getNextHostId();

					// Now get tenant IDs
					domainId = rs.getLong("domain_id");
					partitionId = rs.getLong("partition_id");
					partitionName = rs.getString("p_name");
					pdcFk = rs.getLong("pri_dc_fk");
					bdcFk = rs.getLong("bak_dc_fk");
					repDsName = rs.getString("rds_name");

					Tenant.TenantBuilder tb = new Tenant.TenantBuilder(domainId)
						.partitionId(partitionId)
						.domainFlags(rs.getLong("d_flags"))
						.partitionFlags(rs.getLong("p_flags"))
						.accountFlags(rs.getLong("a_flags"))
						.extentsFlags(rs.getLong("e_flags"))
						.providerId(rs.getLong("provider_id"))
						.accountId(rs.getLong("account_id"))
						.hostId(randomHostId)
						.name(partitionName)
						.dsName(rs.getString("ds_name"))
						.repDsName(repDsName)
						.domainHostId(rs.getLong("domain_host_fk"))
						.inMainDB(false)
						.accountNum(rs.getString("account_num"))
						.billDay(rs.getInt("bill_day"))
						.pdcId(pdcFk)
						.bdcId(bdcFk)
						.isEnabled(false)
							;


					String hostName = "";
					String repHostName = "";
					int portNumber = 0;
					int repPortNumber = 0;

					boolean isPrimary;
					// Primary is checked first, so a tenant whose primary and backup are both our
					// data center uses the primary host and ports.
					if (pdcFk == specifiedDcId) {
						hostName = rs.getString("pri_host");
						portNumber = rs.getInt("pri_port");
						repHostName = rs.getString("rpri_host");
						repPortNumber = rs.getInt("rpri_port");
						isPrimary = true;
					} else if (bdcFk == specifiedDcId) {
						hostName = rs.getString("bak_host");
						portNumber = rs.getInt("bak_port");
						repHostName = rs.getString("rbak_host");
						repPortNumber = rs.getInt("rbak_port");
						isPrimary = false;
					} else {
						// neither primary nor backup DC is ours
						log.trace("Skipping p:{}/d:{} {}, reason: not served by our DC", partitionId, domainId, partitionName);
						continue;
					}
					tb.host(hostName, portNumber, rs.getString("db_name"), isPrimary); 
					tb.reportHost(repHostName, repPortNumber);
					tb.writebackEnabled(wbackEnabledDefault);

					Tenant newT = tb.createTenant();
					newT.location = -1; // location not known yet

					mainDBTenantsTemp.put(partitionId, newT);
				} // while()
			}
		} finally {
			DbConnectionPool.close(conn);
		}

		return mainDBTenantsTemp;
	}

	HashMap<Long, Tenant> readFromBillingDBInternal(Long tenantId, Map<Long, Tenant> thisMainTenants, Map<Long, Tenant> thisBillingTenants) throws ExtractorException, SQLException {
		log.info("Refreshing BillingDB tenant list from DB");

		ArrayList<Long> ids = null;
		HashMap<Long, Tenant> billingDBTenantsTemp = null;
		if( tenantId == null ) {
			// full refresh
			billingDBTenantsTemp = new HashMap<>();
		} else {
			// single tenant refresh on top of the current list
			billingDBTenantsTemp = new HashMap<>(thisBillingTenants);
		}

		if( tenantId == null ) {
			// Configured partition ids take precedence over the tenants read from the main DB.
			if( conf.getPartitionIds().isEmpty() ) {
				ids = new ArrayList<Long>(thisMainTenants.keySet());
			} else {
				ids = new ArrayList<>(conf.getPartitionIds());
			}
		} else {
			ids = new ArrayList<>();
			ids.add(tenantId);
		}

		Connection connBillingDB = null;

		int isize = ids.size();
		log.trace("isize = {}", isize);
		try {
			connBillingDB = DbConnectionPool.getBillingConn();
			// query ids in batches of MAX_IDS_BATCH_SIZE
			for (int step = 0; step < isize; step += MAX_IDS_BATCH_SIZE) {

				// Batches of MAX_IDS_BATCH_SIZE ids keep each IN list bounded: 250 ids give slices
				// 0-100, 100-200 and 200-250.
				String condition = getFilterSlice(ids, "p.id", step, step + MAX_IDS_BATCH_SIZE);
				String sqlQuery = GET_BILLINGDB_DOMAINS_SQL + " WHERE " + condition + " ORDER BY id";
				if (step == 0) {
					log.trace("SQL for getting BillingDB partition list: \n {}", sqlQuery);
				} else {
					log.trace("... BillingDB partition list: {}", condition);
				}

				try (Statement stmt = connBillingDB.createStatement();
						ResultSet rs = stmt.executeQuery(sqlQuery)) {
					while (rs.next())  {
						long domainId = rs.getLong("domain_id");
						long partitionId = rs.getLong("partition_id");
						Tenant.TenantBuilder tb = new Tenant.TenantBuilder(domainId)
							.partitionId(partitionId)
							.accountId(rs.getLong("account_id"))
							.name(rs.getString("name"))
							.isEnabled(rs.getInt("enabled") != 0)
							.billDay(rs.getInt("bill_day"))
							.providerId(rs.getLong("provider_id"))
							.hostId(rs.getLong("host_fk"))
							.accountNum(rs.getString("account_num"))
							.domainFlags(rs.getLong("d_flags"))
							.partitionFlags(rs.getLong("p_flags"))
							.accountFlags(rs.getLong("a_flags"))
							.extentsFlags(rs.getLong("e_flags"))
							.domainHostId(rs.getLong("domain_host_fk"))
							.writebackEnabled(rs.getInt("writeback_enabled"))
							;

						Tenant newT = tb.createTenant();
						newT.setExports(rs.getLong("export_processing_ts"), rs.getLong("last_exported_ts"), rs.getInt("export_in_progress"));
						newT.setImports(rs.getLong("import_processing_ts"), rs.getLong("last_imported_ts"), rs.getInt("import_in_progress"), rs.getLong("last_import_ts"));
						newT.externalImportTs = rs.getLong("external_import_ts");
						newT.setChecks(rs.getLong("check_processing_ts"), rs.getLong("last_check_ts"), rs.getInt("check_in_progress"));
						newT.disabledTs = rs.getLong("disabled_ts");
						newT.stagingTenantFlags = rs.getLong("staging_flags");

						newT.location = -1; // location not known yet

						billingDBTenantsTemp.put(newT.partitionId, newT);
					}
				}
			}

		} finally {
			DbConnectionPool.close(connBillingDB);
		}

		return billingDBTenantsTemp;
	}

	/**
	 * Generate condition like
	 * fieldName in (x1, x2, x3...)
	 * for the ids from istart (inclusive) to iend (exclusive),
	 * or SQL_NEVER if the range is invalid
	 * 
	 * @param ids
	 * @param fieldName
	 * @param istart
	 * @param iend
	 * @return
	 */
	protected String getFilterSlice(List<Long> ids, String fieldName, int istart, int iend) {

		StringBuilder sbResult = new StringBuilder();
		boolean nonzero = false;
		long l;

		// Empty list, negative start, start beyond the list or end before start yield a condition
		// matching nothing. An end past the list is clipped by the loop below.
		if( ids.isEmpty() || istart < 0 || iend < istart || istart >= ids.size() ) 
			return SQL_NEVER;

		for(int i = istart; i < iend && i < ids.size(); ++i) {
			l = ids.get(i);
			if( nonzero ) {
				sbResult.append(',');
			} else nonzero = true;
			sbResult.append(l);
		}

		// Only reached when start equals end, in which case the loop appended nothing and "field =
		// " has no value; ordinary batches always use the "in (...)" form.
		if(istart == iend)
			return fieldName + " = " + sbResult.toString();

		return fieldName + " in (" + sbResult.toString() + ")";
	}

	void refreshTenant(Tenant tenant, Statement stmt) {

		String sqlQuery = GET_BILLINGDB_DOMAINS_SQL + " WHERE id=" + tenant.partitionId;

		try(ResultSet rs = stmt.executeQuery(sqlQuery)) {
			if (!rs.next())
				return; // not found anymore?
			
			tenant.enabled = (rs.getInt(ENABLED) != 0);
			tenant.disabledTs = rs.getLong(DISABLED_TS);
			tenant.domainFlags = rs.getLong(D_FLAGS);
			tenant.partitionFlags = rs.getLong(P_FLAGS);
			tenant.accountFlags = rs.getLong(A_FLAGS);
			tenant.extentsFlags = rs.getLong(E_FLAGS);

			tenant.writebackEnabled = rs.getInt(WRITEBACK_ENABLED);
			tenant.setExports(rs.getLong(EXPORT_PRC_TS), rs.getLong(LAST_EXPD_TS), rs.getInt(EXP_IN_PROGRESS));
			tenant.setImports(rs.getLong(IMPORT_PRC_TS), rs.getLong(LAST_IMPD_TS), rs.getInt(IMP_IN_PROGRESS),  rs.getLong(LAST_I_TS));
			tenant.setChecks(rs.getLong(CHECK_PRC_TS), rs.getLong(LAST_CHK_TS), rs.getInt(CHK_IN_PROGRESS));
		} catch (SQLException e) {
			log.error(e.getMessage());
			log.debug(e);
			log.trace("failed statement: {}", sqlQuery);
		}
	}

	/**
	 * returns default value for writeback_enabled 
	 * @return
	 * @throws ExtractorException 
	 * @throws SQLException 
	 */
	int readWritebackEnabledDefaultInternal() throws ExtractorException, SQLException {

		int res=0;

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				ColumnProperties wbEnabledProperties = DBUtils.getColumnProperties(stmt, "tenant", WRITEBACK_ENABLED);
				// The column default is read from the DB schema and parsed as an int; a
				// non-numeric default throws NumberFormatException.
				res = Integer.parseInt((String) wbEnabledProperties.columnDefault);
			}

		} finally {
			DbConnectionPool.close(conn);
		}

		return res;
	}

	/**
	 * for VCC mode, check if LS table has ls_duration column
	 * @param con
	 * @param t : we check if this table has ls_duration column
	 * @return
	 * @throws SQLException 
	 */
	public boolean checkLsHasDurationColumn(Connection con, Tenant t) throws SQLException {

		// For VCC - DB : exists ls_duration column check
		String sql = "show columns from `" + t.getTenantTableName() + "` like 'ls_duration'";
		try (Statement vccStmt = con.createStatement();
				ResultSet vccRs = vccStmt.executeQuery(sql)) {
			return vccRs.next();
		}
	}

	/**
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public long getOffset(Connection conn) throws SQLException
	{

		int value;
		try( Statement ps = conn.createStatement();
				ResultSet rs = ps.executeQuery("select @@auto_increment_offset") ) {
			if (rs.next()) {
				String s = rs.getString(1);
				value = Integer.parseInt(s);
			} else {
				throw new SQLException("Not found when obtaining @@auto_increment_offset", "0200");
			}
		}

		// we need offset > 0, so module needed
		long offset = value % 10;
		if (offset == 0)
			offset = 10;

		return offset;
	}

	/**
	 * 
	 * @param stmt
	 * @return
	 */
	public long getOffset(final Statement stmt) {
		// we need offset > 0, so module needed
		long l = getSQLVariableValue(stmt, "auto_increment_offset");
		long offset = l % 10;
		if (offset == 0)
			offset = 10;

		return offset;
	}

	/**
	 * 
	 * @param stmt
	 * @param variableName
	 * @return
	 */
	public long getSQLVariableValue(Statement stmt, String variableName) {

		long value = 0;
		String s = "";

		String sql = "show global variables like '" + variableName + "'";
		try( ResultSet rs = stmt.executeQuery(sql) ) {
			if (rs.next()) {
				s = rs.getString(2);
				value = Long.parseLong(s);
			}
		} catch (Exception e) {
			log.error("Exception while getting {} variable value from DB (value=\"{}\" - {})", variableName, s, e);
		}
		// will also cover value==0 as it is "not defined" value
		if (value <= 0 || value >= 0xFFFF) {
			log.error("Cannot get {} variable value from DB, using default value 1", variableName);
			value = 1;
		}
		return value;
	}

	/**
	 * 
	 * @param list values to append to the insert statement; cleared after a successful insert
	 * @return true if anything was inserted
	 * @throws SQLException
	 * @throws ExtractorException
	 */
	boolean insertTenants(final StringBuilder list) throws ExtractorException, SQLException {

		boolean retVal = false;
		if(list.length() > 0) {
			String sql = Tenant.getInsertFieldsSQL() + list.toString();
			log.debug("Inserting tenants to Billing DB");
			log.debug("sql: {}", sql);

			Connection conn = null;
			try {
				conn = DbConnectionPool.getBillingConn();
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate(sql);
				}
			} finally {
				DbConnectionPool.close(conn);
			}
			list.delete(0, list.length());
			retVal = true;
		}
		return retVal;
	}

	/**
	 * display export connection usage data (to help debugging)
	 * @return
	 */
	public String dumpExportConnectionUsage() {
		return exportConnectionUsageMap.dump();
	}

	/**
	 * Marks one export connection as released
	 * 
	 * @param key             - connection address
	 */
	void releasedExportConnection(String key) {
		exportConnectionUsageMap.releasedConnection(key);
	}

	/**
	 * display import connection usage data (to help debugging)
	 * @return
	 */
	public String dumpImportConnectionUsage() {
		return importConnectionUsageMap.dump();
	}

	/**
	 * @param key             - connection address
	 */
	public void releasedImportConnection(String key) {
		importConnectionUsageMap.releasedConnection(key);
	}

	/**
	 * check if a new connection limit can be granted + update counter
	 * 
	 * @param key
	 *            - connection address
	 * @return true if no limit is violated and we can use one more connection
	 */
	public boolean canGetExportConnection(String key) {
		return exportConnectionUsageMap.canGetConnection(key);
	}

	/**
	 * 
	 * @param key - connection address
	 * @return true if no limit is violated and we can use one more connection
	 */
	public boolean canGetImportConnection(String key) {
		return importConnectionUsageMap.canGetConnection(key);
	}

	/**
	 * check if a new connection limit can be granted + update counter
	 * 
	 * @param key - connection address
	 * @return true if no limit is violated and we can use one more connection for check
	 */
	boolean canGetCheckConnection(String key) {
		// Counter is incremented only when the result stays within MAX_CHECK_DB_CONNECTIONS, so a
		// refused request leaves the count unchanged.
		synchronized(checkConnectionUsageMap) {
			Integer v = checkConnectionUsageMap.get(key);
			if( v == null ) {
				v = 1;
			}
			else v = v+1;

			if( v <= MAX_CHECK_DB_CONNECTIONS ) {
				checkConnectionUsageMap.put(key, v);
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks one check connection as released, counter never goes below zero
	 * 
	 * @param key             - connection address
	 */
	void releasedCheckConnection(String key) {
		synchronized(checkConnectionUsageMap) {
			Integer v = checkConnectionUsageMap.get(key);
			if( v == null ) {
				v = 0;
			}
			else v = (v > 0) ? v-1 : 0;
			checkConnectionUsageMap.put(key, v);
		}
	}

	void updateTenant(Tenant main, Tenant billing, boolean expectedEnabled, long expectedDisabledTs) throws ExtractorException, SQLException {
		Connection conn = null;

		try {
			conn = DbConnectionPool.getBillingConn();

			try (PreparedStatement stmt = conn.prepareStatement(UPD_TENANT_SQL)) {
				stmt.setLong(1, main.providerId);
				stmt.setString(2, main.accountNum);
				stmt.setLong(3, main.domainHostId);
				stmt.setLong(4, main.domainFlags);
				stmt.setLong(5, main.partitionFlags);
				stmt.setLong(6, main.accountFlags);
				stmt.setLong(7, main.extentsFlags);

				// A zero disabled timestamp is written as NULL rather than 0.
				if( expectedDisabledTs != 0 ) {
					stmt.setLong(8, expectedDisabledTs);
				} else {
					stmt.setNull(8, Types.INTEGER);
				}

				stmt.setInt(9, expectedEnabled? 1 : 0);
				stmt.setInt(10, main.billDay);
				stmt.setLong(11, main.partitionId);

				stmt.executeUpdate(); 
			}
		} finally {
			DbConnectionPool.close(conn);
		}
	}

	/**
	 * Checks (with caching) that the tenant's billing table exists, optionally creating it and its index
	 * 
	 * @param conn
	 * @param tenant
	 * @param createTableIfAbsent
	 * @param hostList
	 * @return
	 * @throws SQLException
	 * @throws ExtractorException 
	 */
	public boolean checkBillingTablesExist(Connection conn, Tenant tenant, boolean createTableIfAbsent, HostList hostList) throws ExtractorException, SQLException {
		boolean tableExists = false;
		String key = getTenantBillingTableKey(tenant, hostList);

		long now = System.currentTimeMillis();
		// cached value is used while younger than lsTableCacheRetention; negative timestamp means "absent"
		synchronized (billingDbExistsMap) {
			Long prevTS = billingDbExistsMap.get(key);

			if (prevTS!=null && ((now - Math.abs(prevTS)) < lsTableCacheRetention)) {
				if( prevTS>0 ) {
					return true;
				}
				// else
				if( !createTableIfAbsent )
					return false;
			}
		}

		try( PreparedStatement ps = conn.prepareStatement("show tables like ?")) {
			ps.setString(1, tenant.getTenantTableName());
			try( ResultSet lsRs = ps.executeQuery() ) {
				tableExists = lsRs.next();
			}
		}

		if (!tableExists && createTableIfAbsent) {
			try (Statement lsStmt = conn.createStatement()) {
				lsStmt.execute(tenant.getTenantCreateSql());
				tableExists = true;
			}
		}

		if (tableExists && createTableIfAbsent) {
			// check / update LS_ID RECORD TYPE RECORD ID INDEX
			try (Statement lsStmt = conn.createStatement()) {
				DBUtils.createIndex(lsStmt, tenant.getTenantTableName(), "idx_ls_id_record_type_record_id", null , "`ls_id`, `record_type`, `record_id`");
			}
		}

		synchronized (billingDbExistsMap) {
			billingDbExistsMap.put(key, (tableExists ? 1 : -1 )*now);
		}

		return tableExists;
	}

	/**
	 * cache key of the tenant's billing table: host:port/dbname.table
	 *
	 * @param tenant
	 * @return
	 */
	public String getTenantBillingTableKey(Tenant tenant, HostList hostList) throws ExtractorException {
		Host h = hostList.get(tenant.hostId);
		return h.hostname+":"+h.port+"/"+h.dbname + "." + tenant.getTenantTableName();
	}

	/**
	 * cache key of the tenant's VCC billing table: host:port/dbname.table
	 *
	 * @param tenant
	 * @return
	 */
	public String getTenantVccBillingTableKey(Tenant tenant, HostList hostList) throws ExtractorException {
		Host h = hostList.get(tenant.hostId);
		return h.hostname+":"+h.port+"/"+h.dbname + "." + tenant.getCdrTableName("billing");
	}

	/**
	 * Checks (with a one minute cache) that the tenant's VCC billing table exists.
	 * Fails if a table seen before has disappeared.
	 *
	 * @param conn
	 * @param tenant
	 * @param hostList
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	public boolean checkVccBillingTableExist(Connection conn, Tenant tenant, HostList hostList) throws ExtractorException, SQLException {
		String key = getTenantVccBillingTableKey(tenant, hostList);
		long now = System.currentTimeMillis();
		Long prevTS = null;
		synchronized (vccBillingDbExistsMap) {
			prevTS = vccBillingDbExistsMap.get(key);
			// Fixed one minute cache, independent of lsTableCacheRetention.
			if (prevTS!=null && ((now - Math.abs(prevTS)) < 60000L)) {
				log.trace("prevTS!=null, now = {}, prevTS={} returning cached value", now, prevTS);
				return prevTS > 0;
			}
		}

		boolean tableExists = false;
		String sql = "show tables like ?";
		try( PreparedStatement lsStmt = conn.prepareStatement(sql)) {
			lsStmt.setString(1, tenant.getCdrTableName("billing"));
			try( ResultSet lsRs = lsStmt.executeQuery() ) {
				tableExists = lsRs.next();
			}
		}

		// A table that was cached as existing and is now gone is an error, not a plain false, so
		// the import fails instead of silently skipping data.
		if (prevTS != null && prevTS > 0 && !tableExists) {
			throw new ExtractorException("the VCC billing table (" + key
					+ ") has disappeared! This is abnormal situation, will mark import task as failed");
		}

		synchronized (vccBillingDbExistsMap) {
			vccBillingDbExistsMap.put(key, (tableExists ? 1 : -1 )*now);
			log.trace("storing {}: {} ", key, (tableExists ? 1 : -1 )*now);
		}
		return tableExists;
	}

	/**
	 * Check and remove stalled tasks (if any), i.e. those for which *_in_progress flag is set but *_processing_ts
	 * field is too old (over MAX_TASK_RUNTIME).
	 * 
	 * Runs at most once per PURGE_INTERVAL.
	 *
	 * @throws SQLException 
	 * @throws ExtractorException 
	 */
	void purgeStalledTasks() throws ExtractorException, SQLException {

		// Skips the purge until PURGE_INTERVAL (30 minutes) has passed since the last run; the
		// first call always runs since lastPurgeTime starts at 0.
		if(lastPurgeTime + PURGE_INTERVAL > System.currentTimeMillis()) {
			return;
		}
		lastPurgeTime = System.currentTimeMillis();
		log.info("Purging old tasks");
		long start = System.currentTimeMillis();

		String condition = SQL_ALWAYS;
		if (!conf.getPartitionIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getPartitionIds(), "t.id");
		} else if (!conf.getProviderIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getProviderIds(), "t.provider_id");
		} else if (!conf.getDomainHostIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getDomainHostIds(), "t.domain_host_id");
		}

		// Only tasks whose processing timestamp is older than MAX_TASK_RUNTIME are reset; check
		// tasks are not purged here.
		String sSqlExp = "update tenant t set t.export_in_progress = 0, export_processing_ts = NULL where " + condition + " and t.export_in_progress = 1 and export_processing_ts < "+Long.toString(System.currentTimeMillis()-TenantManager.MAX_TASK_RUNTIME);
		String sSqlImp = "update tenant t set t.import_in_progress = 0, import_processing_ts = NULL where " + condition + " and t.import_in_progress = 1 and import_processing_ts < "+Long.toString(System.currentTimeMillis()-TenantManager.MAX_TASK_RUNTIME);

		Connection conn = null;
		int rowsUpdated = 0;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsUpdated = stmt.executeUpdate(sSqlExp);
				rowsUpdated += stmt.executeUpdate(sSqlImp);
			}
			long duration = System.currentTimeMillis() - start;
			log.info("Purged {} stalled tasks from billing DB in {} ms", rowsUpdated, duration);
		} finally {
			DbConnectionPool.close(conn);
		}
	}

	/**
	 * Logs a status update that did not affect exactly one row,
	 * together with the tenant's current status columns
	 */
	private void complainFailedUpdate(String px, int actualRows, Tenant tenant, String sStmt, Statement stmt) throws SQLException {
		log.error("{}: Rows affected != 1 ({}) while updating status of tenant {}({})", px, actualRows, tenant, System.identityHashCode(tenant));
		log.error("Statement was {}", sStmt);

		String sqlBf = "select 'error in logging query'";
		// The prefix passed by the caller selects which status columns are logged; an unknown
		// prefix logs a fixed placeholder text.
		if( px.contains("chk")) {
			sqlBf = "select concat('check_in_progress=' ,check_in_progress, ', last_check_ts=', last_check_ts )";
		} else if( px.contains("exp")){
			sqlBf = "select concat('export_in_progress=',export_in_progress,', last_exported_ts =', last_exported_ts )";
		} else if( px.contains("imp")) {
			sqlBf = "select concat('import_in_progress=',import_in_progress,', last_imported_ts =', last_imported_ts,', last_import_ts =', last_import_ts)";
		}
		final String sql = sqlBf + " from tenant where id = " + tenant.partitionId;

		try( ResultSet rs = stmt.executeQuery(sql)) {
			while(rs.next()) {
				log.error(rs.getString(1));
			}
		}
	}

	private static final String SQLT_EXPORT_START = "UPDATE tenant SET export_processing_ts= %d, export_in_progress=1 WHERE id=%d AND export_in_progress=0 AND last_exported_ts %s";

	/**
	 * @param tenant
	 * @param ts
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	boolean updateExportStartedInt(Tenant tenant, long ts) throws ExtractorException, SQLException
	{
		// Optimistic claim: the row is taken only if no export runs and last_exported_ts still
		// equals the value this tenant last read, so two workers cannot both start the same
		// export. A zero timestamp in memory stands for NULL in the DB, hence " IS NULL" instead
		// of "=0".
		String sql = String.format(SQLT_EXPORT_START, ts, tenant.partitionId, tenant.lastExportedTs!=0? "="+tenant.lastExportedTs : " IS NULL");

		log.trace("Going to execute {}", sql);
		log.trace("Tenant {}, ts {} / {}, lastexported {} / {}", ()->tenant.domainId, ()->ts, ()->zdtf(ts), ()->tenant.lastExportedTs, ()->zdtf(tenant.lastExportedTs));

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				int rowsAffected = stmt.executeUpdate(sql);

				if (rowsAffected != 1) {
					complainFailedUpdate("expStart", rowsAffected, tenant, sql, stmt);
					// The claim failed, so the in-memory tenant is stale; re-reading it makes the
					// next attempt use the DB's current timestamps in its WHERE clause.
					refreshTenant(tenant, stmt);
					return false; // task not acquired, tenant state was re-read from DB
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}

		return true;
	}
	
	private static final String SQLT_IMPORT_START = "UPDATE tenant SET import_processing_ts= %d, import_in_progress=1 WHERE id=%d AND import_in_progress=0 AND last_imported_ts %s";

	/**
	 * @param tenant
	 * @param ts
	 * @return
	 * @throws ExtractorException
	 */
	boolean updateImportStartedInt(Tenant tenant, long ts) throws ExtractorException {
		String sql = String.format(SQLT_IMPORT_START, ts, tenant.partitionId, tenant.lastImportedTs!=0? "="+tenant.lastImportedTs : " IS NULL");

		log.trace("tenant.last_imported_ts = {} / {}", ()->tenant.lastImportedTs, ()->zdtf(tenant.lastImportedTs));
		log.trace("Going to execute {}", sql);

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				int rowsAffected = stmt.executeUpdate(sql);
				if (rowsAffected != 1) {
					complainFailedUpdate("impStart", rowsAffected, tenant, sql, stmt);
					refreshTenant(tenant, stmt);
					return false; // task not acquired, tenant state was re-read from DB
				}
			}
		} catch (SQLException e) { // re-throw changing class for code convenience
			throw new ExtractorException("updateImportStarted t="+tenant, e);
		} finally {
			DbConnectionPool.close(conn);
		}
		return true;
	}

	/**
	 * @param t
	 * @param lastExportedTs
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	int updateExportFinishedInt(Tenant t, long lastExportedTs) throws ExtractorException, SQLException
	{
		Connection conn = null;
		// The WHERE on the old last_exported_ts makes this a compare-and-set: if another worker
		// moved the timestamp since it was read, no row matches and 0 is returned. A new value of
		// 0 is stored as NULL, keeping the zero/NULL mapping used by the start query.
		String sql = "UPDATE tenant SET last_exported_ts=" + (lastExportedTs==0? "NULL" : Long.valueOf(lastExportedTs))
				+ ", export_in_progress=0, export_processing_ts=NULL WHERE id=" + t.partitionId
				+ " AND last_exported_ts" + (t.lastExportedTs!=0? "="+t.lastExportedTs : " IS NULL");
		log.trace("Going to execute {}", sql);
		log.trace("Tenant {}, lastexported {} / {}, where {} / {}", ()->t.domainId, ()->lastExportedTs, ()->zdtf(lastExportedTs), ()->t.lastExportedTs, ()->zdtf(t.lastExportedTs));

		int rowsAffected = 0;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsAffected = stmt.executeUpdate(sql);
				if (rowsAffected != 1) {
					complainFailedUpdate("expFin", rowsAffected, t, sql, stmt);
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}
		return rowsAffected;
	}

	/**
	 * 
	 * @param t
	 * @param lastImportedTs
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	int updateImportProgressInt(Tenant t, long lastImportedTs) throws ExtractorException, SQLException
	{
		int rowsAffected = 0;
		// Only import_processing_ts moves forward, which keeps the task from looking stalled to
		// purgeStalledTasks while last_imported_ts stays guarded as in the other updates.
		String sql = "UPDATE tenant SET import_processing_ts=" + lastImportedTs + " WHERE id=" + t.partitionId
				+ " AND last_imported_ts" + (t.lastImportedTs!=0? "="+t.lastImportedTs : " IS NULL");
		log.trace("Going to execute {}", sql);

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsAffected = stmt.executeUpdate(sql);

				if (rowsAffected != 1) {
					complainFailedUpdate("impProg", rowsAffected, t, sql, stmt);
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}
		return rowsAffected;
	}

	/**
	 * Sets Import Finished Code
	 * 
	 * @param t - tenant whose current last_imported_ts & last_import_ts are expected in DB
	 * @param lastImportedTs - new last_imported_ts value
	 * @param lastImportTs - new last_import_ts value
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	int updateImportFinishedInt(Tenant t, long lastImportedTs, long lastImportTs) throws ExtractorException, SQLException
	{
		int rowsAffected = 0;
		// Both old timestamps must still match for the finish to apply, and a new value of 0 is
		// written as NULL. The caller sees 0 affected rows when the tenant was changed by someone
		// else.
		String sql = "UPDATE tenant SET last_imported_ts=" + (lastImportedTs==0? "NULL" : Long.valueOf(lastImportedTs))
				+ ", last_import_ts=" + (lastImportTs==0? "NULL" : Long.valueOf(lastImportTs))
				+ ", import_in_progress=0, import_processing_ts=NULL WHERE id=" + t.partitionId
				+ " AND last_imported_ts" + (t.lastImportedTs!=0? "="+t.lastImportedTs : " IS NULL")
				+ " AND last_import_ts" + (t.lastImportTs!=0? "="+t.lastImportTs : " IS NULL");
		log.trace("Going to execute {}", sql);

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsAffected = stmt.executeUpdate(sql);
				if (rowsAffected != 1) {
					complainFailedUpdate("impFin", rowsAffected, t, sql, stmt);
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}
		return rowsAffected;
	}

	private static final String SQLT_CHECK_START = "UPDATE tenant SET check_processing_ts= %d, check_in_progress=1 WHERE id=%d AND check_in_progress=0 AND last_check_ts %s";

	/**
	 * Will update tenant in BillingDB and refresh state if check could not be started
	 * 
	 * @param tenant
	 * @param ts
	 * @throws ExtractorException
	 * @throws SQLException
	 * 
	 * @return number of rows affected
	 */
	int updateCheckStartedInt(Tenant tenant, long ts) throws ExtractorException, SQLException
	{
		String sql;
		int rowsAffected = 0;

		// Same compare-and-set pattern as the export start; unlike it, the affected row count is
		// returned rather than a boolean, and 1 means the check was acquired.
		sql = String.format(SQLT_CHECK_START, ts, tenant.partitionId, tenant.lastCheckTs!=0? "="+tenant.lastCheckTs : " IS NULL");
		log.trace("Going to execute {}", sql);

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsAffected = stmt.executeUpdate(sql);
				if (rowsAffected != 1) {
					complainFailedUpdate("chkStart", rowsAffected, tenant, sql, stmt);
					refreshTenant(tenant, stmt);
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}
		return rowsAffected;
	}

	/**
	 * CHECK FINISHED
	 * 
	 * Counterpart of updateCheckStartedInt(): stores last_check_ts and clears the in-progress flag
	 * 
	 * @param t
	 * @param lastCheckTs
	 * @return
	 * @throws ExtractorException
	 * @throws SQLException
	 */
	int updateCheckFinishedInt(Tenant t, long lastCheckTs) throws ExtractorException, SQLException
	{
		int rowsAffected = 0;
		// Counterpart of the check start: matches only while last_check_ts still holds the value
		// read at start; 0 is stored as NULL.
		String sql = "UPDATE tenant SET last_check_ts=" + ((lastCheckTs==0)? "NULL" : Long.valueOf(lastCheckTs))
				+ ", check_in_progress=0, check_processing_ts=NULL WHERE id=" + t.partitionId + " AND last_check_ts"
				+ (t.lastCheckTs!=0? "="+t.lastCheckTs : " IS NULL");
		log.trace("Going to execute {}", sql);

		Connection conn = null;
		try {
			conn = DbConnectionPool.getBillingConn();
			try (Statement stmt = conn.createStatement()) {
				rowsAffected = stmt.executeUpdate(sql);
				if (rowsAffected != 1) {
					complainFailedUpdate("chkFin", rowsAffected, t, sql, stmt);
				}
			}
		} finally {
			DbConnectionPool.close(conn);
		}
		return rowsAffected;
	}

	public void resetCheckStart() {

		long startTs = conf.getStartTS().toEpochMilli();
		long endTs = conf.getEndTS().toEpochMilli();

		log.info("start time = {} : {}", conf.getStartTS(), startTs);
		log.info("end time  = {} : {}", conf.getEndTS(), endTs);

		String updSql;
		String condition = SQL_ALWAYS;
		if (!conf.getPartitionIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getPartitionIds(), "t.id");
		} else if (!conf.getProviderIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getProviderIds(), "t.provider_id");
		} else if (!conf.getDomainHostIds().isEmpty()) {
			condition = getFilterForTenantList(conf.getDomainHostIds(), "t.domain_host_id");
		}

		// Sets last_check_ts to the configured start time for every tenant matched by the
		// configured filter; failures are logged and swallowed.
		updSql = "update tenant t set last_check_ts=" +startTs + " where " + condition;
		log.trace("execute update :{}", updSql);

		Connection lsbConn = null;
		try {
			lsbConn = DbConnectionPool.getBillingConn();
			try (Statement lsbStat = lsbConn.createStatement()) {
				lsbStat.executeUpdate(updSql);	
			}

			log.info("last_check reset successfully");

		} catch (SQLException | ExtractorException e) {
			log.fatal("failed to reset check: {}", e.toString());

			for (StackTraceElement s:e.getStackTrace()) {
				log.fatal(s);
			}
			return;

		} finally {
			DbConnectionPool.close(lsbConn);
		}
	}

	/** Logs an error and returns false if the offset cannot be obtained
	 * 
	 * @param conn
	 * @param t
	 * @return
	 */
	public boolean updateDataCenterLocation(Connection conn, Tenant t) {
		long offset = 0;
		try {
			offset = getOffset(conn);
		} catch (SQLException e) {
			log.error("updateDataCenterLocation {} failed: {}", t, e.getMessage());
			return false;
		}
		// Offset 1..10 becomes location 0..9; -1 set elsewhere means the location is not yet
		// known.
		t.location = (int)offset-1;
		log.trace("location for tenant {} is {}", t, t.location);

		return true;
	}

	/**
	 * reads Seconds_Behind_Master from the replication_test table
	 * 
	 * @param conn VCC connection
	 * @param tenant   NOT IN USE
	 * @return        delay, in seconds, 0 if not found or on error
	 */
	public long getReplicationDelaySecTest(Connection conn, Tenant tenant) {
		try (Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery("select Seconds_Behind_Master from replication_test")) {
				if (rs.next()) {
					return rs.getLong("Seconds_Behind_Master");
				}
			}
		} catch (SQLException e) {
			log.error("when obtaining replication delay", e);
		}
		return 0;
	}

	/**
	 * @param tenant   NOT IN USE
	 * @param vccCustomerConn customer DB connection
	 * @return        delay, in seconds, 0 if not found or on error
	 */
	public long getReplicationDelaySec(Connection vccCustomerConn, Tenant tenant) {
		try (Statement st = vccCustomerConn.createStatement()) {
			try (ResultSet rs = st.executeQuery("show slave status")) {
				if (rs.next()) {
					return rs.getLong("Seconds_Behind_Master");
				}
			}
		} catch (SQLException e) {
			log.error("when obtaining replication delay", e);
		}
		return 0;
	}

	private static ZoneId tzone = ConfigReader.getInstance().getTimeZone();

	public static String zdtf(long ts) {
		// Zero is shown as "-", matching the convention that 0 means no timestamp.
		if( ts == 0) {
			return "-";
		} else 
			return ConfigReader.DTF.withZone(tzone).format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), tzone));
	}

	private static int wbBatchSize = 50;
	private static final String WB_OUT_DIR = "writeback_status";
	
	public void dumpWritebackStatus(Map<Long, Tenant> tenants) {
		LocalDateTime startDt = LocalDateTime.now();
		String fntempl = ConfigReader.DTF_CONCISE.format(startDt);
		File directory = new File(WB_OUT_DIR);
		if( !directory.exists() ) {
			directory.mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(WB_OUT_DIR + File.separator + "wb_"+fntempl+".txt")) {
			try( PrintStream ps = new PrintStream(fos)) {

				String fieldsList = 
						"id, name, account_id, domain_id, provider_id, domain_host_id, host_fk, enabled, bill_day, account_num, domain_flags, partition_flags, account_flags, extents_flags, disabled_ts, writeback_enabled, staging_flags, import_processing_ts, last_imported_ts, import_in_progress, last_import_ts, external_import_ts";
				String insertEnd = 
						"\non duplicate key update external_import_ts = if(external_import_ts>values(`external_import_ts`), external_import_ts, values(`external_import_ts`))\n;";
				String insertBeg =  
						"insert into `tenant`  (" +fieldsList +") values \n";
				int count=0;
				StringBuilder sb = new StringBuilder();
				sb.append(insertBeg); // initial
				ps.println("# Starting unloading writeback ts information as of "+ startDt);
				for(Map.Entry<Long, Tenant> ent:tenants.entrySet()) {
					Tenant t = ent.getValue();
					if( t == null )
						continue;
					if( t.enabled ) {
						if (count>0) {
							sb.append(",\n");
						}
						appendWbValues(t, sb);
						count++;
					}

					// Every wbBatchSize enabled tenants the current insert statement is closed and
					// a new one begun; disabled tenants are not written but still reach this
					// check.
					if( count>=wbBatchSize ) {
						sb.append(insertEnd);
						ps.println(sb);
						sb = new StringBuilder();
						count=0;
						sb.append(insertBeg);
					}
				}
				// A trailing partial batch is written only when it holds at least one row, so no
				// empty insert is emitted.
				if( count > 0 ) {
					sb.append(insertEnd);
					ps.println(sb);
				}
				ps.println("# --- Finishing unloading writeback ts information");
			} 
		} catch (IOException ex) {
			log.error("When dumping Writeback timestamps", ex);
		}
	}

	/**
	 * @param t
	 * @param sb
	 */
	void appendWbValues(Tenant t, StringBuilder sb) {
		// Column order must follow fieldsList in dumpWritebackStatus exactly; host_fk is always
		// written as 1.
		sb.append('(')
		.append(t.partitionId)
		.append(',')
		.append(DbConnectionPool.quoteSQLString(t.name, 250))
		.append(",")
		.append(t.accountId)
		.append(',')
		.append(t.domainId)
		.append(",")
		.append(t.providerId)
		.append(",")
		.append(t.domainHostId)
		.append(",")
		.append(1)
		.append(",")
		.append(t.enabled?'1':'0')
		.append(",")
		.append(t.billDay)
		.append(",")
		.append("'")
		.append(t.accountNum)
		.append("', ")
		.append(t.domainFlags)
		.append(",")
		.append(t.partitionFlags)
		.append(",")
		.append(t.accountFlags)
		.append(",")
		.append(t.extentsFlags)
		.append(",");
		// zero timestamps of nullable columns are written as null
		if( t.disabledTs == 0 ) {
			sb.append("null")
			.append(",");
		} else sb.append(t.disabledTs)
		.append(",");
		sb.append(t.writebackEnabled)
		.append(",")
		.append(t.stagingTenantFlags)
		.append(",");
		if( t.importProcessingTs==0 ) {
			sb.append("null")
			.append(",");
		} else {
			sb.append(t.importProcessingTs)
			.append(",");
		}
		// lastImportedTs fills last_imported_ts, last_import_ts and external_import_ts alike; zero
		// is written as null in the two nullable columns.
		sb.append(t.lastImportedTs==0 ? "null" : String.valueOf(t.lastImportedTs))
		.append(",")
		.append(t.importInProgress? '1': '0')
		.append(",")
		.append(t.lastImportedTs==0 ? "null" : String.valueOf(t.lastImportedTs))
		.append(",")
		.append(t.lastImportedTs)
		.append(")");
	}

}
