/*
 * Runs one client connection: it reads a single message with the proxy protocol, passes it to the
 * server's handle, and then flushes any pending output. Whatever happens, the socket is closed and
 * the shared connection count is lowered, which frees the slot the server reserved when it queued
 * the session.
 */
package io.valbenia.mochimo.pool.client.proxy;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.proxy.protocols.ProxyProtocol;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class SocketProxySession implements Runnable {

    private final Socket socket;
    private final AtomicInteger connectionCounter;
    private final SocketProxyServer server;
    private final ProxyProtocol proxyProtocol;
    private final Logger log;

    public SocketProxySession(Socket socket, AtomicInteger connectionCounter, SocketProxyServer server, ProxyProtocol proxyProtocol, Logger log) {
        this.socket = socket;
        this.connectionCounter = connectionCounter;
        this.server = server;
        this.proxyProtocol = proxyProtocol;
        this.log = log;
    }

    @Override
    public void run() {
        try {
            String ip = socket.getInetAddress().getHostAddress();
            Object data;
            try {
                data = proxyProtocol.read(socket);
            } catch(Exception e) {
                log.fine("Error while receiving request from " + socket.getInetAddress() + " - " + e.getMessage());
                return;
            }
            server.handle(ip, socket, data);
            if(!socket.isClosed())
                socket.getOutputStream().flush();

        } catch (Exception e) {
            log.warning("Error socket " + socket + " - " + Utils.formatException(e));
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.finer("Error while closing socket " + socket + " - " + e.getMessage());
            }
            // This must run exactly once per session; otherwise the shared count drifts and the
            // server's connection limit misjudges the real load.
            connectionCounter.decrementAndGet();
        }
    }
}
