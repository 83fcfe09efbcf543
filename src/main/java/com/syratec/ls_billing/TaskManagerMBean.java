package com.syratec.ls_billing;

/**
 * Management interface exposing the configuration and live thread states of TaskManager.
 */
public interface TaskManagerMBean {

    /**
     * Gets count of export threads
     *
     * @return JMX data
     */
    int getExportThreadCount();


    /**
     * Gets count of import threads
     *
     * @return JMX data
     */
    int getImportThreadCount();

    /**
     * sleep seconds between DNIS table checks
     * @return seconds config
     */
    int getDnisSleepSeconds();

    /**
     * Print current export thread states to string
     *
     * @return JMX data
     */
    String dumpExportThreadStates();

    /**
     * Print current import thread states to string
     *
     * @return JMX data
     */
    String dumpImportThreadStates();


}
