/*
 * Controls a networked TV over UPnP: control URLs come from shared preferences, UPnP Service
 * objects are built lazily from the SCPD documents they point to, and SOAP actions are posted to
 * read channel lists, EPG data, the current source and program, and to switch channels or sources,
 * open a browser or start a clone view. A second AVTransport service, prepared separately, pushes
 * DLNA items to the renderer. Key presses and text go through a Sender created by SenderFactory,
 * and the synchronized internalSendKeys sends one batch at a time. Network work runs on AsyncTasks
 * or plain threads, and results and errors reach listeners as local broadcasts with the "garlelin"
 * action and "message", "error", "command" or "channel switched" extras. Failures set connError
 * and bConnectError and clear bConnect, and isConnected reads these flags.
 */
package com.garlelin.devices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.garlelin.common.R;
import com.garlelin.datasources.DlnaContentItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.remote.KeyCodeSender;
import com.garlelin.remote.Sender;
import com.garlelin.remote.SenderFactory;
import com.garlelin.remote.TextSender;
import com.garlelin.view.SendGlow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class SamsungInteractiveTV extends InteractiveTV
{
	
	/**
	 * Loaded from the "connectAV" preference and set to true once PrepareAV has built serviceAV.
	 */
	private Boolean bConnectAV=false;
	/**
	 * Service type and ID assigned to serviceAV in PrepareAV, because the loaded SCPD supplies
	 * only the action list.
	 */
	public static final  String AVSERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final  String AVSERVICEID = "urn:upnp-org:serviceId:AVTransport";
	public static final String RENDERSERVICE = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String RENDERSERVICEID = "urn:upnp-org:serviceId:RenderingControl";
	/**
	 * Type and ID strings that Prepare assigns to the main control service after loading its SCPD.
	 */
	private static String TVSERVER = "urn:samsung.com:device:MainTVServer2:1";
	private static String TVSERVICE = "urn:samsung.com:service:MainTVAgent2:1";
	private static String TVSERVICEID= "urn:samsung.com:serviceId:MainTVAgent2";
	private static String AVSERVER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/**
	 * Key-code sender built by initializeConnection; null until then or after a failed initialize,
	 * and the send paths retry initialization whenever they find it null.
	 */
	private Sender mSender = null;
	/**
	 * Bound to the looper of the thread that constructs this object; initializeConnection posts
	 * its error Toast through it from background threads.
	 */
	private Handler mHandler = new Handler();
	
	private String urlBaseDLNAPlayer;
	/**
	 * Taken from serviceAV the first time PrepareAV succeeds and kept after that.
	 */
	private Device mDeviceDLNAPlayer;
	private Service serviceRender;
    /**
     * Main control service; null means not prepared yet, and Prepare builds it on the next call.
     */
    private Service service = null;
    private String urlBaseAV;
    private String urlSCPDAV;
    private String urlControlAV;
    private Service serviceAV;
    /**
     * Set by any failed action; it makes PrepareAV rebuild serviceAV and broadcast an error, and
     * only LoadPreferences clears it.
     */
    private boolean connError;

	/**
	 * Registers the TV type that the device layer uses to pick this implementation.
	 */
	public SamsungInteractiveTV() {
		mType = DeviceManager.TVType.TV_SAMSUNG;
	}
	
	/**
	 * Each endpoint is the stored base plus a stored path suffix; for a base B and the default
	 * control suffix the control URL becomes B followed by "/smp_4_".
	 */
	@Override
	public void LoadPreferences(SharedPreferences settings)
	{
		// Get from the SharedPreferences
		setURLBase(settings.getString("urlBase", "http://192.168.178.38:7676"));
		setURLControl(getURLBase() + settings.getString("urlControl", "/smp_4_"));
		setURLSCPD(getURLBase() + settings.getString("urlSCPD", "/smp_3_"));
		setURLEvent(getURLBase() + settings.getString("urlEvent", "/smp_5_"));
		friendlyName = settings.getString("friendlyname", "TV");
		modelName = settings.getString("modelname", "");
		bConnect = settings.getBoolean("connect", true);
		bBiDirectional = settings.getBoolean("bidirectional", true);
		hostIP = settings.getString("serverHost", "192.168.178.38");
		
		// Connection state is reset after reading the stored flags, and service is dropped so that
		// the next Prepare reloads the SCPD from the newly loaded URLs.
		bConnectError = false;
		bConnect = false;
		connError = false;
		service = null;
		
		urlBaseAV = "";
		// An empty "urlBaseAV" falls back to the main base, so both services target the same host
		// unless a separate renderer base is stored.
		urlBaseAV = settings.getString("urlBaseAV", "");
		if( urlBaseAV.isEmpty() )
			urlBaseAV = getURLBase();
		
		// Each AV endpoint is built on the AV base, not the main base, so a configured renderer
		// host affects only these three URLs.
		urlBaseDLNAPlayer = urlBaseAV + settings.getString("urlBaseDLNAPlayer", "/smp_14_");
		urlSCPDAV = urlBaseAV + settings.getString("urlSCPDAV", "/smp_21_");
		urlControlAV = urlBaseAV + settings.getString("urlControlAV", "/smp_22_");

		bConnectAV = settings.getBoolean("connectAV", false);

	}

	/**
	 * Leaves the settings unchanged; nothing is written back.
	 */
	@Override
	public void StorePreferences(SharedPreferences settings)
	{


	}
	

	/**
	 * Returns null until Prepare has built the main service, and null again after an SCPD parse
	 * failure.
	 */
	@Override
	public Service getEventService()
	{
		return service;
	}
	
	/**
	 * Registers itself as its own event listener in the constructor; each UPnP event notification
	 * sends the variable name as a "message" broadcast and discards the value.
	 */
	public class TVControlPoint extends ControlPoint implements EventListener {

		public TVControlPoint() {
    	    this.addEventListener(this);
		} 
    	
		@Override
		public void eventNotifyReceived(String uuid, long seq, String name, String value) {
			
			// An empty uuid is only logged, and the broadcast below is still sent.
			if( uuid.isEmpty() )
				Log.e("Notification", "none");
			
			Intent bIntent;
			bIntent = new Intent("garlelin");
			bIntent.putExtra("message", name);
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
		}
	}

	/**
	 * Builds serviceAV from the AV SCPD on the first call or whenever connError is set; if it does
	 * not throw, it returns true.
	 */
	private boolean PrepareAV() throws ParserException, MalformedURLException {
		// The error broadcast comes before the rebuild, so listeners learn of the earlier failure
		// even when this rebuild succeeds.
		if(connError)
		{
    		Intent bIntent = new Intent("garlelin");
    		bIntent.putExtra("message", "AV Connection Error");
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);			
		}
			
    	// connError is not cleared here, so after any error every later call reloads the SCPD
    	// until LoadPreferences runs.
    	if (serviceAV == null || connError) {
    		serviceAV = new Service();
    		URL locationUrl = null;
    		try {
				locationUrl = new URL(urlSCPDAV);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				connError = true;
				bConnectError = true;
				bConnect = false;
				throw e;
			}
    		
    		try {
				serviceAV.loadSCPD(locationUrl);
			} catch (ParserException e) {
				e.printStackTrace();
				connError = true;
				bConnectError = true;
				bConnect = false;
				throw e;
			}
            // Control URL, base, ID and type are set by hand from preferences and constants, so
            // actions post to the configured endpoint.
            serviceAV.setControlURL(urlControlAV);
            serviceAV.setURLBase(urlBaseAV);
            serviceAV.setServiceID(AVSERVICEID);
            serviceAV.setServiceType(AVSERVICE);
    	    
			bConnectError = false;
			bConnectAV = true;
    	    if( mDeviceDLNAPlayer == null )
    	    	mDeviceDLNAPlayer = serviceAV.getDevice();
    	}

    	return true;
	}

    /**
     * Synchronized so concurrent tasks and threads cannot each build their own service; it shares
     * the object monitor with internalSendKeys, so a slow SCPD load also holds back key sending.
     * After the first success it returns true at once.
     */
    private synchronized boolean Prepare() throws ParserException, UnknownHostException, IOException {
    	if (service == null) {
    		service = new Service();
    		URL locationUrl = null;
    		try {
				locationUrl = new URL(getURLSCPD());
			} catch (MalformedURLException e) {
				e.printStackTrace();
				connError = true;
				bConnectError = true;
				bConnect = false;
				throw e;
			}
    		
    		try {
				service.loadSCPD(locationUrl);
			} catch (ParserException e) {
				e.printStackTrace();
				connError = true;
				bConnectError = true;
				bConnect = false;
				// Clearing service lets the next call retry the load instead of using a service
				// whose SCPD failed to parse.
				service = null;
				// Probes the host before rethrowing so errorCode tells callers whether the host or
				// only its control interface failed.
				checkErrorReason();
				throw e;
			}
            service.setControlURL(getURLControl());
            service.setURLBase(getURLBase());
            service.setEventSubURL(getURLEvent());
            service.setServiceID(TVSERVICEID);
            service.setServiceType(TVSERVICE);

    	    // The "connect" command is broadcast once for each successful build, not on every
    	    // call.
    	    Intent bIntent = new Intent("garlelin");
    	    bIntent.putExtra("command", "connect");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    	    
			bConnectError = false;
			bConnect = true;
			// Setting errorCode to -1 marks the earlier failure as resolved.
			errorCode = -1;
    	}
    	return true;
    }
    
    /**
     * Records the reason in errorCode rather than in its return value. A host that answers within
     * 1000 ms gets ERROR_NORESPONSE_ON_IP; then a TCP connect to port 55000 that fails overwrites
     * it with ERROR_NO_VALID_INTERFACE_ON_IP. An unreachable host with a closed port ends as
     * NO_VALID_INTERFACE.
     */
    private int checkErrorReason() {
    	int errorReason = 0;
    	InetAddress inet;
		try {
			inet = InetAddress.getByName(hostIP);
			if( inet.isReachable(1000) )
				errorCode = ERROR_NORESPONSE_ON_IP;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Socket socket = new Socket(hostIP, 55000 );
		} catch (UnknownHostException e) {
			errorCode = ERROR_NO_VALID_INTERFACE_ON_IP;
			e.printStackTrace();
		} catch (IOException e) {
			errorCode = ERROR_NO_VALID_INTERFACE_ON_IP;
			e.printStackTrace();
		}
    			
		return errorReason;
    }
    
	/**
	 * Posts GetCurrentProgramInformationURL, treats output argument 1 as a URL and parses the XML
	 * fetched from it. Returns null if the action is missing, the post fails, fewer than two
	 * outputs come back or that XML fails to parse.
	 */
	@Override
	public Node GetChannelList() throws Exception {
        
		try 
		{
			Node node = null;
			
			Prepare();
						
			Action action = service.getAction("GetCurrentProgramInformationURL");
			if (action == null) {
				action = service.getAction("GetCurrentProgramInformationURL");
			}

			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 2) {
						Argument outArgStatus = outArgList.getArgument(1);
						String filename = outArgStatus.getValue();
						
				        Parser parser = UPnP.getXMLParser();
						URL locationURL = new URL(filename);
				        try 
				        {
				        	node = parser.parse(locationURL);
			        	} catch (ParserException e) {
							// A parse failure of the fetched document is only printed, so the
							// caller sees null rather than an exception.
							e.printStackTrace();
						}
					}
				}
			}
			return node;
		} catch (Exception e)
		{
			e.printStackTrace();
			connError = true;
			bConnectError = true;
			bConnect = false;

			throw e;
		}

	}
		
	/**
	 * Same flow as the String overload, with the antenna mode fixed at 2 and the channel text
	 * taken from getChannelHeadXML.
	 */
	@Override
	public Node GetDetailedChannelEPG(ChannelDisplay channel)  throws Exception {
        
		try {
			Node node = null;
			
			Prepare();
						
			Action action = service.getAction("GetAllProgramInformationURL");

			if (action != null) {
				action.setArgumentValue("AntennaMode", 2);
				action.setArgumentValue("Channel", channel.getChannelHeadXML());
				
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 2) {
						Argument outArgStatus = outArgList.getArgument(1);
						String filename = outArgStatus.getValue();
						
				        Parser parser = UPnP.getXMLParser();
						URL locationURL = new URL(filename);
				        try {
				        	node = parser.parse(locationURL);
			        	} catch (ParserException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return node;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}
	}
	
	/**
	 * Unlike the EPG calls, output argument 1 is parsed directly as XML text rather than fetched
	 * as a URL.
	 */
	@Override
	public Node GetCurrentMainTVChannel()  throws Exception {
        
		try {
			Node node = null;
			
			Prepare();
						
			Action action = service.getAction("GetCurrentMainTVChannel");

			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 2) {
						Argument outArgStatus = outArgList.getArgument(1);
						String filename = outArgStatus.getValue();
						
				        Parser parser = UPnP.getXMLParser();
				        try {
				        	node = parser.parse(filename);
			        	} catch (ParserException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return node;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}
	}
	
	@Override
	public Node GetDetailedChannelEPG(String channel, int antennaMode)  throws Exception {
        
		try {
			Node node = null;
			
			Prepare();
						
			Action action = service.getAction("GetAllProgramInformationURL");

			if (action != null) {
				action.setArgumentValue("AntennaMode", antennaMode);
				action.setArgumentValue("Channel", channel);
            
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 2) {
						Argument outArgStatus = outArgList.getArgument(1);
						String filename = outArgStatus.getValue();
						
				        Parser parser = UPnP.getXMLParser();
						URL locationURL = new URL(filename);
				        try {
				        	node = parser.parse(locationURL);
			        	} catch (ParserException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return node;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}
	}

	
	/**
	 * Serialises the "Channel" child of the node and sends it as the SetMainTVChannel argument; it
	 * returns true whenever no exception occurs, whatever the post result.
	 */
	public boolean SwitchChannelTo(Node node) throws Exception {
        
		try {
	        
			Prepare();
						
			Action action = service.getAction("SetMainTVChannel");
	        
			String channel = node.getNode("Channel").toString();
			// Newlines become spaces and each pair of spaces is removed, scanning left to right:
			// "<Channel>\n  <X>1</X>\n</Channel>" becomes "<Channel> <X>1</X> </Channel>", since
			// an odd run of three spaces leaves one.
			channel = channel.replace("\n", " ").trim().replace("  ", "");
			action.setArgumentValue("Channel", channel);
			// The channel list type and satellite ID are sent as fixed values for every switch.
			action.setArgumentValue("ChannelListType", "0x01");
			action.setArgumentValue("SatelliteID", 0);
			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 1) {
						Argument outArgStatus = outArgList.getArgument(0);
						String filename = outArgStatus.getValue();
					}
				}
			}
			return true;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}	
	}
	
	/**
	 * String variant used by SwitchChannel and SwitchTVChannelThread with getChannelHeadXML; the
	 * result is Prepare's result, so it is true unless an exception is thrown.
	 */
	public boolean SwitchChannelTo(String channel) throws Exception {
        
		try {
			boolean bRetval = false;
			
			if( Prepare() ) {
			
					Action action = service.getAction("SetMainTVChannel");
			        
					// Same whitespace collapse as the Node overload, applied to the caller's
					// channel text.
					channel = channel.replace("\n", " ").trim().replace("  ", "");
					action.setArgumentValue("Channel", channel);
					action.setArgumentValue("ChannelListType", "0x01");
					action.setArgumentValue("SatelliteID", 0);
					if (action != null) {
						Boolean bPosted = action.postControlAction();
						if (bPosted) {
							ArgumentList outArgList = action.getOutputArgumentList();
							if (outArgList.size() >= 1) {
								Argument outArgStatus = outArgList.getArgument(0);
								String filename = outArgStatus.getValue();
							}
						}
					}
					bRetval = true;
			}
			
			return bRetval;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}	
	}

	/**
	 * Asks the TV to open targetUrl in its browser via RunBrowser; it returns true unless an
	 * exception is thrown, even when the post fails.
	 */
	public boolean playVideo(String targetUrl) throws Exception  {
        
		try {
			
			Prepare();
						
			Action action = service.getAction("RunBrowser");

			action.setArgumentValue("BrowserURL", targetUrl);

			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 1) {
						Argument outArgStatus = outArgList.getArgument(0);
						String filename = outArgStatus.getValue();
					}
				}
			}
			return true;
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}	
	}

	/**
	 * Returns output 1 of GetCurrentExternalSource when the post succeeds with at least three
	 * outputs. On a failed post whose output 0 contains "NOTOK_OtherMode" it returns "App", and
	 * otherwise "".
	 */
	@Override
	public String getCurrentExternalSource() throws Exception {
        
		try {
			String filename = "";
			
			Prepare();
						
			Action action = service.getAction("GetCurrentExternalSource");

			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 3) {
						Argument outArgStatus = outArgList.getArgument(1);
						filename = outArgStatus.getValue();
					}
				}
				else {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList != null && filename.isEmpty()) {
						Argument outArgStatus = outArgList.getArgument(0);
						if( outArgStatus.getValue().contains("NOTOK_OtherMode"))
						{
							filename = "App";
						}
					}
				}
			}
			return filename;
			
        } catch (Exception e)
        {
        	e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;

			throw e;
		}
		
	}

	/**
	 * Returns true at once; the outcome arrives only as broadcasts from VideoDLNATask.
	 */
	public boolean playVideoDLNA(DlnaContentItem item) throws Exception  {
        
		VideoDLNATask task = new VideoDLNATask();
		task.execute(item);
		
		return true;	
	}

	/**
	 * Prepares the AV service, then sends SetAVTransportURI with the item's resource and metadata
	 * followed by Play; it returns output 0 of the first action or "".
	 */
	public class VideoDLNATask extends AsyncTask<DlnaContentItem, String, String> {

		@Override
		protected String doInBackground(DlnaContentItem... item) {
			String filename = "";
			try 
			{
				if( !PrepareAV() )
	            	return "";
			} catch (MalformedURLException e) {
        		Intent bIntent = new Intent("garlelin");
        		bIntent.putExtra("message", "Issue: " + e.getLocalizedMessage());
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
            	
			} catch (ParserException e) {
        		Intent bIntent = new Intent("garlelin");
        		bIntent.putExtra("message", "Parser issue: " + e.getLocalizedMessage());
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			}
	        	
			try {

	        	try {
					InetAddress inet = InetAddress.getByName("media-host.example");
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
	        	
				// Play is sent only after SetAVTransportURI succeeds, at speed "1" and on instance
				// 0 like the first action.
				Action action = serviceAV.getAction("SetAVTransportURI");

	        	action.setArgumentValue("InstanceID", 0);
	        	action.setArgumentValue("CurrentURI", item[0].getRes());
	        	action.setArgumentValue("CurrentURIMetaData", item[0].getSoapItemHeader());
				if (action != null) {
					Boolean bRetval = action.postControlAction();
					if (bRetval) {
						ArgumentList outArgList = action.getOutputArgumentList();
						if (outArgList.size() >= 1) {
							Argument outArgStatus = outArgList.getArgument(0);
							filename = outArgStatus.getValue();
						}
						Action action2 = serviceAV.getAction("Play");
			        	action2.setArgumentValue("InstanceID", 0);
			        	action2.setArgumentValue("Speed", "1");
						if (action2 != null) {
							bRetval = action2.postControlAction();
							if (bRetval) {
	                    		Intent bIntent = new Intent("garlelin");
	                    		bIntent.putExtra("message", "Video started");
	                        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
							}
							else
							{
	                    		Intent bIntent = new Intent("garlelin");
	                    		// On a failed Play the message carries the control URL so the
	                    		// endpoint in use can be checked.
	                    		bIntent.putExtra("message", action2 == null ? "actionPlay not found" : ("ControlURL: " + serviceAV.getControlURL()) );
	                        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
							}
						}
					}
					else
					{
						Argument outArgStatus = action.getOutputArgumentList().getArgument(0);
						outArgStatus.getValue();
					}
				}
	        } catch (Exception e)
	        {
	        	// Setting connError here makes the next PrepareAV rebuild serviceAV from its SCPD.
	        	e.printStackTrace();
	    		connError = true;
	    		bConnectError = true;
	    		bConnect = false;
	    		
	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			}
			return filename;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	
	/**
	 * Returns "" at once; the clone view starts on CloneViewTask and the result is not passed
	 * back.
	 */
	public String startCloneView()  throws Exception {
        
		CloneViewTask task = new CloneViewTask();
		task.execute(true);
		
		return "";	
	}

	/**
	 * Posts StartCloneView with fixed flag values "Normal" and "PrivateTZ"; failures set the
	 * connection flags and are broadcast as "error".
	 */
	public class CloneViewTask extends AsyncTask<Boolean, String, String> {

    	@Override
		protected String doInBackground(Boolean... args) {
			String filename = "";
			try {
				Prepare();
				
				Action action = service.getAction("StartCloneView");
				action.setArgumentValue("ForcedFlag", "Normal");
				action.setArgumentValue("DRMType", "PrivateTZ");
					
				if (action != null) {
					Boolean bRetval = action.postControlAction();
					if (bRetval) {
						ArgumentList outArgList = action.getOutputArgumentList();
						if (outArgList.size() >= 1) {
							Argument outArgStatus = outArgList.getArgument(0);
							filename = outArgStatus.getValue();
						}
					}
				}

				Argument outArg = action.getOutputArgumentList().getArgument(0);
				String value = outArg.getValue();
			} catch (Exception e)
			{
				e.printStackTrace();
	    		connError = true;
	    		bConnectError = true;
	    		bConnect = false;

	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			}
			return filename;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

    /**
     * Without bidirectional support or channel XML, the channel number is typed as digit keys and
     * a final key 104. Otherwise a thread posts SetMainTVChannel. Both paths return true and
     * broadcast the switch before the TV confirms it.
     */
    @Override
	public boolean switchChannelTo(ChannelDisplay channel, Context context) 
	{
		mContext = context;
		if( channel == null )
			return false;
		
		// without bidirectional support the channel number is typed in as key presses
		if( !isBiDirectional() || channel == null || channel.getChannelHeadXML().isEmpty() ) {			
			Handler handler = new Handler();
		
			int length = channel.getChannelNumber().length();
			// One slot more than the digit count holds the final key; channel "23" becomes
			// {translate('2'), translate('3'), 104}.
			Integer[] value = new Integer[ length + 1 ];
			for( int i=0;i<=length; i++ ) {
				if( i < length)
					value[i] = translateNumberToButton( channel.getChannelNumber().charAt(i) );
				else
					value[i] = 104;
			}
		
			sendKey( value, context );
		}
		else {
			try {
				// A plain thread rather than an AsyncTask; priority 7 is above the default of 5.
				SwitchTVChannelThread thread = new SwitchTVChannelThread();
				thread.mChannel = channel;
				thread.setPriority(7);
				thread.start();
				
			} catch (Exception e)
			{
				e.printStackTrace();
				Intent bIntent = new Intent("garlelin");
				bIntent.putExtra("error", e.getMessage());
				LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);
			}
		}
		
		// An optional 50 ms vibration follows the "vibrate" preference, read from the passed
		// context.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
		boolean bVibrate = settings.getBoolean("vibrate", false);			
		if( bVibrate )
		{
			// Get instance of Vibrator from current Context
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 50 milliseconds
			v.vibrate(50);
		}

		// The station name is updated at once so the UI shows the new channel without waiting for
		// a getCurrentProgramInfo round trip.
		mCurrentProgramInfo.stationName = channel.getChannelName();
		Intent bIntent = new Intent("garlelin");
		bIntent.putExtra("channel switched", channel.getChannelName());
    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
		
    	reportChannelSwitch( channel );
    	
		return true;
	}

	/**
	 * Runs playVideo on showVideoTask, off the calling thread.
	 */
	@Override
	public void showVideo(String url)
	{
		showVideoTask task = new showVideoTask();
		task.execute( url );
	}
	
	/**
	 * The player argument is replaced by a fixed player name, and the request goes to the TV host;
	 * it returns false without waiting for showVODTask.
	 */
	@Override
	public boolean showVideo(String player, String token) {
		VODtask task = new VODtask();
		task.player = "YouTube";
		task.playerAddress = getHostIP();
		task.token = token;
		
		showVODTask vodTask = new showVODTask();
		vodTask.execute( task );
		
		return false;
	}
	
	/**
	 * Plain holder for the values passed to showVODTask.
	 */
	public class VODtask {
		public String player; 
		public String playerAddress;
		public String token;
	}
	
	/**
	 * Sends a form-encoded POST with v=token, hd=1 and run=1 to the apps path on the TV host. Only
	 * a "Permission denied" socket error is broadcast; other failures are logged, and it returns 1
	 * in every case.
	 */
	public class showVODTask extends AsyncTask<VODtask, Void, Long> {

    	@Override
		protected Long doInBackground(VODtask... vods) {
			
			String value = vods[0].token;
			Uri server = Uri.parse("http://" + vods[0].playerAddress + "/ws/apps/YouTube");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("v", value));
			params.add(new BasicNameValuePair("hd", "1"));
			params.add(new BasicNameValuePair("run", "1"));

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(server.toString());
			try {
				httpPost.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Intent bIntent = new Intent("garlelin");
				bIntent.putExtra("error", e.getMessage());
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			}

			try {
				HttpResponse response = httpClient.execute(httpPost);
				Log.i("GarleLin",response.toString());
			} catch (ClientProtocolException e) {
				Log.e("GarleLin", "Error while sending an error report", e );
			} catch (SSLException e) {
				Log.e("GarleLin", "Error while sending an error report", e );
			} catch (IOException e) {
			    if (e instanceof SocketException  &&  e.getMessage().contains("Permission denied")) {
			      Log.e("GarleLin", "You don't have internet permission", e);
				  Intent bIntent = new Intent("garlelin");
				  bIntent.putExtra("error", e.getMessage());
				  LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			    }
			    else {
			      final int attemptNumber = 5;
			      final int maxAttemptNumber = 2;
			      final int attemptNumberCorrected = (attemptNumber > maxAttemptNumber)
			          ? maxAttemptNumber : attemptNumber;
			      final long resendDelay = (1 << attemptNumberCorrected) * 1000;
			    }
			}
			return 1L;
		}

		@Override
		protected void onPostExecute(Long result) {
		}
	}
	
    /**
     * Starts SwitchExtSource and returns false without waiting; id may be replaced by a match from
     * the TV's source list.
     */
    public boolean switchSource(int id, String description) {
    	
    	ExtSource extSource = new ExtSource();
    	extSource.id = id;
    	extSource.description = description;
    	
    	SwitchExtSource source = new SwitchExtSource();
    	source.execute(extSource);
    	
    	return false;
    }
    
	@Override
	public void validateVolumeStatus() {
		
	}

	@Override
	public boolean isMute() {
		return false;
	}

	@Override
	public void setMute(boolean bMute) {
		
	}

	/**
	 * Reports a fixed 75; no volume is queried from the TV, and setVolume and setMute change
	 * nothing.
	 */
	@Override
	public int getVolume() {
		return 75;
	}

	@Override
	public void setVolume(int volume) {
		
	}

	/**
	 * Fills the shared mCurrentProgramInfo from outputs 1 and 2 of GetCurrentContentRecognition.
	 * With a failed post or fewer than three outputs the previous values are returned unchanged.
	 */
	@Override
	public CurrentProgramInfo getCurrentProgramInfo() 
			throws Exception 
	{
		
		try {
			Prepare();
			
			Action action = service.getAction("GetCurrentContentRecognition");
            
			if (action != null) {
				Boolean bRetval = action.postControlAction();
				if (bRetval) {
					ArgumentList outArgList = action.getOutputArgumentList();
					if (outArgList.size() >= 3) {
						Argument outArgStation = outArgList.getArgument(1);
						mCurrentProgramInfo.stationName = outArgStation.getValue();
						Argument outArgShow = outArgList.getArgument(2);
						mCurrentProgramInfo.nameShow = outArgShow.getValue();
					}
				}
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
    		connError = true;
    		bConnectError = true;
    		bConnect = false;
    		
			throw e;
		}
		
		return mCurrentProgramInfo;
	}

	/**
	 * Each call makes a full network round trip through getCurrentProgramInfo.
	 */
	@Override
	public String getCurrentChannelName()
			throws Exception {
		return getCurrentProgramInfo().stationName;
	}

	@Override
	public Sender getSender() {
		return mSender;
	}
	
	@Override
	public void setSender(Sender sender) {
		mSender = sender;
	}

    /**
     * Uninitializes any existing sender and builds a new key-code sender from the default
     * preferences. On an initialize IOException it shows a Toast, clears the sender and returns
     * false; on success it sets bConnect and broadcasts "update".
     */
    public boolean initializeConnection(final Context context) 
    {
		if (getSender() != null) {
    		getSender().uninitialize();
    	}
    	setSender(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setSender(SenderFactory.createKeyCodeSender(context, prefs, null));
        try {
			getSender().initialize();
		} catch (IOException e) {
            // Posted through mHandler because this method runs on background threads such as
            // internalSendKeys and SendTextTask.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
			setSender(null);
			return false;
		}
        bConnect = true;
	    Intent bIntent = new Intent("garlelin");
	    bIntent.putExtra("command", "update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);

		return true;
    }
	
	/**
	 * Each call starts its own thread; internalSendKeys lets one thread send at a time, so the keys
	 * of two quick calls do not interleave.
	 */
	@Override
	public boolean sendKey(Integer key, Context context) 
	{
		if( context != null )
			mContext = context;
		SendGlow.sGlowOnce();
		
	    SendDataTVThread t = new SendDataTVThread();
	    
	    Integer[] data = {0};
	    
	    data = new Integer[1]; 
	    data[0] = key;
	    t.mCodes=data;
	    t.setPriority(7);
	    t.start();
	    
		return true;
	}
	
	/**
	 * The array is handed to the thread without copying, so the caller should not change it after
	 * this call.
	 */
	@Override
	public boolean sendKey(Integer[] key, Context context) 
	{
		if( context != null )
			mContext = context;
		SendGlow.sGlowOnce();
		
	    SendDataTVThread t = new SendDataTVThread();
	    
	    t.mCodes=key;
	    t.setPriority(7);
	    t.start();
        
		return true;
	}
	
	/**
	 * One-shot thread that sends mCodes through internalSendKeys; _finishedTask becomes true only
	 * after that call returns.
	 */
	private class SendDataTVThread extends Thread {

		private boolean	_cancelRequest	= false;
		private boolean _finishedTask	= false;
		
		public Integer[] mCodes = {0};
		
		public void requestCancel() {
			_cancelRequest = true;
		}

		public boolean getTaskFinished() {
			return _finishedTask;
		}

		@Override
		public void run() {
			internalSendKeys(mCodes);
			_finishedTask = true;
		}
	}
	
	/**
	 * AsyncTask variant of the same send, sharing the monitor of internalSendKeys.
	 */
	public class SendKeysTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... key) {
			
			return internalSendKeys( key );
		}
	}
	
	/**
	 * Creates the sender on demand and sends the text only when it is a KeyCodeSender; it always
	 * ends with a "wait_finish" broadcast, even after an error.
	 */
	public class SendTextTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... textSend) {
	    	try {
	    		if (getSender() == null) {
	    			Log.d("GarleLin", "Init Connection");
	        		initializeConnection(mContext);
	        	}
	    		if (getSender() != null)
	    		{
	    			if (getSender() instanceof KeyCodeSender) 
	    			{
	            		Log.d("GarleLin", "Send keycode");
	    				TextSender tsender = (TextSender)getSender();
	    				tsender.sendText(textSend[0]);
	    			}
	    				
	    		}
	    	} catch (InterruptedException e) {
	    	} catch (UnknownHostException e) {
	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
	    	} catch (IOException e) {
	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
	        }
	    	Intent bIntent = new Intent("garlelin");
	    	bIntent.putExtra("command", "wait_finish");
	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);

	    	return null;
		}
	}
	
	@Override
	public boolean sendText(String theText) {

		SendTextTask task = new SendTextTask();
		task.execute( theText );
		
		return true;
	}

	/**
	 * Synchronized, so batches from concurrent threads run one after another. It is bracketed by
	 * "wait_start" and "wait_finish" broadcasts when mContext is set, and creates the sender first
	 * if none exists.
	 */
	protected synchronized Void internalSendKeys(Integer[] keys)
    {
    	try {
    		if (mContext != null) {
	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("command", "wait_start");
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    		}

    		if (getSender() == null) {
    			Log.d("GarleLin", "Init Connection");
        		initializeConnection( mContext );
        	}
    		if (getSender() != null)
    		{
    			if (getSender() instanceof KeyCodeSender) 
    			{
            		Log.d("GarleLin", "Send keycode");
    				KeyCodeSender kcsender = (KeyCodeSender)getSender();
    				Integer count = keys.length;
    				// A single key goes out as one int array; several keys go one by one, 300 ms
    				// apart, so four keys take at least 900 ms of sleeps.
    				if( count == 1 )
    				{
        				kcsender.sendCode( integerArrayToIntArray( keys ) );
    				}
    				else
    				{
        				// An empty array reaches keys[0] here and ends in the generic catch below
        				// as an "error" broadcast.
        				int code = keys[0];
        				kcsender.sendCode(code);
        				for(int idx=1; idx< count; idx++)
        				{
        					Thread.sleep(300);
    				       	code = keys[idx];
    				       	kcsender.sendCode(code);
        				}
			       	}
    			}
    				
    		}
    	} catch (InterruptedException e) {
            Intent bIntent = new Intent("garlelin");
            bIntent.putExtra("error", e.getMessage());
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    	} catch (UnknownHostException e) {
    		Intent bIntent = new Intent("garlelin");
    		bIntent.putExtra("error", e.getMessage());
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    	} catch (IOException e) {
    		Intent bIntent = new Intent("garlelin");
    		bIntent.putExtra("error", e.getMessage());
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
        } catch (Exception e) {
            Intent bIntent = new Intent("garlelin");
            bIntent.putExtra("error", e.getMessage());
        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
        }
    	
		if (mContext != null) {
	    	Intent bIntent = new Intent("garlelin");
	    	bIntent.putExtra("command", "wait_finish");
	        LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
		}
    	
    	return null;	//return value only used for async call 
    }

	/**
	 * Either transport counts: a prepared UPnP service or a key sender, together with bConnect and
	 * no error flag.
	 */
	@Override
	public boolean isConnected() {
		return ((service != null || getSender() != null) && bConnect && !bConnectError);
	}
	
	/**
	 * Every capability is reported as available.
	 */
	@Override
	public boolean isCapabilityAvailable(DeviceCapabilities d) {
		return true;
	}

	@Override
	public void OnSetChannelInfo(Node channelInfo) {
		
	}

	/**
	 * Loads the channel list from the TV itself (SI data), not from the web list.
	 */
	@Override
	public void LoadConfigurationFromTV() {
		LoadChannelList( true );
	}
	
	/**
	 * Starts a LoadChannels task whose result updates the shared ChannelMap and saves it. With
	 * bGetSIData the URL stays null, so the channel data is read from the TV; otherwise a channel
	 * list is fetched from a web service.
	 */
	public void LoadChannelList( final boolean bGetSIData )
	{
		ChannelMap channelMap = ContentManager.getInstance().getChannelMap();
		
		// With bGetSIData true the load always runs; otherwise it runs when the map is empty or
		// not marked dirty.
		if( channelMap.size() <= 0 || !channelMap.getStatusDirty() || channelMap.size() <= 0 || bGetSIData ) {
			LoadChannels task = new LoadChannels() 
	        {
	        	private ProgressDialog progress = null;

	            @Override
	            protected void onPreExecute() {

	    			// Announces the load as a "message" broadcast; the mContext of the outer
	    			// object must be set before the task starts.
	    			Resources res = SamsungInteractiveTV.this.mContext.getResources();
	            	CharSequence mes = res.getText(R.string.wait_tv_config_description);
	            	
	        		Intent bIntent = new Intent("garlelin");
	        		bIntent.putExtra("message", "Load TV configuration");
	            	LocalBroadcastManager.getInstance(SamsungInteractiveTV.this.mContext).sendBroadcast(bIntent);
	            }
	            
	            @Override
	            protected void onPostExecute(Node result) {
	    			Resources res;

	            	if( progress != null ) {
	            		progress.dismiss();
	            	}
	        		res = SamsungInteractiveTV.this.mContext.getResources();
	        		Intent bIntent = new Intent("garlelin");
	        		// A null result selects the load-error string, which is broadcast before any
	        		// map changes.
	        		CharSequence mes = res.getText(result != null ? R.string.msg_configuration_loaded : R.string.msg_configuration_load_error);
	        		bIntent.putExtra("message", mes);
	            	LocalBroadcastManager.getInstance(SamsungInteractiveTV.this.mContext).sendBroadcast(bIntent);

	            	if( result != null ) {
	            		// The whole received document is prefixed with an XML declaration and
	            		// posted to the report service by UploadInfo.
	            		String reportText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + result.toString("UTF-8", true) ;
	            		UploadInfo upload = new UploadInfo();
	    				upload.execute( reportText );
	    				
	            		ChannelMap channelMap = ContentManager.getInstance().getChannelMap();
	            		Boolean bFillMap = false;
	            		// Channels are inserted only into an empty map, so an existing user map
	            		// keeps its entries and order.
	            		if( channelMap.size() == 0 )
	            			bFillMap = true;
	            		
	    				int nNode = result.getNNodes();
	    				for( int n = 0; n < nNode; n++ ) {
	    					Node node = result.getNode(n);
	    					
	    					// "ProgramInfo" children are skipped; every other child is treated as
	    					// a channel.
	    					if( !"ProgramInfo".equals( node.getName() ) ) {
	    						ChannelDisplay channel = new ChannelDisplay( node );
	    						
	    						// Only entries from the web list get readNode; SI entries rely on
	    						// what the constructor reads.
	    						if( !bGetSIData ) {
			    					channel.readNode( node );
	    						}

			    				if( bFillMap ) {
			    					// Radio channels and channels without a name are left out when
			    					// filling.
			    					if( !channel.getChannelName().isEmpty() && !"radio".equals( channel.getType() ) ) {
			    						channelMap.put( channel.getChannelName(), channel );
			    					}
			    				}
			    				// update known channels from SI data, add unknown ones
			    				if( bGetSIData ) {
			    					// Existing entries are found by the "DispChName" node value,
			    					// while new ones are keyed by getChannelName.
			    					ChannelDisplay dChannel = channelMap.get( channel.getNodeValue("DispChName") );
			    					if( dChannel != null ) {
										dChannel.updateChannelData( channel );
			    					}
			    					else
			    						channelMap.put( channel.getChannelName(), channel );
			    				}
	    					}
	    				}
	    				
	            		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( SamsungInteractiveTV.this.mContext.getApplicationContext() );
	            		channelMap.save( settings );
	            	}
	            }
	        };
	        URL url = null;
            String countryCode = mContext.getResources().getConfiguration().locale.getCountry();
            if( countryCode.contentEquals("us") ) {
            }
	        String localeCode = "DE";
            
            // Without bGetSIData the web list URL uses the fixed code "DE"; a
            // MalformedURLException leaves url null, so the task falls back to the TV.
            if( !bGetSIData )
	            try {
					url = new URL("http://api.service.example/get/channels/country?code=" + localeCode );
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

	        task.execute( url );
		}
	}
	
	/**
	 * Runs SwitchChannelTo with the channel's head XML off the main thread; errors become "error"
	 * broadcasts and it returns 1 in every case.
	 */
	public class SwitchChannel extends AsyncTask<ChannelDisplay, String, Long> {

    	@Override
		protected Long doInBackground(ChannelDisplay... channels) {
    		
    		try {
    			SwitchChannelTo(channels[0].getChannelHeadXML() );
    			
			} catch (Exception e)
    		{
    			e.printStackTrace();
        		Intent bIntent = new Intent("garlelin");
        		bIntent.putExtra("error", e.getMessage());
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    		}
    		return 1L;
    	}

		protected void onPostExecute(boolean result) {
		}
	}
	
	/**
	 * Thread used by switchChannelTo; mChannel must be set before start, as run reads it at once.
	 */
	private class SwitchTVChannelThread extends Thread {

		private boolean	_cancelRequest	= false;
		private boolean _finishedTask	= false;
		
		public ChannelDisplay mChannel = null;
		
		public void requestCancel() {
			_cancelRequest = true;
		}

		public boolean getTaskFinished() {
			return _finishedTask;
		}

		@Override
		public void run() {
    		try {
    			SwitchChannelTo(mChannel.getChannelHeadXML() );
    			
			} catch (Exception e)
    		{
    			e.printStackTrace();
        		Intent bIntent = new Intent("garlelin");
        		bIntent.putExtra("error", e.getMessage());
            	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
    		}
			_finishedTask = true;
		}
	}
	
	/**
	 * A null or empty URL reloads preferences and asks the TV for its channel list; any other URL
	 * is fetched and parsed as XML. Errors are broadcast and yield null, which the anonymous
	 * subclass reports as a load error.
	 */
	public class LoadChannels extends AsyncTask<URL, String, Node> {

    	@Override
    	protected Node doInBackground(URL... urls) 
    	{
    		
    		Node node = null;
    		
	        //Initialize parser.
	        Parser parser = UPnP.getXMLParser();
	        
	        if( urls[0] == null || urls[0].toString().isEmpty() ) {
		        // LoadPreferences clears service, so GetChannelList rebuilds it through Prepare
		        // from the current settings.
		        SamsungInteractiveTV.this.LoadPreferences( PreferenceManager.getDefaultSharedPreferences( SamsungInteractiveTV.this.mContext.getApplicationContext() ) );
				try 
				{
					node = SamsungInteractiveTV.this.GetChannelList();
				} catch (Exception e) {
					e.printStackTrace();
					Intent bIntent = new Intent("garlelin");
					bIntent.putExtra("error", e.getMessage());
		        	LocalBroadcastManager.getInstance(SamsungInteractiveTV.this.mContext).sendBroadcast(bIntent);
				}
	        }
	        else {
	        	URL locationURL = urls[0];
		        //Parse xml file.
		        try {
		        	node = parser.parse( locationURL );
				} catch (ParserException e) {
					e.printStackTrace();
		        	Intent bIntent = new Intent("garlelin");
		        	bIntent.putExtra("error", e.getMessage());
		           	LocalBroadcastManager.getInstance(SamsungInteractiveTV.this.mContext).sendBroadcast(bIntent);
				}
	        }
	        
			return node;
			
    	}

		@Override
		protected void onPostExecute(Node result) {
		}
	}
	
	/**
	 * Static, so it holds no reference to the TV object; it posts the text as the form field
	 * "report" and only logs failures, returning 1 in every case.
	 */
	public static class UploadInfo extends AsyncTask<String, Void, Long> {

    	protected static String TAG = "Garlelin";
		
		@Override
		protected Long doInBackground(String... args) {
			
			String value = args[0];
			Uri server = Uri.parse("http://api.service.example/post/broadcasts");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("report", value));

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(server.toString());
			try {
				httpPost.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error while sending an error report", e );
			} catch (SSLException e) {
				Log.e(TAG, "Error while sending an error report", e );
			} catch (IOException e) {
			    if (e instanceof SocketException  &&  e.getMessage().contains("Permission denied")) {
			      Log.e(TAG, "You don't have internet permission", e);
			    }
			    else {
			      final int attemptNumber = 5;
			      final int maxAttemptNumber = 2;
			      final int attemptNumberCorrected = (attemptNumber > maxAttemptNumber)
			          ? maxAttemptNumber : attemptNumber;
			      final long resendDelay = (1 << attemptNumberCorrected) * 1000;
			    }
			}
			return 1L;
		}

		@Override
		protected void onPostExecute(Long result) {
		}
	}

	/**
	 * Runs reportAction with the first argument off the main thread.
	 */
	public class ReportActionTask  extends AsyncTask<String, Void, Boolean> {
    	@Override
		protected Boolean doInBackground(String... args) {
			return SamsungInteractiveTV.this.reportAction( args[0] );			
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Runs playVideo in the background; an exception is broadcast as "error" and the result
	 * becomes false.
	 */
	public class showVideoTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... url) {
			Boolean value = true;
			try {
				value = playVideo(url[0]);
			} catch (Exception e) {
				e.printStackTrace();
	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
	        	value = false;
			}
			return value;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
		}
	}
	
	/**
	 * Looks up the requested source type in GetSourceList and then posts SetMainTVSource with the
	 * matching ID. If the list cannot be read, the caller's id is used.
	 */
	public class SwitchExtSource extends AsyncTask<ExtSource, String, Long> {

    	@Override
		protected Long doInBackground(ExtSource... source) {
    		String filename = null;
			try {
				Prepare();
				
				Action action = service.getAction("GetSourceList");
					
				if (action != null) {
					Boolean bRetval = action.postControlAction();
					if (bRetval) {
						ArgumentList outArgList = action.getOutputArgumentList();
						if (outArgList.size() >= 2) {
							Argument outArgStatus = outArgList.getArgument(1);
							filename = outArgStatus.getValue();
							
					        Parser parser = UPnP.getXMLParser();
					        // Output 1 holds the source list as XML text, which is parsed directly
					        // rather than fetched.
					        Node node = parser.parse( filename );
					        
					        Node nodeSource = node.getNode("Source");
					        int numSources = node.getNNodes();
					        for( int i = 0; i< numSources; i++ ) {
					        	Node nodeSrc = node.getNode( i );
					        	String description = nodeSrc.getNodeValue( "SourceType" );
					        	// Every child whose SourceType matches replaces the id, so the
					        	// last match wins; a match whose ID is "57" sends ID 57.
					        	if( description.contentEquals(source[0].description) )
					        	{
					        		source[0].id = Integer.parseInt( nodeSrc.getNodeValue("ID") );
					        	}
					        }
					        
					        String theActiveSouce = node.getNodeValue("CurrentSourceType");
						}
					}
				}
				
				// The switch is sent even when no source in the list matched the description.
				action = service.getAction("SetMainTVSource");
				action.setArgumentValue("ID", source[0].id);
				action.setArgumentValue("Source", source[0].description);
				action.setArgumentValue("UiID", 0);
					
				if (action != null) {
					Boolean bRetval = action.postControlAction();
					if (bRetval) {
						ArgumentList outArgList = action.getOutputArgumentList();
						if (outArgList.size() >= 1) {
							Argument outArgStatus = outArgList.getArgument(0);
							if( outArgStatus.getValue() == "OK" )
							{
								outArgStatus = outArgList.getArgument(0);
							}
						}
					}
					else
					{
		        		// A failed post is reported as a "message" broadcast, not as an "error".
		        		Intent bIntent = new Intent("garlelin");
		        		bIntent.putExtra("message", "Error switching source");
		            	LocalBroadcastManager.getInstance(SamsungInteractiveTV.this.mContext).sendBroadcast(bIntent);
					}
				}

				Argument outArg = action.getOutputArgumentList().getArgument(0);
				String value = outArg.getValue();
			} catch (Exception e)
			{
				e.printStackTrace();
	    		connError = true;
	    		bConnectError = true;
	    		bConnect = false;

	    		Intent bIntent = new Intent("garlelin");
	    		bIntent.putExtra("error", e.getMessage());
	        	LocalBroadcastManager.getInstance(mContext).sendBroadcast(bIntent);
			}
			
			return 1L;
    	}

		protected void onPostExecute(boolean result) {
		}
	}
	
	/**
	 * Mutable request holder; SwitchExtSource may overwrite id with the value found on the TV.
	 */
	public class ExtSource {
		public int				id;
		public String			description;
	}

}
