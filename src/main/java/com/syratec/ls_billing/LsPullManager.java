/*
 * Command-line entry point. It loads the configuration singleton and publishes the Version and
 * log4j configurator MBeans, then logs the ID filters from the config file. Command-line options
 * then replace those filters inside ConfigReader and set the static showVersion and dumpWriteback
 * flags, so parsing must finish before main reads them. main then checks the filter combinations
 * and requires exactly one data center ID. It rejects CheckThreads above zero and runs
 * LsBillingMain. A finally block closes the connection pool and shuts down logging; any exit()
 * call bypasses it.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class LsPullManager {
  
  private static final String LOG_PREFIX = "five9_ls_billing_";
  private static final String LOG_SUFFIX = ".log";
  
  private static boolean showVersion = false;
  private static boolean dumpWriteback = false;

  /**
   * True when any bit outside mask is set. For example, flags 0x3 and mask 0x2 give 0x3 & ~0x2 =
   * 0x1, so the result is true.
   */
  static private boolean flagsOnExcept(int flags, int mask) {
    return (flags & ~mask) != 0;
  }

  /**
   * Returns false to make main print the usage text. The loop is a single-pass state machine: an
   * expect flag means the current token is a value for the option before it. Lowercasing makes
   * option names case-insensitive, so --providerId matches --providerid. Timestamp values are
   * lowercased too before parsing.
   */
  static private boolean parseCmdLine(String[] args, Logger log) {
    // Each ID kind has one bit, set once that kind receives at least one numeric value. The bits
    // are used to reject mixing kinds.
    final int F_PARTITIONS = 0x1;
    final int F_PROVIDERS = 0x2;
    final int F_DOMAINHOSTS = 0x4;
    final int F_DATACENTERS = 0x8;
    
    boolean expectPartitionList = false;
    boolean expectProviderList = false;
    boolean expectDomainHostList = false;
    boolean expectDataCenterList = false;

    boolean expectStartTS = false;
    boolean expectEndTS = false;
    ConfigReader conf = ConfigReader.getInstance();
    int cmdFlags = 0;
    
    // With no arguments, the filters and timestamps from the config file are left as they are.
    if (args.length == 0) return true;

    final String mixedErrorMessage = "Cannot mix providerId, domainHostId, partitionId and dataCenterId parameters. " +
    		                             "Only one can be used at a time.";
    
    // The config time zone is applied to DTF, so timestamps without an offset resolve to an
    // Instant in that zone.
    ZoneId zid = conf.getTimeZone();
    
    for (String s : args) {
      String sl = s.toLowerCase(Locale.US);
      
      // An ID list takes as many numeric tokens as follow it. The first non-numeric token closes
      // the list and falls through to be matched as an option. For example, "--providerId 5 7
      // --version" adds 5 and 7, then sets showVersion.
      if (expectProviderList) {
        try {
          long p = Long.parseLong(sl);
          conf.putProviderId(p);

          cmdFlags |= F_PROVIDERS;
          continue;

        }
        catch (NumberFormatException e) {
          expectProviderList = false;
        }
        
      } else if (expectPartitionList) {
        try {
          long p = Long.parseLong(sl);
          conf.putPartitionId(p);
          
          cmdFlags |= F_PARTITIONS; 
          continue;
          
        } catch (NumberFormatException e) {
          expectPartitionList = false;
        }
      } else if (expectDomainHostList) {
        try {
          long p = Long.parseLong(sl);
          conf.putDomainHostId(p);
          
          cmdFlags |= F_DOMAINHOSTS; 
          continue;
          
        } catch (NumberFormatException e) {
          expectDomainHostList = false;
        }
      } else if (expectDataCenterList) {
    	try {
    	  long p = Long.parseLong(sl);
    	  conf.putDataCenterId(p);
    	  
    	  cmdFlags |= F_DATACENTERS;
          continue;
          
    	} catch (NumberFormatException e) {
    	  expectDataCenterList = false;
    	}
      } else if (expectStartTS) {
        expectStartTS = false;
        try {
          Instant date = Instant.from(ConfigReader.DTF.withZone(zid).parse(sl));
          conf.setStartTS(date);
        } catch (DateTimeException e) {
          return false;  // a malformed timestamp shows the usage
        }
        continue;
        
      } else if (expectEndTS) {
        expectEndTS = false;
        try {
          Instant date = Instant.from(ConfigReader.DTF.withZone(zid).parse(sl));
          conf.setEndTS(date);
        } catch (DateTimeException e) {
          return false;  // a malformed timestamp shows the usage
        }
        continue;
      }
        
      if (sl.equals("--version")) { 
        showVersion = true;
        
      } else if (sl.equals("--dumpwb")) {
        dumpWriteback = true;
        
      } else if (sl.equals("--domainhostid")) { 
        // Repeating the same ID option is allowed, but it runs the clear calls again before new
        // values arrive. A different kind is rejected once any other kind has values. For example,
        // in "--providerId 5 --partitionId 3", the bit 0x2 is already set when --partitionId is
        // seen, so flagsOnExcept(0x2, 0x1) is true.
        if (expectProviderList || expectPartitionList || expectDataCenterList ||
            flagsOnExcept(cmdFlags, F_DOMAINHOSTS)) {
          log.error(mixedErrorMessage);
          return false;
        }
        else {
          conf.clearPartitionList(); conf.clearProviderList(); conf.clearDomainHostList();  // clear .conf file's tenant filters
          expectDomainHostList = true;
        }
          
      } else if (sl.equals("--partitionid")) { 
        if (expectProviderList || expectDomainHostList || expectDataCenterList ||
            flagsOnExcept(cmdFlags, F_PARTITIONS)) {
          log.error(mixedErrorMessage);
          return false;
        }
        else {
          conf.clearPartitionList(); conf.clearProviderList(); conf.clearDomainHostList();  // clear .conf file's tenant filters
          expectPartitionList = true;
        }
          
      } else if (sl.equals("--providerid")) {  
        if (expectPartitionList || expectDomainHostList || expectDataCenterList ||
            flagsOnExcept(cmdFlags, F_PROVIDERS)) {
          log.error(mixedErrorMessage);
          return false;
        }
        else {
          conf.clearPartitionList(); conf.clearProviderList(); conf.clearDomainHostList();  // clear .conf file's tenant filters
          expectProviderList = true;
        }
        
      } else if (sl.equals("--datacenterid")) {
        if (expectPartitionList || expectDomainHostList || expectProviderList ||
            flagsOnExcept(cmdFlags, F_DATACENTERS)) {
          log.error(mixedErrorMessage);
          return false;
        }
        else {
          // Only this option uses clearAllLists; the other three ID options call the three
          // per-kind clear methods.
          conf.clearAllLists();  // clear .conf file's values
          expectDataCenterList = true;
        }
        
      } else if (sl.equals("--check_from")) {
        // The start time is set to null until the next token supplies it. If --check_from is the
        // last argument, parsing still succeeds and the start time stays null.
        expectStartTS = true;
        conf.setStartTS(null);
        
      } else if (sl.equals("--check_to")) {
        expectEndTS = true;
        conf.setEndTS(null);
      } else {
        // Any unknown token fails the parse, and so does a stray non-numeric value after an ID
        // list.
        return false;
      }
    }

    return true;
  }

  public static void usage(Logger log) {
    String usageString =
            "Application " +
                    Version.toStr() +
                    "\n" +
                    "Usage: java -cp <CLASSPATH> com.syratec.ls_billing.LsPullManager [options]\n" +
                    "Options can be:\n" +
                    "\t--partitionId <id> { <id> <id> ...}   : partition (or list of partitions) to process\n" +
                    "\t--providerId <id> { <id> <id> ...}    : provider (or list of providers) to process\n" +
                    "\t--domainHostId <id> { <id> <id> ...}  : domain host (or list of domain hosts) to process\n" +
                    "\t--dataCenterId <id> { <id> <id> ...}  : datacenter (or list of datacenters) to process\n" +
                    "\t--version : print version info\n\n\n" +
                    "Don't forget to edit ls_billing.conf first!";

    log.error(usageString);
  }

  /**
   * Publishes the log4j configurator over JMX. A registration failure is logged and startup
   * continues. A malformed object name returns early, so the connection-pool log level is then
   * left unchanged. The LoggerContext cast requires log4j-core as the logging backend.
   */
  private static void initLogger() {
    SimpleDateFormat curDate = new SimpleDateFormat("yyyyMMdd");
    StringBuilder logName = new StringBuilder();
    logName.append(LOG_PREFIX).append(curDate.format(new Date()));
    logName.append(LOG_SUFFIX);

    Logger log = LogManager.getLogger(LsPullManager.class);
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Log4jConfigurator logconf = new Log4jConfigurator();

    ObjectName objn = null;
    try {
      objn = new ObjectName("LogiSense:name=log4j configuration");
    } catch (MalformedObjectNameException e1) {
      log.error(e1.getMessage());
      log.debug(e1);
      return;
    }
    try {
      server.registerMBean(logconf, objn);
    } catch (InstanceAlreadyExistsException
            | MBeanRegistrationException
            | NotCompliantMBeanException e) {
      log.error(e.getMessage() + "\n continuing without JMX console...");
      log.debug(e);
    }
    
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    ctx.getLogger("com.syratec.ls_billing.db.DbConnectionPool").setLevel(Level.ERROR);
  }

  /**
   * Uses the same pattern for the Version MBean: any failure is logged and ignored.
   */
  private static void initVersion() {
    Logger log = LogManager.getLogger(LsPullManager.class);
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Version version = new Version();
    ObjectName objn = null;
    try {
      objn = new ObjectName("LogiSense:name=Version");
    } catch (MalformedObjectNameException e) {
      log.error(e.getMessage() + "\n continuing without JMX exposing of version ...");
      log.debug(e);
      return;
    }
    try {
      server.registerMBean(version, objn);
    } catch (InstanceAlreadyExistsException
            | MBeanRegistrationException
            | NotCompliantMBeanException e) {
      log.error(e.getMessage() + "\n continuing without JMX exposing of version ...");
      log.debug(e);
    }
  }
  
  public static void main(String[] args) {
    ConfigReader cr = ConfigReader.getInstance();
    // Without a configuration instance the process ends with status 1 before any MBean or logger
    // setup.
    if (cr == null) exit(1);

    initVersion();
    initLogger();

    Logger log = LogManager.getLogger(LsPullManager.class);

    log.info("*** Starting VCC/LogiSense Export/Import tool ***");

    Version.info(log);
    // These are the config-file values, logged before the command line can replace them.
    List<Long> paIds = cr.getPartitionIds();
    List<Long> prIds = cr.getProviderIds();
    List<Long> dhIds = cr.getDomainHostIds();
    List<Long> dcIds = cr.getDataCenterIds();
    if (paIds != null) log.info("Partition ID list is specified in config file: {}", paIds);
    if (prIds != null) log.info("Provider ID list is specified in config file: {}", prIds);
    if (dhIds != null) log.info("Domain Host ID list is specified in config file: {}", dhIds);
    if (dcIds != null) log.info("DataCenter ID list is specified in config file: {}", dcIds);

    if (!parseCmdLine(args, log)) {
      usage(log);
      exit(1);
    }

    // --version prints to stdout and exits with status 0 before any filter check or database work.
    if (showVersion) {
      System.out.println(Version.toStr());
      exit(0);
    }

    log.info("Partition ID filter: {}", cr.getPartitionIds());
    log.info("Provider ID filter: {}", cr.getProviderIds());
    log.info("Domain Host ID filter: {}", cr.getDomainHostIds());
    log.info("DataCenter ID filter: {}", cr.getDataCenterIds());
    
    // This counts the non-empty filters among partition, provider and domain host. Two config-file
    // lists, such as partitions and providers with no command-line override, give 2 and end the
    // process. Data center IDs are not counted, so one may be combined with another filter.
    if ((cr.getPartitionIds().isEmpty() ? 0 : 1)
      + (cr.getProviderIds().isEmpty() ? 0 : 1)
      + (cr.getDomainHostIds().isEmpty() ? 0 : 1) > 1)
    {
      log.error("You should not mix Partition, Provider and/or DomainHost filters together, please choose one.");
      exit(1);
    }

    // This is only a warning. When all four lists are empty, the data center check below still
    // ends the run.
    if (cr.getPartitionIds().isEmpty() && cr.getProviderIds().isEmpty()
            && cr.getDomainHostIds().isEmpty() && cr.getDataCenterIds().isEmpty()) {
      log.warn("Neither partition, provider, domain host or data center filter is specified! Will process all customers!!!");
    }

    // Together with the next check, this requires exactly one data center ID.
    if (cr.getDataCenterIds().size() > 1) {
      log.error(
        "Several Data Center IDs specified, only 1 supported: {}",
        ConfigReader.getInstance().getDataCenterIds()
      );
      exit(1);
    }
    if (cr.getDataCenterIds().isEmpty()) {
      log.error(
        "Data Center ID not specified, it's mandatory: {}",
        ConfigReader.getInstance().getDataCenterIds()
      );
      exit(1);
    }

    // Any positive CheckThreads value ends the process with status 1.
    if (cr.getInt("CheckThreads", 0) > 0) {
      log.error(
        "Please don't use Check threads (CheckThreads > 0 in config) with this version of Extractor!"
      );
      exit(1);

      if (cr.getStartTS() == null) {
        log.error("Check thread(s) are required but no start timestamp specified");
        exit(1);
      }
      
      if (cr.getEndTS() == null) {
        log.error("Check thread(s) are required but no end timestamp specified");
        exit(1);
      }
     
      if (cr.getEndTS().isBefore(cr.getStartTS())) {
        log.error("Illegal timeframe specified: from {} to {}", cr.getStartTS(), cr.getEndTS());
        exit(1);
      }
    }

    // runMain handles its own failures, so this catch covers errors such as constructing
    // LsBillingMain. The finally block closes the pool and flushes logging on every return path,
    // but not after System.exit.
    try {
      LsBillingMain mainManager = new LsBillingMain();
      mainManager.runMain(dumpWriteback);

    } catch (Exception e) {
      log.error(e.getMessage());
      log.debug("Exception occured", e);
    } finally {
      DbConnectionPool.close();
      log.info("*** Exiting LS Pull manager ***");
      LogManager.shutdown();
    }

  }

  /**
   * System.exit halts the JVM, so pending finally blocks in main do not run.
   */
  private static void exit(int exitcode) {
    System.exit(exitcode);
  }

}
