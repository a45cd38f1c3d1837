/*
 * Base class for a controllable TV: it holds connection details (host IP, port, control, event and
 * SCPD URLs), capability flags and a shared CurrentProgramInfo, and nearly every device operation
 * is a default that does nothing and returns false, null, an empty string, -1 or true, for a
 * subclass to override. It also has shared helpers: conversion between Integer[] and int[],
 * mapping digits to remote button codes, and channel-switch reporting. For reporting,
 * reportChannelSwitch hands a channel identifier to a low-priority ReportActionThread, whose run
 * calls reportAction to POST it as a form. setChannelInfo stores the node first and then calls the
 * overridable OnSetChannelInfo hook.
 */
package com.garlelin.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.garlelin.epg.ChannelDisplay;
import com.garlelin.remote.Sender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cybergarage.upnp.Service;
import org.cybergarage.xml.Node;

public class InteractiveTV
{
	public static int ERROR_NO_VALID_INTERFACE_ON_IP = 1;
	public static int ERROR_NORESPONSE_ON_IP = 0;
	
	/**
	 * Inner (non-static) class, so each instance belongs to an InteractiveTV; descriptionShow has
	 * no setter and is written only by direct field access.
	 */
	public class CurrentProgramInfo
	{
		public String stationName;
		public String nameShow;
		public String descriptionShow;
		public void setStationName(String parName) {stationName=parName;};
		public void setNameShow(String parName) {nameShow=parName;};
	};
	/**
	 * One shared object: getCurrentProgramInfo returns this same instance rather than a copy, and
	 * PhilipsInteractiveTV writes stationName into it on each channel switch.
	 */
	public CurrentProgramInfo mCurrentProgramInfo = new CurrentProgramInfo();
	
	
	/**
	 * Queried through isCapabilityAvailable, which in this class returns false for every value.
	 */
	public enum DeviceCapabilities {TV_PLAY,TV_STREAM,DLNA_PLAY,YOUTUBE_PLAY,VOLUME_DIRECT};
	
	protected String hostIP;
	protected String urlControl;
	protected String urlEvent;
	protected String urlBase;
	protected String urlSCPD;
	protected int hostPort;
	protected String friendlyName;
	protected String modelName;
	protected Context mContext = null;
	/**
	 * bConnect is set true by PhilipsInteractiveTV.initializeConnection, but isConnected here
	 * returns false without reading it.
	 */
	protected boolean bBiDirectional = true;
	protected boolean bConnect = false;
	protected boolean bConnectError = false;
	protected boolean bVODPlayer = false;
    protected Node mNode;
    /**
     * Stays TV_INVALID until a subclass constructor assigns its own type, as PhilipsInteractiveTV
     * does with TV_PHILIPS.
     */
    protected DeviceManager.TVType mType=DeviceManager.TVType.TV_INVALID;
    /**
     * Starts at -1, which matches neither ERROR_ constant above.
     */
    public int errorCode=-1;
    
    /**
     * Package-private, so only classes in com.garlelin.devices, including subclass constructors,
     * can call it.
     */
    InteractiveTV()
    {
    }
    
    public void setContext(Context parContext) {mContext=parContext;}
    public Context getContext() {return mContext;}
    public DeviceManager.TVType getType()
    {
    	return mType;
    }
    
    public void Initialise()
    {
    }
    
    public void setURLBase(String value) {
		this.urlBase = value;
	}

	public String getURLBase() {
		return urlBase;
	}
	
	public void setHostPort(int value) {
		this.hostPort = value;
	}

	public int getHostPort() {
		return hostPort;
	}
	
	public void setURLControl(String value) {
		this.urlControl = value;
	}

	public String getURLControl() {
		return urlControl;
	}

	public void setURLEvent(String value) {
		this.urlEvent = value;
	}

	public String getURLEvent() {
		return urlEvent;
	}
	
	public void setURLSCPD(String value) {
		this.urlSCPD = value;
	}

	public String getURLSCPD() {
		return urlSCPD;
	}
	
	public final String getHostIP()
	{
		return hostIP;
	}
	
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	public boolean isConnected() {
		return false;
	}
	
	public boolean isBiDirectional() {
		return bBiDirectional;
	}
	
	public boolean isVODEnabled() {
		return bVODPlayer;
	}
	
	public boolean switchChannelTo(ChannelDisplay chd,Context mContext) {
		return false;
	}
	
    /**
     * mNode is assigned before the hook runs, so an override of OnSetChannelInfo can read either
     * the argument or mNode.
     */
    public void setChannelInfo(Node value)
    {
    	mNode = value;
    	
	    	OnSetChannelInfo(value);

    }

    
    public Sender getSender() {
		return null;
	}

	public void setSender(Sender mSender) {
	}

    
    public void LoadPreferences(SharedPreferences sharedPref)
    {
		
    }
    
    public void LoadConfigurationFromTV()
    {
    	
    }
    
    public void StorePreferences(SharedPreferences sharedPref)
    {
    	
		
    }
    
	
    public void showVideo(String parURL)
	{
		
	}
    
    
    
    public boolean showVideo(String parVideoID,String parCurrentTag)
	{
		return false;
	}

	public String getCurrentExternalSource() throws Exception {
		return "";
	}
	public String getCurrentChannelName() throws Exception {
		return "";
	}
	public Node GetChannelList() throws Exception {
		return null;
	}
	public Node GetCurrentMainTVChannel() throws Exception {
		return null;
	}
	public CurrentProgramInfo getCurrentProgramInfo() throws Exception
	{
		return mCurrentProgramInfo;
	}
	public Node GetDetailedChannelEPG(String parChannelName,int parNumberResults) throws Exception
	{
		return null;
	}
	public Node GetDetailedChannelEPG(ChannelDisplay parChannel) throws Exception
	{
		return null;
	}
	public void OnSetChannelInfo(Node value)
	{
	}

	public Service getEventService() {
		return null;
	}
	public boolean isCapabilityAvailable(DeviceCapabilities capability) 
	{
		return false;
	}
	public void validateVolumeStatus()
	{
		
	}
	public boolean isMute() 
	{
		return false;
	}
	public void setMute(boolean parMute) 
	{
		
	}
	public int getVolume() 
	{
		return -1;
	}
	public void setVolume(int parVolume) 
	{
	 
	}
	/**
	 * Both sendKey defaults report success even though nothing is sent.
	 */
	public boolean sendKey(Integer pmKey,Context mContext)
	{
		return true;
	}
	public boolean sendKey(Integer[] pmKey,Context mContext)
	{
		return true;
	}
	public boolean sendText(String text)
	{
		return false;
	}
	
	
/**
 * Unboxes element by element; a null element throws NullPointerException, and an empty array gives
 * an empty result.
 */
static int[] integerArrayToIntArray(Integer pmIntegers[])
{
		int mReturn[] = new int[pmIntegers.length];
		for (int t=0;t<pmIntegers.length;t++)
		  mReturn[t] = pmIntegers[t];
		
		return mReturn;

}
/**
 * Boxes element by element; the result has the same length as the input.
 */
public static Integer[] intArrayToIntegerArray(int[] pmIntegers)
{
		Integer[] mReturn = new Integer[pmIntegers.length];
		for (int t=0;t<pmIntegers.length;t++)
			mReturn[t] = pmIntegers[t];	
		return mReturn;
}
	

// Maps a digit character to the TV remote's button code; anything else maps to the '0' button.
protected Integer translateNumberToButton(Character caracter)
{
	Integer mReturn=0;
	
	// For example '7' yields 12, and 'x' falls to the default and yields the same 17 as '0'.
	switch(caracter)
	{
	case '1':
		mReturn = 4;
		break;
	case '2':
		mReturn = 5;
		break;
	case '3':
		mReturn = 6;
		break;
	case '4':
		mReturn = 8;
		break;
	case '5':
		mReturn = 9;
		break;
	case '6':
		mReturn = 10;
		break;
	case '7':
		mReturn = 12;
		break;
	case '8':
		mReturn = 13;
		break;
	case '9':
		mReturn = 14;
		break;
	case '0':
		mReturn = 17;
		break;
	default:
		mReturn = 17;
	}
	return mReturn;
}

/**
 * The identifier is the numeric ID as text, e.g. ID 42 gives "42"; a negative ID uses the channel
 * name instead. The network call runs on a minimum-priority thread, so the caller returns at once.
 */
protected void reportChannelSwitch(ChannelDisplay chnData) {
	String aIDChannel = Integer.toString(chnData.getID());
	
	if (chnData.getID() < 0) {
		aIDChannel = chnData.getChannelName();
	}
	
	ReportActionThread mUploadCurrentChannelThread = new ReportActionThread();
	mUploadCurrentChannelThread.setPriority(Thread.MIN_PRIORITY);
	mUploadCurrentChannelThread.setValue(aIDChannel);
	mUploadCurrentChannelThread.start();
}

/**
 * Posts three UTF-8 form fields: the device's Android ID (read through mContext, which must be
 * set), the fixed action "tuned-in", and the given value. The response is not read; it returns
 * false only when the form cannot be encoded, and network failures are logged yet still return
 * true.
 */
protected boolean reportAction(String value) {
	Uri aURI = Uri.parse("http://api.service.example/post/usage");
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	nameValuePairs.add(new BasicNameValuePair("udid",Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID)));
	nameValuePairs.add(new BasicNameValuePair("action","tuned-in"));
	nameValuePairs.add(new BasicNameValuePair("value",value));
	HttpClient httpClient = new DefaultHttpClient();
	HttpPost httppost = new HttpPost(aURI.toString());
	try {
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	} catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
		return false;
	}
	try {
	    httpClient.execute(httppost);
	} catch (ClientProtocolException e) {
		Log.e("Garlelin", "Error while sending an error report", e);
	} catch (SSLException e) {
		Log.e("Garlelin", "Error while sending an error report", e);
	} catch (IOException e) {
		// A socket error whose message contains "Permission denied" is logged with its own
		// message.
		if (e instanceof SocketException && e.getMessage().contains("Permission denied")) {
			Log.e("Garlelin", "You don't have internet permission", e);
		} else {
			// Retry back-off delay; computed but not used
			int tries = 5, maxTries = 2;
			tries = tries > maxTries ? maxTries : tries;
			long wait = 1000 * (1 << tries);
		}
	} finally {
		// Runs on every path after the execute attempt, releasing the connections of this per-call
		// client.
		httpClient.getConnectionManager().shutdown();
	}
    return true;
}

	/**
	 * run passes only value to reportAction, which sets its own action field, so the action set
	 * through setAction is not sent.
	 */
	protected class ReportActionThread extends Thread 
	{	
		private boolean _cancelRequest = false;
		private boolean _finishedTask = false;
		private String action = "tuned-in";
		private String value = "";
		
		public void requestCancel() {
			this._cancelRequest = true;
		}
		public boolean getTaskFinished() {
			return _finishedTask;
		}
		public void setAction(String value) {
			this.action = value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public void run() {
			reportAction(this.value);
			// Set after reportAction returns, whether the post succeeded or not; getTaskFinished
			// reads it.
			this._finishedTask = true;
		}
	}
	
}
