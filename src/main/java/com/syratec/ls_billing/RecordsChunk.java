/*
 * Holds an ordered list of CDR records, filled from a JDBC result set or from "id,timestamp,ani"
 * text lines, and writes them back as batched INSERT IGNORE statements. While reading it tracks
 * endTs, the endMs of the last record taken, and the largest effectiveTs seen. trim, merge and
 * getOverlapped cut or sample the list by endMs and assume the records ascend by endMs. The
 * compare helpers diff this chunk's record ids against a list of ImportCdrRecord.
 */
package com.syratec.ls_billing;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Logger;

public class RecordsChunk {

    /**
     * getRecs hands out this same list, so changes a caller makes to it show up in size, get and
     * the write methods.
     */
    private ArrayList<CdrRecord> recs;
    /**
     * Only the limited readers set this to true; the unlimited readFromRs resets it to false.
     */
    private boolean limitReached;
    /**
     * Readers and trim update this, but append does not, so records added through append alone
     * leave it unchanged.
     */
    private long endTs;
    /**
     * No reader resets this, so successive reads into one chunk keep the maximum over all of them.
     */
    private long effectiveTs = 0; // max(effectiveTs) of the records read from a result set
    /**
     * Counts characters of accumulated VALUES text, not records; the flush runs after the limit is
     * passed, so one statement can exceed it by one record's text.
     */
    public static final int MAX_BATCH_SIZE = 200000;

    public long getEndTs() {
        return endTs;
    }

    public long getEffectiveTs() {
        return effectiveTs;
    }

    public boolean ensureAllRecordsOfType(int type) {
        for (CdrRecord r : recs) {
            // An empty chunk falls through to true.
            if (r.recordType != type)
                return false;
        }
        return true;
    }

    public RecordsChunk() {
        recs = new ArrayList<>();
    }

    public void append(CdrRecord rec) {
        recs.add(rec);
    }

    public int readFromRs(ResultSet rs, long limit) throws SQLException {
        // The limit applies to rows read by this call, while the returned size also counts records
        // appended earlier.
        limitReached = false;
        int i = 0;
        while (rs.next() && i < limit) {
            ++i;
            CdrRecord rec = CdrRecord.fromResultset(rs);
            append(rec);
            // With 5 rows and limit 3, the third row sets the flag and the loop stops; with limit
            // 0 nothing is read and the flag stays false.
            if (i == limit)
                limitReached = true;
            endTs = rec.endMs;
            effectiveTs = Math.max(effectiveTs, rec.effectiveTs);
        }
        return recs.size();
    }

    public int readFromRs(ResultSet rs) throws SQLException {
        limitReached = false;
        while (rs.next()) {
            CdrRecord rec = CdrRecord.fromResultset(rs);
            append(rec);
            endTs = rec.endMs;
            effectiveTs = Math.max(effectiveTs, rec.effectiveTs);
        }
        return recs.size();
    }

    public int size() {
        return recs.size();
    }

    public CdrRecord get(int index) {
        return recs.get(index);
    }

    public boolean isLimited() {
        return limitReached;
    }

    @Deprecated
    static RecordsChunk merge(RecordsChunk list1, RecordsChunk list2, Logger log) {
        log.trace("got to merge() method: list1.size = {}, list2.size = {}",
                list1.size(), list2.size());
        // we need to trim bigger list because otherwise we can create gaps
        // several marks:
        //  - save the end ts of the lists (they are gone after trim)
        //  - if a side to be trimmed has limitReached = true, it should be trimmed;
        //    otherwise, trimming causes losses
        //  - also set the end ts of the resulting list

        long savedEndTs1 = list1.endTs;
        long savedEndTs2 = list2.endTs;

        // If list1 hit its limit, unread rows may follow its last endMs, so list2 records at or
        // after that endMs are dropped; otherwise the merged list could pass them and leave a gap.
        if (list1.limitReached) {
            list2.trim(savedEndTs1);
            log.trace("Trimmed list2 to end TS of list1 ({}), size={}", savedEndTs1, list2.size());
        }
        if (list2.limitReached) {
            list1.trim(savedEndTs2);
            log.trace("Trimmed list1 to end TS of list2 ({}), size={}", savedEndTs2, list1.size());

        }
        RecordsChunk res = new RecordsChunk();
        // Stays true if either side was cut, so a caller knows more data may follow.
        res.limitReached = list1.limitReached || list2.limitReached;

        int index1 = 0;
        int index2 = 0;
        while (index1 < list1.size() || index2 < list2.size()) {

            if (index1 < list1.size() && index2 < list2.size()) {
                // both lists have records, append "smallest" first
                if (list1.get(index1).endMs < list2.get(index2).endMs) {
                    res.append(list1.get(index1));
                    ++index1;
                } else {
                    res.append(list2.get(index2));
                    ++index2;
                }
            } else {
                // some list(s) exhausted, take from other list
                if (index1 < list1.size()) {
                    res.append(list1.get(index1));
                    ++index1;
                } else {
                    res.append(list2.get(index2));
                    ++index2;
                }
            }
        }
        if (res.size() > 0)
            res.endTs = res.get(res.size()-1).endMs;
        else
            res.endTs = 0;
        log.trace("Resulting (merged) list.size = {}", res.size());
        return res;
    }

    // trim removes entries with end_ts >= specified value
    // this method returns number of entries removed
    public int trim(long ts) {
        int res = 0;
        // Removes from the tail only while endMs >= ts; for endMs 10,20,20,30 and ts 20 it drops
        // three records and leaves 10.
        for (int j = recs.size()-1; j >= 0 && recs.get(j).endMs >= ts; ) {
            recs.remove(j--);
            ++res;
        }
        // After trimming, endTs follows the new last record, or 0 when none remain.
        endTs = recs.isEmpty() ? 0 : recs.get(recs.size() - 1).endMs;
        return res;
    }

    private int insertRecords(Logger log, Statement stmt, String tableName, StringBuilder values) throws SQLException {
        int res = 0;
        // Empty input sends no statement and returns 0.
        if (values.length() > 0) {
            // INSERT IGNORE, in order to avoid duplicating errors (yes, there is a possibility,
            // related to concurrent processing of parts of a big import batch
            String sql = "INSERT IGNORE INTO " + tableName + " (" + CdrRecord.getInsertFieldList() +
                    ") VALUES " + values.toString();
            if (log != null) {  // FOR TEST
                log.trace("sql: {}", sql);
            }
            // INSERT IGNORE skips rows that clash with existing keys, so the update count can be
            // lower than the number of values sent.
            stmt.executeUpdate(sql);
            res = stmt.getUpdateCount();
            // clean up list, for next bulk insert...
            values.delete(0, values.length());
        }
        return res;
    }

    private void insertRecordsTest(Logger log, String tableName, StringBuilder list) {
        if (list.length() > 0) {
            String sql = "INSERT IGNORE INTO " + tableName + " (" + CdrRecord.getInsertFieldList() +
                    ") VALUES " + list.toString();
            log.trace(sql);
            // clean up list, for next bulk insert...
            list.delete(0, list.length());
        }
    }

    /**
     * Returns the summed update counts of all statements, so rows skipped as duplicates are not
     * counted.
     */
    public int writeBatch(Logger log, Statement stmt, String tableName, long exportTimestamp) throws SQLException {
        if (recs.isEmpty()) return 0;
        log.trace("Writing {} CDR records", recs.size());
        int rowsAffected = 0;
        StringBuilder sb = new StringBuilder();
        for (CdrRecord record : recs) {
            if (sb.length() > 0) {
                sb.append(",\n");
            }

            sb.append(CdrRecord.getInsertValue(record, exportTimestamp));

            // combining several inserts to speed up the procedure
            if (sb.length() > MAX_BATCH_SIZE) {
                // A null logger keeps insertRecords from tracing the full SQL text.
                rowsAffected += insertRecords(null, stmt, tableName, sb);
            }
        }
        // write what left
        rowsAffected += insertRecords(null, stmt, tableName, sb);

        log.trace("attempted to insert {} CDR records, {} affected", recs.size(), rowsAffected);
        return rowsAffected;
    }

    /**
     * Builds the same statements as writeBatch but only logs them at trace level and never touches
     * a database.
     */
    public void writeBatchTest(Logger log, String tableName, long exportTimestamp) {
        if (recs.isEmpty()) return;
        log.trace("Writing {} CDR records", recs.size());
        StringBuilder sb = new StringBuilder();
        for (CdrRecord record : recs) {
            if (sb.length() > 0) {
                // Joins values with a plain comma, where writeBatch uses a comma and a newline.
                sb.append(',');
            }
            sb.append(CdrRecord.getInsertValue(record, exportTimestamp));

            // flush once the accumulated values get too long
            if (sb.length() > MAX_BATCH_SIZE) {
                insertRecordsTest(log, tableName, sb);
            }
        }
        // write what left
        insertRecordsTest(log, tableName, sb);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (CdrRecord rec : recs) {
            if (!first)
                sb.append("\n");
            // Uses an export timestamp of 0, one record's values per line.
            sb.append(CdrRecord.getInsertValue(rec, 0));
            first = false;
        }
        return sb.toString();
    }

    // similar to toString(), but returns only record ids
    public String idsToString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (CdrRecord rec : recs) {
            if (!first)
                sb.append(',');
            sb.append(rec.recordId);
            first = false;
        }
        return sb.toString();
    }


    // returns map of dc location to long[] {minimum, maximum} of record ids
    public Map<Integer,long[]> getMiniMaxi() {
        Map<Integer,long[]> res = new HashMap<>();
        // A location seen first starts with min and max equal to that record's id and is then
        // widened by later records.
        for (CdrRecord rec : recs) {
            int loc = rec.dcLocation;
            if (res.containsKey(loc)) {
                long minimax[] = res.get(loc);
                minimax[0] = Math.min(minimax[0], rec.recordId);
                minimax[1] = Math.max(minimax[1], rec.recordId);
            } else {
                long[] minimax = new long[2];
                minimax[0] = rec.recordId;
                minimax[1] = rec.recordId;
                res.put(loc, minimax);
            }
        }
        return res;
    }

    /**
     * Duplicate ids on either side collapse into one map entry, so the test is on id sets only.
     */
    public String compare(List<ImportCdrRecord> oth) {

        StringBuilder sb = new StringBuilder();

        Map<Long,ImportCdrRecord> idsOther = new HashMap<>();
        Map<Long,CdrRecord> idsMy = new HashMap<>();

        for (ImportCdrRecord i : oth) {
            idsOther.put(i.recordId, i);
        }
        for (CdrRecord i : recs) {
            idsMy.put(i.recordId, i);
        }

        // True when every id of this chunk is in oth; an empty chunk always passes this test.
        if (idsOther.keySet().containsAll(idsMy.keySet())) {
            sb.append("LS contains VCC; ");
        } else {
            sb.append("LS DOES NOT contain VCC => ");
            Set<Long> df = new HashSet<>(idsMy.keySet());
            df.removeAll(idsOther.keySet());
            sb.append(df.toString());
        }

        sb.append("; ");

        // The reverse test, listing the ids found only in oth.
        if (idsMy.keySet().containsAll(idsOther.keySet())) {
            sb.append("VCC contains LS");
        } else {
            sb.append("VCC DOES NOT contain LS => ");
            Set<Long> df = new HashSet<>(idsOther.keySet());
            df.removeAll(idsMy.keySet());
            sb.append(df.toString());
        }

        return sb.toString();
    }

    /**
     * Returns the records of this chunk whose ids are missing from oth, in hash-set order; with
     * duplicate ids the record stored last in recs wins.
     */
    public List<CdrRecord> compareArray(List<ImportCdrRecord> oth) {

        ArrayList<CdrRecord> result = new ArrayList<>();
        Map<Long,ImportCdrRecord> idsOth = new HashMap<>();
        Map<Long,CdrRecord> idsMy = new HashMap<>();

        for (ImportCdrRecord i : oth) {
            idsOth.put(i.recordId, i);
        }
        for (CdrRecord i : recs) {
            idsMy.put(i.recordId, i);
        }

        if (idsOth.keySet().containsAll(idsMy.keySet())) {
            // all is good, this is the expected result
        } else {
            Set<Long> df = new HashSet<>(idsMy.keySet());
            df.removeAll(idsOth.keySet());
            for (long id : df) {
                result.add(idsMy.get(id));
            }
        }

        return result;
    }

    public int readFromString(String ss, long limit) {
        limitReached = false;
        int size = 0;
        StringTokenizer st = new StringTokenizer(ss, "\n");
        // Each line must start with id, timestamp and ani; extra fields are ignored.
        while (st.hasMoreTokens() && size < limit) {
            String line = st.nextToken();
            StringTokenizer stLine = new StringTokenizer(line, ",");
            long recordId = 0, timestamp = 0;
            String ani = "";
            // parsing
            try {
                recordId = Long.parseLong(stLine.nextToken());
                timestamp = Long.parseLong(stLine.nextToken());
                ani = stLine.nextToken();
            } catch (NumberFormatException | NoSuchElementException e) {
                // A malformed line is reported on stdout and skipped without counting toward the
                // limit.
                System.out.println("error parsing line " + line);
                continue;
            }
            size++;
            CdrRecord rec = new CdrRecord();
            rec.recordId = recordId;
            rec.endMs = timestamp;
            rec.ani = ani;
            append(rec);
            if (size >= limit)
                limitReached = true;
            endTs = rec.endMs;
        }
        // A cut may have split a group of equal timestamps, so all records at the last timestamp
        // are removed; with limit 3 and endMs 5,7,7 only the first record remains.
        if (limitReached)
            trim(endTs);
        return recs.size();
    }

    protected ArrayList<CdrRecord> getRecs() {
        return recs;
    }

    // get value that is "overlapped" from the end, eg
    // for array 1,2,3,4,5,6,7,8,9,10
    //   overlapped 60% from the end yields (100-60)=40% from 10 = 4th element = 4
    public long getOverlapped(int percentFromEnd) {

        if (recs == null || recs.isEmpty())
            return 0;

        // Clamps the percentage to 0..100, so the index below always falls inside the list.
        int pct = Math.max(percentFromEnd, 0);
        pct = Math.min(pct, 100);

        // ceil() would be the "right" method
        // but simply rely on "truncating"
        int pos = (recs.size() - 1) * (100 - pct) / 100;

        try {
            return recs.get(pos).endMs;
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
    }

}
