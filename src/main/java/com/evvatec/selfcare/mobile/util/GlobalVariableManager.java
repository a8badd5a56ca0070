package com.evvatec.selfcare.mobile.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One process-wide store of the session values that the screens share by name (userName, tokens,
 * selected_account, valid_number_Regex, ...). Background tasks write to it too, so access is
 * synchronized.
 */
public class GlobalVariableManager {

	private static final GlobalVariableManager instance = new GlobalVariableManager();

	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	private GlobalVariableManager() {

	}

	public static GlobalVariableManager getInstance() {
		return instance;
	}

	public void put(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * Returns null when nothing is held under the name.
	 */
	public Object get(String name) {
		return values.get(name);
	}

	/**
	 * Returns the value that was removed, or null when nothing was held.
	 */
	public Object remove(String name) {
		return values.remove(name);
	}
}
