package io.valbenia.mochimo.pool.client;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkTest {

	@Test
	void matchComparesEverythingBeforeTheNonce() {
		Work work = new Work(BigInteger.valueOf(300), 8, new byte[32], new byte[] { 1 });
		byte[] bt = work.getRawBlockTrailer();
		bt[92] = 7;
		Solution solution = new Solution("h", null, 0, null, 9, bt, true);
		assertTrue(work.match(solution));
		assertEquals(BigInteger.valueOf(300), solution.getHeight());

		byte[] other = work.getRawBlockTrailer();
		other[60] = 1;
		assertFalse(work.match(new Solution("h", null, 0, null, 9, other, true)));
		assertFalse(Work.NO_WORK.match(new Solution("h", null, 0, null, 9, new byte[160], true)));
		assertNotEquals(Work.NO_WORK, new Work(new byte[160], 0, null));
	}

	@Test
	void propertiesParseTheirTypes() {
		java.util.Properties values = new java.util.Properties();
		values.setProperty("list", " a, b ,c ");
		values.setProperty("map", "x:1, y:2");
		values.setProperty("duration", "PT10S");
		values.setProperty("bad", "ten");
		Properties properties = new Properties(values);

		assertEquals(List.of("a", "b", "c"), properties.getPropertyAsStringList("list", null));
		assertEquals(List.of("x", "y"), List.copyOf(properties.getPropertyAsStringMap("map", null).keySet()));
		assertEquals(Map.of("x", "1", "y", "2"), properties.getPropertyAsStringMap("map", null));
		assertEquals(Duration.ofSeconds(10), properties.getPropertyAsDuration("duration"));
		assertEquals(List.of(), properties.getPropertyAsStringList("missing", List.of()));
		assertFalse(properties.contains("PT10S"));

		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> properties.getPropertyAsInteger("missing"));
		assertTrue(e.getMessage().contains("missing"));
		assertThrows(IllegalArgumentException.class, () -> properties.getPropertyAsDuration("bad"));
	}
}
