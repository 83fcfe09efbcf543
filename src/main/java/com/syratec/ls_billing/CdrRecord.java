/*
 * Holds one call detail record as flat public fields. fromResultset builds it from a query row,
 * and getInsertValue with getInsertFieldList turns it back into SQL text. The two write methods
 * must keep the same twenty columns in the same order, because each VALUES tuple is matched to the
 * field list by position.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * class representing cdr event it is used to compare Vcc cdr with Live
 * Statistic cdr
 * @see ImportCdrRecord
 */ 
public class CdrRecord {
	/**
	 * Fields from sessionId through billing_duration_ms are filled by fromResultset and written by
	 * getInsertValue.
	 */
	public long sessionId;
	public long recordId;
	public  int dcLocation;
	public  int recordType;
	public  long campaignId;
	public String campaignName;
	public  int campaignType;
	public  int carrierId;
	public  int carrierGroupId;
	public  int carrierType;
	public int callType;
	public String ani;
	public  String dnis;
	public double minuteRate;
	public double amount;
	public  int location;
	public  long startMs;
	public  long endMs;
	public long billing_duration_ms ;
	public long dataReadMs;
	
	public long lsId;
	public double lsPreMinuteRate;
	public double lsPreAmount;
	public double lsPostMinuteRate;
	public double lsPostAmount;
	public int lsLocation;
	public long dataWriteMs;
	public long effectiveTs;
	
	public CdrRecord() {
	}
	/**
	 * Columns are read by position, 1 through 20, so the query feeding this must select them in
	 * exactly this order. Column 20 goes into effectiveTs, which getInsertValue does not write. A
	 * SQL NULL in a numeric column reads as 0 under JDBC, while ani, dnis and campaignName stay
	 * null.
	 */
	public static CdrRecord fromResultset(ResultSet rs) throws SQLException {
		CdrRecord res = new CdrRecord();
		 res.sessionId = rs.getLong(1);
		 res.recordId = rs.getLong(2);
		 res.dcLocation = rs.getInt(3);
		 res.recordType = rs.getInt(4);
		 res.campaignId = rs.getLong(5);
		 res.campaignName = rs.getString(6);
		 res.campaignType = rs.getInt(7);
		 res.carrierId = rs.getInt(8);
		 res.carrierGroupId = rs.getInt(9);
		 res.carrierType = rs.getInt(10);
		 res.callType = rs.getInt(11);
		 res.ani = rs.getString(12);
		 res.dnis = rs.getString(13);
		 res.minuteRate = rs.getDouble(14);
		 res.amount = rs.getDouble(15);
		 res.location = rs.getInt(16);
		 res.startMs = rs.getLong(17);
		 res.endMs = rs.getLong(18);
		 res.billing_duration_ms = rs.getLong(19);
		 res.effectiveTs = rs.getLong(20);
		return res;
	}
	
	/**
	 * Renders one parenthesised VALUES tuple. Text fields go through quoteSQLString with a limit
	 * of 255, and numbers are appended as Java prints them. The last value is the caller's
	 * dataExportTs, not the dataReadMs field, so every row rendered with one timestamp carries the
	 * same export time.
	 */
	public static String getInsertValue(CdrRecord record, long dataExportTs) {
		StringBuilder sb = new StringBuilder();
		
		sb.append('(').append(record.sessionId).append(','); // session_id
		sb.append(record.recordId).append(','); //record_id
		sb.append(record.dcLocation).append(','); //dc_location
		sb.append(record.recordType).append(','); //record_type
		sb.append(record.campaignId).append(','); //campaign_id
		sb.append(DbConnectionPool.quoteSQLString(record.campaignName, 255)).append(','); //campaign_name
		sb.append(record.campaignType).append(','); //campaign_type
		sb.append(record.carrierId).append(','); // carrier_id
		sb.append(record.carrierGroupId).append(','); // carrier_group_id	
		sb.append(record.carrierType).append(','); // carrier_type
		sb.append(record.callType).append(','); // call_type
		sb.append(DbConnectionPool.quoteSQLString(record.ani, 255)).append(','); // ani
		sb.append(DbConnectionPool.quoteSQLString(record.dnis, 255)).append(','); // dnis
		sb.append(record.minuteRate).append(','); // minute_rate
		sb.append(record.amount).append(','); // amount
		sb.append(record.location).append(','); // location
		sb.append(record.startMs).append(','); // start_ms
		sb.append(record.endMs).append(','); // end_ms
		sb.append(record.billing_duration_ms).append(','); // billing_duration_ms
		sb.append(dataExportTs) // data_read_ms
		.append(')');
		
		return  sb.toString();
	}
	
	/**
	 * Names the twenty target columns in the order getInsertValue emits values, so change both
	 * together.
	 */
	public static String getInsertFieldList() {
		return "session_id, record_id, dc_location, record_type, campaign_id, campaign_name, campaign_type, carrier_id, carrier_group_id,"
			+ 	" carrier_type, call_type, ani, dnis, minute_rate, amount, location, start_ms, end_ms, billing_duration_ms, data_read_ms";
	}
}
