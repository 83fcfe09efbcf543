/*
 * Management view of DbConnectionPool: total used and free counts, counts for the main, customer
 * and billing groups, and a per-key text dump.
 */
package com.syratec.ls_billing.db;

public interface DbConnectionPoolMBean {

    int getTotalConnectionsInUse();

    int getTotalFreeConnections();

    int getMainDBConnectionsInUse();

    int getMainDBFreeConnections();

    int getCustomerDBConnectionsInUse();

    int getCustomerDBFreeConnections();

    int getBillingDBConnectionsInUse();

    int getBillingDBFreeConnections();

    String dumpConnectionUsage();
}
