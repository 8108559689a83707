/*
 * Supplies the bind host, port, connection limit and read timeout for the proxy server.
 */
package io.valbenia.mochimo.pool.client.proxy.config;

import java.time.Duration;

public interface SocketProxyServerConfig {

    String getHost();

    int getPort();

    int getBacklog();

    Duration getSocketReadTimeout();
}
