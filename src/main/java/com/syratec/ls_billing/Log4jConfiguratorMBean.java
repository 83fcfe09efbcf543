/*
 * Management operations to list log4j loggers and read or change their levels.
 */
package com.syratec.ls_billing;

import java.util.List;

public interface Log4jConfiguratorMBean {
	List<String> getLoggers();
	String getLogLevel(String logger);
	void setLogLevel(String logger, String level);
}
