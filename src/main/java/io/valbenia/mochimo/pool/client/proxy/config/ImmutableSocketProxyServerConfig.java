/*
 * Holds validated settings for the proxy socket server and can build them from application
 * properties. The constructor rejects a null host, a port of zero or less, and a read timeout that
 * is null, zero or negative. The backlog is accepted as given, and the server treats zero or less
 * as no connection limit.
 */
package io.valbenia.mochimo.pool.client.proxy.config;

import io.valbenia.mochimo.pool.client.Properties;

import java.time.Duration;

public class ImmutableSocketProxyServerConfig implements SocketProxyServerConfig {

    private final String host;
    private final int port;
    private final int backlog;
    private final Duration socketReadTimeout;

    /**
     * Fields are assigned before each check, but a failed check throws and leaves no object
     * behind, so only valid values are ever visible.
     */
    public ImmutableSocketProxyServerConfig(String host, int port, int backlog, Duration socketReadTimeout) {
        this.host = host;
        if(this.host == null)
            throw new IllegalArgumentException("Host cannot be null");

        this.port = port;
        if(this.port  <= 0)
            throw new IllegalArgumentException("Port must be positive");

        this.backlog = backlog;
        this.socketReadTimeout = socketReadTimeout;
        if(this.socketReadTimeout == null)
            throw new IllegalArgumentException("Socket read timeout cannot be null");

        if(this.socketReadTimeout.isNegative() || this.socketReadTimeout.isZero())
            throw new IllegalArgumentException("Socket read timeout must be positive");


    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getBacklog() {
        return backlog;
    }

    @Override
    public Duration getSocketReadTimeout() {
        return socketReadTimeout;
    }

    /**
     * Reads proxy.socket.host, proxy.socket.port, proxy.socket.backlog and
     * proxy.socket.socket.read.timeout, then applies the same checks as the constructor.
     */
    public static ImmutableSocketProxyServerConfig of(Properties properties) {
        final String host = properties.getProperty("proxy.socket.host");
        final int port = properties.getPropertyAsInteger("proxy.socket.port");
        final int backlog = properties.getPropertyAsInteger("proxy.socket.backlog");
        final Duration socketReadTimeout = properties.getPropertyAsDuration("proxy.socket.socket.read.timeout");

        return new ImmutableSocketProxyServerConfig(host, port, backlog, socketReadTimeout);
    }
}
