/*
 * Declares the attributes and operations a management bean exposes for export and import work:
 * active task counts, duration figures, error counts, adjustable sleep intervals and a cache
 * retention setting, plus dump operations that return text.
 */
package com.syratec.ls_billing;

public interface TenantManagerMBean {

    public int getActiveExportTasks();

    public double getAvgExportTaskDurationSeconds();

    public double getMaxExportTaskDurationSeconds();

    public double getExportProcessingIntervalMinutes();

    public int getExportErrorCount();

    public int getActiveImportTasks();

    public double getAvgImportTaskDurationSeconds();

    public double getMaxImportTaskDurationSeconds();

    public double getImportProcessingIntervalMinutes();

    public int getImportErrorCount();

    public int getCheckErrorCount();

    /**
     * Each sleep setting pairs a getter with a setter, so under the standard bean pattern it is a
     * writable attribute; the getters without setters above are read-only.
     */
    public int getExportSleepSeconds();
    public void setExportSleepSeconds(int v);

    public int getImportSleepSeconds();
    public void setImportSleepSeconds(int v);

    /**
     * The totals and averages marked 10min match in name the counters and average getters of
     * TaskStats, with one group for export and one for import.
     */
    public int getExportTotalTasksCount10min();

    public int getExportTotalRowsWritten10min();

    public int getExportTotalRowsRead10min();

    public double getExportAvgExecutionSeconds10min();

    public double getExportAvgRowsWritten10min();

    public double getExportAvgRowsRead10min();

    public double getExportAvgReadSeconds10min();

    public double getExportAvgWriteSeconds10min();

    public int getImportTotalTasksCount10min();

    public int getImportTotalRowsWritten10min();

    public int getImportTotalRowsRead10min();

    public double getImportAvgExecutionSeconds10min();

    public double getImportAvgRowsWritten10min();

    public double getImportAvgRowsRead10min();

    public double getImportAvgReadSeconds10min();

    public double getImportAvgWriteSeconds10min();

    public boolean getIsImportSimulationMode();

    /**
     * The setter and getter together form one writable attribute, given in milliseconds.
     */
    public void setLsTableCacheRetention(long millis);
    public long getLsTableCacheRetention();

    /**
     * Methods outside the get/set pattern are exposed as operations rather than attributes, each
     * returning its report as a String.
     */
    public String dumpTenantsToExport();
    public String dumpTenantsToImport();

    public String dumpExportConnectionUsage();
    public String dumpImportConnectionUsage();

    public String dumpImportStatChart();
    public String dumpExportStatChart();

}
