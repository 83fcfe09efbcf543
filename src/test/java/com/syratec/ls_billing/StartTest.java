/*
 * Starts LsPullManager in a child JVM with this test's classpath. Its working folder is a
 * temporary one holding a copy of conf/ls_billing.conf with extra lines. A daemon thread copies
 * the child's output into a buffer that await polls. The tests check exit codes and messages for
 * command-line options, read the writeback dump files the service leaves in writeback_status,
 * manage a running service over JMX on port 9100, and end it with a TERM signal.
 */
package com.syratec.ls_billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service started as its users start it, in a JVM of its own, in a folder with a copy of
 * conf/ls_billing.conf, against the stand-in databases of stubs/.
 */
class StartTest {
    /**
     * Opens JMX on port 9100 of the loopback address with no authentication or SSL; only Services
     * started with jmxFlags true get these flags.
     */
    private static final String[] JMX_FLAGS = { "-Djdk.attach.allowAttachSelf=true", "-Dcom.sun.management.jmxremote.port=9100",
            "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false",
            "-Dcom.sun.management.jmxremote.ssl=false" };
    /**
     * MULTILINE lets ^ match at each line, so every dump line starting with "(" and digits yields
     * one partition id.
     */
    private static final Pattern DUMPED_TENANT = Pattern.compile("^\\((\\d+),", Pattern.MULTILINE);

    /**
     * Static, so one folder serves the whole class; dump deletes each file it reads so the next
     * call finds exactly one.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void loadStandIns() throws Exception {
        StandIns.load();
        Files.createDirectories(dir.resolve("conf"));
        // short sleeps, so the workers look for tasks every second or so
        writeConf("ExportSleepSeconds 2\nImportSleepSeconds 2\n");
    }

    private static void writeConf(String extra) throws IOException {
        // The copy is rebuilt from the project's conf each time, so extra lines from an earlier
        // call do not pile up.
        Files.writeString(dir.resolve("conf/ls_billing.conf"), Files.readString(Path.of("conf/ls_billing.conf")) + extra);
    }

    /** The service's JVM, with its output collected as it comes. */
    private static final class Service {
        final Process process;
        /**
         * StringBuffer is synchronized: the reader thread appends while the test thread reads it
         * in await.
         */
        final StringBuffer output = new StringBuffer();

        Service(boolean jmxFlags, String... args) throws IOException {
            // The child uses the same Java installation as the test JVM.
            List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
            if (jmxFlags) {
                cmd.addAll(List.of(JMX_FLAGS));
            }
            cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), LsPullManager.class.getName()));
            cmd.addAll(List.of(args));
            // With the working folder set to dir, the service's relative paths such as
            // conf/ls_billing.conf and writeback_status resolve there.
            process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        output.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the process has ended
                }
            });
            // A daemon thread never keeps the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            // Up to 300 checks 100 ms apart, about 30 seconds. Each check searches the whole
            // output, so lines logged before the call also match.
            for (int i = 0; i < 300 && !pattern.matcher(output).find(); i++) {
                Thread.sleep(100);
            }
            assertTrue(pattern.matcher(output).find(), "no '" + regex + "' in:\n" + output);
        }

        int exitCode() throws InterruptedException {
            // exitValue is read only after waitFor confirms the exit within 60 seconds.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running:\n" + output);
            return process.exitValue();
        }
    }

    private static Service run(String... args) throws Exception {
        Service service = new Service(false, args);
        service.exitCode();
        return service;
    }

    /** The writeback dump that the service wrote, which is then removed. */
    private static String dump() throws IOException {
        // The assertion requires exactly one dump file in the folder.
        File[] dumps = dir.resolve("writeback_status").toFile().listFiles();
        assertEquals(1, dumps.length);
        try {
            return Files.readString(dumps[0].toPath());
        } finally {
            Files.delete(dumps[0].toPath());
        }
    }

    /** The partition ids in a writeback dump. */
    private static List<Long> dumpedTenants(String dump) {
        List<Long> ids = new ArrayList<>();
        Matcher m = DUMPED_TENANT.matcher(dump);
        while (m.find()) {
            ids.add(Long.valueOf(m.group(1)));
        }
        // Sorted, so the comparison ignores the order of the dump's lines.
        ids.sort(null);
        return ids;
    }

    @Test
    void commandLineOptionsAndRefusals() throws Exception {
        Service version = run("--version");
        assertEquals(0, version.exitCode());
        assertTrue(version.output.toString().contains(Version.toStr() + "\n"), version.output.toString());

        // An unknown option after a valid one must print the usage and exit with 1.
        Service wrong = run("--partitionid", "101", "--bogus");
        assertEquals(1, wrong.exitCode());
        assertTrue(wrong.output.toString().contains("Usage: "), wrong.output.toString());

        // Partition and provider filters together are refused with exit code 1.
        Service mixed = run("--partitionId", "101", "--providerId", "1");
        assertEquals(1, mixed.exitCode());
        assertTrue(mixed.output.toString().contains("Cannot mix"), mixed.output.toString());

        // A conf with CheckThreads 1 is refused; the finally block restores the plain conf for the
        // other tests.
        writeConf("ExportSleepSeconds 2\nImportSleepSeconds 2\nCheckThreads 1\n");
        try {
            Service check = run();
            assertEquals(1, check.exitCode());
            assertTrue(check.output.toString().contains("Please don't use Check threads"), check.output.toString());
        } finally {
            writeConf("ExportSleepSeconds 2\nImportSleepSeconds 2\n");
        }
    }

    @Test
    void tenantFiltersKeepTheDataCenterOfTheConfFile() throws Exception {
        // Provider 1 selects tenants 101 and 102.
        assertEquals(0, run("--providerId", "1", "--dumpwb").exitCode());
        String dump = dump();
        assertEquals(List.of(101L, 102L), dumpedTenants(dump));
        // tenants that never wrote back are dumped with null import times, as their rows have them
        assertTrue(dump.contains(",null,null,0,null,0)"), dump);

        // Domain host 22 selects only tenant 103.
        assertEquals(0, run("--domainHostId", "22", "--dumpwb").exitCode());
        assertEquals(List.of(103L), dumpedTenants(dump()));

        // tenants whose primary or backup data center is 2
        assertEquals(0, run("--dataCenterId", "2", "--dumpwb").exitCode());
        assertEquals(List.of(101L, 102L, 104L), dumpedTenants(dump()));
    }

    @Test
    void serviceRunsItsWorkersAndIsManagedOverJmx() throws Exception {
        // Restricted to partition 101, so dumpTenantsToExport below lists one tenant.
        Service service = new Service(true, "--partitionId", "101");
        try {
            // Each await searches all output, so these lines are required to appear but not in
            // this order.
            service.await("JMX console is available on port 9100");
            service.await("Finished export task for \\[partitionId=101 ");
            service.await("Import thread started");
            service.await("Dnis task finished");
            service.await("CarrierGroups task finished");

            try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9100/jmxrmi"))) {
                MBeanServerConnection jmx = connector.getMBeanServerConnection();
                assertEquals(Version.VERSION_ID, jmx.getAttribute(new ObjectName("LogiSense:name=Version"), "VersionId"));
                assertEquals(1, jmx.getAttribute(new ObjectName("LogiSense:name=Task Manager"), "ExportThreadCount"));
                String toExport = (String) jmx.invoke(new ObjectName("LogiSense:name=Tenant Manager"), "dumpTenantsToExport", null, null);
                assertTrue(toExport.startsWith("Total tenants: 1\n101\t"), toExport);
                String usage = (String) jmx.invoke(new ObjectName("LogiSense:name=Connection Pool"), "dumpConnectionUsage", null, null);
                assertTrue(usage.startsWith("Used connections:"), usage);

                ObjectName log4j = new ObjectName("LogiSense:name=log4j configuration");
                String logger = TaskManager.class.getName();
                assertTrue(((List<?>) jmx.getAttribute(log4j, "Loggers")).contains(logger));
                String[] signature = { String.class.getName(), String.class.getName() };
                // After the level is set, a DEBUG line from TaskManager must appear in the output.
                jmx.invoke(log4j, "setLogLevel", new Object[] { logger, "DEBUG" }, signature);
                assertEquals("DEBUG", jmx.invoke(log4j, "getLogLevel", new Object[] { logger }, new String[] { signature[0] }));
                service.await("DEBUG \\[\\w+\\] TaskManager - ");

                // Stopping over JMX must end the JVM with exit code 0 after the export thread
                // finishes.
                jmx.invoke(new ObjectName("LogiSense:name=Main"), "stop", null, null);
            }
            assertEquals(0, service.exitCode());
            assertTrue(service.output.toString().contains("Export thread finished"), service.output.toString());
        } finally {
            // Ends the child if an assertion failed before it exited.
            service.process.destroyForcibly();
        }
    }

    @Test
    void termSignalDumpsWritebackStatusAndEnds() throws Exception {
        Service service = new Service(true);
        try {
            service.await("JMX console is available on port 9100");
            // Sends TERM to the child's pid. DiagnosticSignalHandler runs the service's handler
            // and then the previous one, so the JVM still ends.
            assertEquals(0, new ProcessBuilder("kill", "-TERM", Long.toString(service.process.pid())).start().waitFor());
            service.exitCode();
            // Checked after the exit, once all output has been read.
            service.await("Unix signal recieved: TERM");
            // Without filters, the dump holds all three tenants.
            assertEquals(List.of(101L, 102L, 103L), dumpedTenants(dump()));
        } finally {
            service.process.destroyForcibly();
        }
    }
}
