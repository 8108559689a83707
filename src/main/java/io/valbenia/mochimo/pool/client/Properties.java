package io.valbenia.mochimo.pool.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings file, in java.util.Properties format. Values are trimmed.
 */
public class Properties {

	private final java.util.Properties values;

	public Properties(java.util.Properties values) {
		this.values = values;
	}

	public static Properties load(Path file) throws IOException {
		java.util.Properties values = new java.util.Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			values.load(reader);
		}
		return new Properties(values);
	}

	public String getProperty(String key) {
		String value = values.getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * The key is present (java.util.Properties.contains looks at values instead).
	 */
	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public int getPropertyAsInteger(String key) {
		return Integer.parseInt(getProperty(key));
	}

	/**
	 * ISO-8601, such as PT10S; null when the key is absent.
	 */
	public Duration getPropertyAsDuration(String key) {
		String value = getProperty(key);
		return value == null ? null : Duration.parse(value);
	}

	/**
	 * Comma separated; the default when the key is absent.
	 */
	public List<String> getPropertyAsStringList(String key, List<String> defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		List<String> list = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/**
	 * "name:value" pairs, comma separated, in order; the default when the key is absent.
	 */
	public Map<String, String> getPropertyAsStringMap(String key, Map<String, String> defaultValue) {
		List<String> pairs = getPropertyAsStringList(key, null);
		if (pairs == null) {
			return defaultValue;
		}
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : pairs) {
			int colon = pair.indexOf(':');
			map.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
		}
		return map;
	}
}
