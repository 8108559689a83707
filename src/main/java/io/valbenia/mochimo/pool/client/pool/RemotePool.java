package io.valbenia.mochimo.pool.client.pool;

import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.statistics.MinerStatistics;

import java.util.Map;

/**
 * A remote mining pool: the work it hands out and where solutions for it go.
 */
public interface RemotePool {

	String getId();

	Work getWork();

	void submit(Solution solution);

	boolean isOnline();

	<D extends Map<String, MinerStatistics>> D getStatistics(D destination);
}
