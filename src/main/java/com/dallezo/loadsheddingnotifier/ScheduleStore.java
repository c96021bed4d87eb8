/*
 * Turns a schedule Web page into lines of the form "stage,yyyy-MM-dd,start,end" appended to one
 * file per zone type, named "suburb_<type>". parseSchedule walks the page with an XmlPullParser:
 * an element whose class is "dayMonth" marks the next text as a date, and later texts holding a
 * dash become time slots for that date. appendEntry skips a slot if containsEntry finds the same
 * date and times already in the file, whatever its stage. backupSuburb moves the file aside to
 * "_tmp" so a fresh one is built, and restoreSuburb moves it back.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import com.dallezo.storage.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *	Handles parsing and storing of schedule information for areas.
 */
public class ScheduleStore {

	/**
	 * Parses a schedule and appends its entries to the area's schedule file.
	 * @param context
	 * @param html The Web page containing the schedule
	 * @param suburb
	 * @param stage
	 * @return true if one or more entries updated
	 */
	public static boolean parseSchedule(Context context, String html, Zone2 suburb, int stage) {
		
        InputStream is = new ByteArrayInputStream(html.getBytes());
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        int eventType = 0;
        boolean findingDate = false;
        String monthDay = "";
        
        boolean updatedSomething = false;

        try {
        	factory = XmlPullParserFactory.newInstance();
        	parser = factory.newPullParser();
        	parser.setInput(is, null);
        	
        	
        	eventType = parser.getEventType();
        	// Until the first dayMonth date is read, monthDay is still empty, so time slots found
        	// earlier are written with an empty date field.
        	while(eventType != XmlPullParser.END_DOCUMENT) {
        		switch(eventType){
        			
        			case XmlPullParser.START_TAG:
        				// An empty namespace is used to match a plain HTML class attribute;
        				// findingDate then claims the very next TEXT event as the date text.
        				String attr = parser.getAttributeValue("", "class");
        				if (attr != null && attr.equals("dayMonth")){
        					findingDate = true;
        				}
        				break;
        				
        			case XmlPullParser.END_TAG:
        				//we are not interested in end tags!
        				break;
        				
        			case XmlPullParser.TEXT:
        				
        				if (findingDate) {
        					//look for ["EEE, dd MMM"]??
        					String dateEntry = parser.getText().trim();
        					//try to interpret the date
        					try {
        						// The page gives no year, so the current year is appended before
        						// parsing. Its day and month names are English, whatever the device's language.
        						dateEntry += " " + Calendar.getInstance().get(Calendar.YEAR);
        						// A text that does not parse, such as whitespace between tags,
        						// ends in an IllegalArgumentException that the catches below do
        						// not handle. It leaves parseSchedule once the finally block has
        						// closed the stream.
        						Date date = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH).parse(dateEntry);
        						//did we pass it already?
        						Calendar schedDate = Calendar.getInstance();
        						schedDate.setTime(date);
        						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        						// Formatting and re-parsing with a date-only pattern cuts today
        						// back to midnight, so a schedule for today does not count as
        						// past.
        						Date today = fmt.parse(fmt.format(new Date()));
        						// The page gives no year, so a day already past is taken to be
        						// next year. For example, a January date read in December parses
        						// into this year, falls before today and is moved one year ahead.
        						if (date.before(today)) {
        							Calendar now = Calendar.getInstance();
        							now.setTime(today);
									schedDate.add(Calendar.YEAR, 1);
        						}
        						monthDay = fmt.format(schedDate.getTime());
        					} catch (ParseException e) {
        						//just bugger off altogether
        						throw new IllegalArgumentException();
        					}
        					findingDate = false;
        				}
        				else {
        					//we have another data point to add!
        					String timeEntry = parser.getText().trim();
        					// A lone "-" marks no slot. Otherwise the text is split at its first
        					// dash, so "10:00 - 12:30" gives start "10:00" and end "12:30".
        					if (timeEntry.contains("-") && !timeEntry.equals("-")) {
        						String startTime = timeEntry.substring(0, timeEntry.indexOf('-')).trim();
        						String endTime = timeEntry.substring(timeEntry.indexOf('-') + 1).trim();
        						if (appendEntry(context, suburb.getType(), stage, monthDay, startTime, endTime)) {
        							updatedSomething = true;
        						}
        					}
        				}
        				break;
        		}
        	
        		eventType = parser.next();
        	}

        	
        } catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return updatedSomething;
	}
	
	/**
	 * Returns true only when a new line was written; a duplicate or an I/O failure gives false.
	 */
	private static boolean appendEntry(Context context, int type, int stage, 
									String date, String start, String end) {
		File suburbFile = FileUtils.getFilesFile(context, "suburb_" 
												+ Integer.toString(type));
		FileOutputStream fos = null;
		try {
			String entry = Integer.toString(stage) + "," + date + "," 
								+ start + "," + end + "\n";
			//before writing, check if this line is already there
			if (!containsEntry(suburbFile, entry)) {
				// Append mode keeps the lines already stored for this zone type.
				fos = new FileOutputStream(suburbFile, true);
				fos.write(entry.getBytes());
			} else return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	private static boolean containsEntry(File suburbFile, String entry) {
		// The key keeps the leading comma and the trailing newline but drops the stage. So stage 2
		// and stage 4 slots with the same date and times count as the same entry.
		String dateTime = entry.substring(entry.indexOf(','));
		BufferedReader reader = null;
		InputStreamReader isr = null; 
		FileInputStream fileStream = null;
		try {
            fileStream =  new FileInputStream(suburbFile);
            isr = new InputStreamReader(fileStream);
            reader = new BufferedReader(isr);
            String currentLine = "";
			while ((currentLine = reader.readLine()) != null) {
				int timeStart = currentLine.indexOf(',');
				if (timeStart == -1) continue;
				// readLine strips the newline, so it is added back to match the key's form.
				currentLine = currentLine.substring(timeStart) + "\n";
				if (currentLine.equals(dateTime)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close
			try {
				if (reader!=null){
					reader.close();
				}
				if (isr!=null){
					isr.close();
				}
				if (fileStream!=null){
					fileStream.close();
				}
	        } catch( IOException e ){
	            e.printStackTrace();
	        }
		}
		return false;
	}




	public static void backupSuburb(Context context, Zone2 suburb) {
		
		File suburbFile = FileUtils.getFilesFile(context, "suburb_" 
				+ Integer.toString(suburb.getType()));
		File backupFile = FileUtils.getFilesFile(context, "suburb_" 
				+ Integer.toString(suburb.getType()) + "_tmp");
		
		// Any older backup is removed first, and the rename leaves no live file, so later appends
		// start a new one.
		backupFile.delete();
		suburbFile.renameTo(backupFile);
	}
	
	public static void restoreSuburb(Context context, Zone2 suburb) {
		
		File suburbFile = FileUtils.getFilesFile(context, "suburb_" 
				+ Integer.toString(suburb.getType()) + "_tmp");
		File backupFile = FileUtils.getFilesFile(context, "suburb_" 
				+ Integer.toString(suburb.getType()));
		
		// The live file built since the backup is thrown away before the backup takes its name
		// again.
		backupFile.delete();
		suburbFile.renameTo(backupFile);
		
	}
}
