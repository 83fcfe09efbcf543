/*
 * Runs the background workers: fixed pools of export, import and check threads sized from
 * configuration, plus one DNIS thread and one carrier-groups thread that compare checksums of the
 * main and bill databases and resync when they differ. Each pool worker loops the same way. It
 * asks this class for its next task, which pauses 100 ms and then queries TenantManager. It runs
 * the task if there is one, and otherwise sleeps a randomized interval in one-second steps. Every
 * worker polls the shared volatile stop flag, which stop() sets before shutting down and awaiting
 * each pool. Per-thread state names and start times sit in public arrays indexed by threadId - 1
 * and are formatted by the dump methods of TaskManagerMBean.
 */
package com.syratec.ls_billing;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns the five executors and the shared stop flag; the inner Runnable classes are non-static so
 * they read the flag, the sleep settings and the state arrays of the enclosing instance.
 */
public class TaskManager implements TaskManagerMBean {

    public final static Logger log = LogManager.getLogger(TaskManager.class);

    /**
     * Passed as the upper bound when each of the three thread counts is read from configuration.
     */
    public static final int MAX_THREADS_ANY = 100;
    /**
     * Values written into the per-thread state arrays and shown by the dump methods; running tasks
     * use "RUNNING TASK " plus the task text instead, and the constructor fills slots with "INIT".
     */
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_SLEEPING = "SLEEPING - NO TASKS";
    public static final String STATE_LOOKING = "LOOKING FOR TASK";
    public static final String STATE_FINISHED = "TASK FINISHED";
    public static final String STATE_WASERROR = "SLEEPING AFTER ERROR";
    public static final String MSG_STOPPING = "Stopping thread - interrupted";

    /**
     * Upper bounds for the two sync intervals: 3600 for DNIS and 86400 for carrier groups.
     */
    public final static int ONE_HOUR_SECONDS = 60 * 60;
    public final static int ONE_DAY_SECONDS = 24 * 60 * 60;


    private TenantManager tenantManager;
    private ExecutorService importThreadPool;
    private ExecutorService exportThreadPool;
    private ExecutorService checkThreadPool;
    private ExecutorService dnisThreadPool;
    private ExecutorService carrierGroupsThreadPool;
    private int exportThreadCount;
    private int importThreadCount;
    private int checkThreadCount;
    public int dnisSleepSeconds;
    public int carrierGroupsSleepSeconds;

    /**
     * One slot per pool thread, written by the worker whose threadId is the index plus one; every
     * array has length at least 1, even when its thread count is 0.
     */
    public String[] exportThreadStates;
    public String[] importThreadStates;
    public String[] checkThreadStates;
    public long[] exportThreadStateStarts;
    public long[] importThreadStateStarts;
    public long[] checkThreadStateStarts;

    /**
     * Volatile so that the write in stop() is seen by every worker thread without locking.
     */
    private volatile boolean stopFlag;

    /**
     * Milliseconds slept by each nextXxxTask call before it queries TenantManager, so an idle or
     * looping worker cannot hammer the lookup.
     */
    public static final int TASK_PROCESSING_SLEEP_INTERVAL = 100;

    /**
     * Constructor.
     *
     * @param t reference to tenant manager
     * @throws Exception if all of the thread counts are set to zero
     */
    public TaskManager(TenantManager t, LsBillingMain m) throws Exception {
        // Thread counts are read with 0 as the passed default and 0..MAX_THREADS_ANY as the passed
        // bounds; a count of 0 disables that kind of worker.
        ConfigReader conf = ConfigReader.getInstance();
        exportThreadCount = conf.getInt("ExportThreads", 0 , 0, MAX_THREADS_ANY);
        importThreadCount = conf.getInt("ImportThreads", 0 , 0, MAX_THREADS_ANY);
        checkThreadCount = conf.getInt("CheckThreads", 0 , 0, MAX_THREADS_ANY);

        // DNIS interval: default passed is 300 seconds, bounds 15 seconds to one hour.
        dnisSleepSeconds = conf.getInt("DnisSleepSeconds", 5 * 60, 15, ONE_HOUR_SECONDS);

        // The carrier-groups interval takes the DNIS value just read as its default, so both sync
        // threads share an interval unless CarrierGroupsSleepSeconds is set; its bound reaches one
        // day.
        carrierGroupsSleepSeconds = conf.getInt("CarrierGroupsSleepSeconds", dnisSleepSeconds, 15, ONE_DAY_SECONDS);

        // Executors.newFixedThreadPool throws IllegalArgumentException for a size of 0, so each
        // pool gets at least one thread; with a count of 0 that thread stays idle because the
        // start loops submit nothing.
        exportThreadPool = Executors.newFixedThreadPool((exportThreadCount > 0)?exportThreadCount:1);
        importThreadPool = Executors.newFixedThreadPool((importThreadCount > 0)?importThreadCount:1);
        checkThreadPool = Executors.newFixedThreadPool((checkThreadCount > 0)?checkThreadCount:1);

        // Sized like the pool so a disabled kind still has one "INIT" row for the dump methods.
        exportThreadStates = new String[(exportThreadCount > 0)?exportThreadCount:1];
        exportThreadStateStarts = new long[(exportThreadCount > 0)?exportThreadCount:1];
        for(int i = 0; i < exportThreadStates.length; i++) {
            exportThreadStates[i] = "INIT";
            exportThreadStateStarts[i] = System.currentTimeMillis();
        }
        importThreadStates = new String[(importThreadCount > 0)?importThreadCount:1];
        importThreadStateStarts = new long[(importThreadCount > 0)?importThreadCount:1];
        for(int i = 0; i < importThreadStates.length; i++) {
            importThreadStates[i] = "INIT";
            importThreadStateStarts[i] = System.currentTimeMillis();
        }
        checkThreadStates = new String[(checkThreadCount > 0)?checkThreadCount:1];
        checkThreadStateStarts = new long[(checkThreadCount > 0)?checkThreadCount:1];
        for(int i = 0; i < checkThreadStates.length; i++) {
            checkThreadStates[i] = "INIT";
            checkThreadStateStarts[i] = System.currentTimeMillis();
        }
        // The DNIS and carrier-groups pools always hold one thread, because each start method
        // submits at most one worker.
        dnisThreadPool = Executors.newFixedThreadPool(1);

        log.info("Export thread count: {}", exportThreadCount);
        log.info("Import thread count: {}", importThreadCount);
        log.info("Export sleep seconds: {}", t.getExportSleepSeconds());
        log.info("Import sleep seconds: {}", t.getImportSleepSeconds());
        log.info("DNIS sleep seconds: {}", dnisSleepSeconds);
        log.info("CarrierGroups sleep seconds: {}", carrierGroupsSleepSeconds);

        carrierGroupsThreadPool = Executors.newFixedThreadPool(1);

        tenantManager = t;
        // These checks only log; the constructor still succeeds when some but not all counts are
        // 0.
        if (0 == exportThreadCount) {
            log.error("ExportThreads set to 0. Will not perform exports.");
        }
        if (0 == importThreadCount) {
            log.error("ImportThreads set to 0. Will not perform imports.");
        }
        if (0 == exportThreadCount && 0 == importThreadCount) {
            log.error("Both ExportThreads and ImportThreads set to 0. Additionally will not perform DNIS sync.");
        }

        if (0 == checkThreadCount) {
            log.error("checkThreadCount set to 0. Will not perform checks.");
        }

        // Construction fails only when all three counts are 0; DNIS and carrier-groups sync depend
        // solely on export or import being enabled, so check threads alone give no sync.
        if (0 == exportThreadCount && 0 == importThreadCount && 0 == checkThreadCount) {
            log.error("All of 3: ImportThreads, ExportThreads, CheckThreads are set to 0. Stopping.");
            throw new Exception("All of 3: ImportThreads, ExportThreads, CheckThreads are set to 0. Stopping.");
        }
    }


    /**
     * Do we need to stop the thread?
     *
     * @return true if we need to stop threads
     */
    public boolean stopping() {
        // Polled by each worker loop, and by the sleep loops once per second, to decide whether to
        // exit.
        return stopFlag;
    }

    /**
     * Gets next check task to work on. Used by check thread.
     *
     * @return check task to work on
     */
    public CheckTask nextCheckTask() {
        // Returns null without a lookup once stopping, and also when the pause is interrupted;
        // CheckThread treats null as "no task" and goes to its idle sleep.
        if (stopping()) {
            return null;
        }
        try {
            // we'll sleep from time to time
            Thread.sleep(TASK_PROCESSING_SLEEP_INTERVAL);
        } catch (InterruptedException e) {
            // Restores the interrupt status cleared by Thread.sleep so the calling worker can
            // still see it.
            Thread.currentThread().interrupt();
            return null;
        }

        // Times only the TenantManager lookup; the duration goes into the task's prepareTime, and
        // taskCount is set to 1 because each call yields a single task.
        long start = System.currentTimeMillis();
        CheckTask res = tenantManager.getNextCheckTask();
        long duration = System.currentTimeMillis() - start;
        if (res!=null) {
            res.stats.prepareTime = duration;
            res.stats.taskCount = 1;
            log.debug("Found check task {} in {} milliseconds", res, duration);
        } else {
            log.debug("Not found suitable check task");
        }

        return res;
    }

    /**
     * Gets next export task to work on. Used by ExportThread
     * 
     * @return export task to work on
     */
    public ExportTask nextExportTask() {
        // Same stop, pause and interrupt handling as nextCheckTask; a found export task is logged
        // at info level rather than debug.
        if (stopping()) {
            return null;
        }
        try {
            // we'll sleep from time to time
            Thread.sleep(TASK_PROCESSING_SLEEP_INTERVAL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        long start = System.currentTimeMillis();
        ExportTask res = tenantManager.getNextExportTask();
        long duration = System.currentTimeMillis() - start;
        if (res!=null) {
            res.stats.prepareTime = duration;
            res.stats.taskCount = 1;
            log.info("Found export task {} in {} ms", res, duration);
        } else {
            log.debug("Not found suitable export task");
        }

        return res;
    }


    /**
     * Gets next import task to work on. Used by ImportThread
     *
     * @return import task to work on
     */
    public ImportTask nextImportTask() {
        // Same contract as nextExportTask, used by ImportThread; null means stopping, interrupted
        // or nothing suitable.
        if (stopping()) {
            return null;
        }
        try {
            // we'll sleep from time to time
            Thread.sleep(TASK_PROCESSING_SLEEP_INTERVAL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        long start = System.currentTimeMillis();
        ImportTask res = tenantManager.getNextImportTask();
        long duration = System.currentTimeMillis() - start;
        if (res != null) {
            res.stats.prepareTime = duration;
            res.stats.taskCount = 1;
            log.info("Found import task {} in {} ms", res, duration);
        } else {
            log.debug("Not found suitable import task");
        }
        return res;
    }

    /**
     * execute export tasks
     */
    public void startExport() {
        // Ids start at 1 because ExportThread.setState writes slot threadId - 1; with
        // exportThreadCount 0 nothing is submitted.
        for(int i =0; i < exportThreadCount; i++) {
            exportThreadPool.execute(new ExportThread(i+1, tenantManager));
        }
    }

    /**
     * execute import tasks
     */
    public void startImport() {
        for(int i =0; i < importThreadCount; i++) {
            importThreadPool.execute(new ImportThread(i+1, tenantManager));
        }
    }

    /**
     * execute check tasks
     */
    public void startCheck() {

        // reset tasks that were running when billing service finished...
        if (checkThreadCount > 0) {
            // Runs only when check threads are enabled: the reset precedes the refresh, and both
            // precede the workers. A refresh failure is logged as fatal but does not stop the loop
            // below from starting the check threads.
            tenantManager.getTmdb().resetCheckStart();
            try {
                tenantManager.refreshTenants(true);
            } catch (ExtractorException | SQLException e) {
                log.fatal("When resetting/refreshing check tasks ", e);
            }
        }

        for(int i =0; i < checkThreadCount; i++) {
            checkThreadPool.execute(new CheckThread(i+1, tenantManager));
        }
    }

    /**
     * Execute dnis update tasks
     */
    public void startDnis() {
        // execute even if one of two is set exports/imports
        if (exportThreadCount > 0 || importThreadCount > 0) {
            // Same condition as in the constructor's log message and in stop(), which shuts down
            // and awaits this pool only under it.
            dnisThreadPool.execute(new DnisThread(1));
        }
    }

    public void startCarrierGroups() {
        // execute even if one of two is set exports/imports
        if (exportThreadCount > 0 || importThreadCount > 0) {
            // Uses the same export-or-import condition as startDnis, so both sync threads run or
            // neither does.
            carrierGroupsThreadPool.execute(new CarrierGroupsThread(1));
        }
    }

    /**
     * Stop TaskManager
     */
    public void stop() {
        // Set before shutdown because ExecutorService.shutdown does not interrupt running tasks;
        // the workers end only by noticing this flag, within about a second in their sleep loops
        // or after a running task returns.
        stopFlag = true;
        importThreadPool.shutdown();
        exportThreadPool.shutdown();

        if (exportThreadCount > 0 || importThreadCount > 0) {
            dnisThreadPool.shutdown();
        }

        if (exportThreadCount > 0 || importThreadCount > 0) {
            carrierGroupsThreadPool.shutdown();
        }

        checkThreadPool.shutdown();
        // Each await waits up to 300 seconds in sequence, so the total stop time can exceed five
        // minutes.
        try {
            // awaitTermination returns false on timeout and that result is ignored, so stop() can
            // return while a worker is still inside a long task.
            exportThreadPool.awaitTermination(300, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Exception while stopping export threads", e);
        }
        try {
            importThreadPool.awaitTermination(300, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Exception while stopping import threads", e);
        }
        // The DNIS and carrier pools are awaited under the same condition that governed their
        // shutdown above.
        if (exportThreadCount > 0 || importThreadCount > 0) {
            try {
                dnisThreadPool.awaitTermination(300, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.error("Exception while stopping dnis thread", e);
            }
            try {
                carrierGroupsThreadPool.awaitTermination(300, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.error("Exception while stopping carrier groups thread", e);
            }
        }

        try {
            checkThreadPool.awaitTermination(300, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Exception while stopping check thread", e);
        }
    }

    /**
     * Worker for the export pool: polls for export tasks until stopped, pausing 10 seconds after a
     * failed task and a randomized interval when none is found.
     */
    class ExportThread implements Runnable {
        private final int threadId;
        private final TenantManager tenantManager;
        private final String thName;
        private Random rndExport;

        public ExportThread(int threadId, TenantManager tm) {
            this.threadId = threadId;
            this.tenantManager = tm;
            thName = "Export" + threadId;
            // The seed adds threadId times a large constant, so threads created in the same
            // millisecond still draw different sleep lengths and do not wake in lockstep.
            rndExport = new Random(System.currentTimeMillis() + threadId * 314159265L);
        }


        /**
         * Records the state name and the moment it was set; dumpExportThreadStates shows the
         * elapsed time since then.
         */
        private void setState(String stateName) {
            exportThreadStates[threadId - 1] = stateName;
            exportThreadStateStarts[threadId - 1] = System.currentTimeMillis();
        }

        @Override
        public void run() {
            Thread.currentThread().setName(thName);
            log.info("Export thread started");
            Version.info(log);

            // FIXME: refactor me
            while (true) {
                // The stop check comes before the lookup, so after stop() an export thread starts
                // no new task; it returns with STATE_STOPPED left in its slot.
                setState(STATE_LOOKING);
                ExportTask exportTask = null;
                if (stopping()) {
                    log.info(MSG_STOPPING);
                    log.info("Export thread finished");
                    setState(STATE_STOPPED);
                    return;
                }
                try {
                    // An exception from the lookup is only logged; exportTask stays null and the
                    // thread falls into the idle sleep branch.
                    exportTask = nextExportTask();
                } catch (Exception e) {
                    log.error(" Exception while trying to get export task", e);
                }
                if (exportTask != null) {
                    log.trace("Running export task {}", exportTask);
                    try {
                        setState("RUNNING TASK " + exportTask.toString());
                        exportTask.runTask();
                        setState(STATE_FINISHED);
                    } catch (Exception e) {
                        log.error(" Exception while running export task " + exportTask, e);

                        if (!stopping()) {
                            try {
                                log.info("sleeping before next task retry");
                                Version.info(log);
                                setState(STATE_WASERROR);
                                // Ten-second pause after a failed task before the next lookup,
                                // skipped when stopping so shutdown is not delayed.
                                Thread.sleep(10000);
                            } catch (InterruptedException ex) {
                                log.info("Interrupted");
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    // FIXME: sleep time should be smaller I think, otherwise what're the thoughputs?...
                    int sleepSeconds = tenantManager.getExportSleepSeconds();
                    // produce random sleep seconds from 50% - 100% range of actual sleep seconds
                    int randSleepSeconds = sleepSeconds / 2 + rndExport.nextInt(sleepSeconds / 2);
                    // randSleepSeconds lies between s/2 and s/2 + s/2 - 1 for s =
                    // getExportSleepSeconds(); for example s = 60 gives 30 + nextInt(30), so
                    // 30..59, and s = 7 gives 3 + nextInt(3), so 3..5. Random.nextInt requires a
                    // positive bound, so s must be at least 2, otherwise the
                    // IllegalArgumentException, thrown outside every try here, leaves run.
                    log.debug("No export task to execute. Sleeping for {} seconds.", randSleepSeconds);
                    // Sleeping one second at a time lets stop() take effect within about a second;
                    // calling setState each step also refreshes the state's start time, so the
                    // dump shows at most about a second for SLEEPING.
                    for (int i = 0; i < randSleepSeconds && !stopping(); i++) {
                        setState(STATE_SLEEPING);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    log.debug("Got up from sleep");
                }
            }
        }
    }

    /**
     * Worker for the import pool; unlike ExportThread it checks the stop flag at the end of each
     * pass, so it always makes at least one lookup, and after stop() the null lookup skips the
     * sleep loop and the thread breaks out.
     */
    class ImportThread implements Runnable {
        private final int threadId;
        private final TenantManager tenantManager;
        private final String thName;

        private Random rndImport;

        public ImportThread(int threadId, TenantManager tm) {
            this.threadId = threadId;
            this.tenantManager = tm;
            thName = "Import"+threadId;
            rndImport = new Random(System.currentTimeMillis() + threadId * 314159265L);
        }

        /**
         * Only the state name is written here; importThreadStateStarts is not touched by this
         * method.
         */
        private void setState(String stateName) {
            importThreadStates[threadId - 1] = stateName;
        }

        @Override
        public void run() {
            Thread.currentThread().setName(thName);
            log.info("Import thread started");
            Version.info(log);
            while (true) {
                setState(STATE_LOOKING);

                ImportTask importTask = null;
                try {
                    importTask = nextImportTask();
                } catch (Exception e) {
                    log.error("Exception while trying to get import task", e);
                }
                if (importTask != null) {
                    log.debug("Running import task {}", importTask);
                    try {
                        setState("RUNNING TASK " + importTask.toString());
                        importTask.runTask();
                        setState(STATE_FINISHED);
                    } catch (Exception e) {
                        log.error("Exception while running import task " + importTask, e);
                        if (!stopping()) {
                            try {
                                log.info("sleeping before next task retry after error");
                                Version.info(log);
                                setState(STATE_WASERROR);
                                Thread.sleep(10000);
                            } catch (InterruptedException ee) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    // Same 50%-100% randomization as ExportThread, based on the import interval;
                    // for example an interval of 20 gives 10 + nextInt(10), so 10..19 seconds.
                    int sleepSeconds = tenantManager.getImportSleepSeconds();
                    // produce random sleep seconds from 50% - 100% range of actual sleep seconds
                    int randSleepSeconds = sleepSeconds / 2 + rndImport.nextInt(sleepSeconds / 2);
                    log.debug("No import task to execute. Sleeping for {} seconds.", randSleepSeconds);
                    for (int i = 0; i < randSleepSeconds && !stopping(); i++) {
                        setState(STATE_SLEEPING);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                // Checked after both the task and the idle branches, so a stop during a task or a
                // sleep ends the loop at this point.
                if (stopping()) {
                    log.info(MSG_STOPPING);
                    setState(STATE_STOPPED);
                    break;
                }
            }
            log.info("Import thread finished");
        }
    }

    /**
     * Single worker that periodically compares DNIS data in the main and bill databases through
     * DnisImport and imports only when their checksums differ.
     */
    class DnisThread implements Runnable  {
        private long threadId;

        public DnisThread(int threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run()  {
            Thread.currentThread().setName("Dnis" + threadId);
            log.info("Dnis thread started");
            Version.info(log);
            DnisImport di = new DnisImport();
            // Both timestamps start at 0, so on the first pass the wait loop sets currentTimeStamp
            // to now, sleeps one second and exits, since now - 0 exceeds the interval; the first
            // sync thus runs about a second after start.
            long lastTimeStamp = 0;
            long currentTimeStamp = 0;
            long mainCRC = 0;
            long billCRC = 0;

            while (true) {
                try {
                    // Later passes wait until dnisSleepSeconds have passed since lastTimeStamp,
                    // for example 300 seconds measured from the end of the previous sync; the stop
                    // flag is checked each second.
                    while (currentTimeStamp - lastTimeStamp < dnisSleepSeconds * 1000L) {
                        currentTimeStamp = System.currentTimeMillis();
                        if (stopping()) {
                            break;
                        }
                        Thread.sleep(1000);
                    }

                    // Needed after the wait loop because its inner break only leaves that loop.
                    if (stopping()) {
                        log.info("Stopping dnis thread - interrupted");
                        break;
                    }

                    Version.info(log);
                    log.info("Dnis task started");
                    // Order per pass: init, checkTables, then one checksum for each database;
                    // importProcess runs only on a mismatch, so equal checksums mean no write.
                    di.init();
                    di.checkTables();
                    boolean forMain = true;
                    mainCRC = di.dbCheckSum(forMain);
                    billCRC = di.dbCheckSum(!forMain);
                    String dnisComp = (mainCRC == billCRC) ? "equal" : "not equal";
                    log.info("CRC32 for DNIS in main and bill DBs are: {}/{} ({})", mainCRC, billCRC, dnisComp);
                    if (mainCRC != billCRC) {
                        di.importProcess();
                    }
                    log.info("Dnis task finished");
                    // Taken after the sync finishes, so the interval is counted from the end of
                    // one pass, not from its start.
                    lastTimeStamp = System.currentTimeMillis();
                } catch (InterruptedException ee) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Setting lastTimeStamp on failure makes the retry wait a full
                    // dnisSleepSeconds instead of starting again after one second.
                    log.error("Error occurred in DNIS update thread. We'll sleep for {} seconds", dnisSleepSeconds);
                    lastTimeStamp = System.currentTimeMillis();
                    log.error(e);
                    if (log.isTraceEnabled()) {
                        String whereami = Arrays.toString(e.getStackTrace());
                        log.error(whereami);
                    }
                } finally {
                    // Runs after every pass, whether it succeeded, failed, or ended with the break
                    // on stop or interrupt.
                    di.finish();
                }
            }
            log.info("Dnis thread finished");
        }
    }

    /**
     * Worker for the check pool, shaped like ExportThread, except that each task receives a logger
     * named after this thread.
     */
    class CheckThread implements Runnable {
        private final int threadId;
        private final TenantManager tenantManager;
        private final String thName;
        private Random rndCheck;

        public CheckThread(int threadId, TenantManager tm) {
            this.threadId = threadId;
            this.tenantManager = tm;
            thName = "Check"+threadId;
            // Same seeding scheme as the other pool workers, so check threads started together
            // draw different sleep lengths.
            rndCheck = new Random(System.currentTimeMillis() + threadId * 314159265L);
        }

        private void setState(String stateName) {
            checkThreadStates[threadId - 1] = stateName;
            checkThreadStateStarts[threadId - 1] = System.currentTimeMillis();
        }

        @Override
        public void run() {
            Thread.currentThread().setName(thName);
            log.info("Check thread started");
            Version.info(log);

            // check logger
            Logger threadLogger = LogManager.getLogger(thName);

            // FIXME: refactor me
            while (true) {
                setState(STATE_LOOKING);
                CheckTask checkTask = null;
                if (stopping()) {
                    log.info(MSG_STOPPING);
                    log.info("Check thread finished");
                    setState(STATE_STOPPED);
                    return;
                }
                try {
                    checkTask = nextCheckTask();
                } catch (Exception e) {
                    log.error("Exception while trying to get check task", e);
                }
                if (checkTask != null) {
                    log.trace("Running check task {}", checkTask);
                    try {
                        setState("RUNNING TASK " + checkTask.toString());
                        // threadLogger is obtained once per thread under the thread's name,
                        // "Check1", "Check2" and so on, and the same instance is passed to every
                        // task this thread runs.
                        checkTask.runTask(threadLogger);
                        setState(STATE_FINISHED);
                    } catch (Exception e) {
                        log.error("Exception while running check task " + checkTask, e);

                        if (!stopping()) {
                            try {
                                log.info("sleeping before next task retry");
                                Version.info(log);
                                setState(STATE_WASERROR);
                                Thread.sleep(10000);
                            } catch (InterruptedException ee) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else {
                    // FIXME: sleep time should be smaller I think, otherwise what's the thoughputs?...
                    int sleepSeconds = tenantManager.getExportSleepSeconds();
                    // produce random sleep seconds from 50% - 100% range of actual sleep seconds
                    int randSleepSeconds = sleepSeconds / 2 + rndCheck.nextInt(sleepSeconds / 2);
                    // The idle interval is drawn from the export sleep setting with the same
                    // 50%-100% rule, so it shares the minimum of 2 that Random.nextInt imposes.
                    log.debug("No check task to execute. Sleeping for {} seconds.", randSleepSeconds);
                    for (int i = 0; i < randSleepSeconds && !stopping(); i++) {
                        setState(STATE_SLEEPING);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    log.debug("Got up from sleep");
                }
            }
        }
    }


    /**
     * Single worker that compares carrier-group data in the main and bill databases through
     * CarrierGroupsExport and exports only when their checksums differ, on the same timing scheme
     * as DnisThread.
     */
    class CarrierGroupsThread implements Runnable  {
        private long threadId;

        public CarrierGroupsThread(int threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run()  {
            Thread.currentThread().setName("CarrierGroups" + threadId);
            log.info("CarrierGroups thread started");
            CarrierGroupsExport cge = new CarrierGroupsExport();
            long lastTimeStamp = 0;
            long currentTimeStamp = 0;
            long mainCRC = 0;
            long billCRC = 0;

            while (true) {
                try {
                    // As in DnisThread, the zero timestamps make the first pass start after about
                    // one second; later passes wait carrierGroupsSleepSeconds from the end of the
                    // previous one.
                    while (currentTimeStamp - lastTimeStamp < carrierGroupsSleepSeconds * 1000L) {
                        currentTimeStamp = System.currentTimeMillis();
                        if (stopping()) {
                            break;
                        }
                        Thread.sleep(1000);
                    }

                    if (stopping()) {
                        log.info("Stopping CarrierGroups thread - interrupted");
                        break;
                    }

                    Version.info(log);
                    log.info("CarrierGroups task started");
                    cge.init();
                    cge.checkTables();
                    boolean forMain = true;
                    mainCRC = cge.dbCheckSum(forMain);
                    billCRC = cge.dbCheckSum(!forMain);
                    String cgComp = (mainCRC == billCRC) ? "equal" : "not equal";
                    log.info("CRC32 for CarrierGroups in main and bill DBs are: {}/{} ({})", mainCRC, billCRC, cgComp);
                    if (mainCRC != billCRC) {
                        // Only a checksum mismatch triggers the export; equal checksums leave both
                        // databases untouched for this pass.
                        cge.exportProcess();
                    }
                    log.info("CarrierGroups task finished");
                    lastTimeStamp = System.currentTimeMillis();
                } catch (InterruptedException ee) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (ExtractorException | SQLException e) {
                    // Only ExtractorException and SQLException are handled here, with
                    // uncheckTables called before the error is logged. Any other exception leaves
                    // run after the finally block, and that ends this thread.
                    log.error("Error occurred in CarrierGroups update thread. We'll sleep for {} seconds", carrierGroupsSleepSeconds);
                    lastTimeStamp = System.currentTimeMillis();
                    cge.uncheckTables();
                    log.error(e);
                    if (log.isTraceEnabled()) {
                        String whereami = Arrays.toString(e.getStackTrace());
                        log.error(whereami);
                    }
                } finally {
                    // Called after every pass, including failed ones and the pass that breaks on
                    // stop or interrupt.
                    cge.finish();
                }
            }
            log.info("CarrierGroups thread finished");
        }
    }

    @Override
    public int getExportThreadCount() {
        return exportThreadCount;
    }

    @Override
    public int getImportThreadCount() {
        return importThreadCount;
    }

    @Override
    public int getDnisSleepSeconds() {
        return dnisSleepSeconds;
    }

    @Override
    public String dumpExportThreadStates() {
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < exportThreadStates.length; i++) {
            buf.append(""+(i+1)+"["+(System.currentTimeMillis() - exportThreadStateStarts[i])+"]" + "  : "+exportThreadStates[i]);
            buf.append("\n");
        }
        return buf.toString();
    }

    @Override
    public String dumpImportThreadStates() {
        // Same format as dumpExportThreadStates, with the elapsed time computed from
        // importThreadStateStarts.
        StringBuilder buf = new StringBuilder();
        for(int i = 0; i < importThreadStates.length; i++) {
            buf.append(""+(i+1)+"["+(System.currentTimeMillis() - importThreadStateStarts[i])+"]" + "  : "+importThreadStates[i]);
            buf.append("\n");
        }
        return buf.toString();
    }
}
