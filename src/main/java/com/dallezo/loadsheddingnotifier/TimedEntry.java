/*
 * A Timeslot whose key is an epoch-millisecond timestamp held in a Calendar; compute changes
 * nothing and returns false.
 */
package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class TimedEntry extends Timeslot {

	Calendar calendar = null;
	
	@Override
	public void setKey(String key) {
		if (calendar == null) calendar = Calendar.getInstance();
		calendar.setTimeInMillis(Long.parseLong(key));
	}


	@Override
	public boolean compute() {
		//nothing to do  here
		return false;
	}


	@Override
	public String getKey() {
		// Gives an empty key before setKey.
		if (calendar==null) {
			return "";
		}
		return Long.toString(calendar.getTimeInMillis());
	}
}
