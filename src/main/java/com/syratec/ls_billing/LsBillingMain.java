/*
 * Runs one billing session end to end. It builds the tenant manager, task manager and connection
 * pool, and in dump mode it prints writeback status and ends the JVM. Otherwise it publishes those
 * objects and itself as JMX MBeans, installs one shared signal handler and attaches a JMX agent.
 * It then starts the task groups and polls the volatile interrupted flag once a second until a
 * signal or a JMX stop sets it, and finally stops the tasks. The same instance is handed to
 * TaskManager, and checkInterrupted exposes the flag to other threads.
 */
package com.syratec.ls_billing;

import com.syratec.ls_billing.db.DbConnectionPool;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.misc.SignalHandler;

public class LsBillingMain implements LsBillingMainMBean {
  private static final Logger log = LogManager.getLogger(LsBillingMain.class);
  /**
   * These three stay null until runMain creates them, which is why the catch block tests
   * taskManager before stopping it.
   */
  TenantManager tenantManager = null;
  TaskManager taskManager = null;
  DbConnectionPool connectionPool = null;
  // whether we should terminate the app or not
  volatile boolean interrupted = false;
  // whether we've just started
  boolean started = true;

  // How much time we should wait to give other threads running a chance to finish.
  // We will wait up to that amount of time.
  private static final long SIGNAL_HANDLER_SLEEP_TIME = 2000L;

  /**
   * The flag is volatile, so a signal-dispatch thread or a JMX thread setting it is seen here
   * without locking.
   */
  public boolean checkInterrupted() {
    return interrupted;
  }
  
  public void runMain(boolean dumpWriteback) {
    try {

      Version.info(log);
      log.info("LsBillingMain version " + Version.VERSION_ID + " started");
      tenantManager = new TenantManager();
      // The tenant manager is initialised before TaskManager receives it and before any writeback
      // dump reads it.
      tenantManager.init();

      taskManager = new TaskManager(tenantManager, this);
      connectionPool = new DbConnectionPool();

      // In dump mode the JVM exits with status 0 straight after construction, so no MBeans,
      // handlers, JMX agent or tasks exist. System.exit also skips the finally block in the
      // caller's main.
      if (dumpWriteback) {
        tenantManager.dumpWritebackStatus();
        System.exit(0);
      }

      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      // Registering a name that is already taken throws, and the failure ends in the catch below
      // before any task starts.
      server.registerMBean(taskManager, new ObjectName("LogiSense:name=Task Manager"));
      server.registerMBean(tenantManager, new ObjectName("LogiSense:name=Tenant Manager"));
      server.registerMBean(connectionPool, new ObjectName("LogiSense:name=Connection Pool"));
      server.registerMBean(this, new ObjectName("LogiSense:name=Main"));
      // Setting the flag first lets the main loop leave within about one second. The handler then
      // dumps writeback status and sleeps up to two seconds so other threads can finish. If that
      // sleep is interrupted, the thread's interrupt status is restored rather than lost.
      SignalHandler signalHandler = sig -> {
        log.warn("Unix signal recieved: {}", sig.getName());
        interrupted = true;
        try {
          tenantManager.dumpWritebackStatus();
          Thread.sleep(SIGNAL_HANDLER_SLEEP_TIME);
        } catch (InterruptedException e1) {
          Thread.currentThread().interrupt();
        }
      };

      // All four signals share one handler, so each takes the same shutdown path.
      DiagnosticSignalHandler.install("TERM", signalHandler);
      DiagnosticSignalHandler.install("INT", signalHandler);
      DiagnosticSignalHandler.install("HUP", signalHandler);
      DiagnosticSignalHandler.install("ABRT", signalHandler);

      int jmxPort = ConfigReader.getInstance().getInt("JMXConsolePort", 9100, 100, 65535);
      String localconnaddress = loadJMXAgent(jmxPort);
      log.info("JMX console is available on port {}. Local connection address {}", jmxPort,
          localconnaddress);

      // The task groups start only after the MBeans, signal handlers and JMX agent are in place.
      taskManager.startExport();
      taskManager.startImport();
      taskManager.startDnis();
      taskManager.startCarrierGroups();
      taskManager.startCheck();

      // The main loop
      while (!interrupted) {
        // wait for ctrl-c
        Thread.sleep(1000);
        if (interrupted) {
          break;
        }
      }

      // Normal shutdown is reached once a signal or a JMX stop has set interrupted.
      taskManager.stop();
      log.info("=================Do any necessary cleanup here=================");
    } catch (Exception e) {
      log.error("LsBillingMain failed", e);
      if (taskManager != null) {
        taskManager.stop();
      }
    }
  }

  /**
   * Called through JMX. Setting interrupted makes the main loop exit on its next one-second check.
   */
  @Override
  public void stop() {
    started = false;
    interrupted = true;
  }

  /**
   * Starts JMX console
   * 
   * @param port - port number to run JMX console on
   * @return JMX connection address
   * @throws IOException
   * @throws AttachNotSupportedException
   * @throws AgentLoadException
   * @throws AgentInitializationException
   */
  static public String loadJMXAgent(int port)
      throws IOException, AttachNotSupportedException, AgentLoadException, AgentInitializationException {
    // The port is set as a system property before attaching, so the agent can read it.
    System.setProperty("com.sun.management.jmxremote.port", Integer.toString(port));
    // The runtime name usually has the form pid@host. The part before '@' is the process id, so
    // "12345@host" attaches to "12345", this same JVM.
    String name = ManagementFactory.getRuntimeMXBean().getName();
    VirtualMachine vm = VirtualMachine.attach(name.substring(0, name.indexOf('@')));
    String sep = File.separator;
    String lca =
        vm.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
    if (lca == null) {
      String jhome = System.getProperty("java.home");
      String fpath = jhome + sep + "lib" + sep + "management-agent.jar";
      String options = String.format(
          "com.sun.management.jmxremote.port=%d,com.sun.management.jmxremote.host=127.0.0.1,com.sun.management.jmxremote.authenticate=false,com.sun.management.jmxremote.ssl=false",
          port);
      vm.loadAgent(fpath, options);
      lca =
          vm.getAgentProperties().getProperty("com.sun.management.jmxremote.localConnectorAddress");
    }
    // The attach handle is released before returning. The result is still null if the agent
    // published no address.
    vm.detach();
    return lca;
  }
}
