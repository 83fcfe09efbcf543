/*
 * Writes billing results rated in the tenant's LS billing table back into the VCC customer
 * database, one chunk at a time. runTask opens both connections and checks which tables and
 * columns exist to choose importVersion. Version 1 updates the pstn and ivr CDR tables row by row,
 * and version 2 upserts into the VCC billing table with multi-row inserts. It then loops: it reads
 * pending rows with readProcessedRecordsForWriteBack, writes them to VCC, and stamps them with
 * updateDataWrittenTimestamp. The read and write methods depend on importVersion, which runTask
 * sets before the loop. At the end it reports a timestamp to the tenant manager and closes both
 * connections.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class ImportTask extends Task {
	
	private Connection vccCustomerConn;
	private Connection lsTenantConn;
	private boolean simulationMode;
	private long leftmostTimestamp;		// this is a left boundary for read-from-DB queries - read only records with start_ms >= leftmostTimestamp
	/**
	 * Both flags start true; runTask overwrites them from the table checks, and toLogString
	 * reports them.
	 */
	private boolean vccTblExist = true;
	private boolean lsColExist = true;
	private long sleepInterval = 0;

	public void setSleepInterval(long interval) {
		this.sleepInterval = interval;
	}

	/**
	 * Stays -1 when the LS billing tables are missing; runTask then skips the loop, so neither
	 * write branch runs.
	 */
	private int importVersion = -1;
	public static final String BILLING_FIELDS = "`participant_fk`, `bill_time`, `minute_rate`, `amount`, `location_fk`";

	/**
	 * Besides capping each read, this size is how runTask detects the end of the backlog: a read
	 * that returns fewer rows ends the loop.
	 */
	public static final int IMPORT_RECORDS_CHUNK_SIZE = ConfigReader.getInstance().getInt("ImportLimit", 10000, 10, 50000);

	// maximum number of rows in one multi-row insert statement
	public static final int IMPORT_INSERT_MAX_SIZE = 1000;
	/**
	 * Used twice in insertVCCRecords: once in the version 1 duration formula and again on every
	 * duration written to bill_time.
	 */
	public static final int DURATION_MULTIPLIER = 1000;
	public static final int VCC_IMPORT_MAX_RECORD_COUNT = 100;
	public static final String BILLING_SUFFIX = "billing";

	public static final String TABLE_NOT_EXIST = "42S02"; // used to test the absence of the billing table

	public static final String GOING_EX = "Going to execute {}";

	/**
	 * The timestamp becomes a start_ms lower bound in both read queries, but only when it is
	 * positive.
	 */
	public static ImportTask createTask(Tenant tenant, boolean simulationMode, long leftmostTimestamp) {
		ImportTask it = new ImportTask(tenant, simulationMode);
		it.status = "created";
		it.leftmostTimestamp = leftmostTimestamp;
		return it;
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

	private ImportTask(Tenant t, boolean simulationMode) {
		super(t);
		this.simulationMode = simulationMode;
		// Adding the partition id to the logger name keeps each tenant partition's log lines
		// separate.
		log = LogManager.getLogger(getClass().getSimpleName() + "." + tenant.partitionId);
	}

	public String toString() {
		return "Import: [" + TenantManagerDB.zdtf(leftmostTimestamp) + "] tenant: " + tenant.toString() + " from: [" + leftmostTimestamp + "]";
	}

	public String toLogString() {
		return "Import: [" + TenantManagerDB.zdtf(leftmostTimestamp) + "] tenant: " + tenant.toString() + " from: [" + leftmostTimestamp +
				"], vccBillingEx: " + vccTblExist + ", lsColEx: " + lsColExist;
	}






	/**
	 * Connections are always closed and importTaskFinished is always called, even on failure; a
	 * SQLException is logged and reported as a failed run rather than rethrown, while an
	 * ExtractorException is reported as a failed run and still propagates.
	 */
	public void runTask() throws SQLException, ExtractorException {
		// Cleared at the start so that a failure before the connections open leaves null here, not
		// connections from an earlier run.
		vccCustomerConn = null;
		lsTenantConn = null;
		status = "started";
		boolean errorFlag = false;
		// Stays 0 unless a full chunk was imported or the fallback query at the end finds a row;
		// importTaskFinished receives it either way.
		long lastImportedTs = 0;
		String tenantTableName = tenant.getTenantTableName();

		try {
			this.customerDbKey = tenant.getPrimaryConnectionKey();
			vccCustomerConn = tenantmanager.getCustomerConnection(tenant, false);
			lsTenantConn = tenantmanager.getBillingConnection(tenant);

			// let's check if the table we're about to import from, exists at all!
			if (tenantmanager.getTmdb().checkBillingTablesExist(lsTenantConn, tenant, false, tenantmanager.getHostList())) {

				// Version 2 needs both the VCC billing table and the LS ls_duration column. A VCC
				// table without that column aborts the run, and a missing VCC table selects
				// version 1 whatever the column state.
				vccTblExist = tenantmanager.getTmdb()
						.checkVccBillingTableExist(vccCustomerConn, tenant, tenantmanager.getHostList());
				lsColExist = tenantmanager.getTmdb().checkLsHasDurationColumn(lsTenantConn, tenant);

				if (vccTblExist) {
					if (!lsColExist) {
						log.error("Tenant LS table does not have new 'ls_duration' col for {}, gonna curse and stop", tenantTableName);
						throw new ExtractorException("Inconsistent table state between VCC and LS");
					} else {
						// both tables exist
						importVersion = 2;

					}
				} else {
					log.debug("Tenant VCC billing table does not exist for {}, we'll use old import technique", tenantTableName);
					// we SURVIVE without knowing duration, so let's pay attention only to absence of this column
					if (lsColExist) {
						log.debug("Tenant LS table has new 'ls_duration' col for {}, we ignore it", tenantTableName);
					} else {
						log.error("Tenant LS table does not have new 'ls_duration' col for {}, use short column list", tenantTableName);
					}
					importVersion = 1;
				}
				long startTime = System.currentTimeMillis();
				// At most 100 chunks per run; with 10000-row chunks that is 1,000,000 rows, and
				// later runs pick up the rest.
				for (int i = 0; i<100; i++) {
					long readStart = System.currentTimeMillis();
					List<ImportCdrRecord> chunk;
					try (Statement billingStmt = lsTenantConn.createStatement()) {
						chunk = readProcessedRecordsForWriteBack(billingStmt, IMPORT_RECORDS_CHUNK_SIZE);
					}
					int chunkSize = chunk.size();
					long readDuration = (System.currentTimeMillis() - readStart);
					stats.readDuration += readDuration;
					stats.rowsRead += chunkSize;
					log.trace("Import: read {} records. Updating VCC.", chunkSize);
					long writeStart = System.currentTimeMillis();
					if (importVersion == 1) {
						updateVCCRecords(chunk);
					} else if (importVersion == 2) {
						// A false result, meaning the VCC table vanished, becomes an exception
						// before data_write_ms is stamped, so the chunk stays pending for the next
						// run.
						boolean passed = insertVCCRecords(chunk);
						if (!passed)
							throw new ExtractorException("error in new-style import");
					}

					long writeDuration = (System.currentTimeMillis() - writeStart);
					stats.writeDuration += writeDuration;
					stats.rowsWritten += chunkSize;
					log.trace("Import: updating import timestamp for imported records");
					// Marking rows with data_write_ms takes them out of the next read, which
					// filters on data_write_ms IS NULL; the write to VCC must come first so a
					// failed write leaves them pending. Simulation mode writes no rated values, so
					// its rows stay pending for a real import.
					if (!simulationMode) {
						try (Statement billingStmt = lsTenantConn.createStatement()) {
							updateDataWrittenTimestamp(billingStmt, chunk);
						}
					}
					// Only the first chunk's size goes into the tenant's import statistics.
					if (i==0) {
						tenant.importStats.addStat(chunkSize);
					}

					// A short chunk means the backlog is drained; the loop exits before
					// lastImportedTs and the progress report are updated for that chunk. In
					// simulation mode the next read would return the same pending rows.
					if (chunkSize < IMPORT_RECORDS_CHUNK_SIZE || simulationMode) {
						break;	
					}
					// Keeps the largest endMs among fully read chunks; rows of the final short
					// chunk never reach this point.
					for (ImportCdrRecord item : chunk) {
						if (lastImportedTs < item.endMs) 
							lastImportedTs = item.endMs;
					}
					tenantmanager.importTaskProgress(this, System.currentTimeMillis());
					log.trace("Import: repeating for next chunk");
				}
				// When no full chunk ran, falls back to the end_ms of some row that is not yet
				// rated, minus one; for example, end_ms 5000 is reported as 4999. If no such row
				// exists, the value stays 0.
				if (lastImportedTs == 0 ) {
					try (Statement billingStmt = lsTenantConn.createStatement()) {
						lastImportedTs = readSomeUnprocessedRecordTimestamp(billingStmt);
					}
					if (lastImportedTs > 0)
						lastImportedTs--;
				}
				long duration = System.currentTimeMillis() - startTime;
				stats.executionTime += duration;
			} else {
				log.error("Tenant cdr table does not exist in this DC: {}, will skip import", tenantTableName);
			}   	    		
			status = "finished";
		} catch (SQLException e) {
			// The SQLException is only logged here; the finally block reports the failure to the
			// tenant manager.
			log.error("Import task " + tenant.toString() + " is failed: " + e.getMessage(), e);
			errorFlag = true;
		} catch (ExtractorException e) {
			errorFlag = true;
			throw e;
		} finally {
			DbConnectionPool.close(vccCustomerConn);
			DbConnectionPool.close(lsTenantConn);
			// Called after both connections are closed, with success false for either exception
			// type.
			tenantmanager.importTaskFinished(this, !errorFlag, lastImportedTs);
			vccCustomerConn = null;
			customerDbKey = "";
			lsTenantConn = null;
		}
	}

	public String getStatus() {
		return status;
	}

	// got new records for billing and time to update records in VCC
	public List<ImportCdrRecord> readProcessedRecordsForWriteBack(Statement stmt, int limit) 
			throws SQLException {
		List<ImportCdrRecord> res = new ArrayList<>();

		String tableName = tenant.getTenantTableName();
		// Selects rows that LS has rated (ls_id > 0) but that are not yet written back. There is
		// no ORDER BY, so the database chooses which rows come first when more than limit are
		// pending.
		String sCondition = " ls_id > 0 AND data_write_ms IS NULL ";
		if (leftmostTimestamp > 0 )
			sCondition += " AND start_ms >= " + leftmostTimestamp;

		// A nonzero setting forces the configured index, or idx_start_ms when the name is empty,
		// and keeps an unforced query ready as a fallback.
		int indexForced = ConfigReader.getInstance().getWritebackForceIndex();
		String indexName = ConfigReader.getInstance().getWritebackIndexName();

		String sqlSelectClause = "SELECT " + ImportCdrRecord.getTenantFieldList(importVersion) + " FROM " + tableName;
		String sqlWhereClause  = " WHERE "+sCondition+" LIMIT "+limit;

		String firstSql  = null;
		String fallbackSql = null;
		if(indexForced == 0) {
			// no chosen index - just so execute query allowing algorithm to decide
			firstSql = sqlSelectClause + sqlWhereClause;
		} else {
			if(StringUtils.isEmpty(indexName)) indexName = "idx_start_ms";
			firstSql = sqlSelectClause + " force index("+indexName+") " + sqlWhereClause;
			fallbackSql = sqlSelectClause + sqlWhereClause;
		}

		log.trace(GOING_EX, firstSql);
		try (	ResultSet rs = stmt.executeQuery(firstSql);) {
			while (rs.next()) {
				ImportCdrRecord rec = new ImportCdrRecord();
				rec.readFromResultSet(rs, importVersion);
				res.add(rec);
			}	
		} catch(SQLException se) {
			// Without a forced index there is no alternative query, so every error propagates to
			// runTask.
			if(fallbackSql == null) {
				// this is was default behaviour, nothing forces us to make exceptions
				throw se;
			} else {
				// if the forced index is missing, retry the query without it
				if(se.getSQLState().equals("42000") && se.getErrorCode() == 1176) { // [1176] Key doesn't exist in table
					log.warn("fallback - relaunching without indexes",se);
	
					log.trace(GOING_EX, fallbackSql);
					try (	ResultSet rsFb = stmt.executeQuery(fallbackSql);) {
						while (rsFb.next()) {
							ImportCdrRecord rec = new ImportCdrRecord();
							rec.readFromResultSet(rsFb, importVersion);
							res.add(rec);
						}	
					} 
				} else {
					throw se;
				}
			}
		}
		log.debug("Records found for import: {}", res.size());
		return res;
	}

	/**
	 * Returns the end_ms of any one row that LS has not rated yet (ls_id IS NULL), or 0 when there
	 * is none; LIMIT 1 without ordering means any such row may be chosen.
	 */
	public long readSomeUnprocessedRecordTimestamp(Statement stmt) 
	throws SQLException {
		String tableName = tenant.getTenantTableName();
		String sCondition = " ls_id IS NULL ";
		if (leftmostTimestamp > 0 )
			sCondition += " AND start_ms >= " + leftmostTimestamp;

		String sql = "SELECT `end_ms` FROM " + tableName + " WHERE " + sCondition+" LIMIT 1";
		log.trace(GOING_EX, sql);
		long res = 0;
		try (ResultSet rs = stmt.executeQuery(sql)) {
			if (rs.next()) {
				res = rs.getLong(1);
			}
		}

		return res;
	}


	public void updateDataWrittenTimestamp(Statement stmt, List<ImportCdrRecord> list) 
			throws SQLException {
		// Returning here avoids building an empty "IN ()" list, which is not valid SQL.
		if (list.isEmpty())
			return;


		StringBuilder buf = new StringBuilder();
		buf.append("(");

		for (ImportCdrRecord rec : list) {
			// A comma goes before every id except the first; for example, ids 7 and 9 give
			// "(7,9)".
			if (buf.length() > 1)
				buf.append(",");
			buf.append(rec.recordId);
		}

		buf.append(")");

		String tableName = tenant.getTenantTableName();
		// Every row in the chunk gets the same timestamp.
		long ts = System.currentTimeMillis();
		String sql = "UPDATE " + tableName + " SET data_write_ms=" +
				ts + " WHERE record_id IN " + buf.toString();

		log.trace(GOING_EX, sql);
		stmt.executeUpdate(sql);
	}

	/**
	 * Version 1 write-back: recordId is matched against participant_fk. Type 1 rows go to the pstn
	 * CDR table, type 4 rows to the ivr table, and other types are neither written nor counted.
	 */
	public void updateVCCRecords(List<ImportCdrRecord> list) throws SQLException {
		if (list.isEmpty())
			return;

		int updatedCount = 0;
		int equalCount = 0;
		log.debug("Updating CDR records in VCC");
		String updPstnSql = "UPDATE " + tenant.getCdrTableName("pstn") + 
				" SET minute_rate = ?, amount = ? WHERE participant_fk = ?";
		String updIvrSql = "UPDATE " + tenant.getCdrTableName("ivr") + 
				" SET minute_rate = ?, amount = ? WHERE participant_fk = ?";

		try (PreparedStatement pstnStmt = vccCustomerConn.prepareStatement(updPstnSql);
				PreparedStatement ivrStmt = vccCustomerConn.prepareStatement(updIvrSql);) {
			for (ImportCdrRecord rec : list) {
				// Writes only when a value really changed. For example, amount 1.2000 against
				// 1.2005 differs by 0.0005, under the 0.001 threshold, so the row is skipped if
				// the rates also match. Simulation mode writes every row, but with the record's
				// existing values.
				if (Math.abs(rec.amount - rec.lsPostAmount) > 0.001 || 
						Math.abs(rec.minuteRate - rec.lsPostMinuteRate) > 0.000001
						|| simulationMode) {
					if (rec.recordType == 1) {
						if (simulationMode) {
							pstnStmt.setDouble(1, rec.minuteRate);
							pstnStmt.setDouble(2, rec.amount);
						} else {
							pstnStmt.setDouble(1, rec.lsPostMinuteRate);
							pstnStmt.setDouble(2, rec.lsPostAmount);
						}
						pstnStmt.setLong(3, rec.recordId);
						pstnStmt.executeUpdate();
						updatedCount++;
					} else if (rec.recordType == 4) {
						if (simulationMode) {
							ivrStmt.setDouble(1, rec.minuteRate);
							ivrStmt.setDouble(2, rec.amount);
						} else {
							ivrStmt.setDouble(1, rec.lsPostMinuteRate);
							ivrStmt.setDouble(2, rec.lsPostAmount);
						}
						ivrStmt.setLong(3, rec.recordId);
						ivrStmt.executeUpdate();
						updatedCount++;
					}
				} else {
					equalCount++;
				}
			}
		}

		log.debug("VCC records updated: {}, skipped since there is no change: {}", 
				updatedCount, equalCount);
	}



	public boolean insertVCCRecords(List<ImportCdrRecord> list) throws SQLException {
		// a missing target table yields false so the import can be retried later
		boolean result = true;
		if (list.isEmpty())
			return result;

		int insertedCount = 0;
		int insertBatchSize = 0;

		log.debug("Inserting CDR records into VCC (new version)");
		String vccBillTableName = tenant.getCdrTableName(BILLING_SUFFIX);

		// now insert everything to the VCC proper
		try (Statement vccStmt = vccCustomerConn.createStatement();) {
			// rows are collected and sent to VCC in batches
			StringBuilder sbInsert = new StringBuilder();
			boolean needComma = false;

			long duration = 0;
			// Simulation counts the rows as inserted but builds no SQL, so insertBatchSize stays 0
			// and the tail flush is skipped.
			if (simulationMode) {
				log.debug("Simulation mode is ON, this Import task does nothing");
				insertedCount += list.size();
			} else {
				for (ImportCdrRecord rec : list) {
					if( needComma ) {sbInsert.append(',');}else{needComma = true;}

					if(importVersion == 1) {
						// In version 1, duration is derived as rate × amount × 1000 × 60; for
						// example, rate 0.5 and amount 2 give 60000, which is written as 60000000.
						// runTask only calls this method for version 2, which uses lsDuration.
						duration = (long) (rec.lsPostMinuteRate * rec.lsPostAmount * DURATION_MULTIPLIER * 60 );
					}else{
						duration = rec.lsDuration;
					}
					// The tuple order must match BILLING_FIELDS: recordId fills participant_fk,
					// followed by bill_time, minute_rate, amount and location_fk.
					sbInsert.append('(').append(rec.recordId).append(',')
							.append(duration*DURATION_MULTIPLIER).append(',')
							.append(rec.lsPostMinuteRate).append(",")
							.append(rec.lsPostAmount).append(',')
							.append(rec.lsLocation).append(')');
					insertedCount++;
					// Sends a statement every 1000 rows; 2500 rows go out as two full statements
					// here and a 500-row tail after the loop.
					if( ++insertBatchSize >= IMPORT_INSERT_MAX_SIZE) {
						// With ON DUPLICATE KEY UPDATE, re-importing a participant that already
						// has a billing row overwrites its values instead of failing.
						String insertBuffer =  "insert into `" + vccBillTableName + "` \n (" + BILLING_FIELDS + ") \n values " + sbInsert.toString()
						+"\n on duplicate key update bill_time=values(`bill_time`), minute_rate=values(`minute_rate`), amount=values(`amount`), location_fk=values(`location_fk`) ";
						log.trace("Import new (version {}) : {}", importVersion, insertBuffer);
						vccStmt.executeUpdate( insertBuffer );
						// just start with the new query
						sbInsert =new StringBuilder();
						insertBatchSize = 0;
						needComma = false;
					}
					// This only adds line breaks to the SQL text; right after a flush,
					// insertBatchSize is 0, so the new buffer starts with a newline.
					if( insertBatchSize%7==0) sbInsert.append('\n');
				}}

			if(insertBatchSize > 0){
				// last tail, usually un-full chunk
				String insertBuffer =  "insert into `" + vccBillTableName + "` \n (" + BILLING_FIELDS + ") \n values " + sbInsert.toString()
				+"\n on duplicate key update bill_time=values(`bill_time`), minute_rate=values(`minute_rate`), amount=values(`amount`), location_fk=values(`location_fk`) ";
				log.trace("Import new (version {}) : {}", importVersion, insertBuffer);
				vccStmt.executeUpdate( insertBuffer );
			}

		}catch(SQLException e) {
			// Only a missing table (SQLState 42S02) is turned into a false result; every other
			// error is logged and rethrown.
			if(TABLE_NOT_EXIST.equals(e.getSQLState())){
				log.error("Target (VCC) table existed but disappeared. Import will be resumed a bit later", e);
				return false;
			} else {
				log.error("In new-style Import task, SQLSTATE {}, errorCode {}, err {}",e.getSQLState(), e.getErrorCode(), e);
				log.error("Caused by ", e.getCause());
				throw e;				
			}
		}

		log.debug("VCC records inserted: {} {}", insertedCount, simulationMode?"(simulation!)":"");
		
		return result;
	}

} // end of ImportTask class
