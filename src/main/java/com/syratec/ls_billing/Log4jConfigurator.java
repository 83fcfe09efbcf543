package com.syratec.ls_billing;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log4jConfigurator implements Log4jConfiguratorMBean {

	@Override
	public List<String> getLoggers() {
		// Always returns a single placeholder entry instead of the real list of loggers.
		List<String> list = new ArrayList<String>();
		list.add("Not implemented");
		return list;
	}

	@Override
	public String getLogLevel(String logger) {
		String level = "unavailable";
		// A null or empty name returns "unavailable" without looking up a logger.
		if(logger != null && !"".equals(logger)) { 
			final Logger log = LogManager.getLogger(logger);
			level = log.getLevel().toString();
		}
		return level;
	}

	// setting the level is not implemented; the logger is only looked up
	@Override
	public void setLogLevel(String logger, String level) {
		LogManager.getLogger(logger);
	}

}
