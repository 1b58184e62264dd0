/*
 * Builds each log row by merging the caller's map with properties defaults, caller overrides and
 * client system values, adds a track id and a UTC timestamp, and hands the row to a new thread
 * that queues it and writes it through the file controller. Construction reads the properties,
 * then builds the file controller, then the queue wrapper around it. Revoking permission starts a
 * thread that clears queued rows and stored files. derive() copies the logger so that the clone
 * holds its own overrides.
 */
package com.obvovan.bflog;

import com.obvovan.bflog.adapter.impl.ClientController;
import com.obvovan.bflog.queue.BfLogQueue;
import com.obvovan.bflog.queue.ClearLogsRunner;
import com.obvovan.bflog.queue.ForceUploadRunner;
import com.obvovan.bflog.queue.JSONLogFileController;
import com.obvovan.bflog.queue.QueueingRunner;
import com.obvovan.bflog.utils.ResourceUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.DateUtils;

/**
 * ロガー
 */
public class BfLogger implements Cloneable {
	
	private static final String LOGGER_SETTING = "BfLogger.properties";
	private Map<String, String> commonSettingValuesMap;
	/**
	 * Caller overrides win over the properties defaults in getMergedLog but lose to system values.
	 */
	private Map<String, String> overridedCommonValues = new HashMap<String, String>();
	private JSONLogFileController fileController;
	private BfLogQueue queue;
	private String        _logDirectory;
	private boolean   _isPermitted;
	private SimpleDateFormat sdf;
	
	public boolean isPermitted() {
		return _isPermitted;
	}

	public void setPermission(boolean isPermitted) {
		_isPermitted = isPermitted;
		checkPermission();
	}

	/**
	 * Only revoking does work here, and the clear runs on a new thread, so setPermission returns
	 * before any files are deleted.
	 */
	private void checkPermission() {
		if (!_isPermitted) {
			Thread thread = new Thread(new ClearLogsRunner(queue));
			thread.start();
		}
	}
	
	public BfLogger(String logDirectory, boolean isPermitted) throws IOException{
		this(logDirectory, isPermitted, new HashMap<String, String>());
	}

	public BfLogger(String logDirectory, Boolean isPermitted, Map<String, String> commonSettings) throws IOException {
		this._logDirectory = logDirectory;
		_isPermitted = isPermitted;
		initialize();
		// the queue only exists after initialize()
		checkPermission();
		if (commonSettings != null) {
			overridedCommonValues.putAll(commonSettings);
		}
	}

	public String getLogFilePath() {
		return fileController.getLogfilePath();
	}

	/**
	 * Common settings of the logger will be returned.
	 */
	public Map<String, String> getCommonSettings() {
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(commonSettingValuesMap);

		return result;
	}
	
	/**
	 * Current values, which will be set to the log file, will be returned.
	 */
	public Map<String, String> getCurrentValues() {

		return getMergedLog(new HashMap<String, String>());
	}

	/**
	 * put the common values when logging
	 */
	public void putCommonValues(Map<String, String> commonSettings) {
		this.overridedCommonValues.putAll(commonSettings);
		resetRelationalObjects();
	}

	/**
	 * output an event merged with the common values and a timestamp
	 * @param log Object which will be a log value
	 * @return track_id, empty when logging is not permitted, null when an unexpected exception occurred.
	 */
	public String out(Map<String, String> log) {
		String trackId = null;
		// Returns before merging, so no track id is created and nothing is queued.
		if (!_isPermitted) return "";

		try {
			Map<String, String> outputLog = getOutputLog(log);
			trackId = outputLog.get("common.trackId");
			// Queuing and writing happen off the caller's thread, so the returned track id is
			// known before the row reaches the file.
			Thread thread = new Thread(new QueueingRunner(queue, outputLog));
			thread.start();

		} catch (Exception e) {
		}
		return trackId;
	}

	private Map<String, String> getOutputLog(Map<String, String> log) {
		Map<String, String> outputLog = getMergedLog(log);
		setTrackIdWhenAbsent(outputLog);
		// Set after merging, so any common.loggedAt from the caller or any merge layer is always
		// replaced.
		outputLog.put("common.loggedAt", sdf.format(new Date())); // current time
		return outputLog;
	}
	
	/***
	 * upload before logqueue reach default limit.
	 ***/
	public void forceUpload() { 
		Thread thread = new Thread(new ForceUploadRunner(queue));
		thread.start();
	}

	/**
	 * create track_id manually
	 * @return track_id
	 */
	public String createTrackId() {
		return UUID.randomUUID().toString();
	}
	
	/***
	 * returns clone of the current Bflogger instance and its configurations.
	 ***/
	public BfLogger derive() throws CloneNotSupportedException { 
		// Object.clone is shallow, so the copy shares commonSettingValuesMap, fileController and
		// sdf with the original; only the overrides map is copied separately.
		BfLogger derived = (BfLogger) this.clone();
		derived.overridedCommonValues = new HashMap<String, String>();
		derived.overridedCommonValues.putAll(this.overridedCommonValues);
		derived.resetRelationalObjects();
		return derived;
	}

	/**
	 * Later putAll calls win, in the order log, defaults, overrides, system values. Example: a log
	 * carrying common.appId=X never keeps X, because setDefaultValuesIfMissing guarantees that key
	 * in the defaults layer.
	 */
	private Map<String, String> getMergedLog(Map<String, String> log) {
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(log);
		result.putAll(commonSettingValuesMap);
		result.putAll(overridedCommonValues);
		//set system values(highest priority)
		result.putAll(ClientController.getInstance().getSystemValues());
		return result;
	}

	private void setTrackIdWhenAbsent(Map<String, String> log) {
		// A caller may supply its own common.trackId in the log map, unless a later merge layer
		// replaced it; otherwise a random UUID is used.
		if (!log.containsKey("common.trackId")) {
			log.put("common.trackId", createTrackId());
		}
	}

	private void initialize() throws IOException {
		commonSettingValuesMap = ResourceUtils.getDefalutValuesForLog(LOGGER_SETTING);
		setDefaultValuesIfMissing();
		this.sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
		this.sdf.setTimeZone(DateUtils.UTC_TIME_ZONE);
		generateLogFileController();
		resetRelationalObjects();
	}

	private void setDefaultValuesIfMissing() {
		setDefaultValue("common.appId","MISSING_APP");
		setDefaultValue("common.logVersion","1.00");
	}
	
	private void setDefaultValue(String key,String value) {
		if (!commonSettingValuesMap.containsKey(key))
			commonSettingValuesMap.put(key, value);
	}

	private void resetRelationalObjects() {
		queue = new BfLogQueue(fileController);
	}
	
	private void generateLogFileController()throws NumberFormatException, IOException {
		
		// Both settings must be numeric text, or parsing throws and construction fails.
		int rotateLines = Integer.parseInt(ResourceUtils.getStringProperty(LOGGER_SETTING, "rotateLines").toString()); 
		long remainingHours = Long.parseLong(ResourceUtils.getStringProperty(LOGGER_SETTING, "remainingHours").toString());
		// Example: remainingHours=24 gives 86,400,000 ms of retention for files waiting in the
		// upload folder.
		long remainingMilliSec = remainingHours * DateUtils.MILLIS_PER_HOUR;

		// The file name comes from common.appId as merged during initialize, before the
		// constructor's commonSettings are copied in, so later overrides never rename the file.
		fileController = new JSONLogFileController(_logDirectory, getMergedLog(new HashMap<String, String>()).get("common.appId"), rotateLines, remainingMilliSec);
	}
}
