/*
 * Tracks one miner's share activity over several time windows at once, keeping one RateSlideFrame
 * per window duration. onShare stores the latest reported hash rate and time under a lock and
 * feeds positive weights to every window. tick closes the current interval of each window, and
 * getShares then copies each window's share estimate into a caller-supplied map keyed by window
 * length. isEmpty lets the owner drop a miner that reports no rate and has no shares in any
 * window.
 */
package io.valbenia.mochimo.pool.client.pool.statistics;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MinerShareRateCalculator {
    private final String id;
    private final String host;
    private final String name;
    private final Object lock = new Object();
    private long reportedHPS = 0;
    private LocalDateTime updateTime = LocalDateTime.MIN;

    /**
     * The TreeMap keeps windows in ascending duration order, so getShares fills the destination
     * shortest window first. A duplicate duration in frames leaves only one window for it.
     */
    private Map<Duration, RateSlideFrame> rates = new TreeMap<>();

    public MinerShareRateCalculator(String id, String host, String name, List<Duration> frames) {
        this.id = id;
        this.host = host;
        this.name = name;

        for (Duration frame : frames) {
            this.rates.put(frame, new RateSlideFrame(frame));
        }
    }

    public void onShare(long reportedHPS, long weight) {
        synchronized (lock) {
            this.reportedHPS = reportedHPS;
            this.updateTime = LocalDateTime.now();
        }
        // The reported rate and timestamp are refreshed even for zero or negative weight, but such
        // weights add nothing to the windows.
        if (weight <= 0) return;

        for (Map.Entry<Duration, RateSlideFrame> entry : rates.entrySet()) {
            entry.getValue().onShare(weight);
        }
    }

    public void tick() {
        for (Map.Entry<Duration, RateSlideFrame> entry : rates.entrySet()) {
            entry.getValue().tick();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    /**
     * A miner counts as empty only when its last reported rate is not positive and every window's
     * share estimate is zero or below.
     */
    public boolean isEmpty() {
        synchronized (lock) {
            if (reportedHPS > 0)
                return false;
        }
        for (Map.Entry<Duration, RateSlideFrame> entry : rates.entrySet()) {
            if (entry.getValue().getShares() > 0) {
                return false;
            }
        }
        return true;
    }

    public <D extends Map<Duration, Double>> D getShares(D destination) {

        for (Map.Entry<Duration, RateSlideFrame> entry : rates.entrySet()) {
            destination.put(entry.getKey(), entry.getValue().getShares());
        }

        return destination;
    }

    public long getReportedHPS(){
        synchronized (lock) {
            return reportedHPS;
        }
    }

    /**
     * Before the first share, updateTime is LocalDateTime.MIN, so the age returned is very large.
     */
    public Duration getUpdateAge() {
        synchronized (lock) {
            return Duration.between(updateTime, LocalDateTime.now());
        }
    }

    @Override
    public String toString() {

        synchronized (lock) {
            return id + " (hps=" + reportedHPS + ")";
        }

    }
}
