/*
 * Immutable snapshot of one miner's statistics, built from per-window share counts. The
 * constructor stores a sorted, read-only copy of the shares. From the share count, the window
 * length and the share difficulty, it derives a hash-rate estimate for each window.
 */
package io.valbenia.mochimo.pool.client.pool.statistics;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MinerStatistics {
    private final String id;
    private final String host;
    private final String name;
    private final long reportedHPS;
    private final Duration updateAge;
    private final Map<Duration, Double> shares;

    private final Map<Duration, Double> haikuRates;

    public MinerStatistics(String id, String host, String name, long reportedHPS, Duration updateAge, long shareDifficulty, Map<Duration, Double> shares) {
        this.id = id;
        this.host = host;
        this.name = name;
        this.reportedHPS = reportedHPS;
        this.updateAge = updateAge;

        this.shares = Collections.unmodifiableMap(new TreeMap<>(shares));

        Map<Duration, Double> buffer = new HashMap<>();
        for (Map.Entry<Duration, Double> share : this.shares.entrySet()) {
            // A non-positive difficulty yields 0.0 for every window instead of a rate.
            if (shareDifficulty > 0) {
                // The four steps amount to shares × 2^difficulty ÷ window seconds. Example: 60
                // shares in a 60 s window at difficulty 20 gives 1 share/s, so 1 s to a solution,
                // 1,048,576 hashes per share, and 1,048,576 H/s. With zero shares the time to a
                // solution is infinite, so the rate comes out as 0.
                double sharePerSeconds = share.getValue() / (share.getKey().toMillis() / 1000.0);
                double timeToSolution = 1 / sharePerSeconds;
                double haikuToSolution = Math.pow(2, shareDifficulty);
                double hps = haikuToSolution / timeToSolution;
                buffer.put(share.getKey(), hps);
            } else {
                buffer.put(share.getKey(), 0.0);
            }
        }

        this.haikuRates = Collections.unmodifiableMap(new TreeMap<>(buffer));


    }

    public Map<Duration, Double> getShares() {
        return shares;
    }

    public Map<Duration, Double> getHaikuRates() {
        return haikuRates;
    }


    public String getId() {
        return id;
    }

    public String getHost(){
        return host;
    }

    public String getName() {
        return name;
    }


    public Duration getUpdateAge() {
        return updateAge;
    }

    public long getReportedHPS() {
        return reportedHPS;
    }

    @Override
    public String toString() {
        return "id=" + id + ", "
                + "reported HPS=" + reportedHPS;
    }

}
