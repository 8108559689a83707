package io.valbenia.mochimo.pool.client.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Gives loggers that hand every record at INFO or above to the listener instead of the parent
 * handlers.
 */
public class LogFactory {

	private final Handler handler;

	public LogFactory(LogListener listener) {
		this.handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (isLoggable(record)) {
					listener.onLog(record);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		this.handler.setLevel(Level.INFO);
	}

	public Logger getLogger(String name) {
		Logger logger = Logger.getLogger(name);
		synchronized (logger) {
			logger.setUseParentHandlers(false);
			for (Handler h : logger.getHandlers()) {
				logger.removeHandler(h);
			}
			logger.addHandler(handler);
		}
		return logger;
	}
}
