/*
 * Exposes a client id and a map of system values.
 */
package com.obvovan.bflog.adapter.interfaces;

import java.util.Map;

/**
 * Controller for client
 */
public interface IClientController {
	String getClientId();

	Map<String, String> getSystemValues();
}
