/*
 * Callbacks a socket connection reports to its owner; WebSocket forwards open, close, error, text
 * and binary events here.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket;

import java.nio.ByteBuffer;

import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public interface WebSocketListener {
    void onWebsocketPing(org.java_websocket.WebSocket ws, Framedata f);
    void onClose(int code, String reason, boolean isRemote);
    void onError(Exception exception);
    void onMessage(ByteBuffer bytes);
    void onMessage(String msg);
    void onOpen(ServerHandshake handshake);
}
