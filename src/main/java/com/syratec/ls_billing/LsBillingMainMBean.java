/*
 * JMX management interface for the billing session, exposing stop only.
 */
package com.syratec.ls_billing;

public interface LsBillingMainMBean {
  public void stop();
}
