/*
 * A service that reacts to start commands by polling the TV device held by DeviceManager and
 * posting what it reads to a remote endpoint. onStartCommand dispatches on the integer ACTION
 * extra, most often to updateCurrentChannel, which starts a background UploadCurrentChannelThread
 * that runs getAndUploadCurrentChannel. That method reads the current channel name, sends an
 * analytics event when the name changes, uploads the full channel list once, and then uploads
 * detailed EPG XML a bounded number of times, all through the static postString. Progress is kept
 * in instance fields, while onReceive and uploadChannelList share the static counter.
 */
package com.garlelin.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.epg.ChannelDisplay;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class DeviceControlService extends IntentService {
	/**
	 * Key of the int extra read by onStartCommand; an intent without it yields 0, which takes the
	 * default branch.
	 */
	public static final String COMMAND_ACTION = "ACTION"; 
	/**
	 * Action codes run from 100 to 180; onStartCommand names only four of them, and every other
	 * code, including 0, falls into its default branch.
	 */
	public static final int ACTION_SENDCODE = 100;
	public static final int ACTION_SENDSCRIPT = 110;
	public static final int ACTION_CANCELSCRIPT = 120;
	public static final int ACTION_CANCELCODE = 130;
	public static final int ACTION_SENDBUTTON = 140;
	public static final int ACTION_ACTIVECHANNEL = 150;
	public static final int ACTION_DETECT_DEVICES = 160;
	public static final int ACTION_UPLOAD = 170;
	public static final int ACTION_SENDTEXT = 180;
	public static final String EXTRA_TEXT = "TEXT";
	/**
	 * Static, so it is shared by every instance and incremented by both onReceive and
	 * uploadChannelList.
	 */
	protected static int counter = 0;
	protected static int total = 0;
	protected AlarmManager mAlarm = null;
	PendingIntent pintent = null;
    protected UIUpdater mUIUpdater = null;
	protected UploadCurrentChannelThread mUploadCurrentChannelThread = null;
	/**
	 * Serialized current-channel XML last handled, used to skip EPG work when the device reports
	 * the same channel again.
	 */
	protected  String lastUploadedChannelXML = "";
	/**
	 * Channel name last sent as an analytics event; getAndUploadCurrentChannel compares against it
	 * to detect a change and to gate the EPG upload.
	 */
	protected  String lastUploadedChannelName = "";
	/**
	 * Counts handled current-channel XML changes; the check uploadCounter<=10 allows it to pass at
	 * values 0 through 10, so at most 11 EPG attempts.
	 */
	protected int uploadCounter = 0;
	/**
	 * Stays true until the decorated full channel list has been posted, so the list goes out once
	 * per service instance.
	 */
	protected boolean uploadTotelChannelList = true;
	
	public DeviceControlService() {
		super("DeviceControlService");
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int action = intent.getIntExtra(COMMAND_ACTION, 0);
			switch (action) {
			case ACTION_SENDTEXT:
	    		sendText(intent.getStringExtra(EXTRA_TEXT));
				break;	
			case ACTION_ACTIVECHANNEL:
				updateCurrentChannel();
				break;	
			// These two actions do nothing in the switch but still reach the broadcast below.
			case ACTION_DETECT_DEVICES:
				break;
			case ACTION_UPLOAD:
				break;
			default:
				updateCurrentChannel();
			}
			
		}
		else {
			// A sticky service that is recreated by the system is started with a null intent,
			// which is treated like a channel update.
			updateCurrentChannel();
		}
		
			
		// Because super.onStartCommand is not called, the intent is not queued to the
		// IntentService worker; onHandleIntent runs here on the calling thread.
		onHandleIntent(intent);
		return START_STICKY;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
 		// Tells local receivers in the app, listening for the "garlelin" action, to refresh with
 		// command "update".
 		Intent localIntent = new Intent("garlelin");
 		localIntent.putExtra("command", "update");
 		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
	 
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Stops the repeating UIUpdater and cancels the alarm registered with pintent.
	 */
	public void onStop() {
        mUIUpdater.stopUpdates();
        mAlarm.cancel(pintent);
   
	}
	/**
	 * Broadcasts the same local "update" command as onHandleIntent, then counts calls to decide
	 * when to upload the channel list.
	 */
	public void onReceive(Context context, Intent intent) {

		// update current channel
		Intent localIntent =
                new Intent("garlelin");
		localIntent.putExtra("command", "update");
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
		
		// upload the channel list every fifth call
		counter++;
		// The counter runs 1, 2, 3, 4, 5; on the fifth call it is reset to 0 before
		// uploadChannelList runs.
		if (counter == 5) {
			counter = 0;
			uploadChannelList();
		}
	}
	protected void uploadChannelDetailEPG(ChannelDisplay channel){
		InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
		if (iTV!=null){
			if (iTV.isBiDirectional()==false){
			}
		}
		
	}
	/**
	 * Works only for bidirectional devices and proceeds only when the shared counter, after its
	 * own increment, reaches 2; the list is then sent through UploadInfo.
	 */
	protected void uploadChannelList(){
		InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
		if (iTV!=null){
			if (iTV.isBiDirectional()==true){
				// upload channel list
				counter++;
		        if (counter >= 2) {
		          	counter = 0;
		          	Node tempnode;
		        	try {
		        		//get the channel list
		    			tempnode = ((SamsungInteractiveTV)iTV).GetChannelList();
		        		// Serializes the channel list node and prepends an XML declaration so the
		        		// posted text is a complete document.
		        		String xml_data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+tempnode.toString( "UTF-8", true);
		        		// upload channel list
		        		new DeviceControlService.UploadInfo().execute(xml_data); 
		        	} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		        }
			}
		}	
	}
	
	/**
	 * If no device is available but one is configured, the connection is initialized and the
	 * method goes on; with nothing configured it returns at once.
	 */
	protected void updateCurrentChannel(){
		// check if device specified - if not do nothing
		if (DeviceManager.getInstance().isDeviceAvailable()!=true){
			if (DeviceManager.getInstance().isDeviceConfigured()==true){
				  DeviceManager.getInstance().initializeConnection();
			}
			else
				return;
		}
		
		InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
		if (iTV!=null){
			if (iTV.isBiDirectional()==true){
				// if channel thread isn't running create a new one and run it 
				if ((mUploadCurrentChannelThread==null) || ((mUploadCurrentChannelThread!=null) && (mUploadCurrentChannelThread.isAlive()==false) || (mUploadCurrentChannelThread!=null) && (mUploadCurrentChannelThread.getTaskFinished()==true))){
					mUploadCurrentChannelThread = new UploadCurrentChannelThread();
					// Priority 3 is below Thread.NORM_PRIORITY (5), so the upload yields to normal
					// work.
					mUploadCurrentChannelThread.setPriority(3);
					mUploadCurrentChannelThread.start();
				}
			}
		}
	}
	/**
	 * Returns the device's current channel name, the external source name when that is null or
	 * empty, or "" when there is no device.
	 */
	protected String getAndUploadCurrentChannel(){
		Node channel;
		InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
		String currentChannelName = "";
		if (iTV!=null){
			try {
				// get current channel name
				currentChannelName = iTV.getCurrentChannelName();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			try {
				if ((currentChannelName==null) || (currentChannelName.isEmpty()==true))
					currentChannelName = iTV.getCurrentExternalSource();
			} catch (Exception e) {
				e.printStackTrace();
			} 
	        
			// The analytics event uses category "channel", the locale's country as action and the
			// channel name as label, and fires only when the name differs from the last one sent.
			if ((currentChannelName!=null) && (currentChannelName.isEmpty()==false) && (!currentChannelName.equals(lastUploadedChannelName))){
	    		Resources r = this.getResources();
	    		Configuration con = r.getConfiguration();
	    		Locale loc = con.locale;
	    		String country = loc.getCountry();
			    Tracker tracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
				tracker.send(MapBuilder
				      .createEvent("channel", country, currentChannelName, null)
				      .build()
				);
				lastUploadedChannelName = currentChannelName;
			}
			
			// Posts the device description JSON with bBroadcast false, then the channel list; the
			// flag is cleared only after the list post, so an exception or an empty list means a
			// retry on the next run.
			if (uploadTotelChannelList==true){
    			try {
    				String deviceInfo = DeviceManager.getInstance().getDeviceDescriptionJSON();
    				postString(deviceInfo,false);
    				
					channel = iTV.GetChannelList();
	    			if ((channel!= null) && (channel.toString().isEmpty()==false)){
	    				// upload channel list together with the phone's locale settings
	    				
	    				
	    				//get the phone's current locale
	    				String locCountry = getApplication().getResources().getConfiguration().locale.getCountry();
	    				//get the device's language
	    				String locLanguage = getApplication().getResources().getConfiguration().locale.getLanguage();
	    				//get the phone's current timezone
	    				String tzTimezone = TimeZone.getDefault().getID();
	    				//tzTimezoneCode
	    		    	String timezoneCode = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
	    		    	//timeOffset
	    		    	int offset = TimeZone.getDefault().getRawOffset() / 60000;
	    		    	String timeOffset = Integer.toString(offset);
	    		        //Daylight Saving Time
	    		        boolean DSTboolean = TimeZone.getDefault().useDaylightTime();
	    		        String DST;
	    		        // useDaylightTime tells whether the zone observes daylight saving at all,
	    		        // not whether it is in effect now.
	    		        if(DSTboolean == true){
	    		        		DST = "True";
	    		        	} else {
	    		        		DST = "False";
	    		        		}
	    		        //countryMNOISO
	    		    	TelephonyManager teleMgr = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	    		    	String countryMNOISO = "";
	    		    	if (teleMgr != null) {
	    		    	countryMNOISO = teleMgr.getNetworkCountryIso();
	    		    	}
	    		    	
	    				// set phone location
	    				channel.addAttribute("country", locCountry); // country
	    				channel.addAttribute("language", locLanguage); // "language"
	    				channel.addAttribute("timezone", tzTimezone); // "timezone"
	    				channel.addAttribute("timezoneCode", timezoneCode); // "timezoneCode"
	    				channel.addAttribute("countryMNOISO", countryMNOISO); // "countryMNOISO"
	    				channel.addAttribute("DST", DST); // daylight savings
	    				channel.addAttribute("timeoffset", timeOffset); // in minutes
	    				// postString catches its own network errors and always returns 1L, so the
	    				// flag below is cleared even when the server was not reached.
	    				postString(channel.toString(), true);
	    				uploadTotelChannelList = false;
	    			}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
			// Runs in the same call right after a successful list upload, not only on later runs.
			if (uploadTotelChannelList==false){
				
				if (uploadCounter<=10){
					// lastUploadedChannelName was set above for any non-empty name, so this holds
					// whenever a name was read in this call.
					if ((currentChannelName!=null) && (currentChannelName.isEmpty()==false) && (currentChannelName.equals(lastUploadedChannelName))){
				        	// upload detailed epg
				    		try {
				    			channel = iTV.GetCurrentMainTVChannel();
				    			if ((channel!= null) && (channel.toString().isEmpty()==false)){
				    				if (channel.toString().contentEquals(lastUploadedChannelXML)==false){
				    					// upload current channel xml
			    						lastUploadedChannelXML = channel.toString();
				    					// Tries the second argument as 2, then 3, then 1, keeping
				    					// the first non-null result.
				    					Node epg = iTV.GetDetailedChannelEPG(lastUploadedChannelXML,2);
				    					if (epg==null)
				    						epg = iTV.GetDetailedChannelEPG(lastUploadedChannelXML,3);
				    					if  (epg==null)
				    						epg = iTV.GetDetailedChannelEPG(lastUploadedChannelXML,1);
				    				    					
				    					if ((epg!= null) && (epg.toString().isEmpty()==false)){
				    						// upload channel detail epg data
				    						
				    		    			//get the phone's current locale
				    		    			String locCountry = getApplication().getResources().getConfiguration().locale.getCountry();
				    		    			//get the device's language
				    		    			String locLanguage = getApplication().getResources().getConfiguration().locale.getLanguage();
				    		    			//get the phone's current timezone
				    		    			String tzTimezone = TimeZone.getDefault().getID();
				    		    			//tzTimezoneCode
				    		    	    	String timezoneCode = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US);
				    		    	    	//timeOffset
				    		    	    	int offset = TimeZone.getDefault().getRawOffset() / 60000;
				    		    	    	String timeOffset = Integer.toString(offset);
				    		    	        //Daylight Saving Time
				    		    	        boolean DSTboolean = TimeZone.getDefault().useDaylightTime();
				    		    	        String DST;
				    		    	        if(DSTboolean == true){
				    		    	        		DST = "True";
				    		    	        	} else {
				    		    	        		DST = "False";
				    		    	        		}
				    		    	        //countryMNOISO
				    		    	    	TelephonyManager teleMgr = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
				    		    	    	String countryMNOISO = "";
				    		    	    	if (teleMgr != null) {
				    		    	    	countryMNOISO = teleMgr.getNetworkCountryIso();
				    		    	    	}
				    		    	    	
				    		    			// set phone location
				    		    			epg.addAttribute("country", locCountry); // country
				    		    			epg.addAttribute("language", locLanguage); // "language"
				    		    			epg.addAttribute("timezone", tzTimezone); // "timezone"
				    		    			epg.addAttribute("timezoneCode", timezoneCode); // "timezoneCode"
				    		    			epg.addAttribute("countryMNOISO", countryMNOISO); // "countryMNOISO"
				    		    			epg.addAttribute("DST", DST); // daylight savings
				    		    			epg.addAttribute("timeoffset", timeOffset); // in minutes
		
				    						
				    						postString(epg.toString(), true);
				    					}
			    						// Incremented for every changed channel XML even when no
			    						// EPG was found, so the cap counts attempts rather than
			    						// uploads.
			    						uploadCounter++;
				    				}
				    			}
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
					}
				}
			}

		}
		return currentChannelName;
	}	
	
	/**
	 * Runs getAndUploadCurrentChannel once and then records completion so updateCurrentChannel can
	 * start a replacement.
	 */
	private class UploadCurrentChannelThread extends Thread {
		  private boolean _cancelRequest = false;
		  private boolean _finishedTask = false;
		  public void requestCancel() 
		  { 
		    _cancelRequest = true; 
		  }
		  public boolean getTaskFinished() 
		  { 
		    return _finishedTask; 
		  }
		  public void run() {
		    getAndUploadCurrentChannel();
		    // Set only after the call returns; if it throws, the flag stays false, but the dead
		    // thread fails isAlive and is still replaced.
		    _finishedTask = true;
		  }
	}
	
    /**
     * Runs a given Runnable at once and then again every interval on the Handler's thread, until
     * stopUpdates removes the pending callback.
     */
    public class UIUpdater {
        // Handler bound to the creating thread's Looper, used to reschedule the status checker.
        private Handler mHandler = new Handler();
        private Runnable mStatusChecker;
        private int UPDATE_INTERVAL = 60000; // Default - every 60 seconds


        /**
         * The Handler field is created with the object, so a UIUpdater must be built on a thread
         * that has a Looper, or new Handler() throws.
         */
        public UIUpdater(Runnable uiUpdater) {
            // Wrap the given runnable so that it reschedules itself
            mStatusChecker = new Runnable() {
                @Override 
                public void run() {
                    // Kick off the provided runnable to update the UI
                    uiUpdater.run();

                    // Re-run this again in the set interval
                    mHandler.postDelayed(this, UPDATE_INTERVAL);
                }
            };
        }
        /**
         * The interval is in milliseconds, as passed to postDelayed.
         */
        public UIUpdater(Runnable uiUpdater, int interval) {
            this(uiUpdater);
            // Update the default update interval
            UPDATE_INTERVAL = interval;
        }

        /** 
         * Starts the periodical update routine.
         */
        public void startUpdates() {
            // The first run happens on the caller's thread, and each run then schedules the next
            // one.
            mStatusChecker.run(); 
        }

        /**
         * Stops the periodical update routine from running.
         */
        public void stopUpdates() {
            mHandler.removeCallbacks(mStatusChecker);
        }
    }

	/**
	 * Posts its first argument to the broadcast endpoint in the background; the result is ignored.
	 */
	public static class UploadInfo extends AsyncTask<String, Void, Long> {
		final String TAG = "TRemote";

		@Override
		protected Long doInBackground(String... args) {
			return postString(args[0],true);
		}
		@Override
		protected void onPostExecute(Long result) {

		}
	}
	/**
	 * bBroadcast true sends the string under form key "report" to the broadcast endpoint, and
	 * false sends it under "interfaces" to the device endpoint; the body is UTF-8 form-encoded,
	 * the response is never read, and 1L is returned on every path.
	 */
	public static long postString(String str, boolean bBroadcast) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String targetURL = "https://api.remote-service.example/post/broadcasts";
		String key = "report";
		if (bBroadcast==false){
			targetURL = "https://api.remote-service.example/post/device/interfaces";
			key = "interfaces";
		}
		  
		  Uri server = Uri.parse(targetURL); 
		
		params.add(new BasicNameValuePair(key, str));

		// Timeout connection settings
		HttpParams httpParameters = new BasicHttpParams();

		// Only the socket read timeout of 10 seconds is set; the connect timeout keeps the client
		// default.
		final int socket_timeout = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);

		long delay;
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(server.toString());
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			Log.e("TRemote", "Error while sending an error report", e);
		} catch (SSLException e) {
			Log.e("TRemote", "Error while sending an error report",
					e);
		} catch (IOException e) {
			// A SocketException whose message contains "Permission denied" is logged as a missing
			// internet permission.
			if ((e instanceof SocketException)
					&& e.getMessage().contains("Permission denied")) {
				Log.e("TRemote",
						"You don't have internet permission", e);
			} else {
				// power starts at 5 and is capped at 2, so delay becomes 1 << 2 = 4, times 1000
				// gives 4000 ms.
				final int maxDelayExponent = 2;
				int power = 5;
				if (power > maxDelayExponent)
					power = maxDelayExponent;

				delay = 0x1 << power;
				delay *= 1000;
			}
		}
		// A new client is built for each call, so its connection manager is shut down here on
		// every path.
		httpClient.getConnectionManager().shutdown();
		return 1L;
	}
	/**
	 * Parses the XML at the given URL with the UPnP parser and returns the root node, or null
	 * after a ParserException.
	 */
	public class LoadData extends AsyncTask<URL, String, Node> { 
	    @Override
	    protected Node doInBackground(URL... dev) { 
	    	Node rootnode = null;
			Parser parser = UPnP.getXMLParser();
			try {
				rootnode = parser.parse(dev[0]);
			} catch (ParserException e) {
				e.printStackTrace();
			}
			
	        return rootnode; 
	    } 
	    @Override
	    protected void onPostExecute(Node node) { 
	    } 
	}
	/**
	 * Fetches the detailed EPG for the given channel from the current device; any exception leaves
	 * the result null.
	 */
	public class LoadChannelData extends AsyncTask<ChannelDisplay, String, Node> { 
	    @Override
		protected Node doInBackground(ChannelDisplay... channel) { 
			InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
	    	Node rootnode = null;
			try {
				rootnode = iTV.GetDetailedChannelEPG(channel[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        return rootnode; 
	    } 
	    @Override
	    protected void onPostExecute(Node node) { 
	    } 
	}
	/**
	 * Runs getAndUploadCurrentChannel off the main thread and returns the channel name it read.
	 */
	public class CheckCurrentChannel extends AsyncTask<String, String, String> { 
	    @Override
	    protected String doInBackground(String... channel) { 
	    	String currentChannelName = getAndUploadCurrentChannel();
	        
	        return currentChannelName; 
	    } 
	    protected void onPostExecute(Node node) { 
	    } 
	}
	
	/**
	 * Forwards the text to the current device, so a current device must exist when ACTION_SENDTEXT
	 * arrives.
	 */
	private void sendText(String text){
        DeviceManager.getInstance().getCurrentDevice().sendText(text);
	}
}
