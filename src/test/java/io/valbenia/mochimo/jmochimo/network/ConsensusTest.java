/*
 * Checks that StateConsensus and ResolveConsensus follow the same rules. A strict majority of node
 * answers succeeds, a one-to-one tie fails, and unanimity needs every node to agree, so a single
 * failed node breaks it. It also checks that NodeResolve refuses an address whose tag differs from
 * the tag it was asked for.
 */
package io.valbenia.mochimo.jmochimo.network;

import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.network.node.NodeResolve;
import io.valbenia.mochimo.jmochimo.network.node.NodeState;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.List;

import static java.math.BigInteger.ONE;
import static java.math.BigInteger.TEN;
import static org.junit.jupiter.api.Assertions.*;

class ConsensusTest {

    @Test
    void stateMajorityWinsTieGivesNoneUnanimityNeedsEveryNode() {
        // a and b differ only in height, so the height alone splits the vote: two for ONE against
        // one for TWO.
        NodeState a = new NodeState(null, ONE, TEN, null), b = new NodeState(null, BigInteger.TWO, TEN, null);
        StateConsensus majority = new StateConsensus(List.of(a, b, a));
        assertTrue(majority.isSuccessful());
        assertEquals(ONE, majority.getHeightConsensus());
        assertFalse(majority.isUnanimous());
        assertFalse(new StateConsensus(List.of(a, b)).isSuccessful());
        assertTrue(new StateConsensus(List.of(a, a)).isUnanimous());
        assertFalse(new StateConsensus(List.of(a, a, NodeState.failed(null, null))).isUnanimous());
    }

    @Test
    void resolveMajorityWinsTieGivesNoneUnanimityNeedsEveryNode() {
        byte[] tag = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] x = Tag.tag(new byte[2208], tag), y = Tag.tag(new byte[2208], tag);
        // x and y carry the same tag but differ in their first byte, so they count as different
        // addresses.
        y[0] = 1;
        NodeResolve rx = new NodeResolve(null, tag, x, TEN, ONE, null), ry = new NodeResolve(null, tag, y, TEN, ONE, null);
        ResolveConsensus majority = new ResolveConsensus(tag, List.of(rx, ry, rx));
        assertTrue(majority.isSuccessful());
        assertEquals(Utils.bytesToHex(x), majority.getAddressConsensusHex());
        assertFalse(majority.isUnanimous());
        assertFalse(new ResolveConsensus(tag, List.of(rx, ry)).isSuccessful());
        assertTrue(new ResolveConsensus(tag, List.of(rx, rx)).isUnanimous());
        assertFalse(new ResolveConsensus(tag, List.of(rx, rx, NodeResolve.failed(null, tag, null))).isUnanimous());

        byte[] otherTag = tag.clone();
        // Changing the last tag byte makes the address's tag differ from the requested one.
        otherTag[11] = 0;
        assertThrows(IllegalStateException.class,
            () -> new NodeResolve(null, tag, Tag.tag(new byte[2208], otherTag), TEN, ONE, null));
    }
}
