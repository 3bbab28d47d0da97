/*
 * Pairs each flight time status with an id and a string resource for its message; fromInt turns an
 * id back into a status.
 */
package com.drararix.taxi.model;

import com.drararix.taxi.nedreromeriketaxi.R;

public enum ValidFlightTimeStatus {

	BLANK(0, 0), TRAVEL_NEXT_DAY_BEFORE_12(1, R.string.travel_next_day_before_12), TRAVEL_NEXT_DAY(2,
			R.string.travel_next_day), TRAVEL_SAME_DAY_BEFORE_22(3,
			R.string.travel_same_day_before_22), TRAVEL_SAME_DAY_AFTER_22(4,
			R.string.travel_same_day_after_22), TRAVEL_SAME_DAY_BEFORE_12(5, R.string.travel_same_day_before_12);

	private int mId;
	private int mResourceId;

	private ValidFlightTimeStatus(int id, int resourceId) {
		mId = id;
		mResourceId = resourceId;
	}

	/**
	 * Ids 1 to 5 map to their constants; 0 and any other value give BLANK.
	 */
	public static ValidFlightTimeStatus fromInt(int id) {
		switch (id) {
			case 1:
				return TRAVEL_NEXT_DAY_BEFORE_12;
			case 2:
				return TRAVEL_NEXT_DAY;
			case 3:
				return TRAVEL_SAME_DAY_BEFORE_22;
			case 4:
				return TRAVEL_SAME_DAY_AFTER_22;
			case 5:
				return TRAVEL_SAME_DAY_BEFORE_12;
			default:
				return BLANK;
		}

	}

	/**
	 * BLANK has resource id 0, which Android treats as no resource.
	 */
	public int getResourceId() {
		return mResourceId;
	}

}
