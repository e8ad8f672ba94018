package com.welvaren.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters: name/value pairs kept in the order they were added.
 */
public class WelvarenParameters {
	private List<String> mKeys = new ArrayList<String>();
	private List<String> mValues = new ArrayList<String>();

	/**
	 * A repeated key stays a separate pair, and encodeUrl sends each one.
	 */
	public void add(String key, String value) {
		mKeys.add(key);
		mValues.add(value);
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int location) {
		return mKeys.get(location);
	}

	public String getValue(int location) {
		return mValues.get(location);
	}
}
