package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class SpacedFiveEntry extends Timeslot {
	
	int stage;
	int offsetMinutes;
	
	@Override
	public void setKey(String key) {
		//strip the stage and keep the interval
		int divider = key.indexOf(",");
		// The key is "stage,offsetMinutes", so "2,120" gives stage 2 and 120 minutes. A key with
		// no comma throws StringIndexOutOfBoundsException.
		stage = NumberParser.parse(key.substring(0, divider), 1);
		offsetMinutes = NumberParser.parse(key.substring(divider + 1), 0);
	}
	

	@Override
	public boolean compute() {
		//shift the start forward 30 days
		start.add(Calendar.DAY_OF_YEAR, 30);
		//now set the end time accordingly
		end = (Calendar)start.clone();
		end.add(Calendar.MINUTE, offsetMinutes);
		return true;
	}


	@Override
	public String getKey(){
        return Integer.toString(stage) + "," + Integer.toString(offsetMinutes);
	}

	/**
	 * Same as compute, but the shift is 5 days instead of 30.
	 */
	public void computeNextCycle() {
    	start.add(Calendar.DAY_OF_YEAR, 5);
    	end = (Calendar)start.clone();
    	end.add(Calendar.MINUTE, offsetMinutes);		
	}

}
