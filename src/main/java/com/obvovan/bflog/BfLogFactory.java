package com.obvovan.bflog;

import android.app.Application;

import com.obvovan.bflog.adapter.impl.BfloggerBridge;

import java.io.IOException;
import java.util.Map;

/**
 * Factory class to create the BfLogger instance.
 *
 */
public final class BfLogFactory {

	/**
	 * Private constructor
	 */
	private BfLogFactory() {
	}

	/**
	 * Create the Bflogger instance.
	 *
	 * @param application
	 *            the android application
	 * @param clientIdFilePath
	 *            the path of the client id file
	 * @param storePathRoot
	 *            the log location.
	 * @param isTransmitAllow
	 *            is the transmission allowed or not
	 * @return the created BfLogger
	 */
	public static BfLogger createLogger(Application application,
			String clientIdFilePath, String storePathRoot, boolean isTransmitAllow)
			throws IOException {
		// Set application context
		setApplicationContext(application, clientIdFilePath);

		// return instance of BfLogger
		return new BfLogger(storePathRoot, isTransmitAllow);
	}

	/**
	 * Create the Bflogger instance.
	 * 
	 * @param application
	 *            the android application
	 * @param clientIdFilePath
	 *            the path of the client id file
	 * @param storePathRoot
	 *            the log location
	 * @param isTransmitAllow
	 * 			   is the transmission allowed or not
	 * @param overrideValues
	 * 			  the values to override
	 * @return the created BfLogger
	 */
	public static BfLogger createLogger(Application application,
			String clientIdFilePath, String storePathRoot, boolean isTransmitAllow, Map<String, String> overrideValues)
			throws IOException {
		// Set application context
		setApplicationContext(application, clientIdFilePath);

		// return instance of BfLogger
		return new BfLogger(storePathRoot, isTransmitAllow, overrideValues);
	}

	/**
	 * Set the application context and client id file to library for
	 * initializing the library variable.
	 *
	 * @param application
	 *            the android application
	 * @param clientIdFilePath
	 *            the path of the client id file
	 */
	private static void setApplicationContext(Application application,
			String clientIdFilePath) {
		// Set application and id file information
		BfloggerBridge.setApplication(application);
		// Both createLogger overloads call this before constructing BfLogger, so the bridge
		// already holds the application and the client id file path while the logger is being
		// built. The setters are static calls on BfloggerBridge, so these values are passed to the
		// bridge itself rather than to the particular logger being returned.
		BfloggerBridge.setClientIdFile(clientIdFilePath);
	}
}
