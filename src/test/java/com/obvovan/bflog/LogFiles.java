/*
 * Test helpers that read values from the BfLogger.properties asset, parse log files line by line
 * into JSON maps, and poll until background writes land.
 */
package com.obvovan.bflog;

import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.robolectric.RuntimeEnvironment;

/** Reads what the library wrote, and waits for its background threads. */
final class LogFiles {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private LogFiles() {
	}

	/**
	 * Loads the asset again on each call, so tests derive limits such as rotateLines and the
	 * server port from the packaged settings.
	 */
	static String setting(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("BfLogger.properties")) {
			properties.load(in);
		}
		return properties.getProperty(name);
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and fails the test once ten seconds pass with the condition still
		// false.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail("timed out");
		}
	}

	static List<String> lines(File file) throws IOException {
		// A missing file counts as zero lines, so callers can wait for a file that is not written
		// yet.
		if (!file.exists()) return new ArrayList<String>();
		InputStream in = new FileInputStream(file);
		// Names ending in .gz, such as uploaded copies, are read through gunzip.
		if (file.getName().endsWith(".gz")) in = new GZIPInputStream(in);
		try {
			return IOUtils.readLines(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, String>> rows(File file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines(file)) {
			// Each line is parsed on its own as one JSON object.
			rows.add(MAPPER.readValue(line, Map.class));
		}
		return rows;
	}

	/** Logs one event and waits until its row is in the log file. */
	static String outAndWait(BfLogger logger, Map<String, String> event) throws Exception {
		final File file = new File(logger.getLogFilePath());
		final int before = lines(file).size();
		String trackId = logger.out(event);
		waitUntil(() -> lines(file).size() == before + 1);
		return trackId;
	}
}
