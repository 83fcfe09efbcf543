/*
 * Brings the billing database's carrier_groups table in line with the main database's table. Both
 * tables are read in id-ordered batches and merge-compared: rows found only in main are inserted,
 * rows found only in billing are deleted, and rows that differ are updated. init must run first,
 * because checkTables, dbCheckSum and exportProcess all use the two connections it opens, and
 * finish releases those connections. During exportProcess, a third billing connection holds a row
 * lock in shared_obj so that only one export runs at a time. The SQL for each batch is collected
 * in instance buffers, which flushBuffers writes out.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.AllowNull;
import com.syratec.ls_billing.db.DBUtils;
import com.syratec.ls_billing.db.DbConnectionPool;
import com.syratec.ls_billing.db.DbLockUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CarrierGroupsExport {
	private final static Logger log = LogManager.getLogger(CarrierGroupsExport.class);

	/**
	 * Connection to the source table; null until init succeeds and again after finish.
	 */
	private Connection mainConn = null;
	/**
	 * Connection to the target table that receives the inserts, updates and deletes.
	 */
	private Connection billConn = null;

	public static final int MAX_CG_ROWS = 10_000;
	/**
	 * A billing batch is twice the size of a main batch, so it can also carry obsolete ids inside
	 * the same id range; a billing batch that comes back exactly full means the main batch is held
	 * for another pass.
	 */
	public static final int EVEN_MORE_CG_ROWS = 2 * MAX_CG_ROWS;

	/**
	 * flushBuffers compares this with the character length of the delete and insert buffers, and
	 * with the number of queued update statements.
	 */
	public static final int MAX_STATEMENT_BYTES = 10_000;
	/**
	 * Matches the varchar(32) name column and is passed as the maximum length when names are
	 * quoted.
	 */
	private static final int NAME_LENGTH = 32;
	
	private final static String LAST_UPDATE_COLNAME = "modified_timestamp";
	private final static String LS_PROCESS_COLNAME = "ls_process";

	/**
	 * The main connection is opened first; if the billing connection then fails, main is closed
	 * before the exception is rethrown, so a half-finished init holds nothing.
	 */
	public void init() throws ExtractorException {
		mainConn = DbConnectionPool.getMainDBConn();
		try {
			billConn = DbConnectionPool.getBillingConn();
		} catch (ExtractorException ex) {
			DbConnectionPool.close(mainConn);
			throw ex;
		}
	}

	/**
	 * Each connection is closed only when set and is then nulled, so a second call does nothing.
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
	 * Static, so it is shared by all instances; it is set only after a CREATE succeeds, so when
	 * both tables already exist, each call repeats the lookups and column checks.
	 */
	private static boolean tableChecked = false;

	public final static boolean NOT_FOR_HISTORY = false;

	/**
	 * The billing copy has two extra columns, modified_timestamp and ls_process, which the main
	 * query never reads.
	 */
	private final static String SQL_CGROUPS = "CREATE TABLE IF NOT EXISTS `carrier_groups` (\n" + "  `id` smallint(5) unsigned NOT NULL,\n" + "  `name` varchar(32) COLLATE utf8_bin NOT NULL,\n"
			+ "  `carrier_fk` smallint(5) unsigned DEFAULT NULL,\n" + "  `modified_timestamp` BIGINT DEFAULT NULL,\n" + "  `ls_process` BIGINT DEFAULT NULL,\n"
			+ "  PRIMARY KEY (`id`),\n" + "  KEY `ix_name_modified` (`name`,`modified_timestamp`),\n" + "  KEY `ix_ls_process` (`ls_process`)" + "\n) DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci";

	/**
	 * Sums crc32 over id, name and carrier_fk, with NULL replaced by the text 'null'; because it
	 * is a sum, the result does not depend on row order, so the same query can be run on either
	 * database and the results compared.
	 */
	private static final String CRC_SQL = "select sum(crc32(concat(id,coalesce(name,'null'),coalesce(carrier_fk,'null')))) as crc32sum from carrier_groups";

	/**
	 * For each of carrier_groups and shared_obj, creates the table when it is missing; an existing
	 * carrier_groups table is instead given any missing added columns and their indexes.
	 */
	public void checkTables() throws SQLException {
		if (tableChecked)
			return;
		String[] arrCarrierGroups = { "carrier_groups", SQL_CGROUPS };
		String[] arrLock = { "shared_obj", "CREATE TABLE IF NOT EXISTS `shared_obj` ( \n" + "\t\t  `objname` varchar(64) NOT NULL, \n" + "\t\t  `objts` bigint(20) DEFAULT NULL, \n"
				+ "\t\t  `objsign` varchar(250) DEFAULT NULL, \n" + "\t\t  PRIMARY KEY (`objname`) \n" + "\t\t) DEFAULT CHARSET=latin1" };
		for (String[] ssql : new String[][] { arrCarrierGroups, arrLock }) {
			String tName = ssql[0];
			String tSql = ssql[1];
			boolean tableExists = false;
			// The table name is used as the LIKE pattern, and any returned row is taken to mean
			// the table exists.
			try (PreparedStatement stmt = billConn.prepareStatement("show tables like ?");) {
				stmt.setString(1, tName);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						tableExists = true;
					}
				}
			}
			log.debug("table {} {}", tName, tableExists ? "already exists" : "does not exist, creating...");
			if (!tableExists) {
				try {
					try (Statement createStmt = billConn.createStatement();) {
						if (log.isTraceEnabled()) {
							log.trace("Going to execute {}", tSql);
						}
						createStmt.execute(tSql);
						tableChecked = true;
					}
				} catch (SQLException createEx) {
					log.error("Exception while creation of " + tName + " table", createEx);
					throw createEx;
				}
			} else // tname exists
				if (tName.equals("carrier_groups")) {
					try (Statement colStmt = billConn.createStatement()) {
						for (String colname : new String[] { LAST_UPDATE_COLNAME, LS_PROCESS_COLNAME }) {
							if (!DBUtils.columnExists(colStmt, "carrier_groups", colname)) {
								log.info("Creating carrier_groups." + colname + " column");
								DBUtils.enforceColumnCorrectness(colStmt, "carrier_groups", colname, "BIGINT", AllowNull.YES, null, true, colname + " BIGINT NULL DEFAULT NULL", null);
								if (LAST_UPDATE_COLNAME.equals(colname)) {
									log.info("Updating carrier_groups." + colname + " to current timestamp");
									// Existing rows all receive the single timestamp of this
									// migration instead of staying NULL.
									String sqlCgroupsLastUpdate = "UPDATE carrier_groups SET " + colname + " = " + System.currentTimeMillis();
									log.debug("Going to execute {}", sqlCgroupsLastUpdate);
									colStmt.executeUpdate(sqlCgroupsLastUpdate);
									// The index is built only after the column exists, matching
									// ix_name_modified in the CREATE statement.
									DBUtils.createIndex(colStmt, "carrier_groups", "ix_name_modified", null, "name,"+colname );
								} else if (LS_PROCESS_COLNAME.equals(colname)) {
									DBUtils.createIndex(colStmt, "carrier_groups", "ix_ls_process", null,  colname);
								}
							}
						}
					}
				}
		} // foreach tables to enforce
	} // checkTables

	/**
	 * Clears the shared flag, so the next checkTables call on any instance runs the checks again.
	 */
	public void uncheckTables() {
		tableChecked = false;
	}

	/**
	 * Keyset paging: it starts after prevId in id order, so prevId -1 fetches the first 10000 ids.
	 */
	private String getSqlMain(long prevId) {
		return "select id,name,carrier_fk from carrier_groups where id > " + prevId + " order by id limit " + MAX_CG_ROWS;
	}

	/**
	 * The upper bound keeps the billing rows within the range of the current main batch; maxId -1
	 * removes it. Example: prevId -1 and maxId 10000 give "id > -1 and id <= 10000 limit 20000".
	 */
	private String getSqlBill(long prevId, long maxId) {
		String res = "select id,name,carrier_fk from carrier_groups where id > " + prevId;
		if (maxId > -1) {
			res += " and  id <= " + maxId;
		}
		res += " order by id limit " + EVEN_MORE_CG_ROWS;
		return res;
	}

	/**
	 * A query with no row leaves 0; an SQL failure is logged and returns the exception's hash code
	 * instead of a sum.
	 */
	public long dbCheckSum(boolean forMain) {
		Connection conn = forMain ? mainConn : billConn;
		long result = 0;
		try {
			try (Statement stmt = conn.createStatement();) {
				try (ResultSet rs = stmt.executeQuery(CRC_SQL)) {
					if (rs.next()) {
						result = rs.getLong(1);
					}
				}
			}
			return result;
		} catch (SQLException sqlEx) {
			log.error("when doing crc32 on " + (forMain ? "Main" : "Billing") + "DB.", sqlEx);
			return sqlEx.hashCode();
		}
	}

	public void exportProcess() throws ExtractorException {
		long prevId = -1; // used to identify border between batches of cg ids.

		/*
		 * Highest id of the current main batch, or -1 once the main table is
		 * exhausted (then the billing query has no upper bound).
		 */
		long maxId = 0;

		boolean holdMain = false; // billing batch was full: keep the current main batch for the next pass

		Connection sentinelConnection = null;
		Statement stSent = null;
		boolean oldAutocommit = true;
		long oldLockWaitTimeout = 0;

		// The first values row is appended after this prefix, and later rows are separated by
		// commas.
		final String insertBeg = "insert into carrier_groups ( id,name,carrier_fk,modified_timestamp ) values ";

		// The closing parenthesis is added only by flushBuffers.
		final String deleteBeg = "delete from carrier_groups where id in (";

		final List<CGRecord> mainBatch = new ArrayList<>();
		final List<CGRecord> billBatch = new ArrayList<>();

		boolean exiting = false;

		try {
			// compose the only single client session connection given to
			// global mysql server to allow only single exclusive process run:
			// obtain pessimistic lock and title ourselves to admins:
			sentinelConnection = DbConnectionPool.getBillingConn();
			oldAutocommit = sentinelConnection.getAutoCommit();
			sentinelConnection.setAutoCommit(false);
			// A lock wait of 1 lets a second run give up quickly; the previous value is kept and
			// restored in finally.
			oldLockWaitTimeout = DbLockUtils.changeLockWaitTimeout(sentinelConnection, 1);
			// The upsert records the start time and a signature of the form user@host:port, and it
			// is committed at once so that a blocked run can read who holds the lock.
			String insertSentinel = "insert into shared_obj (objname,objts,objsign) values ('carrier_groups',?,?)"
					+ "  on duplicate key update objts=values(`objts`), objsign=values(`objsign`)";
			try (PreparedStatement psSent = sentinelConnection.prepareStatement(insertSentinel)) {
				InetAddress localMachine = InetAddress.getLocalHost();
				// The configured JMX port (default 9100, range 100 to 65535) is used only in the
				// signature.
				int jmxPort = ConfigReader.getInstance().getInt("JMXConsolePort", 9100, 100, 65535);
				String objSignature = System.getProperty("user.name") + "@" + localMachine.getHostName() + ":" + jmxPort;
				psSent.setLong(1, System.currentTimeMillis());
				psSent.setString(2, objSignature);
				psSent.executeUpdate();
				sentinelConnection.commit();
			}

			stSent = sentinelConnection.createStatement();
			// This statement is never committed, so the row lock lasts until the sentinel
			// connection is restored and closed in finally; another run's upsert waits on it.
			stSent.execute("select objname,objts,objsign from shared_obj where objname='carrier_groups' for update"); // set the lock

			// The buffers are recreated for each run; flushBuffers needs them to be non-null.
			insertBuffer = new StringBuilder();
			updateBuffer = new LinkedList<String>();
			deleteBuffer = new StringBuilder();
			do {

				billBatch.clear();
				// Obtain a batch of returned records from Master Datatabase
				// if not hold, or if hold, recent main recordSet
				String sqlMainCg = getSqlMain(prevId);
				log.trace("holdMain = {}, SQL: {}", holdMain, sqlMainCg);
				// While the main batch is held, it is reused and prevId is not advanced; the
				// deletes made in this pass shrink the billing set, so the repeated billing query
				// moves forward.
				if (!holdMain) {
					mainBatch.clear();
					try (Statement stMain = mainConn.createStatement()) {
						try (ResultSet rsMain = stMain.executeQuery(sqlMainCg)) {
							while (rsMain.next()) {
								try {
									CGRecord rec = CGRecord.ofResultSet(rsMain);
									// Rows arrive in id order, so this is the last id of the
									// batch; maxId only grows until main runs dry.
									maxId = Math.max(maxId, rec.id);
									mainBatch.add(rec);
								} catch (SQLException ex) {
									log.error("When reading Carrier_Groups from RS @ MainDB", ex);
									throw ex;
								}
							} // end while(rsMain.next())
						}
					} // stMain
				}

				// An empty main batch removes the upper bound, so every remaining billing row is
				// fetched and deleted as billing-only.
				if (mainBatch.isEmpty()) {
					maxId = -1;
				}
				log.debug("Reading a batch from Maindb: rows: {}, max id = {}", mainBatch.size(), maxId == -1 ? "none, finishing comparison " : Long.toString(maxId));

				String sqlBillCg = getSqlBill(prevId, maxId);
				log.trace("bill SQL :{}", sqlBillCg);
				try (Statement stmtBill = billConn.createStatement()) {
					try (ResultSet rsBill = stmtBill.executeQuery(sqlBillCg)) {
						while (rsBill.next()) {
							try {
								billBatch.add(CGRecord.ofResultSet(rsBill));
							} catch (SQLException ex) {
								log.error("When reading Carrier_Groups from RS @ Billing DB", ex);
								throw ex;
							}
						}
					} // rsBill
				}
				// A full billing batch may leave further billing rows that are still at or below
				// maxId.
				holdMain = (billBatch.size() == EVEN_MORE_CG_ROWS);
				if (holdMain)
					log.trace("holding main recordset");// we have more billing records to load and reach maxId
				else
					prevId = maxId;

				log.trace("Reading a batch from Billing DB, rows = {}", billBatch.size());

				// The loop stops after this pass, whose merge has nothing to process.
				if (mainBatch.isEmpty() && billBatch.isEmpty()) {
					log.trace("Both Main/Bill batches are empty. Exiting comparison loop");
					exiting = true;
				}

				CGRecord mRec = null;
				CGRecord bRec = null;
				// merge-compare both id-ordered batches
				for (int i = 0, j = 0; i < mainBatch.size() || j < billBatch.size();) {
					// An unforced flush writes only the buffers that are past the limit, which
					// keeps each statement bounded.
					flushBuffers(billConn, false);
					mRec = i < mainBatch.size() ? mainBatch.get(i) : null;
					bRec = j < billBatch.size() ? billBatch.get(j) : null;

					flushBuffers(billConn, false);
					if (bRec == null) {
						// main only
						if (!holdMain) {
							insertBuffer.append(insertBuffer.length() == 0 ? insertBeg : ",\n");
							insertBuffer.append('(').append(mRec.toValues()).append(')');
						}
						i++;
					} else if (mRec == null) {
						// bill only
						deleteBuffer.append(deleteBuffer.length() == 0 ? deleteBeg : ",");
						deleteBuffer.append(bRec.id);
						j++;
					} else if (mRec.id == bRec.id) {
						// Only id, name and carrier_fk take part; modified_timestamp is not read,
						// so it is never compared.
						if (mRec.equals(bRec)) {
							// equal.
						} else
						// different
						{
							// Each changed row is queued as its own UPDATE statement.
							updateBuffer.add("update carrier_groups " + mRec.toUpdate() + ";\n");
						}
						i++;
						j++;
					} else if (mRec.id < bRec.id) {
						// mRec.id is new
						if (!holdMain) {
							insertBuffer.append(insertBuffer.length() == 0 ? insertBeg : ",\n");
							insertBuffer.append('(').append(mRec.toValues()).append(')');
						}
						i++;
					} else if (mRec.id > bRec.id) {
						// bRec is obsolete
						deleteBuffer.append(deleteBuffer.length() == 0 ? deleteBeg : ",");
						deleteBuffer.append(bRec.id);
						j++;
					}

				} // for i j
				// The forced flush writes any non-empty buffer, so the next pass's queries see
				// this batch's changes.
				flushBuffers(billConn, true);

				if (!billConn.getAutoCommit()) {
					// break the transaction.
					billConn.commit();
				}
			} while (!exiting);

		} catch (SQLException sqlEx) {
			// SQLState 41000 is taken to mean another run holds the lock; the holder is logged and
			// the method returns without an exception.
			if ("41000".equals(sqlEx.getSQLState())) // lock wait timeout => another process is still running
			{
				try {
					try (Statement sent2stat = sentinelConnection.createStatement();) {
						try (ResultSet rs2 = sent2stat.executeQuery("select objname,objts,objsign from shared_obj where objname='carrier_groups'");) {
							if (rs2.next()) {
								Instant start = Instant.ofEpochMilli(rs2.getLong(2));
								// The lock time is formatted with the configured formatter in the
								// system time zone.
								String sDate = ConfigReader.DTF.withZone(ZoneId.systemDefault()).format(start);
								String signature = rs2.getString(3);
								log.info("CarrierGroups export process has been locked by {} at {}. Skipping CarrierGroups export task now...", signature, sDate);
							} else
								log.info("CarrierGroups export process has been locked by some undetermined process. Skipping CarrierGroups export task now...");
						}
					}
				} catch (SQLException lookupEx) {
					log.error(lookupEx);
				}
			} else
				throw new ExtractorException(sqlEx.getMessage(), sqlEx);
		} catch (UnknownHostException hostEx) {
			log.error(hostEx);
			throw new ExtractorException(hostEx.getMessage(), hostEx);
		} finally {
			// must restore properly prepared state for next cycle
			if (sentinelConnection != null) {
				try {
					sentinelConnection.setAutoCommit(oldAutocommit);
				} catch (SQLException restoreEx) {
					log.error(restoreEx);
				}
				try {
					DbLockUtils.changeLockWaitTimeout(sentinelConnection, oldLockWaitTimeout);
				} catch (SQLException lockEx) {
					log.error(lockEx);
				}
			}
			DbConnectionPool.close(stSent);

			DbConnectionPool.close(sentinelConnection);
		}

	} // exportProcess

	/**
	 * Shared by exportProcess and flushBuffers: deleteBuffer holds one growing IN list,
	 * insertBuffer one multi-row insert, and updateBuffer separate statements.
	 */
	private StringBuilder insertBuffer, deleteBuffer;
	private List<String> updateBuffer = new LinkedList<String>();

	/**
	 * Writes deletes, then updates, then inserts; unforced, a buffer is written only above
	 * MAX_STATEMENT_BYTES, forced, whenever it is non-empty. Each written buffer is then emptied.
	 */
	private void flushBuffers(Connection conn, boolean forced) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			if (deleteBuffer.length() > (forced ? 0 : MAX_STATEMENT_BYTES)) {
				// Closes the IN list opened by deleteBeg.
				deleteBuffer.append(')');
				String s = deleteBuffer.toString();
				log.trace(s);
				stmt.executeUpdate(s);
				deleteBuffer = new StringBuilder();
			}
			// Here the limit is compared with a count of statements, not characters.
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
		}
	}

	/**
	 * class representing a carrier_groups table record compared between
	 * databases
	 * 
	 */
	public static class CGRecord {
		public int id;
		public String name;
		public Integer carrierFk;
		/**
		 * Set from wasNull when the row is read, so it marks an SQL NULL name.
		 */
		public boolean nameNull;

		/**
		 * Column order used by both batch queries; ofResultSet reads the columns by position.
		 */
		public final static String ALL_FIELDS = "id,name,carrier_fk";

		public CGRecord(int id, String name, Integer carrierFk, boolean nameNull) {
			this.id = id;
			this.name = name;
			this.carrierFk = carrierFk;
			this.nameNull = nameNull;
		}

		/**
		 * A NULL carrier_fk is read as null, so it is written back as NULL; name keeps a separate
		 * null flag via wasNull.
		 */
		public static CGRecord ofResultSet(ResultSet rs) throws SQLException {
			// columns in ALL_FIELDS order
			int rsId = rs.getInt(1);
			String rsName = rs.getString(2);
			boolean rsNameNull = rs.wasNull();
			Integer rsCarrierFk = rs.getObject(3, Integer.class);
			return new CGRecord(rsId, rsName, rsCarrierFk, rsNameNull);
		}

		public String toString() {
			return "carrier_groups(" + id + ") <" + name + ">; ";
		}

		/**
		 * A null value gives the SQL literal null; otherwise the value is quoted with maxlen as
		 * the limit.
		 */
		private static String quoteNullLatin(String s, boolean wasNull, int maxlen) {
			String res = "";
			if (wasNull)
				res = "null";
			else {
				res = DbConnectionPool.quoteSQLString(s, maxlen);
			}
			return res;
		}

		/**
		 * Values in insertBeg's column order; a null carrierFk is appended as null, giving SQL
		 * NULL. Example: id 7 with no carrier gives "7,<quoted name>,null,<current millis>".
		 */
		public String toValues() {
			StringBuilder sb = new StringBuilder();
			sb.append(id).append(',').append(quoteNullLatin(name, nameNull, NAME_LENGTH)).append(',').append(carrierFk).append(',');
			sb.append(System.currentTimeMillis());
			return sb.toString();
		}

		/**
		 * Produces "set name=...,carrier_fk=...,modified_timestamp=... where id = N";
		 * exportProcess adds the "update carrier_groups" prefix and stamps the current time.
		 */
		public String toUpdate() {
			StringBuilder sb = new StringBuilder();

			sb.append("set ").append("name=").append((nameNull ? "null" : DbConnectionPool.quoteSQLString(name, NAME_LENGTH))).append(',').append("carrier_fk=").append(carrierFk).append(',')
					.append("modified_timestamp=").append(System.currentTimeMillis()).append(" where id = ").append(id);
			return sb.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// id is an int, so shifting by 32 shifts by 0 and this term reduces to 0.
			result = prime * result + (int) (id ^ (id >>> 32));
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + Objects.hashCode(carrierFk);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final CGRecord other = (CGRecord) obj;
			if (id != other.id)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (nameNull != other.nameNull)
				return false;
			else if (!name.equals(other.name))
				return false;
			if (!Objects.equals(carrierFk, other.carrierFk))
				return false;
			return true;
		}

	}

}
