/*
 * DeviceManager keeps one process-wide instance, set by the constructor and by setContext, that
 * turns saved preferences into an InteractiveTV and finds devices on the network through the inner
 * UPnP control point DZInteractiveControlService. Discovery runs as a search, then responses
 * handled in deviceSearchResponseReceived, then device details written to the default
 * SharedPreferences, which connectTV reads back to build, load and initialise the TV object. The
 * same control point browses DLNA media servers, keeping a stack of container ids and the items of
 * the current level, and searchDlnaContentItems runs that browse off the UI thread. Progress and
 * results reach views as local broadcasts with action "garlelin" and extras such as "command",
 * "message" and "connection", plus toasts. A context must be set before most calls, because
 * preferences, broadcasts and toasts all depend on it.
 */
package com.garlelin.devices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.garlelin.database.DB2;
import com.garlelin.datasources.DlnaContentItem;
import com.garlelin.remote.IRKeyCodeSenderFactory;
import com.garlelin.remote.PhilipsKeyCodeSenderFactory;
import com.garlelin.remote.Sender;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.ParserException;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceManager {
	public static final String PREFS_SERVER_HOST_KEY = "serverHost";
	public static final String PREFS_SERVER_PORT_KEY = "serverPort";
	/**
	 * This default text doubles as a sentinel: isDeviceConfigured treats a stored host equal to it
	 * as not configured, just like an empty host.
	 */
	public static final String PREFS_SERVER_HOST_DEFAULT = "Please change the IP address in settings";
	public static final String PREFS_SERVER_PORT_DEFAULT = "2345";
	public static final int PREFS_VIBRATE_DEFAULT = 50;
	public static final String PREFS_VIBRATE_KEY = "vibrationDuration";
	

	public enum CommType { COMM_IP, COMM_IR };   
	
    public static final String PREFS_SENDER_FACTORY_KEY       = "keyCodeSenderFactory";
    /**
     * The factory preferences hold fully qualified names from getCanonicalName, so moving or
     * renaming those classes changes the expected values, and settings saved earlier no longer
     * match.
     */
    public static final String PREFS_SENDER_FACTORY_PHILIPS   = PhilipsKeyCodeSenderFactory.class.getCanonicalName();
    public static final String PREFS_SENDER_FACTORY_DEFAULT   = PREFS_SENDER_FACTORY_PHILIPS;      
    public static final String PREFS_SENDER_FACTORY_IR        = IRKeyCodeSenderFactory.class.getCanonicalName();
    public static final String PREFS_IR_POWERON_KEY           = "irOnStart";
    public static final String PREFS_IR_SELECTED              = "irInUse";
    public static final String PREFS_IR_AVAILABLE_KEY         = "irAvailable";
    public static final String PREFS_IR_AVAILABILITY_CHECKED_KEY = "irAvailabilityChecked";
    
    public static final String PREFS_IR_CODESET               = "irCodeset";
    public static final String PREFS_IR_FRIENDLYNAME          = "irFriendlyName";
    public static final String PREFS_IR_CODESETID             = "irCodesetID";
	
	/**
	 * Holds the DeviceManager most recently constructed or given a context through setContext, so
	 * getInstance returns null until one of those has run.
	 */
	private static DeviceManager             _instance = null;
	
	public static DeviceManager getInstance() { return _instance; }
	
	public enum TVType { 
		TV_INVALID, 
		TV_SAMSUNG, 
		TV_PHILIPS, 
		TV_IR;

	    /**
	     * valueOf throws for an unknown name and for null, and both are caught, so an empty string
	     * from an unset preference, or any unrecognised text, maps to TV_INVALID.
	     */
	    public static TVType toTVType(String myEnumString) {
	        try {
	        	return valueOf(myEnumString);
	        } catch (Exception ex) {
	            // For error cases
	            return TV_INVALID;
	        }
	    }		
	};
	
	/**
	 * The stored value is an enum constant name read back through toTVType; connectTV reads the
	 * same key through the literal "TV_TYPE".
	 */
	public static final String PREFS_TV_TYPE         = "TV_TYPE";
	public static final String PREFS_COMM_TYPE        = "COMM_TYPE";

	/**
	 * connectTV overwrites this from preferences on every call, so a value given through setType
	 * lasts only until the next connect.
	 */
	public TVType mTVType = TVType.TV_SAMSUNG;
	public CommType mCommType = CommType.COMM_IP; 
	
	protected Context mContext = null; 
	protected InteractiveTV mDevice = null; 
    private Sender   mSender = null;
    private DB2 mDb2 = null;

    
    /**
     * Construction registers this object as the shared instance, replacing any earlier one.
     */
    public DeviceManager(Context c) {
    	_instance = this;
    		mContext = c; 
	}
    
    public void onCreate() {
    }
    
    public void setContext(Context context) {
    	mContext = context;
        _instance = this;
    }
    
    public void setType(TVType type) {
    	mTVType = type;
    }
    
    public void InitialiseDevice() {
    }
    
    /**
     * The DB2 object is built once, on the first call, and reused after that; getDB2 returns null
     * until this has run.
     */
    public void prepareIR() {
    	checkUnzipDb2();
    	if (mDb2 == null) {
    		mDb2 = new DB2(mContext);
    	}
    }
    
    /**
     * Database unpacking is no longer supported; only logs an error.
     */
    private void checkUnzipDb2() {
    	Log.e("DB2","Wrong call, database deleted");
    }

    public DB2 getDB2() {
    	return mDb2;
    }  
    /**
     * Reads the saved host and TV type and reports true when either a real host is stored or the
     * type is IR, since IR needs no address.
     */
    public boolean isDeviceConfigured() {
    	boolean bConfigured = false; 
        
    	if (mContext != null) {
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
	    	String ip = settings.getString(PREFS_SERVER_HOST_KEY, "");
	    	TVType type = TVType.toTVType(settings.getString(PREFS_TV_TYPE, ""));
	    	
	    	if (ip.isEmpty() == false && !ip.equals(PREFS_SERVER_HOST_DEFAULT) || type == TVType.TV_IR)
	    		bConfigured = true; 
    	}
    	
    	return bConfigured; 
    }

    public boolean isDeviceAvailable() {
    	boolean bAvailable = false; 
    	if (mDevice != null) {
    		bAvailable = true; 
    	}
    	
    	return bAvailable; 
    }

    /**
     * Works together with connectTV, which calls this at its end; this calls connectTV only while
     * mDevice is null, and connectTV returns before calling back when it cannot build a device, so
     * the two never loop more than once.
     */
    public boolean initializeConnection() {
    	boolean result = false; 
    	
    	// First step, make sure we are set up for the type of TV we are using
    	if (isDeviceConfigured() == false)
    		return false; 

    	if (mDevice == null)
    		connectTV(mContext);

    	
    	// Once configured, the result is true even if connectTV left mDevice null, so callers
    	// learn only whether settings exist.
    	result = true; 
    	
    	return result;
    }




    /**
     * Maps mTVType to a new InteractiveTV subclass and hands it the context; TV_INVALID, and any
     * type without a case, gives null.
     */
    public InteractiveTV createNewTVDevice() {
    	InteractiveTV iTV = null;
    	try {
    		
			// First we need to see if we are a Samsung, Philips or IR TV
			switch (mTVType) {
			case TV_SAMSUNG:
				iTV = new SamsungInteractiveTV();
				break;
			case TV_PHILIPS:
				iTV = new PhilipsInteractiveTV();
				break;
			case TV_IR:
				iTV = new IRInteractiveTV();
				break;
			default:
				break;
			}
			if (iTV != null && mContext != null)
				iTV.setContext(mContext);
    	} catch(Exception e) {
    		// An exception here is only logged, and whatever iTV holds at that point is returned.
    		Log.e("DeviceManager",e.getMessage());
    	}
    	
    	return iTV;
    }

    /**
     * Reports TV_INVALID when no device exists, which connectTV compares with the stored type to
     * decide whether the current object must be rebuilt.
     */
    public TVType getTypeCurrentDevice() {
    	TVType type = TVType.TV_INVALID;
    	
    	if (mDevice != null)
    		type = mDevice.getType();
    	
    	return type; 
    }

    public Boolean isEventSubscriptionActive() {
  	   Boolean retval = false; 
  	   // Each condition short-circuits, so the event service is only asked for once the control
  	   // point and current device are known to be non-null.
  	   if (_controlPoint != null && getCurrentDevice() != null && getCurrentDevice().getEventService() != null && _controlPoint.isSubscribed(getCurrentDevice().getEventService())) {
  		   retval = true; 
  	   }
  	   return retval; 
     }

    public InteractiveTV getCurrentDevice() {
    	return mDevice;
    }

    /**
     * Saves the chosen device's address as the server host, stores extra details for TV server
     * devices, then drops the current TV object and rebuilds it through connectTV from the new
     * settings.
     */
    public void setActiveDevice(Device dev) {
    	if (dev != null)
    	{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = settings.edit();

			// When the device has an SSDP packet, the packet's remote address replaces the
			// interface address as the stored host.
			String ip = dev.getInterfaceAddress();
			SSDPPacket ssdp = dev.getSSDPPacket();
			if (ssdp != null)
				ip = ssdp.getRemoteAddress();
			
  		  	editor.putString(DeviceManager.PREFS_SERVER_HOST_KEY, ip); 
  		  	editor.commit();
  		  	
  		  	// A legacy remote-control receiver needs only the host committed above, while a TV
  		  	// server device also gets its service URLs and names saved through
  		  	// savePrefsSelectedDevice; other types keep just the host.
  		  	if (dev.getDeviceType().contains(SAMSUNG_LEGACY_SERVER_TYPE_FILTER))
  		  	{
  		  		editor.commit();
  		  	}
  		  	else if (dev.getDeviceType().contains(TVSERVER_TYPE_FILTER))
  		  	{
  		  		mDevice = null; 
  		  		_controlPoint.savePrefsSelectedDevice(dev);
  		  	}
  		  	
  		  	// Clearing the object makes connectTV build a fresh InteractiveTV that loads the
  		  	// preferences just saved, rather than reuse one set up from older values.
  		  	if (mDevice != null)
  		  		mDevice = null; 
  		  	connectTV(mContext); 
  	  	}  		
	}
    
    
    /**
     * Both accessors delegate to the current TV object; with none, getSender returns null and
     * setSender does nothing.
     */
    public Sender getSender() {
    	return mDevice == null ? null : mDevice.getSender(); 
    }
    
	public void setSender(Sender sender) {
		if (mDevice != null)
			mDevice.setSender(sender);
		
	}

	protected DZInteractiveControlService _controlPoint;   

	public DZInteractiveControlService getControlPoint() {return _controlPoint; }
	/**
	 * UPnP control point that registers itself as its own listener for search responses, SSDP
	 * notifications and event messages, and calls start() in its constructor, so each new instance
	 * begins listening as soon as it exists.
	 */
	public class DZInteractiveControlService extends ControlPoint implements NotifyListener, SearchResponseListener, EventListener {
		
		public static final String SEARCH_DEVICES = "dlna.player.SEARCH_DEVICES";
		public static final String NEW_DEVICES_FOUND = "dlna.player.NEW_DEVICES_FOUND";
		
		public static final String GET_ITEM_LIST = "dlna.player.GET_ITEM_LIST";
		public static final String ITEM_LIST_RESULT = "dlna.player.ITEM_LIST_RESULT";
		public static final String RESET_STACK = "dlna.player.RESET_STACK";
		
		public static final String BIND_SERVICE="dlna.player.BIND_SERVICE";
		
		/**
		 * Cached by getTVDevice; getTVControlService and getAVControlService read it without a
		 * check, so a TV device must have been found before they are called.
		 */
		Device tvDevice = null; 
		Service tvInteractiveService = null; 
		
		public Boolean bRefreshOnly = false;
		/**
		 * When true, a detected TV is neither saved to preferences nor announced; DetectTV sets it
		 * before each search.
		 */
		public boolean bSilentMode = true; 
		   
		
		private Device mSelectedDlnaDevice;
		/**
		 * This property holds the items in current level
		 */
		private List<DlnaContentItem> currentLevelItems;
		
		/**
		 * Ids of the DLNA containers browsed so far, with the current level on top; getDlnaItems
		 * pushes an id and moveUp pops it.
		 */
		private Stack<String> stack = new Stack<String>();
		
		
		public DZInteractiveControlService() {
			addSearchResponseListener(this);
			addNotifyListener(this);
			addEventListener(this);
			start();
		}

		/**
		 * Sends two searches, one for all root devices and one for the TV server device type;
		 * answers arrive later and asynchronously through deviceSearchResponseReceived.
		 */
		public void startSearch() {
			search("upnp:rootdevice");
			search("urn:samsung.com:device:MainTVServer2:1");
		}

	    /**
	     * Only responses whose search target names a TV server or agent do any work; the device
	     * used is then taken from getTVDevice, not from the packet's USN, and every response,
	     * matching or not, ends with a "newdevice" broadcast.
	     */
	    public void deviceSearchResponseReceived(SSDPPacket ssdpPacket)
	    {
			String uuid = ssdpPacket.getUSN();
			String target = ssdpPacket.getST();
			ssdpPacket.getServer();
			ssdpPacket.getLocation();

			Device dev = getDevice(uuid);
			
			if (dev != null)
				dev.getURLBase();
			
			if (target.contains("MainTVServer") || target.contains("MainTVAgent"))
			{
				// Replaces the device looked up by USN with the last TV device in the whole device
				// list, so its service description is loaded before anything is saved.
				dev = getTVDevice(); 
				if (dev != null)
				{
					LoadAssociatedServices(dev); 
					
					// Outside silent mode the TV's details are saved and two broadcasts follow:
					// one carrying "Detected: " plus the friendly name, and one asking views to
					// update channels.
					if (bSilentMode == false)
					{
						savePrefsSelectedDevice(dev, ssdpPacket);

						// Update related views
				        Intent intent = new Intent("garlelin");
				        intent.putExtra("device", "Detected: " + dev.getFriendlyName());
				        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

						// Update related views
				        Intent intent2 = new Intent("garlelin");
				        intent2.putExtra("command", "updatechannels");
				        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent2);
					}
				}

				// Checked inside the TV branch, so it runs only for targets containing both
				// markers; it looks for an AVTransport service on a root device with the same URL
				// base and stores its URLs under the "AV" keys.
				if (target.contains("MediaRenderer"))
				{
					Service avservice = getAddtlService(dev.getURLBase(), AVDEVICE_TYPE_FILTER, AVSERVICE_TYPE_FILTER); 
					if (avservice != null)
					{
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = settings.edit();
						
						editor.putString("UDNAV", dev.getUDN()); 
						editor.putString("urlBaseAV", dev.getURLBase());
						editor.putString("urlSCPDAV", avservice.getSCPDURL());
						editor.putString("urlControlAV", avservice.getControlURL());
						editor.putBoolean("connectAV", true);
						editor.commit();
					}
					
					getAddtlService(dev.getURLBase(), AVDEVICE_TYPE_FILTER, RENDERSERVICE_TYPE_FILTER); 
				}
			}
			
			// Update related views
	        Intent intent = new Intent("garlelin");
	        intent.putExtra("command", "newdevice");
	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}

	    /**
	     * Notifications are only checked for an empty USN, which is logged; nothing is stored.
	     */
	    public void deviceNotifyReceived(SSDPPacket ssdpPacket)
	    {
			String uuid = ssdpPacket.getUSN();
			ssdpPacket.getST();
			ssdpPacket.getServer();
			ssdpPacket.getLocation();
			if (uuid.isEmpty())
				Log.e("Notification","none");
				
	    }
	    
	    /**
	     * Each event is shown as a short toast with the variable name and value; showToast moves
	     * this onto the UI thread, because this runs on the control point's own threads.
	     */
	    public void eventNotifyReceived(String uuid, long seq,
	            String varName, String value)
	    {
			if (uuid.isEmpty())
				Log.e("Notification","none");

			showToast("Event: " + varName + " " + value, false); 
	    }

		 /**
		  * Needs a device with at least one service, because service 0 is used: loads its
		  * description, saves its URLs, the packet's addresses, the name and UDN with connect and
		  * bidirectional set, then commits the AV transport URLs separately when a same-base
		  * device offers that service.
		  */
		 public void savePrefsSelectedDevice(Device dev, SSDPPacket ssdpPacket)
		 {
			 // Solo interactive devices 
			 LoadAssociatedServices(dev); 
			 Service service = dev.getServiceList().getService(0);
			 
			 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			 SharedPreferences.Editor editor = settings.edit();

			 editor.putString("urlBase", dev.getURLBase());
			 editor.putString("urlSCPD", service.getSCPDURL());
			 editor.putString("urlControl", service.getControlURL());
			 editor.putString("hostIP", ssdpPacket.getRemoteAddress());
			 editor.putString("host", ssdpPacket.getHost());
			 editor.putString("friendlyname", dev.getFriendlyName());
			 editor.putString("UDN", dev.getUDN());
			 editor.putBoolean("connect", true);
			 editor.putBoolean("bidirectional", true);

			 String ip = ssdpPacket.getRemoteAddress();
			 
			 editor.putString(DeviceManager.PREFS_SERVER_HOST_KEY, ip); 
			 
			 editor.commit(); 

			 Service avservice = getAddtlService(dev.getURLBase(), AVDEVICE_TYPE_FILTER, AVSERVICE_TYPE_FILTER); 
			 if (avservice != null)
			 {
				 editor = settings.edit();
				 editor.putString("urlBaseAV", dev.getURLBase());
				 editor.putString("urlSCPDAV", avservice.getSCPDURL());
				 editor.putString("urlControlAV", avservice.getControlURL());
				 editor.putBoolean("connectAV", true);
				 editor.commit();
			 }
		 }
		 
		 /**
		  * Unlike the overload above, this one takes addresses from the device's own SSDP packet,
		  * so the device must have one, and it neither loads the service description nor saves AV
		  * transport keys.
		  */
		 public void savePrefsSelectedDevice(Device dev)
		 {
			 // Solo interactive devices 
			 Service service = dev.getServiceList().getService(0);
			 
			 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			 SharedPreferences.Editor editor = settings.edit();

			 editor.putString("urlBase", dev.getURLBase());
			 editor.putString("urlSCPD", service.getSCPDURL());
			 editor.putString("urlControl", service.getControlURL());
			 SSDPPacket ssdpPacket = dev.getSSDPPacket();
			 dev.getLocation();
			 editor.putString("hostIP", ssdpPacket.getRemoteAddress());

			 dev.getInterfaceAddress();
			 
			 editor.putString("host", ssdpPacket.getHost());
			 editor.putString("friendlyname", dev.getFriendlyName());
			 editor.putString("UDN", dev.getUDN());
			 editor.putBoolean("connect", true);
			 editor.putBoolean("bidirectional", true);
			 editor.putString(DeviceManager.PREFS_SERVER_HOST_KEY, ssdpPacket.getRemoteAddress());
			 editor.commit(); 

			 
		 }
		 
		 public boolean LoadAssociatedServices(Device dev)
		 {
		     Service service = dev.getServiceList().getService(0);

			 String url = dev.getURLBase() + service.getSCPDURL();
			 URL locationUrl = null;
			 try {
				 locationUrl = new URL(url);
			 } catch (MalformedURLException e1) {
				 // A malformed URL is only printed, so loadSCPD then receives null; parse errors
				 // are printed too, and the method returns true whenever it returns.
				 e1.printStackTrace();
			 }

			 UPnP.getXMLParser();

			 try {
				 service.loadSCPD(locationUrl);
			 } catch (ParserException e) {
				 e.printStackTrace();
			 }
		     
		     return true ; 
		 }
		 
		 /**
		  * Scans every root device and keeps the last one whose type contains either marker; when
		  * none matches, the value cached by an earlier call, possibly null, is returned
		  * unchanged.
		  */
		 public Device getTVDevice()
		 {
		     DeviceList rootDevList = getDeviceList();
		     int n = 0;
		     int nRootDevs = rootDevList.size();
		     for (n=0; n<nRootDevs; n++) {
		    	 Device dev = rootDevList.getDevice(n);
		    	 
	    		String devName = dev.getDeviceType();
	    		if (devName.contains("MainTVServer") || devName.contains("MainTVAgent"))
	    		{		    		 
	    			tvDevice = dev;
	    		}
	    	 }
		     
		     return tvDevice;
		 }
   	  
		 public Service getTVControlService()
		 {
			 return tvDevice.getService(TVSERVICE_TYPE_FILTER);
		 }

		 public Service getAVControlService()
		 {
			 return tvDevice.getService(AVSERVICE_TYPE_FILTER);
		 }

		 
		public List<DlnaContentItem> getCurrentLevelItems() {
			return currentLevelItems;
		}


		public void setCurrentLevelItems(List<DlnaContentItem> currentLevelItems) {
			this.currentLevelItems = currentLevelItems;
		}


		public Device getSelectedDlnaDevice() {
			return mSelectedDlnaDevice;
		}

		/**
		 * A null device is ignored and the previous selection stays; the return value tells
		 * whether a device was stored.
		 */
		public boolean setSelectedDlnaDevice(Device dev) {
			boolean retval = false; 
			if (dev != null)
			{
				retval = true; 
				mSelectedDlnaDevice = dev; 
			}
			
			return retval; 
		}

		
		/**
		 * Returns the cached items when they are non-empty and the requested id is on top of the
		 * stack; otherwise it sends a ContentDirectory Browse for the direct children of the id to
		 * the selected server and caches the parsed result.
		 */
		public List<DlnaContentItem> getDlnaItems(String id)
		{
			List<DlnaContentItem> retval=null;
			
			if(currentLevelItems!=null && currentLevelItems.size() > 0 && !stack.empty() && stack.peek().equals(id)){
				retval=currentLevelItems;
			}else if (getSelectedDlnaDevice() != null){
				Action action = getSelectedDlnaDevice().getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse");
				ArgumentList argumentList=action.getArgumentList();
				argumentList.getArgument("ObjectID").setValue(id);
				argumentList.getArgument("BrowseFlag").setValue("BrowseDirectChildren");
				// In the ContentDirectory standard, a RequestedCount of 0 asks for all children at
				// once, starting from index 0.
				argumentList.getArgument("StartingIndex").setValue("0");
				argumentList.getArgument("RequestedCount").setValue("0");
				argumentList.getArgument("Filter").setValue("*");
				argumentList.getArgument("SortCriteria").setValue("");

				boolean isSuccess = action.postControlAction();
				if (isSuccess) {
					Argument result = action.getOutputArgumentList().getArgument(
							"Result");
					System.out.println("Result:" + result.getValue());
					

					retval =parseResult(result);
					
					
					// The id is pushed only when it is not already on top, so browsing "0" twice
					// leaves the stack as ["0"] rather than ["0","0"].
					if(stack.size()==0 || !stack.peek().equals(id) ){
						stack.push(id);
					}	
					
					currentLevelItems = retval; 
					

				} else {
					// A failed action prints the UPnP status and returns null, as does a call with
					// no selected server; searchDlnaContentItems reports that null as an "error"
					// broadcast when its size() call throws.
					UPnPStatus err = action.getControlStatus();
					System.out.println("Error Code = " + err.getCode());
					System.out.println("Error Desc = " + err.getDescription());

				}

			}


			return retval; 

		}

		/**
		 * This method parses xml result from DIDL and translates it to DlnaContentItem
		 * @param result xml result from dlna Server
		 * @return List<DlnaContentItem> 
		 */		
		public List<DlnaContentItem> parseResult(final Argument result){
			// Turns the DIDL-Lite text into a DOM and builds all containers first, then all items,
			// so the list keeps that order; any parse error is printed and the part built so far
			// is returned.
			List<DlnaContentItem> list= new ArrayList<DlnaContentItem>();
			DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
			// The result comes from the network, so document type declarations are refused where supported
			try {
				dfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Parsers that reject the feature throw here, and then only entity expansion is
				// switched off.
				dfactory.setExpandEntityReferences(false);
			}

			DocumentBuilder documentBuilder;
			try {
				documentBuilder = dfactory.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(result.getValue().getBytes("UTF-8"));
				Document doc=documentBuilder.parse(is);

				// The factory is not namespace aware by default, so tags are matched by their
				// literal qualified names, which is why child names are compared with prefixes
				// such as "dc:title".
				NodeList containers=doc.getElementsByTagName("container");
				int j;
				for(j=0;j<containers.getLength();j++){
					Node container=containers.item(j);

					String title = null;
					String objectClass = null;
					// The id is read only when a dc:title child exists, so a container without a
					// title keeps the id "0".
					String id = "0";


					NodeList childNodes=container.getChildNodes();
					for( int k = 0; k < childNodes.getLength(); k++ ) {
						Node childNode = childNodes.item(k);

						if(childNode.getNodeName().equals("dc:title")) {
							title = childNode.getFirstChild().getNodeValue();
							id = container.getAttributes().getNamedItem("id").getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:class")) {
							objectClass = childNode.getFirstChild().getNodeValue();
						}

					}

					DlnaContentItem i=new DlnaContentItem(id, title, null, null,objectClass);
					list.add(i);

				}


				NodeList items=doc.getElementsByTagName("item");

				for(j=0;j<items.getLength();j++){
					Node item=items.item(j);

					String title = null;
					String artist = null;
					String album = null;
					String objectClass = null;
					String res = null;
					String duration = null;
					String imageURI = null;
					String itemSoapHeader = null;
					
					// Each item is serialised back to text and wrapped in DIDL-Lite tags, then
					// kept on the item as its header.
					itemSoapHeader = "<DIDL-Lite>" + nodeToString(item) + "</DIDL-Lite>";

					String id = item.getAttributes().getNamedItem("id").getNodeValue();


					NodeList childNodes=item.getChildNodes();
					for( int k = 0; k < childNodes.getLength(); k++ ) {
						Node childNode = childNodes.item(k);

						if(childNode.getNodeName().equals("dc:title")) {
							title = childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("dc:date")) {
							childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:artist")) {
							artist = childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:album")) {
							album = childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:albumArtURI")) {
							imageURI = childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:class")) {
							objectClass = childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("upnp:genre")) {
							childNode.getFirstChild().getNodeValue();
						}else if(childNode.getNodeName().equals("res")) {
							res = childNode.getFirstChild().getNodeValue();
								if(childNode.getAttributes().getNamedItem("duration")!=null){
									duration =  childNode.getAttributes().getNamedItem("duration").getNodeValue();

									// Only a literal ".000" is dropped: "0:02:57.000" becomes
									// "0:02:57", while "0:02:57.734" is kept as it is.
									duration = duration.replace(".000", "");
								}

								if(childNode.getAttributes().getNamedItem("resolution")!=null){
									childNode.getAttributes().getNamedItem("resolution").getNodeValue();
								}

								if(childNode.getAttributes().getNamedItem("protocolInfo")!=null){
									childNode.getAttributes().getNamedItem("protocolInfo").getNodeValue();
								}

						}

					}

					DlnaContentItem i=new DlnaContentItem(id, title, artist, album,objectClass);
					// The class must equal one of these three exactly, so a subclass such as
					// "object.item.videoItem.movie" gets neither res nor duration.
					if("object.item.audioItem.musicTrack".equals(objectClass) || "object.item.videoItem".equals(objectClass) || "object.item.imageItem".equals(objectClass)){
						i.setRes(res);
						i.setDuration(duration);
					}
					i.setSoapItemHeader(itemSoapHeader);
					i.setImageURI(imageURI);

					list.add(i);

				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return list;		
		}
		/**
		 * This method navigate the device to previous level.
		 */
		public String moveUp(){
			// Pops the current level and clears the cache, so the next getDlnaItems for the new
			// top id goes to the server; with a stack of ["0","12"] it returns "0", and an empty
			// stack returns "".
			if(stack.size()>0){
				stack.pop();
			}
			/* We need to fetch data again from DLNA Server */
			currentLevelItems=null;
			return stack.size()>0?stack.lastElement():"";		
		}
		
		/**
		 * Utility method to display xml node transformed	as string
		 * @param Node
		 * @return String representation of node
		 */
		private String nodeToString(Node node) {
			// Identity transform with no XML declaration and indented output; if the transform
			// fails, whatever was written so far, possibly nothing, is returned.
			StringWriter sw = new StringWriter();
			try {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(new DOMSource(node), new StreamResult(sw));
			} catch (TransformerException te) {
				System.out.println("nodeToString Transformer Exception");
			}
			return sw.toString();
		}		
		/**
		 * This method parses the ISO 8601 String and return the associated 
		 * duration in milliseconds
		 * @param durationString ISO8601 representation of time e.g 0:02:57.734
		 * @return duration in milliseconds
		 */
		public int  formatDurationString(String durationString){
			// Splits on colons into hours, minutes and seconds: "0:02:57.734" gives
			// (0*60+2)*60+57.734 = 177.734, which the int cast cuts to 177 before the multiply,
			// giving 177000 ms.
			int duration =0;

			// Null or empty input gives 0; fewer than three fields or a non-numeric field throws
			// inside the try and also gives 0.
			if(durationString==null || durationString.length()==0) return duration;

			try{
				String[] sArray = durationString.split(":");
				double hour=Double.valueOf(sArray[0]);
				double minute=Double.valueOf(sArray[1]);
				double second=Double.valueOf(sArray[2]);


				duration = (int) ((hour * 60 + minute) * 60 + second) * 1000;
			}catch(Exception e){

			}

			return duration;

		}

		 /**
		  * True when the packet's USN ends with the given type, for example a USN ending in
		  * "::urn:schemas-upnp-org:device:MediaServer:1".
		  */
		 public boolean isDevice(SSDPPacket packet, String deviceType)
		 {
		     String usn = packet.getUSN();
		     return usn.endsWith(deviceType);
		 }

		 /**
		  * Looks the device up through ControlPoint.getDevice using the type string as the name,
		  * and returns null when either the device or the service is missing.
		  */
		 public Service getDeviceService(String deviceType, String serviceType)
		 {
			 Device dev = this.getDevice(deviceType);

			 if (dev == null)
				 return null; 
			 
			 Service service = dev.getService(serviceType);
			 if (service != null)
				 return service; 

			 return null; 
		 }

		 /**
		  * Returns the first service of the given type on any root device whose URL base equals
		  * the address, ignoring case, which finds a service on a different root device published
		  * from the same base as the TV.
		  */
		 public Service getAddtlService(String address, String deviceType, String serviceType)
		 {
		     DeviceList rootDevList = getDeviceList();
		     int n = 0;
		     int nRootDevs = rootDevList.size();
		     for (n=0; n<nRootDevs; n++) {
		    	 Device dev = rootDevList.getDevice(n);
	    		if (dev.getURLBase().equalsIgnoreCase(address))
	    		{
	    			Service service = dev.getService(serviceType);
	    			if (service != null)
	    				return service; 
	    		}
	    	 }
		     
		     return null;
		 }


		  /**
		   * False when no such service is known; otherwise the control point's subscribe result.
		   */
		  public boolean subscribeService(SSDPPacket packet, String deviceType, String serviceType)
		 {
		     Service service = getDeviceService(deviceType, serviceType);
		     if (service == null)
		         return false;
		     return subscribe(service);
		 }

		  
	}   


	/**
	 * Type strings matched against discovered devices and services, by contains, contentEquals or
	 * getService depending on the caller.
	 */
	public static final String AVDEVICE_TYPE_FILTER       = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String RENDERSERVICE_TYPE_FILTER       = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String AVSERVICE_TYPE_FILTER       = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String TVSERVER_TYPE_FILTER        = "urn:samsung.com:device:MainTVServer2:1";
	public static final String SAMSUNG_LEGACY_SERVER_TYPE_FILTER = "urn:samsung.com:device:RemoteControlReceiver:1";
	public static final String TVSERVICE_TYPE_FILTER       = "urn:samsung.com:service:MainTVAgent2:1";
	public static final String MSSERVICE_TYPE_FILTER       = "urn:samsung.com:service:MultiScreenService:1";
	public static final String DIALSERVICE_TYPE_FILTER     = "urn:dial-multiscreen-org:service:dial:1";
	public static final String MEDIASERVER_DEVICE_TYPE_FILTER = "urn:schemas-upnp-org:device:MediaServer:1";
	/**
	 * Null when no control point exists yet, unlike the filtered lists below, which return an
	 * empty list.
	 */
	public DeviceList getUPnPDeviceList()
	{
		DeviceList retval = null; 
	      
	      if (_controlPoint != null)
	    	  retval = _controlPoint.getDeviceList(); 

	      return retval; 
	}

	/**
	 * With true, collects devices whose type names a TV server or agent; with false, only legacy
	 * remote-control receivers; no control point gives an empty list.
	 */
	public DeviceList getTVDeviceList(boolean bBidirectional)
	{
		   DeviceList retval = new DeviceList(); 

		   if (_controlPoint != null)
		   {			   
			   for (int i = 0; i < _controlPoint.getDeviceList().size(); i++)
			   {
				   Device dev = _controlPoint.getDeviceList().getDevice(i);
				   String devName = dev.getDeviceType();
				   if ((bBidirectional && (devName.contains("MainTVServer") || devName.contains("MainTVAgent"))))
					   retval.add(dev);

				   if ((bBidirectional == false && (devName.contains("urn:samsung.com:device:RemoteControlReceiver:1"))))
					   retval.add(dev);

			   }
			   
		   }
		   
		   return retval;
	}

	/**
	 * contentEquals needs an exact match, so only version 1 MediaServer devices are listed.
	 */
	public DeviceList getDlnaServerDeviceList()
	{
		   DeviceList retval = new DeviceList(); 

		   if (_controlPoint != null)
		   {			   
			   for (int i = 0; i < _controlPoint.getDeviceList().size(); i++)
			   {
				   Device dev = _controlPoint.getDeviceList().getDevice(i);
				   String devName = dev.getDeviceType();
				   if ((devName.contentEquals(MEDIASERVER_DEVICE_TYPE_FILTER)))
					   retval.add(dev);
			   }
		   }
		   
		   return retval;
	}

	  /**
	   * Clears the sender and the TV object, saves the chosen device's details, which needs a
	   * control point and a device with an SSDP packet, and returns whether connectTV succeeded.
	   */
	  public boolean setCurrentDevice(Device dev)
	  {
		  setSender(null); 
		  mDevice = null;
		  _controlPoint.savePrefsSelectedDevice(dev); 
		  
		  
		  return connectTV(mContext); 
	  }
	  
	  public boolean setSelectedDlnaMediaserver(Device dev)
	  {
		  boolean retval = false;
		  if (_controlPoint != null)
			  retval = _controlPoint.setSelectedDlnaDevice(dev);
		 
		  return retval;
	  }
	
		/**
		 * Returns the items cached by the last successful browse, or null when there is no control
		 * point.
		 */
		public List<DlnaContentItem> getCurrentLevelDlnaContentItems() {
	   	   
	   	   List<DlnaContentItem> list = null; 
	   	   
		   if (_controlPoint != null)
			   list = _controlPoint.getCurrentLevelItems();
		   
		   return list;
		}

		/**
		 * Needs a control point to exist, as it calls it without a check.
		 */
		public String moveUp() {
			return _controlPoint.moveUp();
		}

		/**
		 * Each call starts a new task; callers read the items through
		 * getCurrentLevelDlnaContentItems after the "newitems" broadcast.
		 */
		public void searchDlnaContentItems(String id){
			new searchDlnaContentItems().execute(id);
		}
		
		/**
		 * Runs getDlnaItems in the background and reports through broadcasts: "search Items" when
		 * work starts, then "found Items" and "newitems" on the UI thread whatever the outcome.
		 */
		public class searchDlnaContentItems extends AsyncTask<String,Void,Long>{

			@Override
			protected void onPostExecute(Long result) {

		        Intent intent = new Intent("garlelin");
		        intent.putExtra("message", "found Items");
		        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		        
				// Update related views
		        Intent intent2 = new Intent("garlelin");
		        intent2.putExtra("command", "newitems");
		        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent2);
		        
			}
			
			@Override
			protected Long doInBackground(String... id) {
		      Intent intent2 = new Intent("garlelin");
		      intent2.putExtra("message", "search Items");
		      LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent2);
		        
		      // The result is -1 when there is no control point or the browse throws, otherwise
		      // the number of items returned.
		      Long result = -1L;
		      if (getControlPoint() != null)
		      {
		    	  try {
			    	  List<DlnaContentItem> list = getControlPoint().getDlnaItems(id[0]);
			    	  result = (long)list.size();
		    	  } catch(Exception e) {
		  	        Intent intent = new Intent("garlelin");
			        intent.putExtra("error",e.getMessage());
			        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		    	  }
		      }

			  return result;
			}
			
		}
		
	/**
	 * Re-reads the TV type, discards the current object when its type differs, builds one if
	 * needed, loads preferences, initialises it and broadcasts its name before calling
	 * initializeConnection; stored "TV_IR" with a current TV_SAMSUNG object gives a fresh IR
	 * object.
	 */
	public boolean connectTV(Context context)
	{
		boolean result = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		mTVType = TVType.toTVType(prefs.getString("TV_TYPE", ""));
		if (mTVType != getTypeCurrentDevice())
			mDevice  = null;

		if (mDevice == null) {
			mDevice  = createNewTVDevice(); 
		}
		
		// An invalid or unset stored type yields no object, so false is returned without
		// broadcasting.
		if (mDevice == null)
			return result; 
		
		mDevice.LoadPreferences(prefs); 
		mDevice.Initialise();
		
        // Update related views
        Intent bIntent = new Intent("garlelin");
        bIntent.putExtra("connection", mDevice.getFriendlyName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);

		result = initializeConnection();
		
		return result;
	}

	/**
	 * True only when a TV object exists and that object reports itself connected.
	 */
	public boolean isTVConnected()
	{
		return (mDevice != null && mDevice.isConnected()); 
	}



	/**
	 * The silent flag is set before the task starts, also on a control point made here when there
	 * is none yet; the task stores that one once its search is done.
	 */
	public void DetectTV(final InteractiveTV tv, boolean bSilentMode)
	{
	    // The task below ends by dismissing any progress dialog and broadcasting "wait_finished";
	    // once a TV was found and tv is given, it loads the saved settings into tv and connects
	    // it, and the cast there needs tv to be of the class it names.
	    DetectTVHost task = new DetectTVHost() {
		    @Override
		    protected void onPostExecute(Long result) {
					if (progress != null) progress.dismiss();

			        Intent intent = new Intent("garlelin");
			        intent.putExtra("command", "wait_finished");
			        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

					if (result > 0 && tv != null)
					{
						  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
						  tv.LoadPreferences(settings);         
						  ((SamsungInteractiveTV)tv).initializeConnection(mContext);
					}
		    }
	    };
	    DZInteractiveControlService controlPoint = (_controlPoint != null) ? _controlPoint : new DZInteractiveControlService();
	    controlPoint.bSilentMode = bSilentMode;
	    task.execute( controlPoint);

	}

	/**
	 * Runs synchronously with no waiting: expired devices are dropped first, so the list then
	 * holds only devices still announcing themselves, and answers arrive later through the
	 * listener.
	 */
	public void DetectTV(boolean bSilentMode)
	{
	      if (_controlPoint == null)
	    	  _controlPoint = new DZInteractiveControlService(); 

	      _controlPoint.removeExpiredDevices(); 
		  _controlPoint.bSilentMode = bSilentMode; 
		  _controlPoint.startSearch(); 		
	}

	 /**
	  * Same flow as DetectTV with a TV, but it passes the current control point as it is, letting
	  * the task create one when it is null, and tv must be non-null whenever a TV is found.
	  */
	 public void ValidateTV(final InteractiveTV tv)
	 {
		    DetectTVHost task = new DetectTVHost() {
			    @Override
			    protected void onPostExecute(Long result) {
			    		if (progress != null) progress.dismiss();

			    		Intent intent = new Intent("garlelin");
			    		intent.putExtra("command", "wait_finished");
			    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
							if (result > 0 )
							{
								  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
								  tv.LoadPreferences(settings);         
								  ((SamsungInteractiveTV)tv).initializeConnection(mContext);
							}
			    }
		    };
		    task.execute(_controlPoint);

	 }
	 
	 /**
	  * Resolves the string resource and shows it; nothing happens without a context.
	  */
	 public void showToast(int msgID, final boolean longLength)
	 {
		 if (mContext != null)
		 {
			 String msg = mContext.getString(msgID); 
			 showToast(msg, longLength); 
		 }
	 }

	 /**
	  * mContext must be an Activity for this cast; posting to its UI thread lets callers on
	  * background threads, such as the event listener, show toasts.
	  */
	 public void showToast(final String msg, final boolean longLength)
	 {
		 if (mContext != null)
		 {
			 ((Activity)mContext).runOnUiThread(new Runnable() {
			    public void run() {
					 Toast.makeText(mContext, msg, (longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
			    }
			});
		 }
	 }

	 /**
	  * Reads the application's flags and tests the FLAG_DEBUGGABLE bit; an unknown package leaves
	  * the result false.
	  */
	 public static boolean isDebuggable(Context ctx)    
	 {  
		 boolean debuggable = false;     
		 PackageManager pm = ctx.getPackageManager(); 

		 try     
		 {  
			 ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(),0);  
			 debuggable = (0 != (appinfo.flags &=ApplicationInfo.FLAG_DEBUGGABLE));
		 }     
		 catch(PackageManager.NameNotFoundException e)    
		 {      
			 /*debuggable variable will remain false*/  
		 }       
		 return debuggable; 
	 } 

	 /**
	  * True only for a screen size class exactly LARGE, so XLARGE is excluded, together with a
	  * medium, high, TV or extra-high density; the context must be an Activity for the display
	  * lookup.
	  */
	 public static boolean isTabletDevice(Context activityContext) {
		  // Verifies if the Generalized Size of the device is large
		  boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
		          Configuration.SCREENLAYOUT_SIZE_LARGE);

		  if (device_large) {

			  DisplayMetrics metrics = new DisplayMetrics();
		      Activity activity = (Activity) activityContext;
		      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		      if ((metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)||(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)||(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)||(metrics.densityDpi == DisplayMetrics.DENSITY_TV)||(metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)){
		          return true;
		      }

		  }
		  return false;
		}

	 /**
	  * Returns null without a context; if no window manager is found the metrics stay at zero, for
	  * example "0 x 0" for the dimensions.
	  */
	 public String getDeviceDescriptionJSON()
	 {
		   if (mContext == null)
			   return null; 

		   DisplayMetrics dm = new DisplayMetrics();
		   WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		   if( windowManager != null ) {
			   windowManager.getDefaultDisplay().getMetrics(dm);
		   }

		   JSONObject object = new JSONObject(); 
		   try {
				object.put("MobileDevice",Build.MANUFACTURER + " " + Build.MODEL);
				object.put("AndroidVersion", Build.VERSION.RELEASE);
				object.put("ScreenDimensions", new String(dm.widthPixels + " x " + dm.heightPixels));
				object.put("Density", new Float(dm.density));
				object.put("Country", new String(mContext.getResources().getConfiguration().locale.getCountry()));			
				object.put("MobileDeviceID", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
				object.put("MobileDeviceOS","Hacker");
				object.put("interfaces","");
		} catch (JSONException e) {
			// A JSON error is only printed, and the object built up to that point is still
			// returned as text.
			e.printStackTrace();
		} 
		   
		   return new String(object.toString());
		   

	 }

     /**
      * Background search task that takes a control point, broadcasts "wait_start" before running,
      * and returns 1 when a TV device is found or -1 otherwise; subclasses add handling of the
      * result in onPostExecute.
      */
     public class DetectTVHost extends AsyncTask<DZInteractiveControlService, String, Long> {
   	  
   	  protected ProgressDialog progress;
   	  @Override
   	    protected void onPreExecute() {
		      if (mContext != null)
		      {
		        Intent intent = new Intent("garlelin");
		        intent.putExtra("command", "wait_start");
		        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		      }
   	    }
   	    @Override
   	    protected void onPostExecute(Long result) {
   	    		if (progress != null) progress.dismiss();
   	    }

   	    @Override
   	    protected Long doInBackground(DZInteractiveControlService... controlPoint) {
   	    	Long result = -1L;

   	    	// With no control point given, a new one is created and started here, on the
   	    	// background thread.
   	    	if (controlPoint[0] == null)
   	    		controlPoint[0] = new DZInteractiveControlService(); 
   	    	
   	    	controlPoint[0].startSearch();
   	      // The answers arrive on the control point's own threads after the search returns, so a
   	      // TV device is awaited for up to the search's MX of 3 s; result is 1 only if one is found.
   	      try {
   	    	  for (int wait = 0; wait < 30 && controlPoint[0].getTVDevice() == null; wait++)
   	    		  Thread.sleep(100);
   	      } catch (InterruptedException e) {
   	      }
   	      // Checked once more after the wait, so an interrupt during sleeping still reports a TV
   	      // that has already answered.
   	      if (controlPoint[0].getTVDevice() != null)
   	    	  result = 1L;
   	      
   	      // Publishing the control point lets later calls such as DetectTV, getTVDeviceList and
   	      // setCurrentDevice use it, including one created by this task or by DetectTV.
   	      _controlPoint = controlPoint[0];
   	      
   	      return result;
   	    }
   	    
   	}

}
