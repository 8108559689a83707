/*
 * Connects a mining client to a pool over one WebSocket. Binary frames from the pool become the
 * current Work, and solutions handed to submit are checked and sent back as fixed-size binary
 * frames. Socket callbacks only queue frames or set flags, while the run thread owns parsing,
 * duplicate checks and sending; work is guarded by workLock and the socket by wsLock. run must be
 * started on its own thread and makes the first connection, and later reconnects start from
 * onClose. Accepted shares also feed a share-rate calculator that getStatistics reads.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.websocket.config.WebSocketRemotePoolConfig;
import io.valbenia.mochimo.pool.client.pool.statistics.MinerStatistics;
import io.valbenia.mochimo.pool.client.pool.statistics.ShareRateCalculator;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketRemotePool implements RemotePool, WebSocketListener, Runnable {
    private static final Duration RESTART_DELAY = Duration.ofSeconds(10);
    private final WebSocketRemotePoolConfig config;
    private final Logger log;
    private final String id;
    private final Object wsLock = new Object();
    private final ShareRateCalculator shareRateCalculator;
    /**
     * Starts true and is set false only when checkWebSocket begins a reconnect; it gates sending,
     * error logging and when connectFailed may be raised.
     */
    private final AtomicBoolean online = new AtomicBoolean(true);
    /**
     * Raised by onClose or onError while offline, telling the wait loop in checkWebSocket to give
     * up on the current socket and build a new one.
     */
    private final AtomicBoolean connectFailed = new AtomicBoolean(false);
    private WebSocket ws;
    private AtomicLong lastWebSocketTick = new AtomicLong(0);

    /**
     * Filled by submit from any thread and drained in order by the run thread.
     */
    private final Queue<Solution> stream = new ConcurrentLinkedQueue<>();
    /**
     * Maps the nonce hex of each solution sent for the current work to the first solution that
     * claimed it; only the run thread touches it, and it is emptied whenever the work changes.
     */
    private final Map<String, Solution> shareCache = new HashMap<>();
    /**
     * Raw binary frames from the socket thread, read by run, which keeps only the newest.
     */
    private final BlockingQueue<ByteBuffer> workQueue = new LinkedBlockingQueue<>();

    private final Object workLock = new Object();
    private Work work = Work.NO_WORK;

    public WebSocketRemotePool(WebSocketRemotePoolConfig config, Logger log) throws IOException {
        this.config = config;
        this.log = log;


        this.id = this.config.getId();

        // Rate windows of 1, 5, 15, 30 and 60 minutes and 12 and 24 hours; no socket is built
        // here.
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
     * Records when the socket last worked and marks the pool online, logging the recovery if it
     * had been offline.
     */
    private void wsTick() {
        lastWebSocketTick.set(System.currentTimeMillis());
        if (!online.get()) log.warning("Pool is back online");
        online.set(true);
    }

    /**
     * Holds wsLock for the whole reconnect, including the sleeps, so sends and pongs wait until it
     * returns. Concurrent callers queue up, and later ones find the socket open and return at
     * once. An exception while building a socket is logged, and the outer loop retries after
     * RESTART_DELAY.
     */
    private void checkWebSocket() {
        synchronized (wsLock) {

            boolean reconnect;
            do {
                // A socket counts as usable only if it exists, is not closed and reports open, so
                // one still connecting also triggers a new attempt.
                reconnect = ws == null;
                if (!reconnect) reconnect = ws.isClosed();
                if (!reconnect) reconnect = !ws.isOpen();
                if (reconnect) {
                    // Going offline first is what allows onClose and onError to raise
                    // connectFailed for this attempt.
                    online.set(false);
                    connectFailed.set(false);
                    try {
                        while (true) {
                            log.info("Connecting websocket");
                            connectFailed.set(false);
                            // Each attempt builds a fresh socket; the previous instance is
                            // replaced, not reused.
                            ws = new WebSocket(config.getWebSocketURI(), this);
                            // A timeout of 0 turns off the library's lost-connection check, so a
                            // dead link shows up only through the close and error callbacks.
                            ws.setConnectionLostTimeout(0);
                            ws.connect();
                            try {
                                // connect() returns before the handshake finishes, so the code
                                // waits 2 s, then checks every 5 s until the socket opens or
                                // connectFailed sends it back to build another.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // On interrupt the flag is restored and the method returns with
                                // online still false and the socket possibly not open.
                                Thread.currentThread().interrupt();
                                return;
                            }
                            do {
                                if (ws.isOpen()) {
                                    online.set(true);
                                    wsTick();
                                    return;
                                }
                                log.info("Waiting for websocket [" + ws + "] to connect");
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            } while (!connectFailed.get());
                        }

                    } catch (Exception e) {
                        // After the pause reconnect is still true, so the outer loop re-checks the
                        // socket and tries again.
                        log.warning("Error while connecting websocket - " + e.getMessage());
                        try {
                            Thread.sleep(RESTART_DELAY.toMillis());
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            } while (reconnect);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        shareRateCalculator.start();
        try {
            // Only the first connection is made here; later ones are started by onClose.
            checkWebSocket();
            while (!Thread.interrupted()) {
                try {
                    // Each frame holds 16 bytes plus the 160-byte block trailer and the 2208-byte
                    // payout address.
                    ByteBuffer sendBuffer = ByteBuffer.allocate(2384);

                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // Waits at most 100 ms for a frame, so submitted solutions are still
                            // handled while the pool sends nothing.
                            ByteBuffer rawWork = workQueue.poll(100, TimeUnit.MILLISECONDS);
                            while (!workQueue.isEmpty()) rawWork = workQueue.poll();//keep last one
                            if (rawWork != null) {
                                byte[] bnum = new byte[Long.BYTES];
                                // Frame layout: an 8-byte signed big-endian height, then for a
                                // positive height an 8-byte difficulty, the Merkle root, and a
                                // seed taking all remaining bytes, possibly none.
                                if (rawWork.remaining() < bnum.length) throw new RuntimeException("Invalid byte buffer length");
                                rawWork.get(bnum);
                                BigInteger height = new BigInteger(bnum);
                                // A height of zero or below, for example a first byte of 0x80 or
                                // more, which makes it negative, sets NO_WORK and ignores the rest
                                // of the frame.
                                if (height.compareTo(BigInteger.ZERO) > 0) {


                                    byte[] merkelRoot = new byte[BlockTrailer.MERKEL_ROOT_LENGTH];
                                    // Difficulty and root must both be present; a shorter frame
                                    // throws, and the previous work stays in place.
                                    if (rawWork.remaining() < Long.BYTES + merkelRoot.length)
                                        throw new RuntimeException("Invalid byte buffer length");


                                    long diff = rawWork.getLong();

                                    rawWork.get(merkelRoot);
                                    byte[] seed = new byte[rawWork.remaining()];
                                    if (seed.length > 0) {
                                        rawWork.get(seed);
                                    }
                                    Work newWork = new Work(height, diff, merkelRoot, seed);
                                    Work oldWork;
                                    synchronized (workLock) {
                                        oldWork = this.work;
                                        this.work = newWork;
                                    }
                                    // Clearing the cache on each change limits duplicate-nonce
                                    // checks to one piece of work; receiving the same work again
                                    // keeps the cache.
                                    if (oldWork.equals(Work.NO_WORK) || !oldWork.equals(newWork)) {
                                        log.fine("New work [" + newWork + "]");
                                        shareCache.clear();
                                    }

                                } else {
                                    Work oldWork;
                                    synchronized (workLock) {
                                        oldWork = this.work;
                                        this.work = Work.NO_WORK;
                                    }
                                    if (!oldWork.equals(Work.NO_WORK)) {
                                        log.fine("New work 'no work'");
                                        shareCache.clear();
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // Interrupts pass through the inner and outer handlers to the last
                            // catch, which restores the flag and ends run.
                            throw e;
                        } catch (Exception e) {
                            // Parse errors are logged only while online, so a dropped connection
                            // doesn't flood the log, and the loop carries on to the solutions.
                            if (online.get())
                                log.warning("Error while updating work - " + e.getMessage());
                        }
                        // Parsed from hex on every pass; if its bytes overrun the 2384-byte
                        // buffer, put throws and that solution is logged and not cached.
                        byte[] payoutAddress = Utils.hexToBytes(config.getPayoutAddress());
                        Solution solution = null;
                        while ((!stream.isEmpty())) {
                            solution = stream.poll();
                            if (solution == null) break;
                            // A nonce already sent for this work is rejected, so the solution is
                            // neither counted nor sent.
                            Solution firstSolution = shareCache.get(solution.getNonceHex());
                            if (firstSolution != null) {
                                log.warning("Solution [" + solution + "] have already been claimed by " + firstSolution.getId());
                                solution = null;
                                continue;
                            }
                            Work work = getWork();
                            // Work.match decides whether the solution belongs to the current work;
                            // if not, it is dropped without being counted.
                            if (work.match(solution)) {

                                // The share is counted before the online check, so it is recorded
                                // even if it is then discarded or its send fails.
                                shareRateCalculator.onShare(solution.getId(), solution.getHost(), solution.getName(), solution.getHps(), 1);

                                try {
                                    if (online.get()) {
                                        log.fine("Sending solution [" + solution + "]");

                                        // Only position is reset. The limit stays at capacity, so
                                        // each frame carries all 2384 bytes however many were
                                        // written.
                                        sendBuffer.rewind();
                                        sendBuffer.put(Utils.fit(solution.getHeight().toByteArray(), Long.BYTES));
                                        sendBuffer.putLong(solution.getMaxDiff());
                                        sendBuffer.put(solution.getBlockTrailer());
                                        sendBuffer.put(payoutAddress);
                                        sendBuffer.rewind();
                                        // Taking wsLock makes the send wait while checkWebSocket
                                        // reconnects, and ws is read inside the lock so the newest
                                        // socket is used.
                                        synchronized (wsLock) {
                                            ws.send(sendBuffer);
                                        }
                                        wsTick();
                                        if (!online.get()) log.warning("Pool is back online");
                                        online.set(true);
                                        // Cached only after a send that threw nothing, so a failed
                                        // solution does not block a later copy of it as a
                                        // duplicate.
                                        shareCache.put(solution.getNonceHex(), solution);
                                    }else{
                                        log.warning("Discarding solution ["+solution+"] - Pool is offline");
                                        solution = null;
                                    }
                                } catch (Exception e) {
                                    if (online.get())
                                        log.warning("Error while pushing solution [" + solution + "] - " + e.getMessage());
                                }
                            } else {
                                log.info("Discarding outdated solution [" + solution + "]");
                                solution = null;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    // This sleep can itself be interrupted, which ends run through the outer
                    // catch.
                    log.severe("Error in " + this.getClass().getSimpleName() + " engine - " + Utils.formatException(e));
                    log.info("Waiting " + RESTART_DELAY + " before restart");
                    Thread.sleep(RESTART_DELAY.toMillis());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.severe("Critical error in node engine - " + Utils.formatException(e));
        } finally {
            log.severe("Stopped");
        }

    }




    /**
     * Callers get NO_WORK until a frame with a positive height arrives.
     */
    public Work getWork() {
        Work work;
        synchronized (workLock) {
            work = this.work;
        }
        return work;
    }
    public void submit(Solution solution){
        // Only a negative maxDiff is rejected here; the remaining checks happen later on the run
        // thread.
        if(solution.getMaxDiff() < 0) {
            log.warning("Invalid solution ["+solution+"]");
            return;
        }
        stream.add(solution);
    }
    @Override
    public boolean isOnline() {
        return online.get();
    }
    @Override
    public<D extends Map<String, MinerStatistics>> D getStatistics(D destination){
        Work work = getWork();
        // Statistics are computed against the minimum difficulty of the last work received.
        shareRateCalculator.getStatistics(work.getMinDiff(),destination);
        return destination;
    }
    /*
      * -------------------------
      * Web Socket Listener
      * -------------------------
      * */

    @Override
    public void onClose(int code, String reason, boolean isRemote) {
        if (isRemote) {
            log.severe("Connection closed by pool: " + reason + " (" + code + ")");
            // A remote close while offline means the current connect attempt failed, so
            // connectFailed makes checkWebSocket build a new socket.
            if (!online.get()) this.connectFailed.set(true);
        } else {
            log.severe("Connection closed by local client: " + reason + " (" + code + ")");
        }
        // Running the reconnect on its own thread keeps this callback from blocking on wsLock,
        // which a reconnect in progress may hold for seconds.
        Thread t = new Thread() {
            public void run() {
                try {
                    checkWebSocket();
                } catch (Exception e) {
                    log.severe("Error while reconnecting websocket - " + e.getMessage());
                }
            }
        };
        t.setName("ws reconnect");
        t.start();
    }

    @Override
    public void onWebsocketPing(org.java_websocket.WebSocket ws, Framedata f) {
        synchronized (wsLock) {
            // Replies on the current ws field rather than the socket passed in, under wsLock so it
            // cannot interleave with a send or a reconnect.
            this.ws.sendFrame(new PongFrame((PingFrame) f));
        }
    }

    @Override
    public void onError(Exception exception) {
        // Only errors while offline, that is during a connect attempt, mark the attempt as failed;
        // others are just printed to stderr.
        if (!online.get()) this.connectFailed.set(true);
        System.err.println("WS exception - " + exception.getMessage());
        exception.printStackTrace();
    }

    @Override
    public void onMessage(ByteBuffer data) {
        // Only queues the frame; the run thread parses it.
        workQueue.add(data);
    }

    @Override
    public void onMessage(String msg) {
        // Text frames carry no work and are only logged.
        log.info("Pool msg -> "+msg);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // online is not set here; checkWebSocket sets it when its isOpen check succeeds.
        log.info("Connected via "+handshake.getHttpStatusMessage());
    }
}
