/*
 * Holds a pool id and one MinerStatisticsBean per miner, built in the collection's iteration
 * order.
 */
package io.valbenia.mochimo.pool.client.http.bean;

import io.valbenia.mochimo.pool.client.pool.statistics.MinerStatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PoolStatisticsBean {

	private final String pool;
	private final List<MinerStatisticsBean> miners;

	/**
	 * Accepts any Collection of MinerStatistics; an empty one gives an empty miner list.
	 */
	public <S extends Collection<MinerStatistics>> PoolStatisticsBean(String poolId, S statistics) {
		this.pool = poolId;
		this.miners = new ArrayList<>();
		for(MinerStatistics stats : statistics) {
			miners.add(new MinerStatisticsBean(stats));
		}
	}
}
