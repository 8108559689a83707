/*
 * Callback that receives each java.util.logging LogRecord through onLog.
 */
package io.valbenia.mochimo.pool.client.log;

import java.util.logging.LogRecord;

public interface LogListener {

	void onLog(LogRecord record);
}
