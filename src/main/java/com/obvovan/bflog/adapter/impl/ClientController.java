/*
 * Builds the key/value map of device facts attached to log entries. The singleton fills
 * commonLogValues on the first getInstance call with the client id, Android build fields, display
 * size and MAC address, flattened through BfAdapterLogModel.toMap. getSystemValues copies that map
 * and adds language and country on every call. The Application must be set in BfloggerBridge
 * before the first getInstance, since the MAC address lookup has no catch around it.
 */
package com.obvovan.bflog.adapter.impl;

import android.os.Build;

import com.obvovan.bflog.adapter.interfaces.IClientController;
import com.obvovan.bflog.adapter.models.BfAdapterLogModel;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Controller for client
 *
 */
public class ClientController implements IClientController {
 private ClientController() {
	}

	private static ClientController instance = new ClientController();
	String clientId = "";

	public static ClientController getInstance() {
		// commonLogValues is assigned only after setCommonLogValues completes, so if building
		// throws, the next call tries again.
		if (instance.commonLogValues == null) {
			instance.setCommonLogValues();
		}
		return instance;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvovan.bflog.adapter.interfaces.IClientController#getClientId()
	 */
	@Override
	public String getClientId() {
		if (StringUtils.isBlank(clientId)) {
			clientId = readOrCreateClientId();
		}
		return clientId;
	}

	/**
	 * A readable file's content is kept as-is, while an unreadable or blank file yields a fresh
	 * random UUID; the file is deleted and rewritten in either case. Any exception, including one
	 * from a null path, returns the new UUID without persisting it.
	 */
	private String readOrCreateClientId() {
		String uuid = UUID.randomUUID().toString();
		String storedId = "";
		try {
			File clientIdFile = new File(BfloggerBridge.getClientIdFilePath());
			storedId = clientIdFile.canRead() ? FileUtils.readFileToString(clientIdFile) : uuid;
			storedId = StringUtils.isBlank(storedId) ? uuid : storedId; 
			FileUtils.deleteQuietly(clientIdFile);
			FileUtils.writeStringToFile(clientIdFile, storedId);
		} catch (Exception e) {
			storedId = uuid;
		}
		return storedId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvovan.bflog.adapter.interfaces.IClientController#getSystemValues()
	 */
	@Override
	public Map<String, String> getSystemValues() {
		Map<String, String> map = new HashMap<String, String>();
		// Locale entries are added after the common ones, so they replace any common entry with
		// the same key. The locale is read on each call, so changes to the default are picked up.
		map.putAll(commonLogValues);

		map.putAll(getLocaleMap());

		return map;
	}
	
	// 共通ログのValues
	// 操作によって変わるものは含まない。
	private Map<String, String> commonLogValues;

	private void setCommonLogValues() {
		BfAdapterLogModel log = new BfAdapterLogModel();

		// common.terminal.clientId
		log.common.terminal.clientId = getClientId();

		// AndroidVersion
		setAndroidInfoValues(log);

		// DisplayInfo
		setDisplayInfoValues(log);
		
		// NetworkInfo
		setNetworkInfo(log);

		commonLogValues = log.toMap();
	}

	// ------------------------------
	// setter
	// ------------------------------
	private void setAndroidInfoValues(BfAdapterLogModel log) {
		log.common.terminal.modelName = Build.MODEL;
		log.common.terminal.os = "android";
		log.common.terminal.osVersion = Build.VERSION.RELEASE;
		log.misc.put("terminal.product", Build.PRODUCT);
		log.misc.put("terminal.manufacturer", Build.MANUFACTURER);
	}

	private void setDisplayInfoValues(BfAdapterLogModel log) {
		// A failure here leaves out only the display keys; the rest of the common values are still
		// built.
		try {
			log.misc.put("terminal.display.width",  String.valueOf(BfloggerBridge.getDisplayWidth()));
			log.misc.put("terminal.display.height", String.valueOf(BfloggerBridge.getDisplayHeight()));
		} catch (Exception e) {
			// not set
		}
	}

	private void setCpuInfoValues(BfAdapterLogModel log) {
		try {
			log.common.terminal.cpuInfo = BfloggerBridge.getCpuInfo();
		} catch (Exception e) {
			// NOP
		}
	}

	private void setNfcIsExists(BfAdapterLogModel log) {
		boolean hasNfc = BfloggerBridge.hasNfc();
		
		log.misc.put("terminal.nfc.exists", String.valueOf(hasNfc));
	}
	
	private void setNetworkInfo(BfAdapterLogModel log) {
		// placeholder replaced with the server-reported IP address on upload
		log.common.terminal.ipAddress = "____IP_ADDRESS_FOR_REPLACEMENT____";
		log.common.terminal.macAddress = BfloggerBridge.getMacAddress();
	}
	
	private Map<String, String> getLocaleMap() {
		BfAdapterLogModel log = new BfAdapterLogModel();
		Locale locale = Locale.getDefault();
		log.common.terminal.language = locale.getLanguage();
		log.common.terminal.country = locale.getCountry();

		return log.toMap();
	}
}
