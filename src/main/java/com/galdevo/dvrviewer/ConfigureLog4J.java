/*
 * Sets up log4j through LogConfigurator: file output is always off, and logcat gets DEBUG-level
 * output only when both the argument and USE_LOG4J are true.
 */
package com.galdevo.dvrviewer;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class ConfigureLog4J {
	static boolean USE_LOG4J = true;

	public static void configure(boolean use_log) {
		LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setUseFileAppender(false);
		// When either flag is false, logcat output is off and org.apache loggers drop to ERROR.
		if (use_log && USE_LOG4J) {
			logConfigurator.setUseLogCatAppender(true);
			logConfigurator.setRootLevel(Level.DEBUG);
			logConfigurator.setLevel("org.apache", Level.DEBUG);
		} else {
			logConfigurator.setUseLogCatAppender(false);
			logConfigurator.setLevel("org.apache", Level.ERROR);
		}
		logConfigurator.configure();
	}

	public static void configure() {
		configure(true);
	}
}
