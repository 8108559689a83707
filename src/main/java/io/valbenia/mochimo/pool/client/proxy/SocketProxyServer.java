/*
 * Accepts TCP connections for a mining proxy, hands each one to a SocketProxySession on a thread
 * pool, and answers through a pluggable ProxyProtocol. A session reads one message and calls back
 * into handle, which answers work requests with the current work from the Quartermaster and
 * forwards solutions to it. The accept loop and the sessions share connectionCounter: it is raised
 * here before a session is queued and lowered by the session when it ends, so concurrent
 * connections can be capped at the backlog. start must come before stop, and stop ends the accept
 * thread by interrupting it and closing the listening socket.
 */
package io.valbenia.mochimo.pool.client.proxy;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.proxy.config.SocketProxyServerConfig;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkRequest;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkResponse;
import io.valbenia.mochimo.pool.client.proxy.protocols.ProxyProtocol;
import io.valbenia.mochimo.pool.client.quartermaster.Quartermaster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class SocketProxyServer implements Runnable {

    private final String host;
    private final int port;
    private final int backlog;
    private final int socketReadTimeout;
    private final ProxyProtocol proxyProtocol;
    private final Quartermaster quartermaster;
    private final Supplier<LocalDateTime> clock;
    private final Logger log;
    private final Executor pool;
    /**
     * Guards thread creation in start and stop, and also makes calls into the Quartermaster from
     * getWork run one at a time.
     */
    private final Object lock;
    /**
     * Count of live sessions, incremented by run and decremented by each session when it finishes.
     */
    private AtomicInteger connectionCounter;
    private Thread thread;
    /**
     * Volatile so that stop, running on another thread, sees the socket opened by the accept
     * thread.
     */
    private volatile ServerSocket server;

    public SocketProxyServer(SocketProxyServerConfig config, ProxyProtocol proxyProtocol, Quartermaster quartermaster, Supplier<LocalDateTime> clock, Logger log) {
        this(config.getHost(), config.getPort(), config.getBacklog(), config.getSocketReadTimeout(), proxyProtocol, quartermaster, clock, log);
    }
    public SocketProxyServer(String host, int port, int backlog, Duration socketReadTimeout, ProxyProtocol proxyProtocol, Quartermaster quartermaster, Supplier<LocalDateTime> clock, Logger log) {
        this.lock = new Object();
        this.connectionCounter = new AtomicInteger();
        this.host = host;
        this.port = port;
        this.backlog = backlog;
        // A null timeout is kept as -1, which tells run not to call setSoTimeout, so the socket
        // keeps its default.
        if(socketReadTimeout == null)
            this.socketReadTimeout = -1;
        else {
            if(socketReadTimeout.isNegative())
                throw new IllegalArgumentException("Socket read timeout cannot be negative");
            // Converts to milliseconds for Socket.setSoTimeout, so 30 seconds becomes 30000. A
            // cast that wraps to a negative int is clamped to Integer.MAX_VALUE, and a zero
            // duration stays 0, which Socket treats as no timeout.
            int to = (int)socketReadTimeout.toMillis();
            if(to < 0)
                to = Integer.MAX_VALUE;
            this.socketReadTimeout = to;
        }
        this.proxyProtocol = proxyProtocol;
        this.quartermaster = quartermaster;
        this.clock = clock;
        this.log = log;
        // With a positive backlog the pool has backlog + 1 threads named SocketProxyServer-1,
        // SocketProxyServer-2 and so on. Otherwise an unbounded cached pool is used and every
        // thread gets the same name.
        if(this.backlog > 0) {
            this.pool = Executors.newFixedThreadPool(this.backlog + 1, new ThreadFactory() {
                private final AtomicInteger id = new AtomicInteger(0);
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable);
                    t.setName(SocketProxyServer.class.getSimpleName() + "-" + id.incrementAndGet());
                    return t;
                }
            });
        } else {
            this.pool = Executors.newCachedThreadPool(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread t = new Thread(runnable);
                    t.setName(SocketProxyServer.class.getSimpleName());
                    return t;
                }
            });
        }
    }


    @Override
    public void run() {

        // The outer loop reopens the listening socket after any failure. Thread.interrupted clears
        // the flag, and the loop ends once stop has interrupted this thread and closed the socket.
        while (!Thread.interrupted()) {
            log.fine("Starting");
            // The backlog also sets the accept queue length, and ServerSocket uses its own default
            // when the backlog is zero or negative.
            try(ServerSocket server = new ServerSocket(port, backlog, InetAddress.getByName(host))) {
                this.server = server;
                log.info("Started");
                while (!Thread.currentThread().isInterrupted()) {
                    Socket socket = server.accept();
                    int load = connectionCounter.get();
                    log.finer("Connection from " + socket.getRemoteSocketAddress() + " (total connections=" +  (load+1) + ")");

                    // Refuses a connection once the limit is reached: with backlog 10 and 10 live
                    // sessions, the 11th socket is closed at once.
                    if(backlog > 0 && load >= backlog) {
                        log.warning("Too many connections (" + load +") - Discarding new socket [" + socket + "]");
                        socket.close();
                        continue;
                    }
                    if(socketReadTimeout >= 0)
                        socket.setSoTimeout(socketReadTimeout);

                    SocketProxySession session = new SocketProxySession(socket, connectionCounter, this, proxyProtocol, log);
                    // Incremented before execute so that the session's decrement can never run
                    // ahead of it.
                    connectionCounter.incrementAndGet();
                    pool.execute(session);

                }
            } catch (Exception e) {
                // Every failure ends up here, including the exception accept throws when stop
                // closes the socket; the outer loop then decides whether to reopen.
                log.severe("Error in "  + getClass().getSimpleName() + " engine - " + Utils.formatException(e));
            } finally {
                log.severe("Stopped");
            }
        }
    }

    /**
     * Builds the reply to a work request and echoes the protocol's request object. When no work is
     * available the reply carries no trailer, and the protocols send that as an empty answer.
     */
    private ProxyWorkResponse getWorkResponse(Object request) {
        Work work = getWork();
        if(work == null || work.equals(Work.NO_WORK)) {
            return new ProxyWorkResponse(request);
        } else {
            // Protocols encode the minimum difficulty in four bytes, so a value at or above
            // Integer.MAX_VALUE is refused with an exception that fails the session.
            if(work.getMinDiff() >= Integer.MAX_VALUE)
                throw new RuntimeException("Difficulty " + work.getMinDiff() + " is greater than max integer");
            return new ProxyWorkResponse(request, work.getRawBlockTrailer(), work.getMinDiff(), work.getRandomSeed());
        }
    }

    /**
     * Called by a session with the decoded message. The socket is closed on every path, so each
     * connection carries exactly one exchange.
     */
    public void handle(String host, Socket socket, Object data) throws Exception {
        if(data instanceof ProxyWorkRequest) {
            ProxyWorkRequest workRequest = (ProxyWorkRequest) data;
            proxyProtocol.write(getWorkResponse(workRequest.getRequest()), socket);
        } else if(data instanceof Solution) {
            // The miner gets no reply to a solution: the socket is closed before the solution is
            // handed to the Quartermaster.
            socket.close();
            Solution solution = (Solution) data;
            if(solution != null)
                quartermaster.submit(solution);
        } else {
            log.severe("Unhandled data type " + data.getClass().getName() + " [" + data + "]");
        }
        socket.close();
    }

    /**
     * Only one start is allowed, and because thread is never cleared, a stopped server cannot be
     * started again.
     */
    public void start() {
        synchronized (lock) {
            if (thread != null)
                throw new IllegalStateException("Thread already set");
            thread = new Thread(this);
            thread.setName(getClass().getSimpleName() + " " + host + ":" + port);
            thread.start();
        }
    }

    /**
     * Throws if start was never called.
     */
    public void stop() {
        synchronized (lock) {
            if (thread == null)
                throw new IllegalStateException("Thread not set");
        }
        thread.interrupt();
        // accept() ignores the interrupt: closing the server socket ends it.
        ServerSocket server = this.server;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                log.finer("Error while closing server socket - " + e.getMessage());
            }
        }
    }

    /**
     * Fetches work under lock, so concurrent sessions query the Quartermaster one at a time.
     */
    public Work getWork() {
        Work work;
        synchronized (lock) {
            work = quartermaster.getWork();
        }
        return work;
    }
}
