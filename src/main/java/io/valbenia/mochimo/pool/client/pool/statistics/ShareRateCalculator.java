/*
 * Keeps one MinerShareRateCalculator per miner id and drives them all from one background thread.
 * start launches run, which calls tick once per heartbeat so that every window closes an interval.
 * onShare creates a miner's calculator the first time that id appears and forwards shares to it.
 * getStatistics drops empty miners and turns the rest into MinerStatistics snapshots. The
 * statistics map is guarded by synchronizing on the map itself.
 */
package io.valbenia.mochimo.pool.client.pool.statistics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareRateCalculator implements Runnable {
    private final List<Duration> frames;
    private final Duration heartbeat;
    private final Map<String /* id */, MinerShareRateCalculator> statistics = new HashMap<>();

    public ShareRateCalculator(List<Duration> frames, Duration heartbeat) {
        this.frames = new ArrayList<>(frames);
        this.heartbeat = heartbeat;
    }


    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                long start = System.currentTimeMillis();
                this.tick();
                long end = System.currentTimeMillis();
                // Sleep is the heartbeat minus the time tick took, so ticks stay about one
                // heartbeat apart. Example: a 1000 ms heartbeat and a 120 ms tick give an 880 ms
                // sleep. A tick that runs longer than the heartbeat makes the next one start at
                // once.
                long sleep = heartbeat.toMillis() - ( end - start);
                if (sleep > 0)
                    Thread.sleep(sleep);

            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the loop condition see it and end the thread.
                // Other exceptions are printed and the loop carries on.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The miner is looked up or created under the map lock, but the share itself is recorded
     * outside that lock. Host and name are taken only from a miner's first share.
     */
    public void onShare(String id, String host, String name, long reportedHPS, long weight) {
        MinerShareRateCalculator minerStatistics;
        synchronized (statistics) {
            minerStatistics = statistics.get(id);

            if (minerStatistics == null) {
                minerStatistics = new MinerShareRateCalculator(id, host, name, this.frames);
                statistics.put(id, minerStatistics);
            }
        }
        minerStatistics.onShare(reportedHPS, weight);
    }

    /**
     * Ids are gathered first and removed in a second loop, because removing from a HashMap while
     * iterating its entries throws ConcurrentModificationException.
     */
    public void clean() {
        synchronized (statistics) {
            List<String> empties = new ArrayList<>();
            for (Map.Entry<String, MinerShareRateCalculator> entry : statistics.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    empties.add(entry.getKey());
                }
            }

            for (String id : empties) {
                statistics.remove(id);
            }
        }
    }

    public void tick() {
        synchronized (statistics) {
            statistics.forEach((k, v) -> v.tick());
        }
    }

    public <D extends Map<String, MinerStatistics>> D getStatistics(long shareDifficulty, D destination) {
        synchronized (statistics) {
            // clean runs while this lock is already held. Java monitors are reentrant, so its own
            // synchronized block does not wait, and miners it judges empty are left out of the
            // result.
            clean();
            for (MinerShareRateCalculator m : statistics.values()) {
                MinerStatistics minerStatistics = new MinerStatistics(m.getId(), m.getHost(), m.getName(), m.getReportedHPS(), m.getUpdateAge(), shareDifficulty, m.getShares(new HashMap<>()));
                destination.put(m.getId(), minerStatistics);
            }
        }
        return destination;
    }

    /**
     * Each call starts another thread running the same loop over the same map.
     */
    public void start(){
        Thread thread = new Thread(this);
        thread.setName(this.getClass().getSimpleName());
        thread.start();
    }
}
