/*
 * Declares the contract for fetching mining work, submitting solutions and listing the remote
 * pools behind them, plus a factory that builds those pools from properties. The factory reads the
 * id list and turns each id's connector setting into either a socket pool (datagram or protobuffer
 * protocol) or a websocket pool, each with its own logger and thread. It starts every thread only
 * after all pools are built, then wraps the pools in a SimpleQuartermaster. Any missing or bad
 * setting aborts the whole build with a RuntimeException.
 */
package io.valbenia.mochimo.pool.client.quartermaster;

import io.valbenia.mochimo.pool.client.Properties;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.log.LogFactory;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.SocketRemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.ImmutableSocketPoolConfig;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.SocketRemotePoolConfig;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.DatagramClientProtocol;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.ProtobufferClientProtocol;
import io.valbenia.mochimo.pool.client.pool.impl.websocket.WebSocketRemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.websocket.config.ImmutableWebSocketPoolConfig;
import io.valbenia.mochimo.pool.client.pool.impl.websocket.config.WebSocketRemotePoolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public interface Quartermaster {

	Work getWork();

	void submit(Solution solution);

	List<RemotePool> getRemotePools();

	static Quartermaster of(Properties properties, LogFactory logFactory) {

		// With no pools.ids set the list defaults to empty, which ends in the "0 pool found" error
		// below rather than in a quartermaster with no pools.
		List<String> poolIds = properties.getPropertyAsStringList("pools.ids", new ArrayList<>());
		List<RemotePool> pools = new ArrayList<>();
		List<Thread> threads = new ArrayList<>();

		for (String id : poolIds) {

			String connector = properties.getProperty("pool." + id + ".connector");
			// Upper-casing with Locale.ENGLISH keeps the match independent of the default locale,
			// so a value such as "ws" becomes "WS" and picks the websocket branch.
			String connectorLabel = connector == null ? null : connector.toUpperCase(Locale.ENGLISH);

			if (connectorLabel == null) {
				throw new RuntimeException("Property 'pool." + id + ".connector' not set");
			}

			if ("DATAGRAM".equals(connectorLabel)) {

				try {
					SocketRemotePoolConfig config = ImmutableSocketPoolConfig.of(id, properties);
					Logger log = logFactory.getLogger("pool " + id);
					DatagramClientProtocol clientProtocol = new DatagramClientProtocol(log);
					SocketRemotePool pool = new SocketRemotePool(config, clientProtocol, log);
					// Each pool runs as a Runnable on its own thread, started once every pool is built.
					Thread thread = new Thread(pool);
					thread.setName( "datagram pool " + id );
					threads.add(thread);
					pools.add(pool);
				} catch (Exception e) {
					// Construction failures are rethrown with the pool id so the bad entry can be
					// found, and the first failure ends the loop.
					throw new RuntimeException("Error while building pool id " + id + " - " + e.getMessage(), e);
				}
			} else if ("PROTOBUFFER".equals(connectorLabel)) {
				try {
					SocketRemotePoolConfig config = ImmutableSocketPoolConfig.of(id, properties);
					Logger log = logFactory.getLogger("pool " + id);
					ProtobufferClientProtocol clientProtocol = new ProtobufferClientProtocol(log);
					SocketRemotePool pool = new SocketRemotePool(config, clientProtocol, log);
					Thread thread = new Thread(pool);
					thread.setName( "protobuffer pool " + id );
					threads.add(thread);
					pools.add(pool);
				} catch (Exception e) {
					// This branch describes the cause with Utils.formatException instead of only
					// its message.
					throw new RuntimeException("Error while building pool id " + id + " - " + Utils.formatException(e),
							e);
				}
			} else if ("WEBSOCKET".equals(connectorLabel) || "WS".equals(connectorLabel)) {
				try {
					WebSocketRemotePoolConfig config = ImmutableWebSocketPoolConfig.of(id, properties);
					WebSocketRemotePool pool = new WebSocketRemotePool(config, logFactory.getLogger("pool " + id));
					Thread thread = new Thread(pool);
					thread.setName( "ws pool " + id );
					threads.add(thread);
					pools.add(pool);
				} catch (Exception e) {
					throw new RuntimeException("Error while building pool id " + id + " - " + e.getMessage(), e);
				}
			} else {
				// The error quotes the connector as written, before upper-casing.
				throw new RuntimeException("Unhandled value '" + connector + "' of property 'pool." + id + ".connector'");
			}

		}

		// Reached only when the id list was empty, since every id either adds a pool or throws.
		if (pools.isEmpty()) {
			throw new RuntimeException("0 pool found");
		}
		// A pool that fails to build above leaves no pool running.
		threads.forEach(Thread::start);
		// The pool threads are already running when the quartermaster is returned.
		return new SimpleQuartermaster(pools);
	}
}
