/*
 * Shares a pool connection's state between the engine thread and any number of caller threads.
 * Only run() replaces the current work, under workLock, while submit() adds to a concurrent queue
 * that run() drains. Whether the pool counts as online depends on the time of the last successful
 * work pull or solution send, compared with the configured offline trigger. Counted shares go to a
 * ShareRateCalculator, and getStatistics reports them against the current work's min diff. An
 * unexpected failure inside the engine loop waits ten seconds and rebuilds the loop, while an
 * interrupt ends run().
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.SocketRemotePoolConfig;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.ClientProtocol;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.SolutionRequest;
import io.valbenia.mochimo.pool.client.pool.statistics.MinerStatistics;
import io.valbenia.mochimo.pool.client.pool.statistics.ShareRateCalculator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Pulls work from a socket pool and pushes solutions to it through a ClientProtocol, one
 * connection per exchange. run() is the engine thread: it pulls work every work-update heartbeat
 * and sends the queued solutions every heartbeat.
 */
public class SocketRemotePool implements RemotePool, Runnable {
    /**
     * Pause after an unexpected engine failure before the inner loop is rebuilt, so a persistent
     * error does not spin the thread.
     */
    private static final Duration RESTART_DELAY = Duration.ofSeconds(10);
    private final SocketRemotePoolConfig config;
    private final ClientProtocol clientProtocol;
    private final Logger log;
    private final String id;
    private final ShareRateCalculator shareRateCalculator;
    /**
     * Starts true, as lastPoolTick starts at construction time. Solutions are sent and errors are
     * logged from the first pass until the offline trigger elapses with no successful exchange.
     */
    private final AtomicBoolean online = new AtomicBoolean(true);
    /**
     * Time of the last exchange with the pool that succeeded. The pool goes offline when it is
     * older than the offline trigger.
     */
    private final AtomicLong lastPoolTick = new AtomicLong(System.currentTimeMillis());

    /**
     * Solutions from submit() wait here for the next heartbeat. The concurrent queue lets any
     * thread add while the engine thread polls.
     */
    private final Queue<Solution> stream = new ConcurrentLinkedQueue<>();

    private final Object workLock = new Object();
    /**
     * Starts as NO_WORK, and a null reply from the pool is also turned into NO_WORK, so this field
     * is never null.
     */
    private Work work = Work.NO_WORK;

    /**
     * Nothing starts here: run() has to be given a thread before work is pulled or solutions are
     * sent.
     */
    public SocketRemotePool(SocketRemotePoolConfig config, ClientProtocol clientProtocol, Logger log) {
        this.config = config;
        this.clientProtocol = clientProtocol;
        this.log = log;

        this.id = this.config.getId();

        // Windows over which share rates are reported, from one minute to one day. They are passed
        // to the calculator together with a ten-second duration.
        List<Duration> frames = new ArrayList<>();
        frames.add(Duration.ofMinutes(1));
        frames.add(Duration.ofMinutes(5));
        frames.add(Duration.ofMinutes(15));
        frames.add(Duration.ofMinutes(30));
        frames.add(Duration.ofMinutes(60));
        frames.add(Duration.ofHours(12));
        frames.add(Duration.ofHours(24));
        shareRateCalculator = new ShareRateCalculator(frames, Duration.ofSeconds(10));
    }

    /**
     * An open socket to host:port, with the read timeout set.
     */
    public static Socket connect(String host, int port, Duration connectTimeout, Duration readTimeout) throws IOException {
        Socket socket = new Socket();
        try {
            // A zero Duration gives Socket an infinite timeout. The casts assume the millisecond
            // counts fit in an int.
            socket.connect(new InetSocketAddress(host, port), (int) connectTimeout.toMillis());
            socket.setSoTimeout((int) readTimeout.toMillis());
        } catch (IOException e) {
            // Closing the socket before the rethrow keeps a half-opened socket from being left
            // behind when the connect or the timeout setting fails.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Called after each successful work pull or solution send. It resets the offline clock and
     * logs only the offline-to-online transition.
     */
    private void poolTick() {
        lastPoolTick.set(System.currentTimeMillis());
        if (!online.get()) log.warning("Pool is back online");
        online.set(true);
    }

    /**
     * The online check means the warning is logged once per outage. Example: with a 60 s trigger
     * and the last success 61 s ago, 61000 > 60000 ms, so the pool goes offline.
     */
    private void checkOffline() {
        if (online.get() && System.currentTimeMillis() - lastPoolTick.get() > config.getOfflineTrigger().toMillis()) {
            log.warning("Pool is offline - No exchange since " + config.getOfflineTrigger());
            online.set(false);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        // Started once per run(), before any engine pass, and not restarted when the inner loop is
        // rebuilt.
        shareRateCalculator.start();
        try {
            while (!Thread.interrupted()) {
                try {
                    // Decoded on each rebuild of the engine, so a bad hex address fails into the
                    // restart path rather than at construction.
                    byte[] payoutAddress = Utils.hexToBytes(config.getPayoutAddress());
                    // Both deadlines start at zero, so the first pass pulls work and drains the
                    // queue at once.
                    long nextWorkUpdate = 0;
                    long nextHeartbeat = 0;

                    while (!Thread.currentThread().isInterrupted()) {
                        long now = System.currentTimeMillis();
                        if (now >= nextWorkUpdate) {
                            // The next deadline is taken from the start of the pass, so a slow
                            // request does not push the schedule back by its own duration.
                            nextWorkUpdate = now + config.getWorkUpdateHeartbeat().toMillis();
                            try {
                                // No work from the pool means "no work".
                                Work newWork = clientProtocol.getWork(config.getHost(), config.getPort(), config);
                                if (newWork == null) newWork = Work.NO_WORK;
                                poolTick();
                                Work oldWork;
                                synchronized (workLock) {
                                    oldWork = this.work;
                                    this.work = newWork;
                                }
                                // Only a change of work is logged, and equals decides what counts
                                // as a change.
                                if (!oldWork.equals(newWork)) {
                                    log.fine("New work [" + newWork + "]");
                                }
                            } catch (Exception e) {
                                // The current work stays. Nothing is logged while offline.
                                if (online.get())
                                    log.warning("Error while updating work - " + Utils.formatException(e));
                            }
                        }

                        if (now >= nextHeartbeat) {
                            nextHeartbeat = now + config.getHeartbeat().toMillis();
                            List<SolutionRequest> solutionRequests = new ArrayList<>();
                            Solution solution;
                            while ((solution = stream.poll()) != null) {
                                Work work = getWork();
                                // A solution is checked against the work current when it is
                                // dequeued. Solutions for an older job are dropped.
                                if (work.match(solution)) {
                                    try {
                                        // If building the request throws, onShare is never
                                        // reached, so a dropped solution is not counted as a
                                        // share.
                                        solutionRequests.add(new SolutionRequest(solution));
                                        // The share is counted before sending, so it counts even
                                        // if the pool is offline or the send fails.
                                        shareRateCalculator.onShare(solution.getId(), solution.getHost(), solution.getName(), solution.getHps(), 1);
                                    } catch (Exception e) {
                                        log.warning("Discarding solution [" + solution + "] - " + e.getMessage());
                                    }
                                } else {
                                    log.info("Discarding outdated solution [" + solution + "]");
                                }
                            }
                            // An empty batch opens no connection and does not count as an exchange
                            // with the pool.
                            if (!solutionRequests.isEmpty()) {
                                if (online.get()) {
                                    try {
                                        log.fine("Sending " + solutionRequests.size() + " solution(s)");
                                        clientProtocol.sendSolutions(config.getHost(), config.getPort(), config, payoutAddress, solutionRequests);
                                        poolTick();
                                    } catch (Exception e) {
                                        // The solutions are not retried: they have left the stream.
                                        log.warning("Error while pushing " + solutionRequests.size() + " solution(s) - " + Utils.formatException(e));
                                    }
                                } else {
                                    // The batch is dropped, not requeued. While offline no send is
                                    // tried, so only a successful work pull brings the pool back
                                    // online.
                                    log.warning("Discarding " + solutionRequests.size() + " solution(s) - Pool is offline");
                                }
                            }
                        }

                        checkOffline();

                        // Sleeps until the nearer deadline. Example: a 1 s heartbeat and a 10 s
                        // work update wake the loop every second. When a request overran, the
                        // value is zero or negative and the next pass starts at once.
                        long sleep = Math.min(nextWorkUpdate, nextHeartbeat) - System.currentTimeMillis();
                        if (sleep > 0)
                            Thread.sleep(sleep);
                    }
                } catch (InterruptedException e) {
                    // Rethrown so that the interrupt reaches the outer handler and ends the
                    // thread, instead of being handled as an engine error.
                    throw e;
                } catch (Exception e) {
                    log.severe("Error in " + this.getClass().getSimpleName() + " engine - " + Utils.formatException(e));
                    log.info("Waiting " + RESTART_DELAY + " before restart");
                    // This sleep is outside the inner try, so an interrupt during it also ends the
                    // thread through the outer handler.
                    Thread.sleep(RESTART_DELAY.toMillis());
                }
            }
        } catch (InterruptedException e) {
            // Restores the flag and lets the thread end.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other exception that escapes the restart handling ends the engine for good.
            log.severe("Critical error in " + this.getClass().getSimpleName() + " engine - " + Utils.formatException(e));
        } finally {
            // Logged however run() ends, including after an interrupt.
            log.severe("Stopped");
        }
    }

    /**
     * Safe to read from any thread. Work is replaced whole under workLock.
     */
    @Override
    public Work getWork() {
        Work work;
        synchronized (workLock) {
            work = this.work;
        }
        return work;
    }

    /**
     * Any thread may submit. Solutions with a negative max diff never reach the stream.
     */
    @Override
    public void submit(Solution solution) {
        if (solution.getMaxDiff() < 0) {
            log.warning("Invalid solution [" + solution + "]");
            return;
        }
        stream.add(solution);
    }

    @Override
    public boolean isOnline() {
        return online.get();
    }

    @Override
    public <D extends Map<String, MinerStatistics>> D getStatistics(D destination) {
        // The calculator fills the caller's map in place, and that same map is returned.
        Work work = getWork();
        shareRateCalculator.getStatistics(work.getMinDiff(), destination);
        return destination;
    }
}
