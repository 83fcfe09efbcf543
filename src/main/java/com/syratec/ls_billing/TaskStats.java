/*
 * Holds summed timing, row and error counters for one or more tasks and derives per-task averages
 * from them. add merges another record into this one field by field, so many task results can be
 * rolled into one total. The average getters then divide by taskCount and return 0 while it is
 * below 1.
 */
package com.syratec.ls_billing;

public class TaskStats {

    public long prepareTime;

    public long executionTime;

    public long readDuration;

    public long writeDuration;

    public int rowsRead;

    public int rowsWritten;

    public int errorCount;

    public int taskCount;

    public String cargo = "";

    public double getAvgReadRows() {
        return taskCount < 1 ? 0 : (double)rowsRead / taskCount;
    }

    public double getAvgWriteRows() {
        return taskCount < 1 ? 0 : (double)rowsWritten / taskCount;
    }

    public double getAvgExecutionTime() {
        // Example: executionTime 6000 and taskCount 3 give 6000 / 1000 / 3 = 2.0; the read and
        // write time averages divide by 1000 in the same way.
        return taskCount < 1 ? 0 : (double)executionTime / 1000 / taskCount;
    }

    public double getAvgReadTime() {
        return taskCount < 1 ? 0 : (double)readDuration / 1000 / taskCount;
    }

    public double getAvgWriteTime() {
        return taskCount < 1 ? 0 : (double)writeDuration / 1000 / taskCount;
    }

    /**
     * cargo is left as it is; only the numeric counters are summed.
     */
    public void add(TaskStats taskStats) {
        prepareTime += taskStats.prepareTime;
        executionTime += taskStats.executionTime;
        readDuration += taskStats.readDuration;
        writeDuration += taskStats.writeDuration;
        rowsRead += taskStats.rowsRead;
        rowsWritten += taskStats.rowsWritten;
        errorCount += taskStats.errorCount;
        taskCount += taskStats.taskCount;
    }

    @Override
    public String toString() {
        return "Stats" +
                ("".equals(cargo) ? "" : " {"+cargo+"} ") +
                "[rowsFetched=" + rowsRead + ", rowsWritten=" + rowsWritten + ", taskCount=" + taskCount +
                ", prepareTime=" + prepareTime + ", executionTime=" + executionTime + ", readDuration="
                + readDuration + ", writeDuration=" + writeDuration + ", errorCount=" + errorCount + "]";
    }
}
