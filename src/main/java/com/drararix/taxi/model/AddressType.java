/*
 * Maps address kinds to integer codes and back through a table built once when the enum loads.
 */
package com.drararix.taxi.model;

import java.util.HashMap;
import java.util.Map;

public enum AddressType {

	VALID_ADDRESS(0), TAXI_RANK(1), OTHER(2);

	private static final Map<Integer, AddressType> lookup = new HashMap<Integer, AddressType>();

	static {
		for (AddressType s : AddressType.values()) {
			lookup.put(s.getCode(), s);
		}
	}

	private int code;

	private AddressType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns null for any code other than 0, 1 or 2.
	 */
	public static AddressType get(Integer i) {
		return lookup.get(i);
	}
}
