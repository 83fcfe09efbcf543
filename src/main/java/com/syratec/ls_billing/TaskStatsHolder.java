package com.syratec.ls_billing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the last MAX_SLICES one-minute buckets of stats; get() sums them into a rolling ten-minute
 * total.
 */
public class TaskStatsHolder {

    private static final Logger log = LogManager.getLogger(TaskStatsHolder.class);

    private final String name;

    public static long currentSlice() {
        // Rounds the clock down to the start of its minute: 125,400 ms gives 120,000.
        return (System.currentTimeMillis() / SLICE_DURATION) * SLICE_DURATION;
    }

    public static final int SLICE_DURATION = 60*1000; // one minute

    public static final int MAX_SLICES = 10;

    private TaskStats[] list = new TaskStats[MAX_SLICES];
    private long frameStart;

    public TaskStatsHolder(String name) {
        this.name = name;
        frameStart = currentSlice();
        for (int i = 0; i < list.length; i++) {
            list[i] = new TaskStats();
        }
    }

    /**
     * checks current slice and shifts arrays of slices if necessary
     * @return true if slice was shifted
     */
    private boolean checkCurrentSlice() {
        // Shifts one bucket for each minute that has passed since the last call, so after an idle
        // gap of ten minutes or more every bucket is fresh.
        long slice = currentSlice();
        if (slice != frameStart) {
            int shift = (int) Math.max(1, Math.min(MAX_SLICES, (slice - frameStart) / SLICE_DURATION));
            for (int i = list.length - 1; i >= shift; i--) {
                list[i] = list[i - shift];
            }
            // The oldest buckets fall off the end before fresh ones are placed from index 0.
            for (int i = 0; i < shift; i++) {
                list[i] = new TaskStats();
            }
            frameStart = slice;
            return true;
        }
        return false;
    }

    public synchronized void add(TaskStats taskStats) {
        if (checkCurrentSlice()) {
            // The suppliers run only if debug logging is on; get() is reentrant here because the
            // lock is already held.
            log.debug(" {} : {}", () -> name, this::get);
        }
        list[0].add(taskStats);
    }

    public synchronized TaskStats get() {
        checkCurrentSlice();

        // A new object is returned, so callers never alter the buckets.
        TaskStats res = new TaskStats();

        for (int i = 0; i < list.length; i++) {
            res.add(list[i]);
        }

        return res;
    }
}
