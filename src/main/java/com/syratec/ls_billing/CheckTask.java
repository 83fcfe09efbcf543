/*
 * Compares one tenant's CDRs in the VCC database with the rows in the tenant's billing table for a
 * time window, and logs the result. runTask opens both connections and reads PSTN and then IVR
 * records for the window. It merges them, then queries billing rows once per record_id range of
 * the merged set. A matching count is logged at info; otherwise the records reported by
 * compareArray are logged as INSERT IGNORE statements. The finally block always closes both
 * connections and reports success or failure to the tenant manager, using a window end narrowed to
 * what was actually read.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * task for data check. read VCC CDR view and records from tenant records table
 *  for specified time period. Log all possible differences between this two sets.
 *
 */
public class CheckTask extends Task {

	/**
	 * Both connections are opened at the start of runTask, then closed and set back to null in its
	 * finally block, so the getters return null outside a run.
	 */
	private Connection vccCustomerConn;
	private Connection lsTenantConn;
	
	/**
	 * Epoch milliseconds; runTask overwrites endTimeMs with the end actually covered by the merged
	 * read.
	 */
	private long startTimeMs;
	private long endTimeMs;

	private ZoneId timeZoneId = null;
	
	
	/**
	 * Only way to build a task, since the constructor is private. status moves from created to
	 * started and finished inside runTask.
	 */
	public static CheckTask createTask(Tenant tenant, long startTimeMs, long endTimeMs) {
		CheckTask ct = new CheckTask(tenant, startTimeMs, endTimeMs);
		ct.status = "created";
		return ct; 
	}

	@Override
	public long getStartTimeMs() {
		return startTimeMs;
	}


	@Override
	public long getEndTimeMs() {
		return endTimeMs;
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
	 * Asks SHOW COLUMNS ... LIKE 'end_time' on the IVR CDR table; any returned row means the
	 * column exists. It uses the VCC connection, so it only works while runTask holds that
	 * connection open.
	 */
	public boolean checkIvrHasNewField() throws SQLException {
		String showColumnsSql = "show columns from `" + tenant.getCdrTableName("ivr") + "` like 'end_time'";
		try (Statement vccStmt = this.vccCustomerConn.createStatement();
			  ResultSet vccRs = vccStmt.executeQuery(showColumnsSql)) {
			
			return vccRs.next();
		}
	}
	
	
	/**
	 * Logger name is the class name plus the tenant partitionId, so each tenant's checks log under
	 * their own name.
	 */
	private CheckTask(Tenant t, long start, long endt) {
		super(t);
		this.startTimeMs = start;
		this.endTimeMs = endt;
		this.log = LogManager.getLogger(getClass().getSimpleName()+'.'+tenant.partitionId);
	}
	
	@Override
	public String toString() {
		return "Check: tenant: " + tenant.toString() +
			" period: [" + startTimeMs + ".." + endTimeMs  + "]";
	}

	/**
	 * Read from the CheckLimit setting. It caps each VCC query through LIMIT, and the billing
	 * query for each range allows three times this value.
	 */
	public static final int VCC_CDR_FETCH_MAX_RECORD_COUNT = ConfigReader.getInstance().getInt("CheckLimit", 1000, 100, 30000);
	public static final boolean OLD_CDR_COMPATIBILITY_MODE = true;
	/**
	 * Only a starting value; runTask replaces it by checking whether the IVR table has end_time.
	 */
	public boolean oldCdrCompatMode = OLD_CDR_COMPATIBILITY_MODE;
	/**
	 * Character threshold for one logged VALUES list; past it the current statement is logged and
	 * a new one begun.
	 */
	public static final int MAX_BATCH_SIZE = 200000;


	@Override
	public void runTask() throws Exception {
		runTask(null);
	}
	
	@Override
	public void runTask(Logger tasklogger) throws Exception {
		vccCustomerConn = null; 
		lsTenantConn = null;

		// A logger passed in replaces the per-tenant logger for the task object, not just for this
		// run.
		if (tasklogger != null)
			log = tasklogger;

		status = "started";

		boolean errorFlag = false;

		long looseEndTimeMs = 0;
		long batchEndTimeMs = 0;

		Statement stmt = null;
		Statement stmtLS = null;
		Statement writeStmt = null;
		// Track how far the run got, so a communication failure can be blamed on either the VCC or
		// the billing connection.
		boolean vccPartPassed = false;
		boolean lsPartPassed = false;
		

		timeZoneId = ConfigReader.getInstance().getTimeZone();
		log.trace("Timezone is : {}", timeZoneId);
		
		DateTimeFormatter dtfl = ConfigReader.DTF.withZone(timeZoneId);

		try {
			
			vccCustomerConn = tenantmanager.getCustomerConnection(tenant, false);
			this.customerDbKey = tenant.getPrimaryConnectionKey();
			lsTenantConn = tenantmanager.getBillingConnection(tenant);
			
			// Switches the VCC connection to the tenant database first, since the queries below
			// name carrier_groups and pd_campaign without a schema.
			ensureProperSchema();
			
			this.tenantmanager.getTmdb().updateDataCenterLocation(vccCustomerConn, tenant);
			

			String pstnGrCondition = getRangeClause("pstn.participant_fk", tenant.location);
			String ivrGrCondition = getRangeClause("ivr.session_fk", tenant.location);
			
			boolean targetTableExists = tenantmanager.getTmdb().checkBillingTablesExist(this.lsTenantConn, tenant, true, tenantmanager.getHostList());
			// ivr.end_time is used when the column exists; otherwise the end is start_time plus
			// duration.
			this.oldCdrCompatMode = ! this.checkIvrHasNewField(); 
			log.trace("ensured target table exists: {}", targetTableExists);
			log.trace("ensured source IVR table has end_time column: {}", ! this.oldCdrCompatMode);
			
			// dc_location is participant_fk div 10^18 when that is positive, else participant_fk
			// div 10^14; for 300000000000042 the first quotient is 0, giving 3.
			// billing_duration_ms is 60000 * amount / minute_rate, or 0 for a non-positive rate:
			// amount 0.5 at rate 0.25 gives 120000 ms.
			String pstnSql = "select \n" +
					"pstn.session_fk as session_id, \n" +
					"pstn.participant_fk as record_id, \n" +
					" if(pstn.participant_fk div 1000000000000000000 > 0, pstn.participant_fk div 1000000000000000000, pstn.participant_fk div 100000000000000) as dc_location, \n" +
					"participant.participant_type_fk as record_type, \n" + 
					"participant.campaign_fk as campaign_id, \n" + 
					"camp.name as campaign_name, \n" +
					"(camp.flags>>19) & (1+256+512) as campaign_type, \n" +   // 1+256+512 -- CAMP_TYPE_MASK
					"cg.carrier_fk as carrier_id, \n" +
					"pstn.carrier_group_fk as carrier_group_id, \n" +
					"0 as carrier_type, \n" +
					"cdr_call_type_fk as call_type, \n" +
					"pstn.ani, \n" +
					"pstn.dnis, \n" +
					"pstn.minute_rate, \n" +
					"pstn.amount, \n" +
					"pstn.location_fk as location, \n" +
					"pstn.bill_start_time as start_ms, \n" 
					+ "pstn.bill_end_time as end_ms, \n"
					+ "if( pstn.minute_rate>0, 60000 * pstn.amount / pstn.minute_rate,0) as billing_duration_ms \n"
					+ " from " + tenant.getCdrTableName("pstn") + " pstn " 
					+ " join " + tenant.getCdrTableName("participant") + " participant "
					+ "       on participant.id=pstn.participant_fk \n"
					+ "  left join carrier_groups cg on cg.id = pstn.carrier_group_fk \n"
					+ 	 "  left join pd_campaign camp on camp.id=participant.campaign_fk ";


			// Caller fields come from the session's initial PSTN leg through the pstnp join, and
			// call_type falls back to the session value when no PSTN row matches. The query ends
			// in a WHERE so that period and range conditions can be appended with AND.
			String ivrSql = "select \n"
					+ " ivr.session_fk as session_id,\n"
					+ " ivr.participant_fk as record_id,\n" 
					+ " if(ivr.participant_fk div 1000000000000000000 > 0, ivr.participant_fk div 1000000000000000000, ivr.participant_fk div 100000000000000) as dc_location, \n" 
					+ "   participant.participant_type_fk as record_type,\n"	
					+ "   participant.campaign_fk as campaign_id,\n"
					+ "   camp.name as campaign_name,\n"
					+ "   (camp.flags>>19) & (1+256+512) as campaign_type, \n" 
					+ "   0 as carrier_id, \n"
					+ "   pstn.carrier_group_fk as carrier_group_id, \n"
					+ "   0 as carrier_type, \n"
					+ "   coalesce(pstn.cdr_call_type_fk, session.cdr_call_type_fk) as call_type, \n"
					+ "   pstn.ani as ani, \n"
					+ "   pstn.dnis as dnis, \n"
					+ "   ivr.minute_rate, \n"
					+ "   ivr.amount, \n"
					+ "   pstn.location_fk as location, \n"
					+ "   ivr.start_time as start_ms,\n"
					+ "   " + ( this.oldCdrCompatMode ? "ivr.start_time+ivr.duration" : "ivr.end_time" )  + " as end_ms,\n"
					+ "   if( ivr.minute_rate>0, 60000 * ivr.amount / ivr.minute_rate,0) as billing_duration_ms \n "
					+ "from " + tenant.getCdrTableName("ivr") + " ivr \n" 
					+ "  join " + tenant.getCdrTableName("session") + " session "
					+ "       on session.id=ivr.session_fk \n" 
					+ "  join " + tenant.getCdrTableName("participant") + " participant "
					+ "       on participant.id=ivr.participant_fk \n"  
					+ "  left join " + tenant.getCdrTableName("participant") + " pstnp ON pstnp.session_fk = participant.session_fk AND pstnp.is_initial = 1 \n"
					+ "  left join " + tenant.getCdrTableName("pstn") + " pstn ON pstnp.id = pstn.participant_fk \n"
					+ "  left join pd_campaign camp on camp.id=participant.campaign_fk \n"
					+ " where (((participant.flags & (1 << 38)) != 0)) " ;
			
			long readStart = System.currentTimeMillis();
			stmt = vccCustomerConn.createStatement();
			
			// The PSTN window is half-open on bill_end_time, [startTimeMs, endTimeMs), and is
			// ordered by end time, so LIMIT keeps the earliest records when more exist than the
			// cap.
			String pstnSqlFull = pstnSql + " WHERE pstn.bill_end_time >= " + startTimeMs 
					+ "\n AND pstn.bill_end_time < " + endTimeMs
					+ "\n AND " + pstnGrCondition
					+ "\n ORDER BY pstn.bill_end_time \n LIMIT " + VCC_CDR_FETCH_MAX_RECORD_COUNT;
			
			log.trace(  pstnSqlFull );
			ResultSet rs = stmt.executeQuery(pstnSqlFull);
			long readFinishPstn = System.currentTimeMillis(); 
			
			RecordsChunk rchPstn = new RecordsChunk();
			int recordsRead = rchPstn.readFromRs(rs, VCC_CDR_FETCH_MAX_RECORD_COUNT);
			
			long factEndTs = 0;
			log.trace("Records read from PSTN: {} in {} ms.", recordsRead, (readFinishPstn-readStart));
			stats.rowsRead += recordsRead;
			rs.close();
			
			if (rchPstn.size() > 0 ) {
				factEndTs = rchPstn.getEffectiveTs(); 
			}
			// without PSTN records the IVR window starts from the period start
			if (factEndTs < this.startTimeMs)
				factEndTs = this.startTimeMs;
			// IVR rows are read up to the PSTN end plus the export delay, so IVR records ending
			// shortly after the last PSTN record still count.
			looseEndTimeMs = factEndTs + TenantManager.BILLING_EXPORT_REALTIME_DELAY_MILLIS;
						
			String ivrPeriodCondition;
			String ivrOrderBy;
			if (this.oldCdrCompatMode) {
				// Without end_time the end is start_time+duration. start_time is also bounded from
				// two hours (7200000 ms) before startTimeMs: a start of 10000000 admits start_time
				// from 2800000.
				ivrPeriodCondition = 
						"ivr.start_time >= " + (startTimeMs - 1000*60*60*2) + "\n"
						+ " AND ivr.start_time < " + looseEndTimeMs  + "\n"
						+ " AND ivr.start_time+ivr.duration >= " + startTimeMs + "\n"
						+ " and ivr.start_time+ivr.duration < " + looseEndTimeMs;
				ivrOrderBy = "\n ORDER BY ivr.start_time + ivr.duration";
			} else {
				ivrPeriodCondition =
						"ivr.end_time >= " + startTimeMs
						+ " AND ivr.end_time < " + looseEndTimeMs;
				ivrOrderBy = "\n ORDER BY ivr.end_time";
			}
			
			String ivrSqlFull = ivrSql + " AND " + ivrPeriodCondition  + "\n"
							+ " AND " + ivrGrCondition  
							+ ivrOrderBy
							+ "\n LIMIT " + VCC_CDR_FETCH_MAX_RECORD_COUNT;
			log.trace( ivrSqlFull );
			rs = stmt.executeQuery(ivrSqlFull);
			
			long readFinishIvr = System.currentTimeMillis();
			RecordsChunk rchIvr = new RecordsChunk();
			recordsRead = rchIvr.readFromRs(rs, VCC_CDR_FETCH_MAX_RECORD_COUNT);
			if ( recordsRead > 0 ) {
				log.debug("Records read from IVR: {} in {} ms", recordsRead, readFinishIvr-readFinishPstn);
				// Records of another type are only logged, not removed from the chunk.
				if ( !rchIvr.ensureAllRecordsOfType(4) )
					log.error("Found non type4 records in IVR table read result!");

			}
			else {
				log.trace("Records read from IVR: {} in {} ms", recordsRead, readFinishIvr-readFinishPstn);
				
			}
			stats.rowsRead += recordsRead;
			rs.close();
			vccPartPassed = true;

			long readDuration = (System.currentTimeMillis() - readStart);
			stats.readDuration += readDuration;

			RecordsChunk merged = RecordsChunk.merge(rchPstn, rchIvr, log);
			
			// The merged chunk's effective time becomes the new window end, while 0 keeps the
			// original. This value is also what the manager receives on success.
			batchEndTimeMs = merged.getEffectiveTs();
			log.trace("batchEndTimeMs : {}", batchEndTimeMs);	
			
			if (batchEndTimeMs == 0)
				batchEndTimeMs = endTimeMs;
			endTimeMs = batchEndTimeMs;
			log.trace("endTimeMs : {}", endTimeMs);
			
			// One [min, max] record_id pair per key. An empty merge issues no billing query, and
			// the LS count is 0.
			Map<Integer, long[]> minimax = merged.getMiniMaxi();
			int ranges = minimax.keySet().size();
			
			if (log.isTraceEnabled()) {
				for (  Map.Entry<Integer, long[]> i  : minimax.entrySet() ) {
					long[] mm = i.getValue();
					log.trace("minimax[ {} ]= [ {}, {} ];", i.getKey(), mm[0], mm[1]);
				}
				if (ranges == 0)
					log.trace("minimax not calculated;");
			}	
			
			stmtLS = lsTenantConn.createStatement(); 
	
			ArrayList <ImportCdrRecord> res = new ArrayList<ImportCdrRecord>();
			
			String compareSql;

			String tableName = tenant.getTenantTableName();
			for (long[] mm : minimax.values()) {	
				int checkVersion = 1;
				// Unlike the VCC side, this end_ms bound is inclusive and uses the possibly
				// narrowed endTimeMs.
				compareSql = "SELECT " + ImportCdrRecord.getTenantFieldList(checkVersion) + " FROM " 
						+ tableName + " WHERE record_id >= " 
						+ mm[0] + " and record_id <= " + mm[1] 
						+ " AND end_ms >= " + startTimeMs 
						+ " AND end_ms <= " + endTimeMs + " LIMIT " + (3 * VCC_CDR_FETCH_MAX_RECORD_COUNT) ; 
				
				log.trace("Going to execute {}", compareSql);
				try ( ResultSet rs2 = stmtLS.executeQuery(compareSql)) {			
					while (rs2.next()) {
						ImportCdrRecord rec = new ImportCdrRecord();
						rec.readFromResultSet(rs2, checkVersion);
						res.add(rec);
						stats.rowsRead++;
					}
				}
			}
			lsPartPassed = true;
			log.debug("Records found in billing db: {}", res.size());

			int vcc = merged.size();
			int ls = res.size();
            
			String outRes = "tenant " + tenant.partitionId + " VCC: " + vcc + "; LS: " + ls + "; startTimeMs : " + dtfl.format(Instant.ofEpochMilli(startTimeMs))
					+ " ; end_ms : " +dtfl.format(Instant.ofEpochMilli( endTimeMs)) + " : " + merged.compare(res);
			// Only counts decide the log level; the merged.compare text appears either way.
			if (vcc == ls) {	
				log.info("# " + outRes);
			} 
			else 
			{
				String tenantFieldList = CdrRecord.getInsertFieldList();
				
				// build list of differences
				List <CdrRecord> diff = merged.compareArray(res);
				long writeTs = System.currentTimeMillis();
				log.error("# " + outRes);
				StringBuilder sb = new StringBuilder();
				boolean sbStart = true;
				for (CdrRecord cdr : diff) {
					if (!sbStart)
						sb.append(',');
					sb.append(CdrRecord.getInsertValue(cdr, writeTs));
					sbStart = false;
					// A chunk is logged once it passes MAX_BATCH_SIZE characters, preceded by a
					// SELECT line. Resetting sbStart makes the next tuple start without a comma.
					if ( sb.length() > MAX_BATCH_SIZE ) { 
						log.error("SELECT 'insering records into {}' as padding_message;", tableName);
						log.error("INSERT IGNORE INTO {} ({}) VALUES {};", tableName, tenantFieldList, sb.toString());
						sbStart=true;
						sb = new StringBuilder();
					}
				}
				// Flushes the remainder. It is skipped when diff is empty or when the last record
				// triggered a flush.
				if (!sbStart) {
					log.error("INSERT IGNORE INTO {} ({}) VALUES {};", tableName, tenantFieldList, sb.toString());
				}			
			}
			long duration = (System.currentTimeMillis() - readStart);
			stats.executionTime += duration;

			status = "finished";
		} catch (SQLException e) {
			// 08S01 is the standard SQLState for a communication link failure, and only then is
			// the suspect connection closed as broken and the task ended without throwing. Other
			// SQL errors are rethrown without incrementing stats.errorCount.
			if ("08S01".equals(e.getSQLState()))
			{
				log.error("# Communication exception: Check task {} is failed: {}", this.tenant, e);
				log.error("# SQLState: {}", e.getSQLState());
				log.error("# ErrorCode: {}", e.getErrorCode());

				for (StackTraceElement s : e.getStackTrace()) {
					log.error("#   " + s.toString());
				}

				// Before the VCC read completes the VCC connection is blamed; after it but before
				// the billing read, the LS one.
				if (!vccPartPassed) {
					log.error("# Closing VCC connection by error");
					DbConnectionPool.closeError(vccCustomerConn);
				} else if (!lsPartPassed) {
					log.error("# Closing LS connection by error");
					DbConnectionPool.closeError(lsTenantConn);
				} else {
					log.error("# Don't know which connection gave an error");
				}

				errorFlag = true;
				stats.errorCount++;
				return;
			} else {
				errorFlag = true;
				throw e;
			}
		} catch (Exception e) {
			// The SQLException rethrown above does not reach this handler.
			log.error("# Check task {} is failed: {}", this.tenant, e);
			log.error(e);
			errorFlag = true;
			stats.errorCount++;
			return;
		} finally {
			DbConnectionPool.close(stmt);
			DbConnectionPool.close(stmtLS);
			DbConnectionPool.close(writeStmt);

			// Runs even after closeError above. The references are then cleared, so the getters
			// return null.
			DbConnectionPool.close(vccCustomerConn);
			DbConnectionPool.close(lsTenantConn);			
			vccCustomerConn = null;
			this.customerDbKey = "";
			lsTenantConn = null;
			// On success the manager gets the possibly narrowed endTimeMs. On failure it gets
			// startTimeMs-1, for example 5000 gives 4999, or 0 when startTimeMs is 0.
			tenantmanager.checkTaskFinished(this, !errorFlag, (!errorFlag ? endTimeMs : (startTimeMs>0 ? startTimeMs-1 : startTimeMs) ));
		}
	}


	/**
	 * Switches the catalog only when the connection's current catalog differs from the tenant
	 * dbName.
	 */
	private void ensureProperSchema() throws SQLException {
		if ( ! tenant.dbName.equals(vccCustomerConn.getCatalog()) ) {
			vccCustomerConn.setCatalog(tenant.dbName);
		}
	}


	public String getStatus() {
		return status;
	}

}
