/*
 * Drives a Philips TV by sending remote key codes through a sender that SenderFactory builds from
 * the default shared preferences, creating it on first use when none exists. Channel switches
 * become digit button codes plus a closing code, which a background SendDataTVThread passes to
 * internalSendKeys. That method is synchronized on the TV object, so batches go out one at a time,
 * bracketed by "wait_start" and "wait_finish" local broadcasts. Failures become "error" broadcasts
 * instead of exceptions, and text is sent on its own thread.
 */
package com.garlelin.devices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garlelin.epg.ChannelDisplay;
import com.garlelin.model.THelper;
import com.garlelin.remote.KeyCodeSender;
import com.garlelin.remote.PhilipsSender;
import com.garlelin.remote.Sender;
import com.garlelin.remote.SenderFactory;
import com.garlelin.view.SendGlow;

import java.io.IOException;
import java.net.UnknownHostException;

import org.cybergarage.xml.Node;

public class PhilipsInteractiveTV extends InteractiveTV
{
	
    /**
     * setSender casts to PhilipsSender, so any other Sender type throws ClassCastException; null
     * is accepted and means not connected.
     */
    private PhilipsSender mSender=null;
	public PhilipsInteractiveTV()
	{
		  mType=DeviceManager.TVType.TV_PHILIPS;

	}
	
	 public Sender getSender() {
		 return mSender;
	 }
	 public void setSender(Sender mSender) {
			this.mSender = (PhilipsSender)mSender;
	}
	 
	
	
	 /**
	  * Tears down any existing sender before building a new one. If initialize throws IOException,
	  * the error is broadcast, the sender is cleared and false is returned. On success bConnect is
	  * set and an "update" command is broadcast.
	  */
	 public boolean initializeConnection(Context mContext) {
			
			boolean connected = true;
			
			if (getSender() != null) {
				getSender().uninitialize();
			}
			setSender(null);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
			setSender(SenderFactory.createKeyCodeSender(mContext, sharedPref, null));
			
		    try {
				getSender().initialize();
			} catch (IOException e) {
				
				THelper.sendBroadcast("error",e.getMessage(), mContext);
				setSender(null);
				connected = false;
			}
		    
		    if (connected) {
		    	bConnect = true;
		    	Intent mNotifyIntent = new Intent("garlelin");
		    	mNotifyIntent.putExtra("command", "update");
		    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(mNotifyIntent);
			}
		    return connected;
		}
	 
	 
	    public void LoadPreferences(SharedPreferences sharedPref)
	    {
	  
			// Defaults to "0" when the preference is absent.
			hostIP = sharedPref.getString("keyCodeSenderFactory", "0");
	    }

   
    
    
	
	public boolean SwitchChannelTo(Node parNode) throws Exception
	{
		
		return false;
	};
	
	/**
	 * Channel number "12" becomes [4, 5, 104]: each digit through translateNumberToButton, then
	 * 104. Returns true right after queuing, because the keys are sent on another thread. A null
	 * context keeps the previously stored one, which the vibrate preference lookup then uses.
	 */
	public boolean switchChannelTo(ChannelDisplay chd,Context mContext) {
		
		if (mContext != null) {
			this.mContext = mContext;
		}
			int aNumberChars = chd.getChannelNumber().length();
			
			// Digit buttons followed by the confirm button code
			Integer[] aSendData = new Integer[aNumberChars + 1];
			for (int a=0;a<=aNumberChars;a++) {
				if (a<aNumberChars) {
					aSendData[a] = this.translateNumberToButton(chd.getChannelNumber().charAt(a));
				} else {
					aSendData[a] = 104;
				}
			}
			
			this.sendKey(aSendData, mContext);
	    	mCurrentProgramInfo.stationName = chd.getChannelName();
	    	
			this.reportChannelSwitch(chd);
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.mContext);
			if (sharedPref.getBoolean("vibrate", false)) {
				Vibrator v = (Vibrator)this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(50);
			
			}
	
	return true;
	}
	
	/**
	 * Connects lazily on the background thread when there is no sender, and returns true before
	 * the text is sent; any exception is broadcast as "error".
	 */
	@Override
	public boolean sendText(final String text) {
		new Thread() {
			public void run() {
				try {
					if (getSender() == null)
						initializeConnection(mContext);
					if (mSender != null)
						mSender.sendText(text);
				} catch (Exception e) {
					THelper.sendBroadcast("error", e.getMessage(), mContext);
				}
			}
		}.start();
		return true;
	}
	
	
	/**
	 * Every call starts its own thread; internalSendKeys lets one thread send at a time, so the
	 * keys of two calls do not interleave.
	 */
	public boolean sendKey(Integer pmKey,Context mContext) {
		if (mContext != null) {
			this.mContext = mContext;
		}
		 SendGlow.sGlowOnce();
		
		 SendDataTVThread eSendDataTVThread = new SendDataTVThread();
	     eSendDataTVThread.mCodes = new Integer[]{pmKey};
	     // Above Thread.NORM_PRIORITY (5).
	     eSendDataTVThread.setPriority(7);
	     eSendDataTVThread.start();
	     
	return true;
	}
	
	/**
	 * The caller's array goes to the thread without copying, so it must not be changed before the
	 * thread sends it.
	 */
	public boolean sendKey(Integer[] pmKeys,Context mContext) 
	{
		if (mContext != null) {
			this.mContext = mContext;
		}
		 SendGlow.sGlowOnce();
		
		 SendDataTVThread eSendDataTVThread = new SendDataTVThread();
	     eSendDataTVThread.mCodes = pmKeys;
	    
	     eSendDataTVThread.setPriority(7);
	     eSendDataTVThread.start();

	return true;
	}
	
	/**
	 * A single key goes out in one sendCode(int[]) call; several keys go one per call with 300 ms
	 * between them, so three keys take at least 600 ms of sleep. An empty array reaches keys[0]
	 * and throws, and the general Exception handler broadcasts it. "wait_finish" is sent after
	 * every outcome when a context exists.
	 */
	protected synchronized Void internalSendKeys(Integer[] keys) {
		try {
			if (mContext != null) {
				Intent aNotifyIntent = new Intent("garlelin");
				aNotifyIntent.putExtra("command", "wait_start");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
			}
			if (this.getSender() == null) {
				Log.d("GarleLin", "Init Connection");
				this.initializeConnection(mContext);
			}
			// Also skips sending when initializeConnection failed and left the sender null.
			if ((this.getSender() != null) && (this.getSender() instanceof KeyCodeSender)) {
				Log.d("GarleLin", "Send keycode");
				KeyCodeSender keyCodeSender = (KeyCodeSender)this.getSender();
				int count = keys.length;
				if (count==1) {
					int[] aKeys = InteractiveTV.integerArrayToIntArray(keys);
					keyCodeSender.sendCode(aKeys);
				} else {
					// Send the keys one at a time with a pause between them
					int aKey = keys[0];
					keyCodeSender.sendCode(aKey);
					for(int idx=1;idx<count;idx++) {
						Thread.sleep(300);
						aKey = keys[idx];
						keyCodeSender.sendCode(aKey);
					}
				}
			}
		} catch (InterruptedException e) {
			Intent aNotifyIntent = new Intent("garlelin");
			aNotifyIntent.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
		} catch (UnknownHostException e) {
			Intent aNotifyIntent = new Intent("garlelin");
			aNotifyIntent.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
		} catch (IOException e) {
			Intent aNotifyIntent = new Intent("garlelin");
			aNotifyIntent.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
		} catch (Exception e) {
			Intent aNotifyIntent = new Intent("garlelin");
			aNotifyIntent.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
		}
		if (mContext != null) {
			Intent aNotifyIntent = new Intent("garlelin");
			aNotifyIntent.putExtra("command", "wait_finish");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aNotifyIntent);
		}
		return null;
	}
	
	private class SendDataTVThread extends Thread {
		
		private boolean _cancelRequest = false;
		private boolean _finishedTask = false;
		/**
		 * Replaced by both sendKey overloads before start.
		 */
		public Integer[] mCodes={0};
		
		public void requestCancel() {
			this._cancelRequest = true;
		}
		
		public boolean getTaskFinished() {
			return _finishedTask;
		}
		
		
		public void run() {
			internalSendKeys(mCodes);
			
			this._finishedTask = true;
		}
	}
	
}
