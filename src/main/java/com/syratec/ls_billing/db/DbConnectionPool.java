/*
 * Keeps JDBC connections to MySQL servers in static maps keyed by host, port and login, handed out
 * by getOrOpen and taken back by returnToPool, close or closeError. A request takes a free entry
 * for its key or builds an unopened one, opens it outside the class lock if needed, registers it
 * as used, and switches it to the requested database with setCatalog. Returned connections wait in
 * the free pool and are closed by a sweep once idle past five minutes. Failed opens are recorded
 * per key, and static helpers escape text for SQL literals and LIKE patterns.
 */
package com.syratec.ls_billing.db;

import com.syratec.ls_billing.ConfigReader;
import com.syratec.ls_billing.ExtractorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static pool of JDBC connections grouped by server host, port and login. Entries are either in
 * use or free, and free entries may be lazy, meaning they are not yet opened. The counters and maps
 * are static, so every instance of this MBean reports the same shared state.
 */
public final class DbConnectionPool implements DbConnectionPoolMBean {
    private static Logger log = LogManager.getLogger(DbConnectionPool.class);

    /**
     * Driver error code that activate() treats, together with an SQLState starting with 42, as a
     * missing database on a reachable server; that case is not recorded in connectionLastError.
     */
    public static final int UNKNOWN_DB = 1049;

    /**
     * Idle time in milliseconds (five minutes) before a free entry counts as expired; expired()
     * compares strictly, so an entry returned at time T is swept only after T + 300000.
     */
    public static final long FREE_CONNECTION_TIME_TO_LIVE = 300000L;

    /**
     * One pool entry: either an open connection wrapped by returnToPool, or an unopened one built
     * by getLazyConnection that keeps the URL, properties and database needed to open it later in
     * activate().
     */
    static class FreeConnectionInfo {
        Connection conn;
        boolean isActivated;
        long lastUsedTimestamp;

        String urlConn;
        String dbName;
        ServerConnectionKey key;
        Properties connProp;

        /**
         * Wraps a connection that is already open; the timestamp set here starts its idle time
         * over on each return.
         */
        FreeConnectionInfo(Connection conn, ServerConnectionKey key) {
            this.conn = conn;
            this.isActivated = true;
            this.key = key;
            updateUsage();
        }

        /**
         * Unopened form: conn stays null until activate() succeeds.
         */
        FreeConnectionInfo(String urlConn, Properties connProp, ServerConnectionKey key, String dbName) {
            this.isActivated = false;
            this.urlConn = urlConn;
            this.connProp = connProp;
            this.key = key;
            this.dbName = dbName;
            updateUsage();
        }

        void updateUsage() {
            lastUsedTimestamp = System.currentTimeMillis();
        }

        boolean expired() {
            return lastUsedTimestamp + FREE_CONNECTION_TIME_TO_LIVE < System.currentTimeMillis();
        }

        /**
         * Opens the connection once and returns true; a second call on an active entry returns at
         * once. On SQLException it logs, records the key for the five-minute error window unless
         * the database is missing, and always throws ExtractorException, so it never returns
         * false.
         */
        boolean activate() throws ExtractorException{
            if (isActivated) {
                return true;
            }
            try {
                conn = DriverManager.getConnection(urlConn, connProp);
                isActivated = true;
            } catch (SQLException e) {
                String eSqlState=e.getSQLState();
                String eMessage=e.getMessage();
                int eCode=e.getErrorCode();
                String eStr=eSqlState+";"+eCode+";"+eMessage;
                // eSqlState can be null for some drivers
                if(eCode==UNKNOWN_DB && eSqlState!=null && eSqlState.startsWith("42") ){
                    log.error("Database does not exists on target server; will allow forther connection attempts to this server {}",eStr);
                }else{
                    saveConnectionError(key);
                    log.error("Exception {} when trying to get connection to {}: will disable access to this DB for {} minutes", eStr, key, TimeUnit.MILLISECONDS.toMinutes(DB_CONNECTION_UNAVAILABLE_DURATION_AFTER_ERROR));
                }
                closeError(conn);
                conn = null;
                throw new ExtractorException("When trying to get connection to " + key, e);
            }
            return isActivated;
        }
    }

    //Connections in use and free (lazy) connections, both grouped by server key (login@server:port)
    private static HashMap<ServerConnectionKey, Set<Connection>> usedPool = new HashMap<>();
    /**
     * Reverse index from each used connection to its key, so removeUsed finds the bucket without
     * scanning usedPool.
     */
    private static HashMap<Connection, ServerConnectionKey> usedPoolKeys = new HashMap<>();
    /**
     * Idle connections per key; entries are added only by returnToPool, which wraps the open
     * connection it receives.
     */
    private static HashMap<ServerConnectionKey, HashSet<FreeConnectionInfo>> freePool = new HashMap<>();

    /**
     * Closes every used and free connection, empties all maps and resets the usedConnections and
     * freeConnections counters.
     */
    public static synchronized void close() {
        for (Set<Connection> conns : usedPool.values()) {
            for (Connection conn : conns) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        }
        for (HashSet<FreeConnectionInfo> freeServerConnections : freePool.values()) {
            for (FreeConnectionInfo item : freeServerConnections) {
                try {
                    item.conn.close();
                } catch (SQLException ignored) {
                }
            }
            freeServerConnections.clear();
        }
        usedPool.clear();
        usedPoolKeys.clear();
        freePool.clear();
        // The counters are reset rather than decremented because every bucket was just emptied.
        usedConnections = 0;
        freeConnections = 0;
    }

    /**
     * Totals over all keys, kept in step with the maps by addUsed, removeUsed, addFree,
     * getLazyConnection and closeExpiredConnections.
     */
    private static int usedConnections = 0;
    private static int freeConnections = 0;

    /**
     * Create-on-miss lookup that never returns null; a lookup alone therefore stores an empty
     * bucket, which later shows up in dumpConnectionUsage with a count of 0.
     */
    private static Set<Connection> getUsedConnections(ServerConnectionKey key) {
        if (usedPool.containsKey(key)) {
            return usedPool.get(key);
        }
        HashSet<Connection> list = new HashSet<>();
        usedPool.put(key, list);
        return list;
    }

    /**
     * Same create-on-miss lookup as getUsedConnections, for the free pool; its callers in this
     * class run under the class lock.
     */
    private static Set<FreeConnectionInfo> getFreeConnections(ServerConnectionKey key) {
        if (freePool.containsKey(key)) {
            return freePool.get(key);
        }
        HashSet<FreeConnectionInfo> list = new HashSet<>();
        freePool.put(key, list);
        return list;
    }

    /**
     * getLazyConnection calls this for a reused free entry, and getOrOpen after opening a new lazy
     * one.
     */
    private static synchronized void addUsed(Connection conn, ServerConnectionKey key) {
        Set<Connection> list = getUsedConnections(key);
        list.add(conn);
        usedPoolKeys.put(conn, key);
        usedConnections++;
    }
    
    /**
     * Unregisters a connection that is in use and returns its server key. It returns null and logs
     * the caller's stack if the connection was never registered.
     */
    private static synchronized ServerConnectionKey removeUsed(Connection conn) {
        ServerConnectionKey key = usedPoolKeys.get(conn);
        if (key == null) {
            log.error("ConnectionPool: Connection is not found in list of used connection");
            String whereami = Arrays.toString(new Throwable().getStackTrace());
            log.error(whereami);
            return null;
        }
        Set<Connection> list = getUsedConnections(key);
        if (list == null) {
            log.error("ConnectionPool: server key [{}] is not found in list of used connections", key);
            String whereami = Arrays.toString(new Throwable().getStackTrace());
            log.error(whereami);
            return null;
        }
        list.remove(conn);
        usedPoolKeys.remove(conn);
        usedConnections--;
        return key;
    }

    /**
     * Not synchronized itself; its one caller, returnToPool, holds the class lock.
     */
    private static void addFree(FreeConnectionInfo conn, ServerConnectionKey key) {
        Set<FreeConnectionInfo> list = getFreeConnections(key);
        list.add(conn);
        freeConnections++;
    }

    private static synchronized void dumpUsageStats(String comment, ServerConnectionKey key) {
        log.trace("{} {} used: {}; free {}; totalUsed: {}; totalFree {}", comment, key,
                getUsedConnections(key).size(), getFreeConnections(key).size(), usedConnections, freeConnections);
    }


    /**
     * Not synchronized, so opening a connection in activate() runs outside the class lock while
     * getLazyConnection, addUsed and removeUsed each take it. The loop repeats only when the
     * handed-out connection is already closed: that one is dropped and the next free entry, or a
     * fresh lazy one, is tried. An ExtractorException from activate() passes straight out; a
     * SQLException from isClosed or setCatalog closes the connection and is wrapped.
     */
    private static Connection getOrOpen(String serverName, String port, String dbName, String loginName, String password) throws ExtractorException{

        FreeConnectionInfo ci=null;

        try {
            do {
                ci = getLazyConnection(serverName, port, dbName, loginName, password);
                // A reused free entry is already active and was registered by getLazyConnection;
                // only a new lazy entry is opened and registered here.
                if (!ci.isActivated) {
                    ci.activate();
                    addUsed(ci.conn, ci.key);
                }
                if (!ci.conn.isClosed()) {
                    // The key ignores the database, so a connection last used for db_a on the same
                    // server and login and now asked for db_b is switched here with
                    // setCatalog(db_b).
                    ci.conn.setCatalog(ci.dbName);
                    log.trace("Setting database {}", ci.dbName);
                    dumpUsageStats("Acquired connection ", ci.key);
                    break;
                } else {
                    // A closed connection is unregistered and not put back into the free pool.
                    removeUsed(ci.conn);
                    close(ci.conn);
                }
            } while (true);
        } catch (SQLException e) {
            closeError(ci.conn);
            throw new ExtractorException("When getting conn for " + serverName + "/" + dbName, e);
        }
        return ci.conn;
    }

    private static synchronized FreeConnectionInfo getLazyConnection(String serverName, String port, String dbName, String loginName, String password) {
        // Sweeping first keeps an entry idle past its time to live from being handed out.
        closeExpiredConnections();

        FreeConnectionInfo connInfo = null;
        ServerConnectionKey key = new ServerConnectionKey(serverName,port,loginName);
        Set<FreeConnectionInfo> list = getFreeConnections(key);

        // Connection properties are set only when a new lazy entry is built. The key holds the
        // login, so a reused entry was opened with the same login.
        if (list.isEmpty()) {       //create lazy connection
            Properties connProp = new Properties();
            connProp.put("user", loginName);
            connProp.put("password", password);
            connProp.put("characterEncoding", "utf8");
            connProp.put("useUnicode", "true");
            connProp.put("connectionCollation", "utf8_unicode_ci");
            connProp.put("connectTimeout", "5000");

            // The database goes into the URL only for a new entry; a reused entry gets it through
            // dbName and setCatalog in getOrOpen.
            String urlConn ="jdbc:mysql://" + key.getServerName() + ":" + port + "/" + dbName;

            // The new entry is not counted anywhere yet; getOrOpen registers it only after
            // activate() succeeds.
            connInfo = new FreeConnectionInfo(urlConn, connProp, key, dbName);
        } else {
            // A HashSet has no order, so any free entry may come first; it moves from free to used
            // within this one locked call.
            connInfo = list.iterator().next();
            list.remove(connInfo);
            freeConnections--;
            addUsed(connInfo.conn, key);
            connInfo.dbName=dbName;
        }
        return connInfo;
    }

    /**
     * A known connection is wrapped in a new entry stamped now, which restarts its five-minute
     * idle time; one that removeUsed does not know is closed instead of pooled. The expiry sweep
     * runs after every return.
     */
    public static synchronized void returnToPool(Connection conn) {
        ServerConnectionKey key = removeUsed(conn);
        if (key != null) {
            addFree(new FreeConnectionInfo(conn,key), key);
            dumpUsageStats("Released connection ", key);
        } else {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error("Cannot close connection", e);
                }
        }
        closeExpiredConnections();
    }

    /**
     * Caller must hold the class lock; its only callers, getLazyConnection and returnToPool, do.
     * Expired entries are collected first and removed in a second loop, because removing from a
     * HashSet while iterating it throws ConcurrentModificationException. A failed close is logged
     * and the entry is still removed and uncounted.
     */
    private static void closeExpiredConnections() {
        for (Map.Entry<ServerConnectionKey, HashSet<FreeConnectionInfo>> e : freePool.entrySet()) {
                        
            Collection<FreeConnectionInfo> expiredList = new ArrayList<>();
            for (FreeConnectionInfo connInfo : e.getValue()) {
                if (connInfo.expired()) {
                    expiredList.add(connInfo);
                }
            }
            for (FreeConnectionInfo connInfo : expiredList) {
                log.debug("Closing expired connection to {}", e.getKey());
                freeConnections--;
                try {
                    connInfo.conn.close();
                } catch (SQLException ee) {
                    log.error("Cannot close connection", ee);
                }
                e.getValue().remove(connInfo);
            }
        }
    }

    /**
     * Main database: MainDbHost, MainDbPort and MainDbDatabase with the DbLogin and DbPassword
     * credentials.
     */
    public static Connection getMainDBConn() throws ExtractorException{

        ConfigReader conf = ConfigReader.getInstance();
        return getOrOpen(conf.get("MainDbHost"), conf.get("MainDbPort"), conf.get("MainDbDatabase"), conf.get("DbLogin"), conf.get("DbPassword"));
    }

    /**
     * Billing database from the LsDb settings and the LsDbLogin and LsDbPassword credentials.
     */
    public static Connection getBillingConn() throws ExtractorException{

        ConfigReader conf = ConfigReader.getInstance();
        return getOrOpen(conf.get("LsDbHost"), conf.get("LsDbPort"), conf.get("LsDbDatabase"), conf.get("LsDbLogin"), conf.get("LsDbPassword"));
    }

    /**
     * Billing credentials against any host, port and database; the int port becomes a string for
     * the key and URL.
     */
    public static Connection getBillingConn(String host, int port, String dbName) throws ExtractorException{

        ConfigReader conf = ConfigReader.getInstance();
        return getOrOpen(host, String.valueOf(port), dbName, conf.get("LsDbLogin"), conf.get("LsDbPassword"));
    }

    /**
     * Customer databases use the DbLogin credentials, so one on the main host and port shares the
     * main key and its connections.
     */
    public static Connection getCustomerConn(String host, int port, String dbName) throws ExtractorException {
        log.trace("CustCon: usedPool size: {}",usedPool.size());
        log.trace("CustCon: freePool size: {}",freePool.size());
        log.trace("CustCon: usedPoolKeys size: {}",usedPoolKeys.size());
        ConfigReader conf = ConfigReader.getInstance();
        return getOrOpen(host, String.valueOf(port), dbName, conf.get("DbLogin"), conf.get("DbPassword"));
    }
    
    /**
     * Closes a statement, ignoring null and any SQLException.
     */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ignored) {            }
        }
    }
    
    /**
     * Normal release: an open connection goes back to the free pool, a closed one is only
     * unregistered, and null is ignored. If isClosed throws, the exception is logged and the
     * connection stays registered as used.
     */
    public static void close(Connection conn) {
        try {
            if (conn != null) {
                if (!conn.isClosed()) {
                    returnToPool(conn);
                } else {
                    removeUsed(conn);
                }
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Release after a failure: the connection is unregistered and physically closed instead of
     * being returned to the free pool.
     */
    public static void closeError(Connection conn) {
        try {
            if (conn != null) {
                removeUsed(conn);
                conn.close();
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Five minutes (300000 ms) during which a key stays marked as failing after an error.
     */
    private static final long DB_CONNECTION_UNAVAILABLE_DURATION_AFTER_ERROR = TimeUnit.MINUTES.toMillis(5);
    /**
     * Time of the last recorded open failure per key; entries are overwritten and never removed,
     * not even by close().
     */
    private static final HashMap<ServerConnectionKey, Long> connectionLastError = new HashMap<>();
    /**
     * Called from activate() while getOrOpen is outside the class lock, so it takes the lock.
     */
    private static synchronized void saveConnectionError(ServerConnectionKey key) {
        connectionLastError.put(key, System.currentTimeMillis());
    }
    /**
     * Returns false if no failure was recorded. With an error at 1000 ms, a check at 300999
     * returns true and one at 301000 returns false, because the comparison is strict.
     */
    public static synchronized boolean checkConnectionErrors(ServerConnectionKey key) {
        Long ts = connectionLastError.get(key);
        if (ts == null) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        return ts + DB_CONNECTION_UNAVAILABLE_DURATION_AFTER_ERROR > currentTime;
    }

    /**
     * Truncates the text to maxlen characters when maxlen > 0, then escapes it and wraps it in
     * single quotes, so a cut never splits an escape sequence. A null txt produces the quoted
     * string 'null', not SQL NULL.
     */
    public static String quoteSQLString(String txt, int maxlen) {
        String qs = quoteSQLString(maxlen > 0 ? StringUtils.left(txt, maxlen) : txt, false);
        return "'" + qs + "'";
    }

    /**
     * Escapes text for use between quotes in a MySQL string literal but adds no quotes. Single and
     * double quotes, backslash, and newline, tab, form feed, carriage return and backspace become
     * backslash sequences; other characters are copied. A null txt returns the bare word null.
     */
    public static String quoteSQLString(String txt, boolean useForLike) {
        if (txt == null) {
            return "null";
        }
        StringBuilder buf = new StringBuilder(txt.length() + 2);
        char[] chrs = txt.toCharArray();
        for (int i = 0; i < chrs.length; i++) {
            char ch = chrs[i];
            switch (ch) {
                case '\'':
                    buf.append("\\'");
                    break;
                case '\"':
                    buf.append("\\\"");
                    break;
                case '\\':
                    // For LIKE, a backslash before % or _ stays single, so an escape made by
                    // escapeLikeSymbols still matches the sign literally; any other backslash
                    // becomes four, which the string literal reduces to two and LIKE reads as one
                    // literal backslash.
                    if (useForLike) {
                        if (i + 1 < chrs.length && (chrs[i + 1] == '%' || chrs[i + 1] == '_')) {
                            buf.append('\\');
                        } else {
                            buf.append("\\\\\\\\");
                        }
                    } else {
                        buf.append("\\\\");
                    }
                    break;
                case '\n':
                    buf.append("\\n");
                    break;
                case '\t':
                    buf.append("\\t");
                    break;
                case '\f':
                    buf.append("\\f");
                    break;
                case '\r':
                    buf.append("\\r");
                    break;
                case '\b':
                    buf.append("\\b");
                    break;
                default:
                    buf.append(ch);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Puts a backslash before each % and _ so LIKE matches them literally, returning the same
     * string when neither occurs; for example 50%_off becomes 50\%\_off. quoteSQLString with
     * useForLike true keeps these backslashes single.
     */
    public static String escapeLikeSymbols(String src) {
        if (src.indexOf('%') < 0 && src.indexOf('_') < 0) {
            return src;
        } else {
            return src.replace("%", "\\%").replace("_", "\\_");
        }
    }

    /**
     * Counts used connections under the key built from MainDbHost, MainDbPort and DbLogin.
     */
    private static synchronized int getMainDBConnectionsInUseInternal() {
        ServerConnectionKey key = new ServerConnectionKey(ConfigReader.getInstance().get("MainDbHost"),ConfigReader.getInstance().get("MainDbPort"),ConfigReader.getInstance().get("DbLogin"));
        Set<Connection> list = getUsedConnections(key);
        return list.size();
    }

    private static synchronized int getMainDBFreeConnectionsInternal() {
        ServerConnectionKey key = new ServerConnectionKey(ConfigReader.getInstance().get("MainDbHost"),ConfigReader.getInstance().get("MainDbPort"),ConfigReader.getInstance().get("DbLogin"));
        Set<FreeConnectionInfo> list = getFreeConnections(key);
        return list.size();
    }

    /**
     * Counts every key equal to neither the main key nor the billing key, so a customer server
     * with the main host, port and login is counted as main.
     */
    private static synchronized int getCustomerDBConnectionsInUseInternal() {
        int cnt = 0;
        ServerConnectionKey mainKey = new ServerConnectionKey(ConfigReader.getInstance().get("MainDbHost"),ConfigReader.getInstance().get("MainDbPort"),ConfigReader.getInstance().get("DbLogin"));
        ServerConnectionKey billingKey = new ServerConnectionKey(ConfigReader.getInstance().get("LsDbHost"),ConfigReader.getInstance().get("LsDbPort"),ConfigReader.getInstance().get("LsDbLogin"));
        for (Map.Entry<ServerConnectionKey, Set<Connection>> e : usedPool.entrySet()) {
            if (!mainKey.equals(e.getKey()) && !billingKey.equals(e.getKey())) {
                cnt += e.getValue().size();
            }
        }
        return cnt;
    }

    /**
     * Same key filter as the customer in-use count, applied to the free pool.
     */
    private static synchronized int getCustomerDBFreeConnectionsInternal() {
        int cnt = 0;
        ServerConnectionKey mainKey = new ServerConnectionKey(ConfigReader.getInstance().get("MainDbHost"),ConfigReader.getInstance().get("MainDbPort"),ConfigReader.getInstance().get("DbLogin"));
        ServerConnectionKey billingKey = new ServerConnectionKey(ConfigReader.getInstance().get("LsDbHost"),ConfigReader.getInstance().get("LsDbPort"),ConfigReader.getInstance().get("LsDbLogin"));
        for (Map.Entry<ServerConnectionKey, HashSet<FreeConnectionInfo>> e : freePool.entrySet()) {
            if (!mainKey.equals(e.getKey()) && !billingKey.equals(e.getKey())) {
                cnt += e.getValue().size();
            }
        }
        return cnt;
    }

    /**
     * Counts used connections under the key built from LsDbHost, LsDbPort and LsDbLogin.
     */
    private static synchronized int getBillingDBConnectionsInUseInternal() {
        ServerConnectionKey key = new ServerConnectionKey(ConfigReader.getInstance().get("LsDbHost"),ConfigReader.getInstance().get("LsDbPort"),ConfigReader.getInstance().get("LsDbLogin"));
        Set<Connection> list = getUsedConnections(key);
        return list.size();
    }

    private static synchronized int getBillingDBFreeConnectionsInternal() {
        ServerConnectionKey key = new ServerConnectionKey(ConfigReader.getInstance().get("LsDbHost"),ConfigReader.getInstance().get("LsDbPort"),ConfigReader.getInstance().get("LsDbLogin"));
        Set<FreeConnectionInfo> list = getFreeConnections(key);
        return list.size();
    }

    /**
     * Lists each key with its count, used first and free second; empty buckets created by earlier
     * lookups are listed with 0.
     */
    private static synchronized String dumpConnectionUsageInternal() {
        StringBuilder buf = new StringBuilder();
        buf.append("Used connections:\n");
        for (Map.Entry<ServerConnectionKey, Set<Connection>> e : usedPool.entrySet()) {
            buf.append(" " + e.getKey() + "\t" + e.getValue().size());
            buf.append("\n");
        }
        buf.append("Free connections:\n");
        for (Map.Entry<ServerConnectionKey, HashSet<FreeConnectionInfo>> e : freePool.entrySet()) {
            buf.append(" " + e.getKey() + "\t" + e.getValue().size());
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * The two totals read the static counters directly; the other getters delegate to the
     * synchronized internal methods.
     */
    @Override
    public int getTotalConnectionsInUse() {
        return usedConnections;
    }

    @Override
    public int getTotalFreeConnections() {
        return freeConnections;
    }

    @Override
    public int getMainDBConnectionsInUse() {
        return getMainDBConnectionsInUseInternal();
    }

    @Override
    public int getMainDBFreeConnections() {
        return getMainDBFreeConnectionsInternal();
    }

    @Override
    public int getCustomerDBConnectionsInUse() {
        return getCustomerDBConnectionsInUseInternal();
    }

    @Override
    public int getCustomerDBFreeConnections() {
        return getCustomerDBFreeConnectionsInternal();
    }

    @Override
    public int getBillingDBConnectionsInUse() {
        return getBillingDBConnectionsInUseInternal();
    }

    @Override
    public int getBillingDBFreeConnections() {
        return getBillingDBFreeConnectionsInternal();
    }

    @Override
    public String dumpConnectionUsage() {
        return dumpConnectionUsageInternal();
    }
}
