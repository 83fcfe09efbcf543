/*
 * Keeps the last ten record counts in a ring buffer. addStat advances position before writing, so
 * after the first call position marks the newest value, and size counts stored values up to ten.
 */
package com.syratec.ls_billing;

public class TenantStats {

    private static final int STAT_MAX_LENGTH = 10;
    
    private final int [] stats = new int[STAT_MAX_LENGTH];
    private int position = 0;
    private int size = 0;
    
    public synchronized void addStat(int numRecords) {
        position = (position + 1) % STAT_MAX_LENGTH;
        size = Math.min(size + 1, STAT_MAX_LENGTH);
        stats[position] = numRecords;
    }
    
    public synchronized void reset() {
        for (int i = 0; i < STAT_MAX_LENGTH; i++)
            stats[i] = 0;
        position = 0;
        size = 0;
    }
    
    public synchronized int getStat () {
        return stats[position];
    }
    
    public synchronized int getSize() {
        return size;
    }

    public synchronized String dump() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0)
                buf.append(", ");
            // Walks backwards from the newest value; adding STAT_MAX_LENGTH keeps the index
            // non-negative, e.g. position 1 and i 3 give (1 - 3 + 10) % 10 = 8.
            buf.append(stats[(position - i + STAT_MAX_LENGTH) % STAT_MAX_LENGTH]);
        }
        return buf.toString();
    }
    
}
