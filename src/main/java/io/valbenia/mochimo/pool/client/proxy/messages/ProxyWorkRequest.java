/*
 * Marks an incoming request for work and carries the protocol's original request object for the
 * reply.
 */
package io.valbenia.mochimo.pool.client.proxy.messages;

public class ProxyWorkRequest {

    private Object request;

    public ProxyWorkRequest(Object request) {
        this.request = request;
    }

    public Object getRequest() {
        return request;
    }
}
