/*
 * Defines how a proxy connection is decoded into a work request or solution and how replies are
 * written back, and picks an implementation from configuration.
 */
package io.valbenia.mochimo.pool.client.proxy.protocols;

import io.valbenia.mochimo.pool.client.Properties;
import io.valbenia.mochimo.pool.client.log.LogFactory;

import java.net.Socket;
import java.util.Locale;

public interface ProxyProtocol {

    Object read(Socket socket) throws Exception;

    void write(Object data, Socket socket) throws Exception;


    /**
     * Reads proxy.socket.protocol, matches DATAGRAM or BINARY without regard to case, and gives
     * the chosen protocol a logger named after its class. A missing or unknown value throws.
     */
    static ProxyProtocol of(Properties properties, LogFactory logFactory) {
        String protocol = properties.getProperty("proxy.socket.protocol");
        if(protocol == null)
            throw new RuntimeException("Property 'proxy.socket.protocol' not set");
        // Locale.ENGLISH keeps the upper-casing independent of the default locale.
        String protocolLabel = protocol.toUpperCase(Locale.ENGLISH);
        ProxyProtocol proxyProtocol;
        if("DATAGRAM".equals(protocolLabel)) {
            proxyProtocol = new DatagramProxyProtocol(logFactory.getLogger(DatagramProxyProtocol.class.getSimpleName()));
        } else if("BINARY".equals(protocolLabel)) {
            proxyProtocol = new BinaryProxyProtocol(logFactory.getLogger(BinaryProxyProtocol.class.getSimpleName()));
        } else
            throw new RuntimeException("Unhandled protocol '" + protocol + "'");
        return proxyProtocol;
    }
}
