package com.syratec.ls_billing;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4jConfigurator implements Log4jConfiguratorMBean {

	@Override
	public List<String> getLoggers() {
		// the names of the loggers of the log4j context
		List<String> list = new ArrayList<String>();
		for (Logger logger : ((LoggerContext) LogManager.getContext(false)).getLoggers()) {
			list.add(logger.getName());
		}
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

	// sets the level of the named logger; an unknown level name throws IllegalArgumentException
	@Override
	public void setLogLevel(String logger, String level) {
		Configurator.setLevel(logger, Level.valueOf(level));
	}

}
