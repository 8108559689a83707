package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.pool.client.Work;

/**
 * Receives each new work to mine.
 */
public interface WorkerUpdaterListner {

	void onWork(Work work);
}
