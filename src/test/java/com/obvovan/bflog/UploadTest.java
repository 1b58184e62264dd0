/*
 * Runs the logger against LogServerStub, an HttpServer started on the port of the
 * branalytics.baseUrl setting, whose received uploads show up as files in serverDir. The tests
 * cover a forced upload, rotation once rotateLines rows are exceeded, and keeping files while
 * there is no network or no server. One id file serves all tests, because the client id is kept
 * per process. Each test starts the server itself, and stopServer closes the latest instance
 * afterwards.
 */
package com.obvovan.bflog;

import static com.obvovan.bflog.LogFiles.lines;
import static com.obvovan.bflog.LogFiles.outAndWait;
import static com.obvovan.bflog.LogFiles.rows;
import static com.obvovan.bflog.LogFiles.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvovan.bflog.stubs.LogServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Forced and rotating uploads, and no network or server, against the log server stand-in on the port that the setting names. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/** The client id is kept for the whole process, so one id file, missing at first, serves every test. */
	private static final File ID_FILE = new File("target/upload-test-" + UUID.randomUUID() + ".id");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File logDir;
	private File serverDir;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		logDir = tmp.newFolder("logs");
		serverDir = tmp.newFolder("server");
	}

	@After
	public void stopServer() {
		// server holds the most recently started instance, and stop(0) closes it without waiting
		// for open exchanges.
		if (server != null) server.stop(0);
	}

	private void startServer() throws Exception {
		// The port is taken from the configured base URL so that the logger's requests reach the
		// stub.
		server = LogServerStub.start(new URL(LogFiles.setting("branalytics.baseUrl")).getPort(), serverDir);
	}

	private BfLogger createLogger() throws Exception {
		return BfLogFactory.createLogger(RuntimeEnvironment.getApplication(), ID_FILE.getPath(), logDir.getPath(), true);
	}

	private File awaitUpload() throws Exception {
		// Expects exactly one upload file to arrive and returns it.
		waitUntil(() -> serverDir.listFiles().length == 1);
		return serverDir.listFiles()[0];
	}

	@Test
	public void forceUploadSendsTheReadyFilesGzippedWithTheClientId() throws Exception {
		startServer();
		BfLogger logger = createLogger();
		File expired = new File(logDir, "ready/bflog.20260101000000000");
		FileUtils.writeStringToFile(expired, "{\"expired\":\"yes\"}\r\n", StandardCharsets.UTF_8);
		// Back-dated to the epoch after the logger was created; the upload below holds only the
		// two logged rows, so this file is not sent.
		expired.setLastModified(0);
		outAndWait(logger, Collections.singletonMap("screen", "top"));
		outAndWait(logger, Collections.singletonMap("screen", "cart"));

		logger.forceUpload();

		File upload = awaitUpload();
		String clientId = FileUtils.readFileToString(ID_FILE, StandardCharsets.UTF_8);
		assertEquals(clientId, UUID.fromString(clientId).toString());
		// Upload files are named with the client id followed by a dash.
		assertTrue(upload.getName().startsWith(clientId + "-"));
		List<Map<String, String>> rows = rows(upload);
		assertEquals(2, rows.size());
		for (Map<String, String> row : rows) {
			// the stand-in's ping answers the caller's address, here on this machine
			assertTrue(InetAddress.getByName(row.get("common.terminal.ipAddress")).isLoopbackAddress());
			assertEquals(clientId, row.get("common.terminal.clientId"));
		}
		File ready = new File(logDir, "ready");
		waitUntil(() -> ready.listFiles().length == 0);
		// The live log is gone as well, so forceUpload rotates it into the upload too.
		assertFalse(new File(logger.getLogFilePath()).exists());
	}

	@Test
	public void theRowAfterRotateLinesRotatesAndUploads() throws Exception {
		startServer();
		int rotateLines = Integer.parseInt(LogFiles.setting("rotateLines"));
		// rows left by an earlier run count toward rotation
		FileUtils.writeLines(new File(logDir, "bflog"), Collections.nCopies(rotateLines, "{}"), "\r\n");
		BfLogger logger = createLogger();

		logger.out(Collections.singletonMap("screen", "top"));

		File upload = awaitUpload();
		// The name is the client id, a dash, "bflog.", 17 digits and ".gz", matching the ready
		// file names used in these tests.
		assertTrue(upload.getName().matches(".*-bflog\\.\\d{17}\\.gz"));
		// Only the pre-filled rows are uploaded, and the new row starts the fresh log file.
		assertEquals(rotateLines, lines(upload).size());
		File logFile = new File(logger.getLogFilePath());
		waitUntil(() -> lines(logFile).size() == 1);
		assertEquals("top", rows(logFile).get(0).get("screen"));
	}

	@Test
	public void withoutNetworkOrServerTheFilesStayForTheNextUpload() throws Exception {
		BfLogger logger = createLogger();
		File ready = new File(logDir, "ready");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// no network, though the server runs
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		startServer();
		// With no active network info, Robolectric reports the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		outAndWait(logger, Collections.singletonMap("screen", "top"));
		logger.forceUpload();
		// With no network the rotated file stays in ready/.
		waitUntil(() -> ready.listFiles().length == 1);
		// a row logged while the upload thread holds the queue waits for a later row
		Thread.sleep(500);
		server.stop(0);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// network, but no server
		outAndWait(logger, Collections.singletonMap("screen", "cart"));
		logger.forceUpload();
		// The second rotated file joins the first because the server is down, and nothing reaches
		// serverDir.
		waitUntil(() -> ready.listFiles().length == 2);
		Thread.sleep(500);
		assertEquals(0, serverDir.listFiles().length);

		startServer();
		outAndWait(logger, Collections.singletonMap("screen", "pay"));
		logger.forceUpload();
		// Once the server is back, a single upload carries all three rows: top, cart and pay.
		assertEquals(3, lines(awaitUpload()).size());
	}
}
