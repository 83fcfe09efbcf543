/*
 * Mirrors the dnis table from the main database into the billing database and records each insert,
 * update and delete it applies in dnis_history. checkTables creates the dnis, dnis_history and
 * shared_obj tables in the billing database when they are missing, and adds two later columns to
 * an existing dnis. importProcess takes a row lock on the dnis entry of shared_obj so that one
 * importer runs at a time. It then pages both tables by ascending id and merges the two sorted
 * batches into inserts, updates and deletes, which collect in string buffers that flushBuffers
 * runs once they grow past a limit and at the end of each batch. DnisRecord holds one row,
 * compares rows field by field and renders them as SQL value lists or SET clauses, and init must
 * run first because the other methods use the connections it opens.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.AllowNull;
import com.syratec.ls_billing.db.DBUtils;
import com.syratec.ls_billing.db.DbConnectionPool;
import com.syratec.ls_billing.db.DbLockUtils;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DnisImport {
	private static final Logger log = LogManager.getLogger(DnisImport.class);
	/**
	 * Source connection that rows are read from; set by init and released by finish.
	 */
	private Connection mainConn = null;
	/**
	 * Target connection in the billing database; all table creation, writes and commits of the
	 * import go through it.
	 */
	private Connection billConn = null;
	/**
	 * Page size of each read from the main dnis table.
	 */
	public static final int MAX_DNIS_ROWS = 10000;
	/**
	 * Row limit of each billing read. The billing read is bounded above by the highest main id of
	 * the page, so the larger limit leaves room for billing rows whose ids no longer exist in
	 * main. When a billing read returns exactly this many rows, the main page is held for another
	 * round.
	 */
	public static final int EVEN_MORE_ROWS = 20000;
	/**
	 * Length in characters that a buffer must exceed before a non-forced flush runs it; the update
	 * list is compared by entry count against the same value.
	 */
	public static final int MAX_STATEMENT_BYTES = 10000;
	/**
	 * Multi-row insert into dnis under construction. An empty buffer means no statement is
	 * started, so the next append writes the statement head. It is created in importProcess, so
	 * flushBuffers needs that method to have run first.
	 */
	private StringBuilder insertBuffer;
	private StringBuilder deleteBuffer;
	/**
	 * Multi-row insert into dnis_history, shared by all three kinds of change; each value tuple
	 * ends with its I, U or D marker.
	 */
	private StringBuilder insertHistBuffer;

	/**
	 * Complete update statements, one per changed row, run one by one on flush.
	 */
	private List<String> updateBuffer = new LinkedList<>();

	/**
	 * SQL literal written for NULL column values.
	 */
	private static final String NULL = "null";

	/**
	 * Runs one full import: connect, log the connections, ensure the tables, then merge; any error
	 * is printed.
	 */
	public static void main(String[] args) {
		DnisImport di = new DnisImport();
		try {
			di.init();
			di.showInfo();
			di.checkTables();
			di.importProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showInfo() {
		log.debug("mainConn: {}", mainConn);
		log.debug("billConn: {}", billConn);
	}

	/**
	 * Opens the main and billing connections that checkTables, dbCheckSum and importProcess use.
	 */
	public void init() throws ExtractorException {
		mainConn = DbConnectionPool.getMainDBConn();
		billConn = DbConnectionPool.getBillingConn();
	}

	/**
	 * Returns both connections to the pool and clears the fields, so a second call does nothing.
	 */
	public void finish() {
		if (mainConn != null) {
			DbConnectionPool.close(mainConn);
			mainConn = null;
		}
		if (billConn != null) {
			DbConnectionPool.close(billConn);
			billConn = null;
		}
	}


	/**
	 * Set once a missing table has been created; when true, checkTables returns at once. It is
	 * static, so it is shared by all instances in the JVM.
	 */
	private static boolean tableChecked = false;
	/**
	 * Arguments for the forHistory parameter of DnisRecord.toValues.
	 */
	public static final boolean FOR_HISTORY = true;
	public static final boolean NOT_FOR_HISTORY = false;

	/**
	 * Billing copy of dnis: the copied columns plus last_update_ts and customer_billed_flag, which
	 * toValues and toUpdate fill.
	 */
	private static final String SQL_DNIS = " CREATE TABLE IF NOT EXISTS `dnis` ( \n"
			+ "  `id` bigint(20) NOT NULL DEFAULT '0',\n"
			+ "  `name` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `comments` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `flags` bigint(20) NOT NULL DEFAULT '0',\n"
			+ "  `provider_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `partition_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `domain_host_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `grp` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `date_assigned` varchar(250) BINARY  DEFAULT NULL,\n"
			+ "  `date_available` varchar(250) BINARY  DEFAULT NULL,\n"
			+ "  `master_dnis_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `pdc_dnis_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `dial_plan_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `number_category_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `fail_sip_code` int(11) DEFAULT NULL,\n"
			+ "  `last_update_ts` bigint(20) DEFAULT NULL,\n"
			+ "  `customer_billed_flag` tinyint(3) NOT NULL DEFAULT 0,\n"

			+ "  PRIMARY KEY (`id`),\n"
			+ "  KEY `fk_dnis_dial_plan` (`dial_plan_fk`),\n"
			+ "  KEY `fk_dnis_number_category` (`number_category_fk`),\n"
			+ "  KEY `grp_index` (`grp`),\n"
			+ "  KEY `master_dnis_index` (`master_dnis_fk`),\n"
			+ "  KEY `pdc_dnis_index` (`pdc_dnis_fk`)\n"
			+ " ) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci ";

	/**
	 * History table with one row per applied change, keyed by its own auto-increment id so the
	 * same dnis id can appear many times; dml_op gets the I, U or D marker appended in
	 * importProcess.
	 */
	private static final String SQL_DNIS_HISTORY = " CREATE TABLE IF NOT EXISTS `dnis_history` ( \n"
			+ "  `unique_id` bigint(20)  NOT NULL AUTO_INCREMENT, \n"
			+ "  `id` bigint(20) NOT NULL DEFAULT '0',\n"
			+ "  `name` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `comments` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `flags` bigint(20) NOT NULL DEFAULT '0',\n"
			+ "  `provider_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `partition_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `domain_host_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `grp` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `date_assigned` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `date_available` varchar(250) BINARY DEFAULT NULL,\n"
			+ "  `master_dnis_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `pdc_dnis_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `dial_plan_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `number_category_fk` bigint(20) DEFAULT NULL,\n"
			+ "  `fail_sip_code` int(11) DEFAULT NULL,\n"
			+ "  `customer_billed_flag` tinyint(3) NOT NULL DEFAULT 0,\n"
			+ "  `update_ts` bigint(20) NOT NULL DEFAULT '0', \n" // timestamp for update or deletion in source DB (mainDB)
			+ "  `ls_ts` bigint(20) NOT NULL DEFAULT '0', \n" // timestamp for insertion into ls_billing
			+ "   `dml_op` char(1), \n" // I:insert, U:updated, D:deleted
			+ "   PRIMARY KEY (`unique_id`),\n"
			+ "  KEY `fk_dnis_dial_plan` (`dial_plan_fk`),\n"
			+ "  KEY `fk_dnis_number_category` (`number_category_fk`),\n"
			+ "  KEY `grp_index` (`grp`),\n"
			+ "  KEY `master_dnis_index` (`master_dnis_fk`),\n"
			+ "  KEY `pdc_dnis_index` (`pdc_dnis_fk`)\n"
			+ " ) ENGINE=InnoDB DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci ";

	/**
	 * Order-insensitive checksum: the CRC32 of each row's copied columns concatenated, summed over
	 * all rows. NULL is written as the text null so that one NULL column does not turn the whole
	 * CONCAT into NULL. It lists the same columns that getSqlMain reads, so dbCheckSum can run it
	 * on both databases.
	 */
	private static final String CRC_SQL = "select sum(crc32(concat("
			+ "id,"
			+ "flags,"
			+ "coalesce(name,'null'),"
			+ "coalesce(comments,'null'),"
			+ "coalesce(provider_fk,'null'),"
			+ "coalesce(partition_fk,'null'),"
			+ "coalesce(domain_host_fk,'null'),"
			+ "coalesce(grp,'null'),"
			+ "coalesce(date_assigned,'null'),"
			+ "coalesce(date_available,'null'),"
			+ "coalesce(master_dnis_fk,'null'),"
			+ "coalesce(dial_plan_fk,'null'),"
			+ "coalesce(pdc_dnis_fk,'null'),"
			+ "coalesce(number_category_fk,'null'),"
			+ "coalesce(fail_sip_code,'null')"
			+ "))) as crc32sum from dnis";


	/**
	 * Ensures the three billing tables exist, creating any missing one from its DDL. For an
	 * existing dnis it also adds last_update_ts, filling every row with the current time, and
	 * customer_billed_flag, filled from bit 16 of flags. Each column is added and filled only when
	 * it is missing, so repeated runs leave the data alone. A failed create is logged and
	 * rethrown.
	 */
	public void checkTables() throws SQLException {
		if (tableChecked) {
			return;
		}
		String[] arrDnis = new String[] { "dnis", SQL_DNIS };
		String[] arrHist = new String[] { "dnis_history", SQL_DNIS_HISTORY };
		// shared_obj holds one row per named object; importProcess uses the row named dnis as its
		// lock.
		String[] arrLock = new String[] { "shared_obj",
				"CREATE TABLE IF NOT EXISTS `shared_obj` ( \n"
						+ "\t\t  `objname` varchar(64) NOT NULL, \n"
						+ "\t\t  `objts` bigint(20) DEFAULT NULL, \n"
						+ "\t\t  `objsign` varchar(250) DEFAULT NULL, \n"
						+ "\t\t  PRIMARY KEY (`objname`) \n"
						+ "\t\t) DEFAULT CHARSET=latin1" };

		for (String[] ssql : new String[][] { arrDnis, arrHist, arrLock }) {
			String tSql = ssql[1];
			String tName = ssql[0];
			boolean tableExists = false;
			try (PreparedStatement stmt = billConn
					.prepareStatement("show tables like ?")) {
				stmt.setString(1, tName);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						tableExists = true;
					}
				}
			}
			if (!tableExists) {
				try (Statement stmt = billConn.createStatement()) {
					stmt.execute(tSql);
					tableChecked = true;
				} catch (SQLException e) {
					log.error("Exception while creation of " + tName + " table",
							e);
					throw e;
				}
			} else if (tName.equals("dnis")) {
				try (Statement stmt = billConn.createStatement()) {
					if (!DBUtils.columnExists(stmt, "dnis", "last_update_ts")) {
						log.info("Creating dnis.last_update_ts column");
						DBUtils.enforceColumnCorrectness(
								stmt,
								"dnis",
								"last_update_ts",
								"BIGINT",
								AllowNull.YES,
								null,
								true,
								"last_update_ts BIGINT NULL DEFAULT NULL",
								null);

						String sqlDnisLastUpdate = "UPDATE dnis SET last_update_ts = "
								+ System.currentTimeMillis();
						log.debug("Going to execute {}", sqlDnisLastUpdate);
						stmt.executeUpdate(sqlDnisLastUpdate);
					}
				}

				try (Statement stmt = billConn.createStatement()) {
					if (!DBUtils.columnExists(stmt, "dnis",
							"customer_billed_flag")) {
						log.info("Creating dnis.customer_billed_flag column");
						DBUtils.enforceColumnCorrectness(
								stmt,
								"dnis",
								"customer_billed_flag",
								"TINYINT",
								AllowNull.NO,
								0,
								true,
								"customer_billed_flag TINYINT NOT NULL DEFAULT 0",
								null);

						// Example: flags 65537 has bit 16 (65536) set and gives 1; flags 65535
						// gives 0.
						String sqlDnisBilled = "UPDATE dnis SET customer_billed_flag = IF((flags & (1<<16)) != 0, 1, 0)";
						log.debug("Going to execute {}", sqlDnisBilled);
						stmt.executeUpdate(sqlDnisBilled);
					}
				}
			}
		}

	}

	/**
	 * Keyset paging returns the next MAX_DNIS_ROWS main rows after prevId in id order; the first
	 * call passes -1, so an id of 0 is included. The column order must match the DnisRecord
	 * constructor.
	 */
	private String getSqlMain(long prevId) {
		return "select id,name,comments,flags,provider_fk,partition_fk,domain_host_fk,"
				+ "grp,date_assigned,date_available,master_dnis_fk,pdc_dnis_fk,"
				+ "dial_plan_fk,number_category_fk,fail_sip_code from dnis where id > "
				+ prevId + " order by id limit " + MAX_DNIS_ROWS;
	}

	/**
	 * Billing rows after prevId up to maxId. A maxId of -1 drops the upper bound, which happens
	 * once main has no rows left, so all remaining billing rows are read and then deleted by the
	 * merge.
	 */
	private String getSqlBill(long prevId, long maxId) {
		String res = "select id,name,comments,flags,provider_fk,partition_fk,domain_host_fk,"
				+ "grp,date_assigned,date_available,master_dnis_fk,pdc_dnis_fk,"
				+ "dial_plan_fk,number_category_fk,fail_sip_code from dnis where id > "
				+ prevId;
		if (maxId > -1) {
			res += " and  id <= " + maxId;
		}
		res += " order by id limit " + EVEN_MORE_ROWS;
		return res;
	}

	/**
	 * Runs CRC_SQL on main (true) or billing (false). It returns 0 when the query fails, with the
	 * error only logged; an empty table gives SQL NULL, which is also read as 0.
	 */
	public long dbCheckSum(boolean forMain) {
		Connection conn = forMain ? mainConn : billConn;
		long result = 0;
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(CRC_SQL);) {
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (SQLException e) {
			log.error(e);
		}
		return result;
	}

	/**
	 * Synchronizes billing dnis with main in id-ordered rounds. Each round reads a main page and
	 * the billing rows in the same id range, merges them, flushes all buffers and commits billing.
	 * The loop stops after a round in which both batches are empty. Failures are logged, not
	 * thrown; SQL state 41000 is reported as the import being locked by the holder recorded in
	 * shared_obj.
	 */
	public void importProcess() {
		long prevId = -1;
		// Highest main id seen so far; Math.max keeps it across rounds, and it becomes the next
		// prevId.
		long maxId = 0;
		// True when the previous billing read was full; the main page is then not re-read, and no
		// main rows from it are inserted.
		boolean holdMain = false;

		Connection sentinelConnection = null;
		Statement stSent = null;
		boolean oldAutocommit = true;
		long oldLockWaitTimeout = 0;

		String insertBeg = "insert into dnis ( "
				+ DnisRecord.ALL_FIELDS
				+ ", last_update_ts, customer_billed_flag ) values ";

		String insertHistBeg = "insert into dnis_history ( "
				+ DnisRecord.ALL_FIELDS
				+ ", customer_billed_flag, update_ts, ls_ts, dml_op ) values ";
		String deleteBeg = "delete from dnis where id in (";
		List<DnisRecord> mainBatch = new ArrayList<>();
		List<DnisRecord> billBatch = new ArrayList<>();
		boolean exiting = false;

		try {

			// obtain db_sentinel connection and lock the table
			sentinelConnection = DbConnectionPool.getBillingConn();
			oldAutocommit = sentinelConnection.getAutoCommit();
			sentinelConnection.setAutoCommit(false);
			// Shortens the lock wait timeout of the sentinel connection to 1 so that a competing
			// importer fails fast instead of waiting; the old value is restored in finally.
			oldLockWaitTimeout = DbLockUtils.changeLockWaitTimeout(
					sentinelConnection, 1L);

			// Upserts the dnis sentinel row with the current time and a signature, so that a
			// competing process can report who holds the lock.
			String insertSentinel = "insert into shared_obj (objname,objts,objsign) values ('dnis',?,?) "
					+ " on duplicate key update objts=values(`objts`), objsign=values(`objsign`)";

			try (PreparedStatement psSent = sentinelConnection
					.prepareStatement(insertSentinel)) {

				InetAddress localMachine = InetAddress.getLocalHost();
				int jmxPort = ConfigReader.getInstance().getInt(
						"JMXConsolePort", 9100, 100, 65535);

				// Signature of the form user@host:port, with the port read from JMXConsolePort
				// (default 9100, range 100 to 65535).
				String objSignature = System.getProperty("user.name") + "@"
						+ localMachine.getHostName() + ":" + jmxPort;
				psSent.setLong(1, System.currentTimeMillis());
				psSent.setString(2, objSignature);
				psSent.executeUpdate();
				// Committing here makes the row and signature visible to other connections before
				// the row is locked.
				sentinelConnection.commit();
			}
			// Lock the object
			stSent = sentinelConnection.createStatement();
			// Row lock on the sentinel, held until the sentinel transaction ends in finally.
			// Another process running the upsert above or this query waits for the lock timeout
			// and gets an error.
			stSent.execute("select objname,objts,objsign from shared_obj where objname='dnis' for update");
			insertBuffer = new StringBuilder();
			insertHistBuffer = new StringBuilder();
			updateBuffer = new LinkedList<>();
			deleteBuffer = new StringBuilder();

			do {
				billBatch.clear();
				log.trace("holdMain = {}", holdMain);
				if (!holdMain) {
					mainBatch.clear();
					// Reads a fresh main page unless the last billing read was full.
					try (Statement stMain = mainConn.createStatement();
							ResultSet rsMain = stMain
									.executeQuery(getSqlMain(prevId))) {
						while (rsMain.next()) {
							DnisRecord rec = new DnisRecord(rsMain);
							maxId = Math.max(maxId, rec.id);
							mainBatch.add(rec);
						}
					}
				}

				// No main rows left: -1 removes the upper bound of the billing read.
				if (mainBatch.isEmpty()) {
					maxId = -1;
				}

				log.debug("Maindb batch rows: {}, Max id: {}", mainBatch.size(),
						maxId);
				log.trace("bill: {}", getSqlBill(prevId, maxId));

				try (Statement stmtBill = billConn.createStatement();
						ResultSet rsBill = stmtBill.executeQuery(getSqlBill(
								prevId, maxId))) {
					while (rsBill.next()) {
						DnisRecord rec = new DnisRecord(rsBill);
						billBatch.add(rec);
					}
				}

				// A full billing page means more billing rows may lie inside the main page's id
				// range, so the main page is kept and prevId is not advanced. Otherwise the next
				// round starts after maxId.
				holdMain = (billBatch.size() == EVEN_MORE_ROWS);
				if (holdMain) {
					log.trace("holding main recordset");
				} else {
					prevId = maxId;
				}

				log.trace("Bill batch rows: {}", billBatch.size());

				// Both sides are exhausted: this round still flushes and commits, then the loop
				// ends.
				if (mainBatch.isEmpty() && billBatch.isEmpty()) {
					log.trace("exiting = true");
					exiting = true;
				}

				DnisRecord mRec = null;
				DnisRecord bRec = null;

				// Merge walk over two id-sorted lists, with i indexing main and j indexing
				// billing. Example: main ids 1,2,4 and billing ids 2,3,4 with row 4 changed give
				// insert 1, no action for 2, delete 3 and update 4, each change also written to
				// dnis_history.
				for (int i = 0, j = 0;;) {

					if (i >= mainBatch.size() && j >= billBatch.size()) {
						break;
					}
					// A non-forced flush runs a buffer only once it exceeds the size limit, which
					// keeps each statement bounded.
					flushBuffers(billConn, false);

					mRec = (i < mainBatch.size()) ? mainBatch.get(i) : null;
					bRec = (j < billBatch.size()) ? billBatch.get(j) : null;

					flushBuffers(billConn, false);

					// Billing is exhausted, so the main row is new. With holdMain set, a matching
					// billing row may still lie beyond the billing page, so the insert is left for
					// a later round.
					if (bRec == null) {
						if (!holdMain) {
							insertBuffer
									.append(insertBuffer.length() == 0 ? insertBeg
											: ",\n");
							insertHistBuffer.append(insertHistBuffer.length() == 0 ? insertHistBeg
									: ",\n");
							insertBuffer.append('(').append(mRec.toValues(false))
									.append(')');
							insertHistBuffer
									.append('(')
									.append(mRec.toValues(FOR_HISTORY,
											false)).append(", 'I'")
									.append(')');
						}
						i++;
						continue;
					}
					// Main is exhausted, so the billing row no longer exists in main; it is
					// deleted and its old values are logged with D.
					if (mRec == null) {
						deleteBuffer
								.append(deleteBuffer.length() == 0 ? deleteBeg
										: ",");
						deleteBuffer.append(bRec.id);
						insertHistBuffer.append(insertHistBuffer.length() == 0 ? insertHistBeg
								: ",\n");
						insertHistBuffer.append('(')
								.append(bRec.toValues(FOR_HISTORY, false))
								.append(", 'D'").append(')');
						j++;
						continue;
					}
					// Same id: equal records need nothing; otherwise an update is queued and the
					// new values are logged with U.
					if (mRec.id == bRec.id) { // mRec,bRec != null here
						if (mRec.equals(bRec)) { // no action
							i++;
							j++;
							continue;
						}
						updateBuffer.add("update dnis "
								+ mRec.toUpdate() + ";\n");
						insertHistBuffer.append(insertHistBuffer.length() == 0 ? insertHistBeg
								: ",\n");

						insertHistBuffer.append('(')
								.append(mRec.toValues(FOR_HISTORY, false))
								.append(", 'U'").append(')');
						i++;
						j++;
						continue;
					}
					// The main id is missing from billing: insert it, under the same holdMain rule
					// as above.
					if (mRec.id < bRec.id) {
						if (!holdMain) {
							insertBuffer
									.append(insertBuffer.length() == 0 ? insertBeg
											: ",\n");
							insertBuffer.append('(').append(mRec.toValues(false))
									.append(')');
							insertHistBuffer.append(insertHistBuffer.length() == 0 ? insertHistBeg
									: ",\n");
							insertHistBuffer
									.append('(')
									.append(mRec.toValues(FOR_HISTORY,
											false)).append(", 'I'")
									.append(')');
						}
						i++;
						continue;
					}

					// The billing id is missing from main within this range: delete it.
					if (mRec.id > bRec.id) {
						deleteBuffer
								.append(deleteBuffer.length() == 0 ? deleteBeg
										: ",");
						deleteBuffer.append(bRec.id);
						insertHistBuffer.append(insertHistBuffer.length() == 0 ? insertHistBeg
								: ",\n");
						insertHistBuffer.append('(')
								.append(bRec.toValues(FOR_HISTORY, false))
								.append(", 'D'").append(')');
						j++;
						continue;
					}
				}

				// Forced flush runs every non-empty buffer, so nothing from this round is left
				// queued when billing commits.
				flushBuffers(billConn, true);

				// Commits only when the billing connection is not in autocommit mode; in
				// autocommit mode each statement has already committed.
				if (!billConn.getAutoCommit()) {
					billConn.commit();
				}

				if (exiting) {
					break;
				}

			} while (true);

		} catch (SQLException e) {
			// 41000 is the SQL state treated here as a wait on the sentinel lock. A plain select
			// is not blocked by the row lock, so it can read the holder's timestamp and signature
			// for the log.
			if ("41000".equals(e.getSQLState())) {
				try (Statement sent2stat = sentinelConnection.createStatement();
						ResultSet rs2 = sent2stat
								.executeQuery("select objname,objts,objsign from shared_obj where objname='dnis'")) {
					if (rs2.next()) {
						Instant start = Instant.ofEpochMilli(rs2.getLong(2));
						String sDate = ConfigReader.DTF.withZone(
								ZoneId.systemDefault()).format(start);
						log.info(
								"dnis import process has been locked by {} at {}. Skipping DNIS import task now...",
								rs2.getString(3),
								sDate
								);
					} else {
						log.info("dnis import process has been locked by some undetermined process. Skipping DNIS import task now...");
					}
				} catch (SQLException e1) {
					log.error(e1);
				}
			} else {
				log.error(e);
			}
		} catch (Exception e) {
			log.error(e);
		} finally {

			// When the old mode was autocommit, restoring it commits the open sentinel transaction
			// under JDBC rules, which releases the row lock; the lock wait timeout is then put
			// back.
			if (sentinelConnection != null) {
				try {
					sentinelConnection.setAutoCommit(oldAutocommit);
				} catch (SQLException e) {
					log.error(e);
				}

				try {
					DbLockUtils.changeLockWaitTimeout(sentinelConnection,
							oldLockWaitTimeout);
				} catch (SQLException e) {
					log.error(e);
				}
			}

			DbConnectionPool.close(stSent);
			DbConnectionPool.close(sentinelConnection);
		}
	}

	/**
	 * Runs each buffer whose size is over MAX_STATEMENT_BYTES, or over 0 when forced, then resets
	 * it, in this order: deletes, updates, the dnis insert, then the history insert. The delete
	 * statement gets its closing parenthesis only here, so more ids can be appended until it runs.
	 */
	private void flushBuffers(Connection conn, boolean forced)
			throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			if (deleteBuffer.length() > (forced ? 0 : MAX_STATEMENT_BYTES)) {
				deleteBuffer.append(')');
				String s = deleteBuffer.toString();
				log.trace(s);
				stmt.executeUpdate(s);
				deleteBuffer = new StringBuilder();
			}
			if (updateBuffer.size() > (forced ? 0 : MAX_STATEMENT_BYTES)) {
				for (String sq : updateBuffer) {
					log.trace(sq);
					stmt.executeUpdate(sq);
				}
				updateBuffer.clear();
			}
			if (insertBuffer.length() > (forced ? 0 : MAX_STATEMENT_BYTES)) {
				String s = insertBuffer.toString();
				log.trace(s);
				stmt.executeUpdate(s);
				insertBuffer = new StringBuilder();
			}
			if (insertHistBuffer.length() > (forced ? 0 : MAX_STATEMENT_BYTES)) {
				String s = insertHistBuffer.toString();
				log.trace(s);
				stmt.executeUpdate(s);
				insertHistBuffer = new StringBuilder();
			}
		}
	}

	/**
	 * One dnis row as read through the select lists of getSqlMain and getSqlBill. Long and int
	 * columns read 0 when NULL, so each nullable column has a companion flag set from wasNull, and
	 * the SQL renderers write null from those flags.
	 */
	public static class DnisRecord {
		public long id;
		public String name;
		public String comments;
		public long flags;

		public long providerFk;
		public long partitionFk;
		public long domainHostFk;

		public String grp;
		public String dateAssigned;
		public String dateAvailable;
		public long masterDnisFk;
		public long pdcDnisFk;
		public long dialPlanFk;

		public long numberCategoryFk;
		public int failSipCode;

		public boolean nameNull;
		public boolean commentsNull;
		public boolean providerFkNull;
		public boolean partitionFkNull;
		public boolean domain_host_fk_null;
		public boolean grpNull;
		public boolean dateAssignedNull;
		public boolean dateAvailableNull;
		public boolean masterDnisFkNull;
		public boolean dialPlanFkNull;
		public boolean pdcDnisFkNull;
		public boolean numberCategoryFkNull;
		public boolean failSipCodeNull;

		/**
		 * Column list shared by both inserts; toValues emits its values in this order.
		 */
		public static final String ALL_FIELDS = "id,name,comments,flags,provider_fk,partition_fk," +
				"domain_host_fk,grp,date_assigned,date_available,master_dnis_fk,pdc_dnis_fk,dial_plan_fk," +
				"number_category_fk,fail_sip_code";

		/**
		 * Columns are read by position, so the select order must stay in step with this
		 * constructor. On an SQL error, id becomes 0 and the fields read so far keep their values.
		 */
		public DnisRecord(ResultSet rs) {
			try {
				this.id = rs.getLong(1);
				this.name = rs.getString(2);
				this.nameNull = rs.wasNull();
				this.comments = rs.getString(3);
				this.commentsNull = rs.wasNull();
				this.flags = rs.getLong(4);
				this.providerFk = rs.getLong(5);
				this.providerFkNull = rs.wasNull();
				this.partitionFk = rs.getLong(6);
				this.partitionFkNull = rs.wasNull();
				this.domainHostFk = rs.getLong(7);
				this.domain_host_fk_null = rs.wasNull();
				this.grp = rs.getString(8);
				this.grpNull = rs.wasNull();
				this.dateAssigned = rs.getString(9);
				this.dateAssignedNull = rs.wasNull();
				this.dateAvailable = rs.getString(10);
				this.dateAvailableNull = rs.wasNull();
				this.masterDnisFk = rs.getLong(11);
				this.masterDnisFkNull = rs.wasNull();
				this.pdcDnisFk = rs.getLong(12);
				this.pdcDnisFkNull = rs.wasNull();
				this.dialPlanFk = rs.getLong(13);
				this.dialPlanFkNull = rs.wasNull();
				this.numberCategoryFk = rs.getLong(14);
				this.numberCategoryFkNull = rs.wasNull();
				this.failSipCode = rs.getInt(15);
				this.failSipCodeNull = rs.wasNull();
			} catch (SQLException e) {
				this.id = 0;
			}
		}

		@Override
		public String toString() {
			return "dnis(" + id + ") <" + name + ">; " + grp;
		}

		public String toValues(boolean forHistory) {
			return toValues(forHistory, false);
		}

		/**
		 * Returns the null literal when the column was NULL. Otherwise it can escape non-Latin
		 * characters, then quotes the text through quoteSQLString with maxlen, which callers pass
		 * as 250, the width of the varchar columns.
		 */
		private static String quoteNullLatin(
				String s,
				boolean wasNull,
				boolean fancy,
				int maxlen) {
			String res = "";
			if (wasNull) {
				res = NULL;
			} else {
				String sToTrim = s;
				if (fancy) {
					sToTrim = UnicodeUtil.escNonLatin(s);
				}
				res = DbConnectionPool.quoteSQLString(sToTrim, maxlen);
			}
			return res;
		}

		// Values in the column order of the dnis insert, or of the dnis_history insert when forHistory is set
		public String toValues(boolean forHistory, boolean convertFancyChars) {

			StringBuilder sb = new StringBuilder();
			sb.append(this.id).append(',').append(quoteNullLatin(this.name,
					this.nameNull,
					convertFancyChars,
					250)).append(',')
					.append(quoteNullLatin(this.comments, this.commentsNull,
							convertFancyChars,
							250)).append(',')
							.append(this.flags)
							.append(',')
							.append(this.providerFkNull ? NULL : this.providerFk)
							.append(',')
							.append(this.partitionFkNull ? NULL : this.partitionFk)
							.append(',')
							.append(this.domain_host_fk_null ? NULL
									: this.domainHostFk)
									.append(',')
									.append(quoteNullLatin(this.grp, this.grpNull,
											convertFancyChars,
											250))
											.append(',')
											.append(quoteNullLatin(this.dateAssigned,
													this.dateAssignedNull,
													convertFancyChars,
													250))
													.append(',')
													.append(quoteNullLatin(this.dateAvailable,
															this.dateAvailableNull,
															convertFancyChars,
															250))
															.append(',')
															.append(this.masterDnisFkNull ? NULL
																	: this.masterDnisFk)
																	.append(',')
																	.append(this.pdcDnisFkNull ? NULL
																			: this.pdcDnisFk)
																			.append(',')
																			.append(this.dialPlanFkNull ? NULL
																					: this.dialPlanFk)
																					.append(',')
																					.append(this.numberCategoryFkNull ? NULL
																							: this.numberCategoryFk)
																							.append(',')
																							.append(this.failSipCodeNull ? NULL
																									: this.failSipCode)
																									.append(',');
			// For the dnis insert this appends last_update_ts and then customer_billed_flag. For
			// the history insert it appends customer_billed_flag, then update_ts and ls_ts, both
			// set to the current time, and the caller adds dml_op. The trailing comma above
			// separates these values from fail_sip_code.
			if (!forHistory) {
				sb.append(System.currentTimeMillis()).append(',')
						.append((flags & (1L << 16)) != 0 ? 1 : 0);
			} else {
				sb.append((flags & (1L << 16)) != 0 ? 1 : 0).append(',')
						.append(System.currentTimeMillis()).append(',')
						.append(System.currentTimeMillis());
			}

			return sb.toString();
		}

		/**
		 * Builds the SET clause and WHERE for one row; the caller prefixes update dnis.
		 * last_update_ts takes the current time and customer_billed_flag comes from bit 16 of
		 * flags, as in toValues. Non-Latin text is not escaped here.
		 */
		public String toUpdate() {
			StringBuilder sb = new StringBuilder();
			sb.append("set ")
					.append("name=")
					.append(this.nameNull ? NULL
							: DbConnectionPool.quoteSQLString(this.name, 250))
							.append(',')
							.append("comments=")
							.append(this.commentsNull ? NULL
									: DbConnectionPool.quoteSQLString(
											this.comments,
											250))
											.append(',')
											.append("flags=").append(this.flags).append(',')
											.append("provider_fk=")
											.append(this.providerFkNull ? NULL : this.providerFk)
											.append(',')
											.append("partition_fk=")
											.append(this.partitionFkNull ? NULL
													: this.partitionFk).append(',')
													.append("domain_host_fk=")
													.append(this.domain_host_fk_null ? NULL
															: this.domainHostFk)
															.append(',')
															.append("grp=")
															.append(this.grpNull ? NULL
																	: DbConnectionPool
																	.quoteSQLString(this.grp,
																			250))
																			.append(',')
																			.append("date_assigned=")
																			.append(this.dateAssignedNull ? NULL
																					: DbConnectionPool
																					.quoteSQLString(this.dateAssigned,
																							250))
																							.append(',')
																							.append("date_available=")
																							.append(this.dateAvailableNull ? NULL
																									: DbConnectionPool
																									.quoteSQLString(this.dateAvailable,
																											250))
																											.append(',')
																											.append("master_dnis_fk=")
																											.append(this.masterDnisFkNull ? NULL
																													: this.masterDnisFk)
																													.append(',')
																													.append("pdc_dnis_fk=")
																													.append(this.pdcDnisFkNull ? NULL
																															: this.pdcDnisFk)
																															.append(',')
																															.append("dial_plan_fk=")
																															.append(this.dialPlanFkNull ? NULL
																																	: this.dialPlanFk)
																																	.append(',')
																																	.append("number_category_fk=")
																																	.append(this.numberCategoryFkNull ? NULL
																																			: this.numberCategoryFk)
																																			.append(',')
																																			.append("fail_sip_code=")
																																			.append(this.failSipCodeNull ? NULL
																																					: this.failSipCode)
																																					.append(',')
																																					.append("last_update_ts=")
																																					.append(System.currentTimeMillis())
																																					.append(',')
																																					.append("customer_billed_flag=")
																																					.append((flags & (1L << 16)) != 0 ? 1
																																							: 0)
																																							.append(" where id = ")
																																							.append(this.id);
			return sb.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result
					+ ((comments == null) ? 0 : comments.hashCode());
			result = prime * result + (int) (flags ^ (flags >>> 32));
			result = prime * result + (int) (providerFk ^ (providerFk >>> 32));
			result = prime * result
					+ (int) (partitionFk ^ (partitionFk >>> 32));
			result = prime * result
					+ (int) (domainHostFk ^ (domainHostFk >>> 32));
			result = prime * result + ((grp == null) ? 0 : grp.hashCode());
			result = prime * result
					+ ((dateAssigned == null) ? 0 : dateAssigned.hashCode());
			result = prime * result
					+ ((dateAvailable == null) ? 0 : dateAvailable.hashCode());
			result = prime * result
					+ (int) (masterDnisFk ^ (masterDnisFk >>> 32));
			result = prime * result + (int) (pdcDnisFk ^ (pdcDnisFk >>> 32));
			result = prime * result + (int) (dialPlanFk ^ (dialPlanFk >>> 32));
			result = prime
					* result
					+ (int) (numberCategoryFk ^ (numberCategoryFk >>> 32));
			result = prime * result + failSipCode;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DnisRecord other = (DnisRecord) obj;
			if (this.id != other.id) {
				return false;
			}
			if (name == null) {
				if (other.name != null) {
					return false;
				}

			} else {
				if (this.nameNull != other.nameNull) {
					return false;
				}
				if (!name.equals(other.name)) {
					return false;
				}
			}

			if (comments == null) {
				if (other.comments != null) {
					return false;
				}
			} else {
				if (this.commentsNull != other.commentsNull) {
					return false;
				}

				if (!comments.equals(other.comments)) {
					return false;
				}
			}

			if (this.flags != other.flags) {
				return false;
			}
			if (this.providerFkNull != other.providerFkNull) {
				return false;
			}
			if (this.providerFk != other.providerFk) {
				return false;
			}
			if (this.partitionFkNull != other.partitionFkNull) {
				return false;
			}
			if (this.partitionFk != other.partitionFk) {
				return false;
			}
			if (this.domain_host_fk_null != other.domain_host_fk_null) {
				return false;
			}
			if (this.domainHostFk != other.domainHostFk) {
				return false;
			}

			if (grp == null) {
				if (other.grp != null) {
					return false;
				}
			} else {
				if (this.grpNull != other.grpNull) {
					return false;
				}
				if (!grp.equals(other.grp)) {
					return false;
				}
			}

			if (dateAssigned == null) {
				if (other.dateAssigned != null) {
					return false;
				}
			} else {
				if (this.dateAssignedNull != other.dateAssignedNull) {
					return false;
				}

				if (!dateAssigned.equals(other.dateAssigned)) {
					return false;
				}
			}

			if (dateAvailable == null) {
				if (other.dateAvailable != null) {
					return false;
				}
			} else {
				if (this.dateAvailableNull != other.dateAvailableNull) {
					return false;
				}
				if (!dateAvailable.equals(other.dateAvailable)) {
					return false;
				}
			}

			if (this.masterDnisFkNull != other.masterDnisFkNull) {
				return false;
			}
			if (this.masterDnisFk != other.masterDnisFk) {
				return false;
			}
			if (this.dialPlanFkNull != other.dialPlanFkNull) {
				return false;
			}
			if (this.dialPlanFk != other.dialPlanFk) {
				return false;
			}
			if (this.pdcDnisFkNull != other.pdcDnisFkNull) {
				return false;
			}
			if (this.pdcDnisFk != other.pdcDnisFk) {
				return false;
			}
			if (this.numberCategoryFkNull != other.numberCategoryFkNull) {
				return false;
			}
			if (this.numberCategoryFk != other.numberCategoryFk) {
				return false;
			}
			if (this.failSipCodeNull != other.failSipCodeNull) {
				return false;
			}
			if (this.failSipCode != other.failSipCode) {
				return false;
			}

			return true;
		}

	}

}
