/*
 * Contract for talking to a pool over sockets: one call fetches the current mining work, the other
 * delivers found solutions together with the payout address.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.protocols;

import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.SocketRemotePoolConfig;

import java.util.List;

public interface ClientProtocol {
    Work getWork(String poolHost, int poolPort, SocketRemotePoolConfig poolConfig) throws Exception;
    void sendSolutions(String poolHost, int poolPort, SocketRemotePoolConfig poolConfig, byte[] payoutAddress, List<SolutionRequest> solutionRequests) throws Exception;
}
