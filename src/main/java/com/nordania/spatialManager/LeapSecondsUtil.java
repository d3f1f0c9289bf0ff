package com.nordania.spatialManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Java utility for automatically fetching and parsing list of leap seconds between
 * unix time and gps time from the IETF.
 */
public class LeapSecondsUtil {
    /**
     * Url to fetch leap second list from
     */
    private static String IETF_LEAP_SECONDS_URL =  "https://www.ietf.org/timezones/data/leap-seconds.list";
    
    /**
     * Time in seconds to subract from ntp time to convert to unix time
     */
    private static long NTP_TO_UNIX_DIFFERENCE = 2208988800L;
    
    /**
     * Time in seconds gps time started (UNIX time)
     */
    private static long GPS_START_TIME = 315964800;
    
    /**
     * Leap second table converted to unix time
     * To get the table externally for more advanced use call getUnixTimeStamps()
     */
    private long[] unixTimestamps = new long[] {
    	362793600,
    	394329600,
    	425865600,
    	489024000,
    	567993600,
    	631152000,
    	662688000,
    	709948800,
    	741484800,
    	773020800,
    	820454400,
    	867715200,
    	915148800,
    	1136073600,
    	1230768000,
    	1341100800,
    	1435708800,
    	1483228800
    };
    
    /**
     * Timestamp for when the next update should be performed in the class
     */
    private long nextUpdateTimeStamp = 1498171063000L;
    
    /**
     * Test cases and example usage
     */
    public static void main(String [] args) {
    	example();
    }
    
    private static void example() {
    	/*
    	 * Constructor of the leap second utility.
    	 * The leap second table is updated if the next update time has passed.
    	 */
    	LeapSecondsUtil leapSecondsUtil = new LeapSecondsUtil();
    	
    	/*
    	 * The table of leap seconds can be externally read using
    	 * getUnixTimeStamps()
    	 */
    	System.out.println("Outputing unix timestamp table");
    	long[] timestamps = leapSecondsUtil.getUnixTimeStamps();
    	for (int i = 0; i < timestamps.length; i++) {
    		System.out.println(timestamps[i] + " = " + (i+1) + " leap seconds");
    	}
    	System.out.println();
    	
    	/*
    	 * getLeapSeconds(long unixTime) returns the number of leap seconds
    	 * between the given utc and gps time.
    	 */
    	System.out.println("Running test cases..");
    	System.out.println("315532800: " + leapSecondsUtil.getLeapSeconds(315532800L) + " should be 0");
    	System.out.println("362793599: " + leapSecondsUtil.getLeapSeconds(362793599L) + " should be 0");
    	System.out.println("362793600: " + leapSecondsUtil.getLeapSeconds(362793600L) + " should be 1");
    	System.out.println("1457399891: " + leapSecondsUtil.getLeapSeconds(1457399891L) + " should be 17");
    }
    
    /**
     * Creates an instance of the leap second utility
     */
    public LeapSecondsUtil() {
    	// Only fetches over the network when the built-in table is older than nextUpdateTimeStamp;
    	// otherwise the table above is used as is.
    	if (nextUpdateTimeStamp < System.currentTimeMillis()) {
    		initialise();
    	}
    }
    
    /**
     * Initiate the class by fetching new leap second list from the IETF
     * 
     * @return		true if successfully initiated and false if error occured
     */
    private boolean initialise() {
    	// On any failure the existing table and update time are kept, so the next call retries the
    	// fetch.
    	try {
			ArrayList<Long> timestampList = new ArrayList<Long>();
			
			URL url = new URL(IETF_LEAP_SECONDS_URL);
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestMethod("GET");
			
			BufferedReader in = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Skip comment lines
				if (line.startsWith("#")) continue;
				
				// Read timestamp from text file and convert from ntp to unix time by subracting
				// the appropriate difference
				Scanner scanner = new Scanner(line);
				// The first field of each data line is an NTP-era timestamp; for example
				// 2272060800 - 2208988800 = 63072000.
				long timestamp = scanner.nextLong() - NTP_TO_UNIX_DIFFERENCE;
				// Leap seconds at or before the GPS epoch are dropped, so the count starts at 0
				// for GPS time.
				if (timestamp > GPS_START_TIME)
					timestampList.add(timestamp);
				scanner.close();
			}
			
			in.close();
			
			// Copy unix timestamps into an array
			unixTimestamps = new long[timestampList.size()];
			for (int i = 0; i < timestampList.size(); i++) {
				unixTimestamps[i] = timestampList.get(i);
			}
			
			// Calculate when next update can be called
			nextUpdateTimeStamp = System.currentTimeMillis() + 7948800000L;
			
			System.out.println("Update completed");
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return false;
    }
    
    /**
     * Return number of leap seconds required to convert from the given utc time to gps time.
     * 
     * @param unixTime    UTC Unix timestamp in seconds
     * @return            Number of leap seconds between UTC time and GPS time.
     */
    public int getLeapSeconds(long unixTime) {
    	int leapSeconds = -1;
    	
    	if (nextUpdateTimeStamp < System.currentTimeMillis()) {
    		initialise();
    	}
    	
    	// count entries in unix time table that are not later than the given utc timestamp
    	leapSeconds = 0;
    	// Relies on the table being in ascending order: counting stops at the first entry later
    	// than unixTime. A time exactly at an entry counts it, so 362793600 gives 1.
    	for (int i = 0; i < unixTimestamps.length && unixTime >= unixTimestamps[i]; i++) {
    		leapSeconds++;
    	}
    	
    	return leapSeconds;
    }
    
    /**
     * The leap second time table in unix time.
     * @return    Leap second time table in unix time stamps.
     */
    public long[] getUnixTimeStamps() {
    	if (nextUpdateTimeStamp < System.currentTimeMillis()) {
    		initialise();
    	}
    	
    	// Returns the internal array itself, so changes made by a caller alter later results.
    	return unixTimestamps;
    }
}
