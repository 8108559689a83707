/*
 * Reads the settings file named by args[0], builds the quartermaster from it and starts the socket
 * proxy. When both CPU miner keys are set, it also starts a datagram pusher, one miner thread per
 * configured thread, and a work updater thread. The work updater polls the quartermaster each
 * second and hands each new job to every miner. When http.port is set, the HTTP API is started as
 * well. main returns once everything is started, and the started threads keep running.
 */
package io.valbenia.mochimo.pool.client;

import io.valbenia.mochimo.pool.client.http.HttpApiServer;
import io.valbenia.mochimo.pool.client.log.LogFactory;
import io.valbenia.mochimo.pool.client.miner.DatagramPusher;
import io.valbenia.mochimo.pool.client.miner.Miner;
import io.valbenia.mochimo.pool.client.miner.PeachCpuMiner;
import io.valbenia.mochimo.pool.client.miner.TriggCpuMiner;
import io.valbenia.mochimo.pool.client.miner.WorkerUpdaterListner;
import io.valbenia.mochimo.pool.client.proxy.SocketProxyServer;
import io.valbenia.mochimo.pool.client.proxy.config.ImmutableSocketProxyServerConfig;
import io.valbenia.mochimo.pool.client.proxy.protocols.ProxyProtocol;
import io.valbenia.mochimo.pool.client.quartermaster.Quartermaster;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * The start: args[0] is the settings file. Builds the pools, the proxy, the CPU miners and the
 * HTTP API from it and sets them going on their own threads.
 */
public class PoolClient {

	public static void main(String[] args) throws Exception {
		Properties properties = Properties.load(Path.of(args[0]));

		// Each log record prints as local time, logger name, level and message.
		LogFactory logFactory = new LogFactory(record -> System.out.println(
				LocalDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault()) + " " + record.getLoggerName()
						+ " " + record.getLevel() + " " + record.getMessage()));

		Quartermaster quartermaster = Quartermaster.of(properties, logFactory);

		ImmutableSocketProxyServerConfig proxyConfig = ImmutableSocketProxyServerConfig.of(properties);
		new SocketProxyServer(proxyConfig, ProxyProtocol.of(properties, logFactory), quartermaster, LocalDateTime::now,
				logFactory.getLogger("proxy")).start();

		// The pusher hands solutions to the proxy as Found datagrams, so CPU mining needs
		// proxy.socket.protocol=datagram.
		if (properties.contains("miner.cpu.threads") && properties.contains("miner.cpu.algorithm")) {
			// The proxy's socket read timeout is used as both of the pusher's timeouts.
			Duration timeout = proxyConfig.getSocketReadTimeout();
			DatagramPusher pusher = new DatagramPusher(proxyConfig.getHost(), proxyConfig.getPort(), timeout, timeout,
					logFactory.getLogger("pusher"));
			start(pusher, "datagram pusher");

			String algorithm = properties.getProperty("miner.cpu.algorithm").toUpperCase(Locale.ENGLISH);
			Logger minerLog = logFactory.getLogger("cpu miner");
			List<WorkerUpdaterListner> miners = new ArrayList<>();
			// The thread count is parsed on every pass, and a value of 0 or less starts no miner.
			// An unknown algorithm throws on the first pass, after the pusher has started.
			for (int i = 1; i <= properties.getPropertyAsInteger("miner.cpu.threads"); i++) {
				Miner miner;
				if ("PEACH".equals(algorithm)) {
					miner = new PeachCpuMiner(minerLog);
				} else if ("TRIGG".equals(algorithm)) {
					miner = new TriggCpuMiner(minerLog);
				} else {
					throw new RuntimeException("Unhandled value '" + algorithm + "' of property 'miner.cpu.algorithm'");
				}
				miner.addListener(pusher);
				// These casts require each miner class to also be a WorkerUpdaterListner and a
				// Runnable; otherwise a ClassCastException is thrown.
				miners.add((WorkerUpdaterListner) miner);
				start((Runnable) miner, algorithm.toLowerCase(Locale.ENGLISH) + " miner " + i);
			}

			start(() -> {
				// NO_WORK equals nothing but itself, so any other work returned by the first poll
				// is handed to the miners.
				Work current = Work.NO_WORK;
				try {
					while (!Thread.interrupted()) {
						Work work = quartermaster.getWork();
						// Work.equals compares the trailer, difficulty and seed, so miners hear
						// only of changed jobs. Because of the one-second sleep, a change can
						// reach them up to a second late.
						if (!work.equals(current)) {
							current = work;
							for (WorkerUpdaterListner miner : miners) {
								miner.onWork(work);
							}
						}
						Thread.sleep(1000L);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag, and the loop ends.
					Thread.currentThread().interrupt();
				}
			}, "work updater");
		}

		if (properties.contains("http.port")) {
			new HttpApiServer(properties, quartermaster, logFactory.getLogger("http")).start();
		}
	}

	private static void start(Runnable runnable, String name) {
		Thread thread = new Thread(runnable);
		thread.setName(name);
		thread.start();
	}
}
