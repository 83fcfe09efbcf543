package com.syratec.ls_billing;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reader of the ls_billing.conf file.
 * It's a singleton that reads a config file from the conf directory and
 * stores the values inside itself.
 */
public class ConfigReader {
    private static final Logger log = LogManager.getLogger(ConfigReader.class);
    private static final String HOST_SUBST_PREFX = "HostSubstitution";
    private static final String HOST_SUBST_OTHR = "HostSubstitutionOther";

    public static final DateTimeFormatter DTF =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DTF_CONCISE =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    public static final String DEFAULT_TZ = "America/Los_Angeles";

    // force specific write-back index for working with L&S tables
    private int writebackForceIndex = 0;
    private String writebackIndexName = null;

    private static ConfigReader myself = null;
    private HashMap<String, String> values = new HashMap<>();
    private HashMap<String, String> substitutions = new HashMap<>();
    private List<Long> partitionIds = new ArrayList<>();
    private List<Long> providerIds = new ArrayList<>();
    private List<Long> domainHostIds = new ArrayList<>();
    private List<Long> dataCenterIds = new ArrayList<>();
    private Instant startTime = null; // start time for the check
    private Instant endTime = null;

    private ConfigReader() throws ExtractorException {
        String confFileName = "conf/ls_billing.conf";
        try (FileInputStream fis = new FileInputStream(confFileName);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr))
        {
            // Keys and values are separated by whitespace; each key takes the first value token on
            // its line, and a key with no value on its line is dropped at the end-of-line token.
            StreamTokenizer st = new StreamTokenizer(br);
            // The default syntax table is cleared first, so numbers are not parsed specially and
            // every character class below is explicit.
            st.resetSyntax();
            // comment is # char
            st.commentChar('#');
            // words are anything between - and z
            st.wordChars('-', 'z');
            st.quoteChar('\'');
            st.quoteChar('\"');
            // Every control character up to and including space is whitespace; end-of-line tokens
            // are still reported because eolIsSignificant is set below.
            st.whitespaceChars(0, ' ');
            // eols are important
            st.eolIsSignificant(true);

            // parse key-values
            String sKey = "";
            // Key and value must be on the same line, but a quoted value does not reset sKey, so
            // the next token that is not EOL or EOF on that line overwrites the stored value.
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                // check if either key or a value is expected
                if (sKey == null) {
                    // expecting key name word
                    sKey = st.sval;
                } else if (sKey.isEmpty()) {
                    // no key yet - this token is the key name
                    sKey = st.sval;
                } else if (st.ttype == StreamTokenizer.TT_EOL) {
                    // got EOL while expecting a value -> drop the key
                    // continue with new key
                    sKey = "";
                } else if (st.ttype == StreamTokenizer.TT_WORD) {
                    // a value as a word
                    storeConfigValue(sKey, st.sval);
                    // Resetting to empty means the next token on any line starts a new key.
                    sKey = "";
                } else if (st.ttype == '\'' || st.ttype == '\"') {
                    // a value in quotes - several words separated by spaces
                    storeConfigValue(sKey, st.sval != null ? st.sval : "");
                }
            }

            // now process all available config parameters
            processConfigTenantFilter();
            // Dates are parsed after all keys are stored, so TimeZone applies wherever it appears
            // in the file.
            parseDates();
            // A DateTimeException or NumberFormatException from these steps is not caught here and
            // reaches the caller of getInstance.
            readIndexForce();
        } catch (FileNotFoundException e) {
            throw new ExtractorException("Config file not found", e);
        } catch (ParseException e) {
            throw new ExtractorException("Problems parsing the config file", e);
        } catch (IOException e) {
            throw new ExtractorException("Problems accessing the config file", e);
        }
    }

    /**
     * Keys starting with "HostSubstitution" become host rules rather than plain values; any key
     * with that prefix and a from:to value is accepted, e.g. HostSubstitution1 db1:db2 maps db1 to
     * db2.
     */
    private void storeConfigValue(String key, String value) throws ParseException {
        // This exact-key check must come before the prefix check, because "HostSubstitutionOther"
        // also starts with the prefix and its value has no colon.
        if (key.equals(HOST_SUBST_OTHR)) {
            this.substitutions.put(key, value);
        } else if (key.startsWith(HOST_SUBST_PREFX)) {
            // A value with more or fewer than one colon, such as a:b:c, yields a length other than
            // 2 and aborts config loading.
            String[] subst = value.split(":");
            if (subst.length != 2) {
                throw new ParseException("Invalid substitution format: " + value, 0);
            }

            this.substitutions.put(subst[0], subst[1]);
        } else {
            // it's not a substitution -> just put it as is into the map
            this.values.put(key, value);
        }
    }

    /**
     * The config is loaded at most once; after a failure this returns null and the next call tries
     * to read the file again.
     */
    public static synchronized ConfigReader getInstance() {
        try {
            if (myself == null) {
               myself = new ConfigReader();
            }
        } catch (ExtractorException e) {
            log.error("Problem working with 'ls_billing.conf' config file:", e);
            System.err.println("Problem parsing the ls_billing.conf config file: " + e.getMessage());

            return null;
        }

        return myself;
    }

    public String get(String key) {
        return this.values.get(key);
    }

    /**
     * Returns defValue when the key is missing or is not a valid int; each case is logged as a
     * warning.
     */
    public int getInt(String key, int defValue)  {
        String v = get(key);

        try {
            if (v != null) {
                return Integer.parseInt(v);
            } else {
                // no such parameter in the config file - use default
                log.warn("Config parameter {} is not found in configuration file - will use default value {}", key, defValue);
            }
        } catch (NumberFormatException e) {
            log.warn("Config parameter {} value '{}' cannot be parsed as int - will use default value {}", key, v, defValue);
        }

        return defValue;
    }

    /**
     * The long arguments are narrowed with a plain cast, so values outside the int range wrap
     * instead of being clamped.
     */
    public int getInt(String key, long defValue, long minValue, long maxValue) {
        return getInt(key, (int)defValue, (int)minValue, (int)maxValue);
    }

    /**
     * Out-of-range values are clamped, e.g. 0 with range 1..10 becomes 1. The lower bound is
     * checked first, so if minValue > maxValue the result is maxValue.
     */
    public int getInt(String key, int defValue, int minValue, int maxValue)  {
        int res = getInt(key, defValue);

        if (res < minValue) {
            log.warn("Config parameter {} value {} is out of range {}..{} - will use {} instead", key, res, minValue, maxValue, minValue);
            res = minValue;
        }

        if (res > maxValue) {
            log.warn("Config parameter {} value {} is out of range {}..{} - will use {} instead", key, res, minValue, maxValue, maxValue);
            res = maxValue;
        }

        return res;
    }

    /**
     * The live internal list is returned, so callers' changes affect this singleton.
     */
    public List<Long> getPartitionIds() {
        return this.partitionIds;
    }

    public List<Long> getProviderIds() {
        return this.providerIds;
    }

    public List<Long> getDomainHostIds() {
        return this.domainHostIds;
    }

    public List<Long> getDataCenterIds() {
        return this.dataCenterIds;
    }

    public Instant getStartTS() {
        return this.startTime;
    }

    public Instant getEndTS() {
        return this.endTime;
    }

    public boolean containsKey(String key) {
        return this.values.containsKey(key);
    }

    /**
     * Affects only the in-memory map, not the file, and is not synchronized with readers.
     */
    public void put(String key, String value) {
        this.values.put(key, value);
    }

    public void putDomainHostId(Long value) {
        this.domainHostIds.add(value);
    }

    public void putPartitionId(Long value) {
        this.partitionIds.add(value);
    }

    public void putProviderId(Long value) {
        this.providerIds.add(value);
    }

    public void putDataCenterId(Long value) { this.dataCenterIds.add(value); }

    public void setStartTS(Instant value) {
        this.startTime = value;
    }
    public void setEndTS(Instant value) {
        this.endTime = value;
    }

    public void clearPartitionList() {
        this.partitionIds.clear();
    }
    public void clearProviderList() { this.providerIds.clear(); }
    public void clearDomainHostList() {
        this.domainHostIds.clear();
    }
    public void clearDataCenterList() { this.dataCenterIds.clear(); }

    public void clearAllLists() {
        clearPartitionList();
        clearProviderList();
        clearDomainHostList();
        clearDataCenterList();
    }

    public class ConfigTokens {
        /* prevent instantiation */
        private ConfigTokens() {}

        // tokens of the main DB connection parameters
        public static final String MAIN_DB_HOST = "MainDbHost";
        public static final String MAIN_DB_PORT = "MainDbPort";
        public static final String MYSQL_LOGIN = "DbLogin";
        public static final String MYSQL_PAROLE = "DbPassword";
        public static final String MAIN_DB_NAME = "MainDbDatabase";
        // tokens of the LS billing database connection parameters
        public static final String BILLING_DB_HOST = "LsDbHost";
        public static final String BILLING_DB_PORT = "LsDbPort";
        public static final String BILLING_LOGIN = "LsDbLogin";
        public static final String BILLING_PAROLE = "LsDbPassword";
        public static final String BILLING_DB_NAME = "LsDbDatabase";
        // process configuration
        public static final String REFRESH_DELAY = "RefreshDelay";
        public static final String EXPORT_LIMIT = "ExportLimit";
        public static final String EXPORT_THREADS = "ExportThreads";
        public static final String IMPORT_THREADS = "ImportThreads";
        public static final String CHECK_THREADS = "CheckThreads";
        public static final String EXPORT_SLEEP_SECONDS = "ExportSleepSeconds";
        public static final String IMPORT_SLEEP_SECONDS = "ImportSleepSeconds";
        public static final String CHECK_SLEEP_SECONDS = "CheckSleepSeconds";
        public static final String DNIS_SLEEP_SECONDS = "DnisSleepSeconds";
        public static final String CGROUPS_SLEEP_SECONDS = "CarrierGroupsSleepSeconds";
        public static final String IMPORT_LIMIT = "ImportLimit";
        public static final String CHECK_LIMIT = "CheckLimit";
        public static final String MAX_FULL_BILLING_PERIODS = "MaxFullBillingPeriods";
        public static final String EXPORT_REALTIME_DELAY_SECONDS = "ExportRealtimeDelaySeconds";
        public static final String TENANT_ENABLE_BY_DEFAULT = "EnableTenantsByDefault";
        public static final String MAX_EXPORT_CONNECTIONS = "ExportConnectionsPerServer";
        public static final String MAX_IMPORT_CONNECTIONS = "ImportConnectionsPerServer";
        public static final String MAX_CHECK_CONNECTIONS = "CheckConnectionsPerServer";

        // other program parameters
        public static final String JMX_CONSOLE_PORT = "JMXConsolePort";

        // values of key DB IDs used for filtering in the databases - separated by spaces
        public static final String PARTITION_IDS = "PartitionIds";
        public static final String PROVIDER_IDS = "ProviderIds";
        public static final String DOMAIN_HOST_IDS = "DomainHostIds";

        // import simulation mode
        public static final String IMPORT_SIMULATION_MODE = "ImportSimulationMode";
        // data center IDs
        public static final String DATA_CENTER_ID = "DataCenterId";
        // start timestamp for the check
        public static final String CHECK_FROM = "CheckFrom";
        // end timestamp for the check
        public static final String CHECK_TO = "CheckTo";
        // database timezone
        public static final String TIMEZONE = "TimeZone";

        // max import billing periods allowed during a single import operation
        public static final String MAX_IMPORT_BILLING_PERIODS = "MaxImportBillingPeriods";
        // how often we should recheck if all billing rates tables are populated for all tenants, seconds
        public static final String LS_TABLE_RECHECK_SECONDS = "LsTableRecheckSeconds";

        // force write back to use particular index, 0=ignore, 1=enforce
        public static final String WB_FORCE_INDEX = "WriteBackForceIndex";
        public static final String WB_INDEX_NAME = "WriteBackIndexName";

        // set to 1 to use slave DB for L&S reading
        public static final String USE_CUSTOMER_SLAVE = "UseSlaveDB";

        // simulate slave DB delay (in seconds), 0 = no delay
        public static final String SLAVE_DELAY_SIMULATION = "SimulateSlaveDelay";
    }

    /**
     * Get the substituted host name if we have the substitution rules configured.
     * @param host host name
     * @return the substituted name if we have the rule. Otherwise, return the original host name
     */
    public String getSubstitutedHost(String host) {
        // An exact host rule wins over the HostSubstitutionOther fallback.
        if (this.substitutions.containsKey(host)) {
            return this.substitutions.get(host);
        } else if (this.substitutions.containsKey(HOST_SUBST_OTHR)) {
            // we have the default substitution rule "other hosts to use the given one"
            return this.substitutions.get(HOST_SUBST_OTHR);
        }

        // nothing found -> keep the host name unchanged
        return host;
    }

    /**
     * IDs are separated by single spaces, and empty items from repeated spaces are skipped; e.g.
     * "1  2" gives [1, 2]. A missing or empty parameter gives an empty list.
     */
    public List<Long> parseIds(String paramName) throws ParseException {
        String str = get(paramName);

        List<Long> res = new ArrayList<>();
        if (str != null && str.length() > 0) {
            // we have a string to parse
            String[] items = str.split(" ");
            for (String s: items) {
                String item = s.trim();

                if (item.length() > 0) {
                    // it's not an empty string - we can parse it
                    try {
                        Long id = Long.valueOf(item);

                        res.add(id);
                    } catch (NumberFormatException e) {
                        // One bad item rejects the whole list, which fails config loading when
                        // called from the constructor.
                        throw new ParseException("Invalid ID list format in config file parameter " + paramName + ": " + str, 0);
                    }
                }
            }
        }

        return res;
    }
    //It really parses date time with two parts
    public Instant parseDate(String paramName) {
        ZoneId zoneId = getTimeZone();
        String str =  get(paramName);
        Instant zdt = null;

        if (str != null && str.length() > 0) {
            // Underscores are turned into spaces because an unquoted value cannot contain a space;
            // e.g. 2020-01-31_13:00:00 is parsed against "yyyy-MM-dd HH:mm:ss".
            str = str.replace('_', ' ');
            // try to parse the value as a date/time
            DateTimeFormatter zdtformat = DTF.withLocale(Locale.US)
                    .withZone(zoneId);
            // A malformed timestamp throws DateTimeParseException, which is not handled in this
            // class.
            zdt = Instant.from(zdtformat.parse(str));
        }

        return zdt;
    }

    public ZoneId getTimeZone() {
        String timeZone = get(ConfigTokens.TIMEZONE);
        if (timeZone==null) {
            timeZone= DEFAULT_TZ;
        }
        // PDT is mapped to the default zone
        if("PDT".equalsIgnoreCase(timeZone)) {
            timeZone= DEFAULT_TZ;
        }
            ZoneId zi = null;
        try {
            // An unknown zone ID quietly falls back to the JVM default zone.
            zi =  ZoneId.of(timeZone);
        } catch(DateTimeException ee) {
            zi =  ZoneId.systemDefault();
        }

        return zi;
    }

    private void processConfigTenantFilter() throws ParseException {
        // parse the ids configured for the tenant filter
        this.partitionIds = parseIds(ConfigTokens.PARTITION_IDS);
        this.providerIds = parseIds(ConfigTokens.PROVIDER_IDS);
        this.domainHostIds = parseIds(ConfigTokens.DOMAIN_HOST_IDS);
        this.dataCenterIds = parseIds(ConfigTokens.DATA_CENTER_ID);
    }

    private void parseDates() {
        this.startTime = parseDate(ConfigTokens.CHECK_FROM);
        this.endTime = parseDate(ConfigTokens.CHECK_TO);
    }

    private void readIndexForce() {
        // parse index force parameter
        this.writebackForceIndex = getInt(ConfigTokens.WB_FORCE_INDEX, 0, 0, 1);
        this.writebackIndexName = get(ConfigTokens.WB_INDEX_NAME);
    }

    public int getWritebackForceIndex() {
        return this.writebackForceIndex;
    }

    public String getWritebackIndexName() {
        return this.writebackIndexName;
    }
}
