/*
 * Wraps one EPG XML node and turns its child elements into display values: title, description,
 * genre as subtitle, a picture URL, start and end times as HH:mm, minutes to start or remaining,
 * and percent elapsed. setItem supplies the node. Most getters return "" when no node is set, but
 * getNodeValue and getChannelName read the node directly. Each time method parses the node's
 * yyyy-MM-dd'T'HH:mm:ss strings with a new SimpleDateFormat in the default time zone and compares
 * them with the current clock.
 */
package com.garlelin.epg;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.cybergarage.xml.Node;

/* 
 * Access class to retrieve channel information and broadcast details
 */

public class ChannelBroadcastItem {
	/**
	 * Names of child elements whose values are read from the node.
	 */
	public final static String TOKEN_ID = "ID";
	private final static String TOKEN_TITLE = "Title";
	private final static String TOKEN_DESCR = "DetailInfo";
	public final static String TOKEN_FAVORITE = "Favorite";
	public final static String TOKEN_DISPLAYCHANNELNAME = "Name";
	private final static String TOKEN_TIME_START = "StartTime";
	private final static String TOKEN_TIME_END = "EndTime";
	private final static String TOKEN_SUBTITLE =  "Genre";
	private final static String TOKEN_PICTURE =  "Media";
	
	protected static final String PATH_SMALL_IMAGES = "http://cdn.epg-images.example/broadcast_images/small";
	protected static final String PATH_LARGE_IMAGES = "http://cdn.epg-images.example/broadcast_images/large";
	
	protected Node nodeShowCurrent;											// stores the EPG entry of current channel
											
	protected int idChannel = -1;											// channel ID

	protected String strChannelName = "";									// actual channel name
	protected String strLanguage = "";										// channel language
	protected String strLanguageCode = "DE";								// language code (default is German)
	
	void setItem(Node node)
	{
		nodeShowCurrent = node;
	}

	public String getNodeValue(String token)
	{
		return nodeShowCurrent.getNodeValue(token);
	}
	
	public String getChannelName()
	{
		 // Caches the name on the first non-empty read, so a later setItem with a different node
		 // still returns the earlier name.
		 if (strChannelName.isEmpty())
			 strChannelName = nodeShowCurrent.getNodeValue(TOKEN_DISPLAYCHANNELNAME);
		 return strChannelName;
	}
	
	public String getTitle()
	{
		return nodeShowCurrent != null ? nodeShowCurrent.getNodeValue(TOKEN_TITLE) : "";
	}
	
	public String getDescription()
	{
		return nodeShowCurrent != null ? nodeShowCurrent.getNodeValue(TOKEN_DESCR) : "";
	}
	
	public String getShowTime()
	{
		return nodeShowCurrent != null ? formatTime(nodeShowCurrent.getNodeValue(TOKEN_TIME_START)) : "";
	}
	
	public String getShowEndTime()
	{
		return nodeShowCurrent != null ? formatTime(nodeShowCurrent.getNodeValue(TOKEN_TIME_END)) : "";
	}

	public String getSubtitle()
	{
		return nodeShowCurrent != null ? nodeShowCurrent.getNodeValue(TOKEN_SUBTITLE) : "";
	}
	
	public String getPicture()
	{
		String strLogo = "";
		
		if (nodeShowCurrent != null)
		{
			// Prefers the Media element's own value; if it is empty and the element exists, the
			// value of its URI child is used instead.
			Node nodeMedia = nodeShowCurrent.getNode(TOKEN_PICTURE);
			strLogo = nodeShowCurrent.getNodeValue(TOKEN_PICTURE);
			
			if (strLogo != null && strLogo.isEmpty() && nodeMedia != null)
				strLogo = nodeMedia.getNodeValue("URI");
			
			// A value without "http" is treated as relative and appended to the large-image base
			// path; for example, "/a.jpg" becomes that base followed by "/a.jpg".
			if (!strLogo.isEmpty() && !strLogo.contains("http"))
				strLogo = ChannelBroadcastItem.PATH_LARGE_IMAGES + strLogo;
		}		
		return strLogo;
	}
	
	public String getStartEndTime()
	{
		return nodeShowCurrent != null ? formatTime(nodeShowCurrent.getNodeValue(TOKEN_TIME_START)) + " - " +
										 formatTime(nodeShowCurrent.getNodeValue(TOKEN_TIME_END)) : "";
	}
	
	public String getTimeRemaining()
	{
		String strRemaining;
		
		if (nodeShowCurrent == null)
			strRemaining = "";
		else
		{
			String givenDateString = nodeShowCurrent.getNodeValue(TOKEN_TIME_END);
			// Starts as null, so a parse failure returns null, unlike the "" returned when no node
			// is set.
			strRemaining = null;
			
			SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try
			{
				Date dateEnd = sdfToDate.parse(givenDateString);
				Date dateNow = new Date (System.currentTimeMillis());
				
				long diff = dateEnd.getTime() - dateNow.getTime();
	
				// Integer division truncates toward zero: 150000 ms left gives "2", and once the
				// end has passed, -90000 ms gives "-1".
				String diffMinutes = Long.toString(diff/(60 * 1000));
				strRemaining = "noch " + diffMinutes + " Min.";				
			}
			catch (ParseException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return strRemaining;
	}

	public String getTimeToStart()
	{
		String strRemaining;
		
		if (nodeShowCurrent == null)
			strRemaining = "";
		else
		{
			String givenDateString = nodeShowCurrent.getNodeValue(TOKEN_TIME_START);
			strRemaining = null;
			
			SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try
			{
				Date dateStart = sdfToDate.parse(givenDateString);
				Date dateNow = new Date (System.currentTimeMillis());
				
				long diff = dateStart.getTime() - dateNow.getTime();
	
				String diffMinutes = Long.toString(diff/(60 * 1000));
				// Same truncation as the remaining time; a show that has already started yields a
				// negative count.
				strRemaining = "in " + diffMinutes + " Min.";				
			}
			catch (ParseException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return strRemaining;
	}
	
	public int getTimeElapsed()
	{
		int intProgress = 0;
		
		if (nodeShowCurrent == null)
			intProgress = 0;
		else
		{
			String startTime = nodeShowCurrent.getNodeValue(TOKEN_TIME_START);
			String endTime = nodeShowCurrent.getNodeValue(TOKEN_TIME_END);
			
			SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try
			{
				Date dateStart = sdfToDate.parse(startTime);
				Date dateEnd = sdfToDate.parse(endTime);

				Calendar calendar = Calendar.getInstance();
			    Date dateNow = new Date(calendar.getTimeInMillis());
				
				long showDuration = dateEnd.getTime() - dateStart.getTime();

				long timeElapsed = dateNow.getTime() - dateStart.getTime();
				
				// Example: start 20:00, end 21:30, now 20:45 gives 2700000 * 100 / 5400000 = 50.
				// The result is 0 before the start or for a non-positive duration, and it is not
				// capped after the end: at 22:15 it gives 150.
				long progress = timeElapsed > 0 && showDuration > 0 ? 100 * timeElapsed / showDuration : 0;
				intProgress = (int)progress; 
			}
			catch (ParseException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return intProgress;
	}
	
	/**
	 * Keeps only the hour and minute of a node timestamp, so a time part of 20:15:00 becomes
	 * "20:15"; if parsing fails, it returns "".
	 */
	@SuppressLint("SimpleDateFormat")
	protected String formatTime(String givenDate)
	{
		String formatedDate = "";

		SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		try
		{
			ParsePosition pp = new ParsePosition(0);
	        Date myDate = sdfToDate.parse(givenDate);

	        // The output format uses the device's default locale, while parsing uses the pattern
	        // alone.
	        SimpleDateFormat targetDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	        formatedDate = targetDateFormat.format(myDate);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}
		return formatedDate;
	}
}
