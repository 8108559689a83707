/*
 * Flattens a MinerStatistics snapshot into plain fields, with time windows as whole minutes, for
 * output as a bean.
 */
package io.valbenia.mochimo.pool.client.http.bean;

import io.valbenia.mochimo.pool.client.pool.statistics.MinerStatistics;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public class MinerStatisticsBean {


	private final String id;
	private final String host;
	private final String name;
	private final long lastShareSeconds;
	private final long reportedHPS;
	private final Map<Long, Double> shares;
	private final Map<Long, Double> impliedHashRates;

	public MinerStatisticsBean(MinerStatistics minerStatistics) {
		this.id = minerStatistics.getId();
		this.host = minerStatistics.getHost();
		this.name = minerStatistics.getName();
		// Truncates to whole seconds, so an age of 2999 ms gives 2.
		this.lastShareSeconds = minerStatistics.getUpdateAge().toMillis()/1000L;
		this.reportedHPS = minerStatistics.getReportedHPS();
		this.shares = new LinkedHashMap<>();
		this.impliedHashRates = new LinkedHashMap<>();
		// Keys are window lengths truncated to minutes, so two windows within the same minute
		// collide and the later one overwrites. LinkedHashMap keeps the source order.
		for(Map.Entry<Duration, Double> e : minerStatistics.getShares().entrySet()) {
			this.shares.put(e.getKey().toMinutes(), e.getValue());
		}
		for(Map.Entry<Duration, Double> e : minerStatistics.getHaikuRates().entrySet()) {
			// intValue drops the fraction, so 1234.9 is stored as 1234.0.
			this.impliedHashRates.put(e.getKey().toMinutes(), (double) e.getValue().intValue());
		}
	}
}
