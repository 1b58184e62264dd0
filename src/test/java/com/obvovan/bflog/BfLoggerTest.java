/*
 * Exercises the logger through BfLogFactory as an app would. Each test gets a fresh temporary
 * folder holding an id file with CLIENT_ID and an empty logs directory. Tests log through
 * LogFiles.outAndWait and read rows back as key-value maps through LogFiles.rows. Together they
 * cover creation settings and overrides, merged rows, common values, derived loggers, track ids,
 * refusal and expiry of ready files.
 */
package com.obvovan.bflog;

import static com.obvovan.bflog.LogFiles.outAndWait;
import static com.obvovan.bflog.LogFiles.rows;
import static com.obvovan.bflog.LogFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Creating, logging, common values, derived loggers, track ids, refusal and expiry, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class BfLoggerTest {
	/**
	 * Written to the id file in setUp; logged rows are expected to carry it as
	 * common.terminal.clientId.
	 */
	private static final String CLIENT_ID = "client-0001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String idFile;
	private File logDir;

	@Before
	public void setUp() throws Exception {
		File file = tmp.newFile("client.id");
		FileUtils.writeStringToFile(file, CLIENT_ID, StandardCharsets.UTF_8);
		idFile = file.getPath();
		logDir = tmp.newFolder("logs");
	}

	/**
	 * allowed is the permission flag, and false yields a logger that refuses to log, as the
	 * refusal test shows.
	 */
	private BfLogger createLogger(boolean allowed) throws Exception {
		return BfLogFactory.createLogger(RuntimeEnvironment.getApplication(), idFile, logDir.getPath(), allowed);
	}

	@Test
	public void createLoggerReadsSettingsAndOverrides() throws Exception {
		BfLogger logger = BfLogFactory.createLogger(RuntimeEnvironment.getApplication(), idFile,
				logDir.getPath(), true, Collections.singletonMap("common.userId", "u1"));

		// The log file is named bflog inside the given log directory.
		assertEquals(new File(logDir, "bflog").getPath(), logger.getLogFilePath());
		// default.common.appId from the asset; common.logVersion filled in when missing
		assertEquals("bflog", logger.getCommonSettings().get("common.appId"));
		assertEquals("1.00", logger.getCommonSettings().get("common.logVersion"));
		// The override map given at creation shows up among the logger's current values.
		assertEquals("u1", logger.getCurrentValues().get("common.userId"));
	}

	@Test
	public void outWritesOneMergedJsonLine() throws Exception {
		BfLogger logger = createLogger(true);
		Map<String, String> event = new HashMap<String, String>();
		event.put("screen", "top");
		// The event also sets common.appId, yet the row is expected to hold the setting's "bflog",
		// so the setting wins over the event value.
		event.put("common.appId", "fromEvent");

		String trackId = outAndWait(logger, event);

		File file = new File(logger.getLogFilePath());
		// Each row is one JSON object ended by CRLF.
		assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).endsWith("}\r\n"));
		Map<String, String> row = rows(file).get(0);
		assertEquals("top", row.get("screen"));
		assertEquals("bflog", row.get("common.appId"));
		assertEquals(trackId, row.get("common.trackId"));
		assertEquals(CLIENT_ID, row.get("common.terminal.clientId"));
		assertEquals("android", row.get("common.terminal.os"));
		// The row holds this placeholder for the address; the upload test finds a loopback address
		// in its place once rows reach the server.
		assertEquals("____IP_ADDRESS_FOR_REPLACEMENT____", row.get("common.terminal.ipAddress"));
		assertTrue(row.keySet().containsAll(Arrays.asList("common.terminal.modelName",
				"common.terminal.osVersion", "common.terminal.macAddress", "common.terminal.language",
				"misc.terminal.display.width", "misc.terminal.display.height", "misc.terminal.product",
				"misc.terminal.manufacturer")));
		// loggedAt is written in UTC with a colon before the milliseconds. The one-minute
		// tolerance makes a local-time stamp that is off by hours fail.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long loggedAt = utc.parse(row.get("common.loggedAt")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - loggedAt) < 60000);
	}

	@Test
	public void putCommonValuesReachLaterRows() throws Exception {
		BfLogger logger = createLogger(true);

		// putCommonValues changes the current values only, leaving common settings untouched, and
		// the next row picks the value up.
		logger.putCommonValues(Collections.singletonMap("common.userId", "u2"));

		assertEquals("u2", logger.getCurrentValues().get("common.userId"));
		assertFalse(logger.getCommonSettings().containsKey("common.userId"));
		outAndWait(logger, Collections.singletonMap("screen", "cart"));
		assertEquals("u2", rows(new File(logger.getLogFilePath())).get(0).get("common.userId"));
	}

	@Test
	public void derivedLoggerKeepsItsOwnValuesAndTheSameFile() throws Exception {
		BfLogger logger = createLogger(true);

		// derive gives a logger with its own current values but the same log file, so userId set
		// on it never reaches the parent's values.
		BfLogger derived = logger.derive();
		derived.putCommonValues(Collections.singletonMap("common.userId", "derived"));

		assertNull(logger.getCurrentValues().get("common.userId"));
		assertEquals(logger.getLogFilePath(), derived.getLogFilePath());
		outAndWait(derived, Collections.singletonMap("screen", "top"));
		assertEquals("derived", rows(new File(logger.getLogFilePath())).get(0).get("common.userId"));
	}

	@Test
	public void trackIdsAreFreshUnlessTheCallerGivesOne() throws Exception {
		BfLogger logger = createLogger(true);

		// createTrackId returns a fresh random UUID string on each call, and the round trip
		// through UUID.fromString checks its canonical form.
		String first = logger.createTrackId();
		assertNotEquals(first, logger.createTrackId());
		assertEquals(first, UUID.fromString(first).toString());

		// A caller-supplied common.trackId is kept in the row and returned by out instead of a
		// fresh one.
		assertEquals("given", outAndWait(logger, Collections.singletonMap("common.trackId", "given")));
		assertEquals("given", rows(new File(logger.getLogFilePath())).get(0).get("common.trackId"));
	}

	@Test
	public void refusedLoggingDeletesFilesAndWritesNothing() throws Exception {
		BfLogger logger = createLogger(true);
		outAndWait(logger, Collections.singletonMap("screen", "top"));
		final File logFile = new File(logger.getLogFilePath());
		// A file placed in ready/ acts as a rotated file waiting for upload; switching permission
		// off must delete it along with the live log.
		final File readyFile = new File(logDir, "ready/bflog.20260101000000000");
		FileUtils.writeStringToFile(readyFile, "{}\r\n", StandardCharsets.UTF_8);

		logger.setPermission(false);

		waitUntil(() -> !logFile.exists() && !readyFile.exists());
		// A refused logger's out returns "" as its track id.
		assertEquals("", logger.out(Collections.singletonMap("screen", "top")));
		// No poll can show a write that never happens, so a fixed pause gives any queued write
		// time to land before the file is checked.
		Thread.sleep(200);
		assertFalse(logFile.exists());

		// a logger created refused clears what an earlier run left
		FileUtils.writeStringToFile(logFile, "{}\r\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(readyFile, "{}\r\n", StandardCharsets.UTF_8);
		// Creating a logger with permission false deletes files left on disk by an earlier run.
		createLogger(false);
		waitUntil(() -> !logFile.exists() && !readyFile.exists());
	}

	@Test
	public void expiredReadyFilesAreDeletedWhenALoggerIsCreated() throws Exception {
		File expired = new File(logDir, "ready/bflog.20260101000000000");
		File fresh = new File(logDir, "ready/bflog.20260102000000000");
		FileUtils.writeStringToFile(expired, "{}\r\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(fresh, "{}\r\n", StandardCharsets.UTF_8);
		// remainingHours is converted to milliseconds; with 24 that is 86,400,000, and back-dating
		// by that plus a minute puts the file just past the limit.
		long remaining = Long.parseLong(LogFiles.setting("remainingHours")) * DateUtils.MILLIS_PER_HOUR;
		expired.setLastModified(System.currentTimeMillis() - remaining - 60000);

		createLogger(true);

		// The check runs right after creation with no wait, so expiry is finished by the time
		// createLogger returns.
		assertFalse(expired.exists());
		assertTrue(fresh.exists());
	}
}
