/*
 * Carries a block trailer handed in by a miner, together with its host, worker name, hash rate and
 * highest difficulty. Height and nonce are read from the trailer bytes at BlockTrailer's offsets,
 * and getId joins host and name into the key under which statistics count shares.
 */
package io.valbenia.mochimo.pool.client;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;

import java.math.BigInteger;

/**
 * A mined block trailer handed in by a miner, with who found it and its highest difficulty.
 */
public class Solution {

	private final String host;
	private final String name;
	private final long hps;
	private final long maxDiff;
	private final byte[] blockTrailer;

	public Solution(String host, String name, long hps, byte[] miningAddress, long maxDiff, byte[] blockTrailer,
			boolean valid) {
		this.host = host;
		this.name = name;
		this.hps = hps;
		this.maxDiff = maxDiff;
		this.blockTrailer = blockTrailer;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public long getHps() {
		return hps;
	}

	public long getMaxDiff() {
		return maxDiff;
	}

	public byte[] getBlockTrailer() {
		return blockTrailer;
	}

	public BigInteger getHeight() {
		return BlockTrailer.readHeight(blockTrailer);
	}

	public String getNonceHex() {
		byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
		// Copies NONCE_LENGTH bytes from NONCE_OFFSET of the trailer, so the trailer must reach at
		// least that far.
		System.arraycopy(blockTrailer, BlockTrailer.NONCE_OFFSET, nonce, 0, nonce.length);
		return Utils.bytesToHex(nonce);
	}

	/**
	 * Statistics count shares by this id.
	 */
	public String getId() {
		// Example: host "alpha" and name "rig1" give "alpha/rig1". A null name gives "alpha"
		// alone, so workers without a name on one host share one id.
		return name == null ? host : host + "/" + name;
	}

	@Override
	public String toString() {
		return getId() + " height=" + getHeight() + " maxDiff=" + maxDiff + " nonce=" + getNonceHex();
	}
}
