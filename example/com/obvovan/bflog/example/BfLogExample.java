/*
 * Drives the logger the way an app would under Robolectric. It builds a logger on fixed target
 * paths, parses the events property into one map per event, logs each event, and waits until the
 * log file grows by a row before printing the file. It then forces an upload and polls until the
 * live log file is gone and the ready directory is empty. Every wait polls the file system, since
 * rows and uploads appear only some time after the call returns.
 */
package com.obvovan.bflog.example;

import com.obvovan.bflog.BfLogFactory;
import com.obvovan.bflog.BfLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app on Robolectric's Application: logs each event of -Devents ("k=v,k=v;k=v"), prints the
 * track ids and the log file, then forces an upload to the log server (start the stub server first).
 */
@RunWith(RobolectricTestRunner.class)
public class BfLogExample {

	@Test
	public void run() throws Exception {
		BfLogger logger = BfLogFactory.createLogger(RuntimeEnvironment.getApplication(),
				"target/example/client.id", "target/example/logs", true);
		final File logFile = new File(logger.getLogFilePath());
		final File ready = new File("target/example/logs/ready");

		// Events are split on ";" and pairs on ",", so the default gives two maps: {screen=top}
		// and {screen=cart, item=42}.
		for (String event : System.getProperty("events", "screen=top;screen=cart,item=42").split(";")) {
			Map<String, String> values = new HashMap<String, String>();
			for (String pair : event.split(",")) {
				// The limit of 2 keeps any further "=" inside the value, and a pair with no "="
				// maps its key to "".
				String[] keyValue = pair.split("=", 2);
				values.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			// The row count is taken before out, so the wait below ends only once this event's row
			// has been appended.
			final int rows = lines(logFile).size();
			System.out.println("track id: " + logger.out(values));
			waitUntil(() -> lines(logFile).size() > rows);
		}
		System.out.println(logFile + ":");
		for (String line : lines(logFile)) System.out.println(line);

		logger.forceUpload();
		// The upload counts as done when the live log is gone and ready holds no files.
		boolean uploaded = waitUntil(() -> !logFile.exists() && ready.list().length == 0);
		System.out.println(uploaded ? "uploaded" : "not uploaded, kept in " + ready + ": is the stub server running?");
	}

	private static List<String> lines(File file) throws Exception {
		// A missing file reads as no lines, so counting works before the first row is written.
		return file.exists() ? FileUtils.readLines(file, "UTF-8") : new ArrayList<String>();
	}

	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times at 20 ms, about ten seconds in all, then checks once more so the
		// result reflects the final state.
		for (int i = 0; i < 500 && !condition.call(); i++) Thread.sleep(20);
		return condition.call();
	}
}
