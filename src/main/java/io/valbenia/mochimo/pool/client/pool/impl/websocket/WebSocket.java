/*
 * Adapts the Java-WebSocket client to a WebSocketListener. Open, message, error and close events
 * are passed through one-to-one, while pings are answered here with a pong and never reach the
 * listener. The constructor only builds the socket; connecting is left to the caller.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocket extends WebSocketClient {
    private final WebSocketListener listener;

    public WebSocket( URI serverURI, WebSocketListener listener) throws IOException {
       this(serverURI,listener,false);
    }
    /**
     * With ssl set, a TLS socket from the default factory is opened at construction time to the
     * URI's host on port 443, whatever port the URI names, and the client uses it in place of its
     * own socket.
     */
    public WebSocket (URI serverURI, WebSocketListener listener, boolean ssl) throws IOException{
        super(serverURI);
        if(ssl) {
            setSocket(SSLSocketFactory.getDefault().createSocket(serverURI.getHost(), 443));
        }

        this.listener = listener;
    }

    @Override
    public void onWebsocketPing(org.java_websocket.WebSocket ws, Framedata f) {
        ws.sendFrame(new PongFrame((PingFrame)f));
    }

    @Override
    public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
        super.onWebsocketPong(conn, f);
    }

    @Override
    public void onClose(int code, String reason, boolean isRemote) {
        listener.onClose(code, reason, isRemote);
    }

    @Override
    public void onError(Exception exception) {
        listener.onError(exception);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        listener.onMessage(bytes);
    }

    @Override
    public void onMessage(String msg) {
        listener.onMessage(msg);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        listener.onOpen(handshake);
    }
    public String toString(){
        return uri.toString();
    }
}
