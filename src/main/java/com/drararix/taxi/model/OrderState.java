/*
 * Order lifecycle states with integer codes, resolved from a code through a table built once when
 * the enum loads.
 */
package com.drararix.taxi.model;

import java.util.HashMap;
import java.util.Map;

public enum OrderState {

	UNKNOWN(-1), CREATED(0), SUBMITTED(1), ACTIVE(2), IN_PROGRESS(3), COMPLETED(4), DELETED(5), REJECTED(6);

	private static final Map<Integer, OrderState> lookup = new HashMap<Integer, OrderState>();

	static {
		for (OrderState s : OrderState.values()) {
			lookup.put(s.getCode(), s);
		}
	}

	private int code;

	private OrderState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static OrderState get(Integer i) {
		// Any code not in the table, and null, yields UNKNOWN, so get(9) returns the same as
		// get(-1).
		OrderState orderState = lookup.get(i);
		if (orderState == null) {
			orderState = OrderState.UNKNOWN;
		}
		return orderState;
	}
}
