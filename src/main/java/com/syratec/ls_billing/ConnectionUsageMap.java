/*
 * Caps how many connections each key may hold at once, counting grants and releases per key in a
 * map. canGetConnection takes a slot when the count is below the limit, and otherwise refuses
 * unless the counter is older than the expire timeout, in which case it resets the count to 1.
 * releasedConnection gives a slot back. peekCanGetConnection only reads. All four methods lock the
 * instance, so callers should pair each granted request with one release.
 */
package com.syratec.ls_billing;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Counter of connection usage.
 */
public class ConnectionUsageMap {
    /**
     * 3 hours, which is 10,800,000 ms.
     */
    public static final long DEFAULT_USAGE_EXPIRE_TIMEOUT = TimeUnit.HOURS.toMillis(3);
    private final Map<String, CachedCounter> usageMap = new HashMap<>();
    private long expireTimeout = DEFAULT_USAGE_EXPIRE_TIMEOUT;
    private final int connectionLimit;

    public ConnectionUsageMap(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public void setExpireTimeout(long expireTimeoutMillis) {
        this.expireTimeout = expireTimeoutMillis;
    }

    public boolean canGetConnection(String connectionKey) {
        synchronized (this) {
            boolean result = true;
            CachedCounter v = usageMap.get(connectionKey);
            if (v == null) {
                // first use of this key
                usageMap.put(connectionKey, new CachedCounter(1));
            } else {
                // With a limit of 2, the first two requests get counts 1 and 2. A third gives
                // newCount 3, which is over the limit, so it is refused unless the last change is
                // older than expireTimeout.
                int newCount = v.count + 1;
                if (newCount <= connectionLimit) {
                    usageMap.put(connectionKey, new CachedCounter(newCount));
                } else {
                    // check for expiration
                    if (v.changeTs + expireTimeout < System.currentTimeMillis()) {
                        // time expired -> start counting again
                        usageMap.put(connectionKey, new CachedCounter(1));
                    } else {
                        // sadly we cannot let the caller use this connection yet
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    public void releasedConnection(String connectionKey) {
        synchronized (this) {
            CachedCounter v = usageMap.get(connectionKey);
            // A release for an unseen key stores a zero count, and with it a fresh timestamp.
            if (v == null) {
                // unknown key - start from zero
                usageMap.put(connectionKey, new CachedCounter(0));
            } else {
                // Math.max keeps the count at zero or above when releases outnumber grants.
                // Replacing the counter also resets changeTs.
                usageMap.put(connectionKey, new CachedCounter(Math.max(0, v.count - 1)));
            }
        }
    }

    public String dump() {
        StringBuilder buf = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CachedCounter> e : usageMap.entrySet()) {
                buf.append("" + e.getKey() + " : " + e.getValue());
                buf.append("\n");
            }
        }

        return buf.toString();
    }

    // check if we can get a connection, but don't acquire it yet - just observe the state
    public boolean peekCanGetConnection(String connectionKey) {
        // Locks this, as canGetConnection and releasedConnection do.
        synchronized(this) {
            boolean result = false;
            CachedCounter v = usageMap.get(connectionKey);
            // count < connectionLimit matches the newCount <= connectionLimit test above. The
            // expiry reset is not applied, so this can return false where canGetConnection would
            // grant.
            if (v == null || v.count<connectionLimit) {
                result = true;
            }

            return result;
        }
    }

    private static class CachedCounter {
        public int count;
        public long changeTs;

        @Override
        public String toString() {
            return "count="+count+", changeTs="+Instant.ofEpochMilli(changeTs);
        }

        /**
         * Every change replaces the counter, so changeTs is the time of the key's last change.
         */
        public CachedCounter(int count) {
            this.count = count;
            this.changeTs = System.currentTimeMillis();
        }
    }
}
