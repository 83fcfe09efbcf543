/*
 * Holds one tenant import row read by column position. getTenantFieldList and readFromResultSet
 * must get the same version so that the selected columns match the read order. Version -1 returns
 * a placeholder text and sets lsDuration to -1, version 1 lists 15 columns and sets lsDuration to
 * 0, and any other version lists 16 columns ending in ls_duration.
 */
package com.syratec.ls_billing;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents a tenant import record to be loaded to a customer's database
 */

@SuppressWarnings("nls")
public class ImportCdrRecord {
    public long sessionId;
    public long recordId;
    public int recordType;
    public double minuteRate;
    public double amount;
    public int location;
    public long dataReadMs;
    public long lsId;
    public double lsPreMinuteRate;
    public double lsPreAmount;
    public double lsPostMinuteRate;
    public double lsPostAmount;
    public long lsLocation;
    public long dataWriteMs;
    public long endMs;
    public long lsDuration;

    public static String getTenantFieldList(int version) {
        if (version == -1) {
            return "'error - not implemented'";
        }
        if (version == 1) {
            return "`session_id`, `record_id`, `record_type`, `minute_rate`, `amount`, `location`, `data_read_ms`, `ls_id`, `ls_pre_minute_rate`, `ls_pre_amount`, `ls_post_minute_rate`, `ls_post_amount`, `ls_location`, `data_write_ms`, `end_ms`";

        }
        return "`session_id`, `record_id`, `record_type`, `minute_rate`, `amount`, `location`, `data_read_ms`, `ls_id`, `ls_pre_minute_rate`, `ls_pre_amount`, `ls_post_minute_rate`, `ls_post_amount`, `ls_location`, `data_write_ms`, `end_ms`, `ls_duration`";
    }

    public void readFromResultSet(ResultSet rs, int version) throws SQLException {
        // Columns are read by position starting at 1, in the exact order of the field list.
        int i = 1;
        sessionId = rs.getLong(i++);
        recordId = rs.getLong(i++);
        recordType = rs.getInt(i++);
        minuteRate = rs.getDouble(i++);
        amount = rs.getDouble(i++);
        location = rs.getInt(i++);
        dataReadMs = rs.getLong(i++);
        lsId = rs.getLong(i++);
        lsPreMinuteRate = rs.getDouble(i++);
        lsPreAmount = rs.getDouble(i++);
        lsPostMinuteRate = rs.getDouble(i++);
        lsPostAmount = rs.getDouble(i++);
        lsLocation = rs.getLong(i++);
        dataWriteMs = rs.getLong(i++);
        endMs = rs.getLong(i++);
        // The version only decides whether a sixteenth column is read, and without one lsDuration
        // takes a marker value.
        if (version == -1) {
            lsDuration = -1;
        } else if (version == 1) {
            lsDuration = 0;
        } else {
            // After fifteen increments i is 16, the position of ls_duration.
            lsDuration = rs.getLong(i);
        }
    }
}
