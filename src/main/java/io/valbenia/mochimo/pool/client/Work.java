package io.valbenia.mochimo.pool.client;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One job handed out by a pool: a 160-byte block trailer to put a nonce into, the share
 * difficulty and the random seed.
 */
public class Work {

	/**
	 * "No work": equal only to itself.
	 */
	public static final Work NO_WORK = new Work(new byte[BlockTrailer.LENGTH], 0, new byte[0]);

	/**
	 * The bytes of a trailer before the nonce: a solution for this work shares them.
	 */
	private static final int MATCH_LENGTH = BlockTrailer.NONCE_OFFSET;

	private final byte[] rawBlockTrailer;
	private final long minDiff;
	private final byte[] randomSeed;

	public Work(byte[] rawBlockTrailer, long minDiff, byte[] randomSeed) {
		this.rawBlockTrailer = rawBlockTrailer.clone();
		this.minDiff = minDiff;
		this.randomSeed = randomSeed == null ? new byte[0] : randomSeed.clone();
	}

	/**
	 * Builds a trailer that holds only the height (8 bytes little-endian at 32) and the merkel
	 * root (at 60).
	 */
	public Work(BigInteger height, long minDiff, byte[] merkelRoot, byte[] randomSeed) {
		this(trailer(height, merkelRoot), minDiff, randomSeed);
	}

	private static byte[] trailer(BigInteger height, byte[] merkelRoot) {
		byte[] bt = new byte[BlockTrailer.LENGTH];
		System.arraycopy(Utils.toLittleEndian(height.longValue(), BlockTrailer.BNUM_LENGTH), 0, bt, BlockTrailer.BNUM_OFFSET,
				BlockTrailer.BNUM_LENGTH);
		System.arraycopy(merkelRoot, 0, bt, BlockTrailer.MERKEL_ROOT_OFFSET, BlockTrailer.MERKEL_ROOT_LENGTH);
		return bt;
	}

	/**
	 * A copy: miners write their nonce into it.
	 */
	public byte[] getRawBlockTrailer() {
		return rawBlockTrailer.clone();
	}

	public long getMinDiff() {
		return minDiff;
	}

	public byte[] getRandomSeed() {
		return randomSeed.clone();
	}

	public boolean match(Solution solution) {
		if (this == NO_WORK) {
			return false;
		}
		return Arrays.equals(rawBlockTrailer, 0, MATCH_LENGTH, solution.getBlockTrailer(), 0, MATCH_LENGTH);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass() || this == NO_WORK || o == NO_WORK) {
			return false;
		}
		Work work = (Work) o;
		return minDiff == work.minDiff && Arrays.equals(rawBlockTrailer, work.rawBlockTrailer)
				&& Arrays.equals(randomSeed, work.randomSeed);
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Arrays.hashCode(rawBlockTrailer) + Long.hashCode(minDiff)) + Arrays.hashCode(randomSeed);
	}

	@Override
	public String toString() {
		if (this == NO_WORK) {
			return "no work";
		}
		return "height=" + BlockTrailer.readHeight(rawBlockTrailer) + " diff=" + minDiff;
	}
}
