package com.syratec.ls_billing;

import org.apache.logging.log4j.Logger;

public abstract class Task {

    protected Logger log;
    protected Tenant tenant;
    protected String status = "None";
    public TenantManager tenantmanager = null;
    public final TaskStats stats = new TaskStats();
    protected String customerDbKey = "";
    protected String lsDbKey = "";

    //Longs have max 19 digits
    protected static final long BASE_FOR_IDS_19 = 1000000000000000000L;
    protected static final long BASE_FOR_IDS_15 = 100000000000000L;

    public enum Kind {EXPORT, IMPORT, CHECK}

    public Task(Tenant t) {
        tenant = t;
    }

    public abstract void runTask() throws Exception;

    public void runTask(Logger taskLogger) throws Exception { runTask(); }

    public long getStartTimeMs() { return 0; }

    public long getEndTimeMs() { return 0; }

    /**
     * Output: the appropriate query part to bound the record ID correctly to the correct range
     * This method should be maintained and extended as more DC will be added
     *
     * @param fieldName The name of the ID field to be used in the query
     * @param location  DC location number
     */
    protected String getRangeClause(String fieldName, int location) {

        // The same field name fills every %1$s placeholder, and the two ranges are joined by OR
        // inside the outer parentheses.
        String clause = "( %1$s >= %2$d AND %1$s < %3$d or %1$s >= %4$d and %1$s < %5$d)";
        // Example: location 2 gives the new range [200000000000000, 300000000000000) and the old
        // range [2000000000000000000, 2000100000000000000).
        long newRangeStart = BASE_FOR_IDS_15 * location;
        long newRangeEnd = newRangeStart + BASE_FOR_IDS_15;
        // Both ranges are width BASE_FOR_IDS_15; the old-range start overflows long for location
        // 10 or higher.
        long oldRangeStart = BASE_FOR_IDS_19 * location;
        long oldRangeEnd = oldRangeStart + BASE_FOR_IDS_15;
        return String.format(clause, fieldName, newRangeStart, newRangeEnd, oldRangeStart, oldRangeEnd);
    }
}
