/*
 * Runs remote-control commands one at a time on an IntentService worker thread. Each Intent's
 * integer "ACTION" extra picks a step in onHandleIntent, and most steps act on the current device
 * held by the DeviceManager singleton. onStartCommand keeps the service sticky. onCreate starts a
 * handler poll that stops the service once the bind counter is zero and mLastUsedTime is more than
 * a minute old. Binding raises that counter, and each handled intent refreshes the timestamp, so
 * either one keeps the service alive.
 */
package com.garlelin.service;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service handles remote control signals asynchronously.
 */
public class GarlelinService extends IntentService
{
	
	public static final String TAG = "Garlelin Service";
	/**
	 * onHandleIntent reads the action extra with a default of 0, which matches none of these
	 * codes. It acts only on SENDCODE, ACTIVECHANNEL, DETECT_DEVICES, UPLOAD, SENDTEXT and
	 * CHANNELSWITCH; the other codes do nothing.
	 */
	public static final int ACTION_SENDCODE = 100;
	public static final int ACTION_SENDSCRIPT = 110;
	public static final int ACTION_CANCELSCRIPT = 120;
	public static final int ACTION_CANCELCODE = 130;
	public static final int ACTION_SENDBUTTON = 140;
	public static final int ACTION_ACTIVECHANNEL = 150;
	public static final int ACTION_DETECT_DEVICES = 160;
	static final public int ACTION_UPLOAD = 170;
	public static final int ACTION_SENDTEXT = 180;
	public static final int ACTION_CHANNELSWITCH = 190;
	public static final int ACTION_VALIDATE_CONNECTIONS = 200;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
	 * after destruction.
	 */
	private static GarlelinService _instance;

	/**
	 * onBind returns this one binder to every client, and its getService hands back the enclosing
	 * service.
	 */
	private final IBinder mBinder = new RCSendBinder();
	
	private Handler mHandler;

	/**
	 * Incremented in onBind and decremented in onUnbind; the idle poll stops the service only when
	 * this reads zero.
	 */
	private AtomicInteger mBindCounter;

	/**
	 * Wall-clock milliseconds of the last handled intent. It starts at 0, so before any intent the
	 * poll's idle test is already true.
	 */
	private long mLastUsedTime;

	/**
	 * "ACTION" holds one of the ACTION_* codes, and "TEXT" holds the string argument for
	 * ACTION_UPLOAD and ACTION_SENDTEXT.
	 */
	public static final String COMMAND_ACTION = "ACTION";
	public static final String EXTRA_TEXT = "TEXT";

	/**
	 * Class used for clients to bind to the service.
	 */
	public class RCSendBinder extends Binder 
	{
		/**
		 * Gets the service instance associated with this binder.
		 * @return The service instance.
		 */
		public Service getService () 
		{
			// The service comes back typed as Service, so a client must cast it to reach
			// GarlelinService methods.
			return GarlelinService.this;
		}
	}

	/**
	 * Constructor.
	 */
	public GarlelinService() 
	{
		// The system creates services through a public no-argument constructor; the name passed up
		// labels the worker thread.
		super("GarlelinService");
	}

	/**
	 * Constructor.
	 */
    public GarlelinService(String name) 
    {
        super(name);
    }
    
    /**
     * Gets an instance of this service, if any.
     * @return The service instance or null.
     */
    public static GarlelinService getInstance()
    {
    	return _instance;
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
	public IBinder onBind(
    					Intent intent) 
    {
    	mBindCounter.incrementAndGet();
    	return mBinder;
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(
    					Intent intent) 
    {
    	// The base method returns false, so no onRebind is requested when a client binds again.
    	mBindCounter.decrementAndGet();
    	return super.onUnbind(intent);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// A sticky restart delivers no intent
    	if (intent == null)
    		return START_STICKY;
    	
    	// The base method queues the intent for onHandleIntent, which runs it on the worker thread.
    	super.onStartCommand(intent, flags, startId);
    	return START_STICKY;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(
    						Intent intent) 
    {
    	// When this returns, the IntentService base calls stopSelf with the intent's start id. An
    	// unbound service can therefore end when its queue empties, apart from the idle poll.
    	if(intent != null)
    	{
        	mLastUsedTime = System.currentTimeMillis();
        	int action = intent.getIntExtra(GarlelinService.COMMAND_ACTION, 0);
        	if(action == ACTION_ACTIVECHANNEL)
        	{
        		readActiveChannel();
        	}
        	
    		// Intents are handled in order on one worker thread, so a slow upload delays every
    		// intent queued behind it.
    		switch(action)
    		{
    		case ACTION_ACTIVECHANNEL:
	    		readActiveChannel();
	    		break;
    		case ACTION_DETECT_DEVICES:
	    		detectDevices();
	    		break;
    		case ACTION_UPLOAD:
	    		uploadInfo(intent.getStringExtra(EXTRA_TEXT));
	    		break;
    		case ACTION_SENDTEXT:
    			sendText(intent.getStringExtra(EXTRA_TEXT));
    			break;
    		case ACTION_CHANNELSWITCH:
    			// A missing "DIRECTION_UP" extra defaults to true, which switches up.
    			switchChannel(intent.getBooleanExtra("DIRECTION_UP", true));
    			break;
    		default:
    			break;
    		}
    	
        	// This check is independent of the numeric action, so an intent with action "CHUP"
        	// that also carries ACTION_CHANNELSWITCH switches twice.
        	String name = intent.getAction();
        	if ((name != null) && (name.equals("CHUP")))
        	{
        		switchChannel(true);
        	}
    	
    		int keyCode = 0;
    		boolean repeat = false;
	        // ACTION_SENDCODE falls to the default branch above and is handled here; "ID" defaults
	        // to 0 and "REPEAT" to false.
	        if (action == ACTION_SENDCODE)
	        {
	        	keyCode = intent.getIntExtra("ID", 0);
	        	repeat = intent.getBooleanExtra("REPEAT", false);
	        	sendCode(keyCode, repeat);
	        }
    	}
    }
    
    /**
     * Check the current status and restart if disconnected.
     */
    private void validateConnections()
    {
    	// Reconnects only when no device is available but one is configured.
    	if (!DeviceManager.getInstance().isDeviceAvailable())
    	{
    		if (DeviceManager.getInstance().isDeviceConfigured())
    		{
    			DeviceManager.getInstance().initializeConnection();
    		}
    	}
    }
    
    /**
     * Sends a key code to the current device.
     * @param code The key code to be sent.
     * @param repeated Whether the key is repeated (unused).
     */
    private void sendCode(int code, boolean repeated)
    {
		DeviceManager.getInstance().getCurrentDevice().sendKey(code, GarlelinService.this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
		super.onCreate();
		
    	// Created here rather than at declaration. This works because onCreate always runs before
    	// onBind.
    	mBindCounter = new AtomicInteger(0);
    	
		_instance = this;
		
		// The handler binds to the main thread's looper, so the idle poll runs there and not on
		// the IntentService worker.
		mHandler = new Handler();
		
		// Stop the service once it is unbound and has been idle for a minute
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				// The first check comes 10 s after creation, then one every 60 s. For example, an
				// intent handled at 5 s shows 5000 ms idle at the 10 s check, so the poll reposts.
				// At 70 s it shows 65000 ms, which is over 60000, so the service stops if nothing
				// is bound.
				boolean idleBinds = (mBindCounter.get() == 0);
				boolean longDelay = (System.currentTimeMillis() - mLastUsedTime > 60000);
				if (idleBinds && longDelay)
					stopSelf();
				else
		    		mHandler.postDelayed(this, 60000);
			}
		}, 10000);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
	@Override
    public void onDestroy() 
	{
		super.onDestroy();
		// Removes the pending poll so it cannot run or repost after destruction.
		mHandler.removeCallbacksAndMessages(null);
		_instance = null;
    }
	
	private void detectDevices()
	{
	}

	private void readActiveChannel()
	{
	}
    
	/**
	 * @return A text description of the current device type.
	 */
	private String getDeviceDescription()
	{
		// If the WindowManager is null these metrics stay at zero, and the text reads "0 x 0" with
		// density 0.
		DisplayMetrics dm = new DisplayMetrics();
		TelephonyManager teleMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String countryISOCode = "";
		if (teleMgr != null)
			countryISOCode = teleMgr.getSimCountryIso();
		getApplication().getResources().getConfiguration().locale.getCountry(); 
		WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
			windowManager.getDefaultDisplay().getMetrics(dm);
       	String screenSize = Build.MANUFACTURER + " " + Build.MODEL + ", Android Version " + Build.VERSION.RELEASE + "\n";
       	screenSize += "Screen dimensions: " + dm.widthPixels + " x " + dm.heightPixels + "\n";
       	screenSize += "Density " + dm.density + "\n";
       	screenSize += "Country: " + countryISOCode + "\n";
       	screenSize += "ID: " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "\n";
       	return screenSize;
	}
	
	/**
	 * @return Description of the current device in JSON format.
	 */
	public String getDeviceDescriptionJSON()
	{
	    DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Only the getMetrics call depends on this check; the TelephonyManager lines below always
		// run, whatever the indentation suggests.
		if (windowManager != null)
			windowManager.getDefaultDisplay().getMetrics(dm);
			TelephonyManager teleMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String countryISOCode = "";
			if (teleMgr != null)
			countryISOCode = teleMgr.getSimCountryIso();
			String irAvailableStr = "No";
		// check the Atleast once, if IR is available
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored flag defaults to false, which reports "No" under "Compatible IR".
		boolean irAvailable = sharedPrefs.getBoolean("irAvailabilityChecked", false);
		if (irAvailable)
			irAvailableStr = "Yes";
		
		JSONObject jSONOBject = new JSONObject();
		try {
		    jSONOBject.put("MobileDevice", Build.MANUFACTURER + " " + Build.MODEL);
		    jSONOBject.put("AndroidVersion", Build.VERSION.RELEASE);
		    // Gives a value such as "1080x1920", with no spaces, unlike the text form.
		    jSONOBject.put("ScreenDimensions", new String(dm.widthPixels + "x" + dm.heightPixels));
		    jSONOBject.put("Density", new Float(dm.density));
		    jSONOBject.put("Compatible IR", irAvailableStr);
		    jSONOBject.put("Country", new String(getApplication().getResources().getConfiguration().locale.getCountry()));
		    jSONOBject.put("Language", new String(getApplication().getResources().getConfiguration().locale.getLanguage()));
		    jSONOBject.put("Country Mobile Network", countryISOCode);
	       	jSONOBject.put("MobileDeviceID", (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
	       	jSONOBject.put("MobileDeviceOS", new String(System.getProperty("os.name") + "/" + System.getProperty("os.version")));
	       	jSONOBject.put("interfaces", "");
		} catch (JSONException e) {
		    // A failing put leaves the keys added so far, and that partial object is still
		    // returned.
		    e.printStackTrace();
		}
		return (jSONOBject.toString());
	}
	private void uploadInfo(String info)
	{
		// Sends the text as one URL-encoded form field named "interfaces". The post runs
		// synchronously on the worker thread, and checked exceptions are caught rather than
		// rethrown.
		Uri uri = Uri.parse("http://api.remote-service.example/post/device/interfaces");
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
       	nvps.add(new BasicNameValuePair("interfaces", info));
		
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(uri.toString());
        
        try 
        {
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e1) 
		{
			e1.printStackTrace();
		}

			try 
            {
            	// The response and its status code are not read.
            	client.execute(post);
            }
            catch (ClientProtocolException e)
            {
                Log.e(TAG, "Error while sending an error report", e);
            }
            catch (SSLException e)
            {
                // SSLException is a subclass of IOException, so Java requires this handler to come
                // before the IOException one.
                Log.e(TAG, "Error while sending an error report", e);
            }
            catch (IOException e)
            {
                if (e instanceof SocketException && e.getMessage().contains("Permission denied"))
                {
                	// Give a hint on the logcat
                    Log.e(TAG, "You don't have internet permission", e);
                }
                else
                {

                    final int backoff_base = 2;
                    final int max_backoff = 5;
                    // The exponent is the smaller of 5 and 2, which is 2, so backoff = 1000 × 2² =
                    // 4000 ms.
                    int exponent = ( max_backoff < backoff_base ) ? max_backoff : backoff_base;
                    long backoff = 1000 * ( ( 1 << exponent ) );
                }
            }
			// Runs after the checked exceptions above are handled, so the connections are released
			// after both success and I/O failure.
			client.getConnectionManager().shutdown();
	}

	private void sendText(String text)
	{
		// A missing "TEXT" extra arrives here as null and is passed straight to the device.
		DeviceManager.getInstance().getCurrentDevice().sendText(text);
	}
    
    /**
     * Switch channel in the direction given.
     * @param bUp The direction to switch towards (true for up).
     */
    protected void switchChannel(
    		boolean bUp) 
    {
    	// Retrieve the device manager
    	DeviceManager deviceMgr = DeviceManager.getInstance();
    	
    	// Read the current station from the active device
    	String channelName = deviceMgr.getCurrentDevice().mCurrentProgramInfo.stationName;
    	// With no current station name, the first favourite is used; with no favourite channel
    	// none is found.
    	ChannelDisplay nextChannel = null;
    	if (channelName == null || channelName.isEmpty())
    	{
    		if (!ContentManager.getInstance().getChannelMap().getFavoriteChannelList().isEmpty())
    		{
    			// Favourites are held as names, so the name is looked up in the channel map. If
    			// that lookup returns null, the error broadcast below is sent.
    			channelName = ContentManager.getInstance().getChannelMap().getFavoriteChannelList().get(0);
    			nextChannel = ContentManager.getInstance().getChannelMap().get(channelName);
    		}
    	}
    	else 
        	if (!bUp)
        		nextChannel = ContentManager.getInstance().getChannelMap().getPreviousFavoriteChannel(channelName);
        	else
        		nextChannel = ContentManager.getInstance().getChannelMap().getNextFavoriteChannel(channelName);
    	// When no channel is found, an "error" extra is broadcast locally under the "garlelin"
    	// action.
    	if (nextChannel != null)
    		deviceMgr.getCurrentDevice().switchChannelTo(nextChannel, this);
    	else
    	{
	    	Intent localIntent = new Intent("garlelin").putExtra("error", "Channelinfo not found or incomplete");
	    	LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    	}
    }    		
}
