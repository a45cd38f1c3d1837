/*
 * Drives a TV by IR key codes. LoadPreferences stores the codeset, and Initialise must run after
 * it so that the codeset reaches the sender built by SenderFactory. switchChannelTo and sendKey
 * hand key codes to a new SendDataTVThread and return at once; the thread calls the synchronized
 * internalSendKeys, which does the sending and the broadcasts. mContext is shared state that is
 * replaced by any non-null context passed in.
 */
package com.garlelin.devices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.remote.CSeriesButtons;
import com.garlelin.remote.IRSender;
import com.garlelin.remote.KeyCodeSender;
import com.garlelin.remote.Sender;
import com.garlelin.remote.SenderFactory;
import com.garlelin.view.SendGlow;

import java.io.IOException;
import java.net.UnknownHostException;

import org.cybergarage.xml.Node;

/**
 * TV controlled through an IR key sender. Keys are sent on a background thread, and progress and
 * errors are reported as "garlelin" local broadcasts.
 */
public class IRInteractiveTV extends InteractiveTV {
	/**
	 * setSender casts to IRSender, so passing any other Sender type throws ClassCastException.
	 */
	private IRSender mSender  = null;
	
    /**
     * The default is "" when the "irCodeset" preference is absent. It is passed to the sender in
     * Initialise and used as the label of the missing-code analytics events.
     */
    private String mCodeset = "";
	
	public IRInteractiveTV() {
		super();
		mType = DeviceManager.TVType.TV_IR;
	}
	
    @Override
    public Sender getSender() {
    	return mSender ;
	}
    
    @Override
    public void setSender(Sender aSender) {
    	this.mSender = (IRSender) aSender;
    }
	
    @Override
    public void LoadPreferences(SharedPreferences prefs) {
		// These values are only stored here; the codeset affects sending only after Initialise
		// runs.
		hostIP = prefs.getString("keyCodeSenderFactory","0");
		mCodeset = prefs.getString("irCodeset","");
    }

    @Override
    public void Initialise() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);    	
    	// If this gives no sender, the check below skips the codeset, and later sends transmit
    	// nothing but still broadcast wait_start and wait_finish.
    	setSender(SenderFactory.createKeyCodeSender(mContext,prefs,null));
    	
        if (getSender() != null) {
        	mSender = (IRSender) getSender();
        	mSender.setCodeset(mCodeset);
        }
    	
    }
	
	public boolean SwitchChannelTo(Node aDevice) throws Exception {
		return false;
	}

	@Override
	public boolean switchChannelTo(ChannelDisplay channel, Context aContext) {
		if (aContext!=null)
			mContext = aContext;

		// Channel digits followed by the confirm key (code 104)
		Integer[] keyCodes = new Integer[channel.getChannelNumber().length() + 1];
		// The loop runs one step past the last digit to fill the extra slot with the confirm key.
		for (int ii = 0; ii <= channel.getChannelNumber().length(); ii++) {
			if (ii < channel.getChannelNumber().length())
				keyCodes[ii] = translateNumberToButton(channel.getChannelNumber().charAt(ii));
			else
				keyCodes[ii] = 104;
		}
		
		sendKey(keyCodes,aContext);

		// The station name is updated now, before the background send finishes and even if it
		// fails.
		mCurrentProgramInfo.stationName = channel.getChannelName();
		reportChannelSwitch(channel);
		
	    // Vibrates for 50 ms only when the "vibrate" preference is true (the default is false).
	    if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("vibrate", false)){
	        ((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50L);	    	
	    }
		
		return true;
	}

	@Override
    public boolean sendKey(Integer aKey,Context aContext) {
		if (aContext!=null)
			mContext = aContext;
	
		SendGlow.sGlowOnce();
		
    	// Send keys on a background thread
		SendDataTVThread sendDataTVThread = new SendDataTVThread();
		sendDataTVThread.mCodes = new Integer [] {aKey};
		// This is priority 7 (NORM_PRIORITY is 5), which gives key sends precedence over normally
		// scheduled threads.
		sendDataTVThread.setPriority(Thread.NORM_PRIORITY + 2);
		sendDataTVThread.start();
    	
    	return true;
	}
	
    @Override
    public boolean sendKey(Integer[] aKeys,Context aContext) {
		if (aContext!=null)
			mContext = aContext;
	
		SendGlow.sGlowOnce();
		
    	// Send keys on a background thread
		SendDataTVThread sendDataTVThread = new SendDataTVThread();
		sendDataTVThread.mCodes = aKeys;
		sendDataTVThread.setPriority(Thread.NORM_PRIORITY + 2);
		sendDataTVThread.start();
    	
    	return true;
    }

    	
    /**
     * run passes mCodes to internalSendKeys, then sets the finished flag that getTaskFinished
     * reports. mCodes is overwritten before start.
     */
    private class SendDataTVThread extends Thread {
	    private boolean _cancelRequest = false;
	    private boolean _finishedTask = false;
	    public Integer [] mCodes = {0};
	    
	    public void requestCancel() {
	    	_cancelRequest = true;
	    }
	    
	    public boolean getTaskFinished() {
	    	return this._finishedTask;
	    }
	    
	    @Override
	    public void run(){
	    	internalSendKeys(mCodes);
	    	// Set after internalSendKeys returns, including after an error it caught.
	    	_finishedTask = true;
	    }
	    
    }
    
	/**
	 * Synchronized on the TV object, so threads started by quick presses send one after another,
	 * and a multi-key sequence is not interleaved with another thread's keys. The return value is
	 * always null.
	 */
	protected synchronized Void internalSendKeys(Integer [] aKeys) {
		Intent i;
		try {
			// The start and finish broadcasts are skipped when there is no context; the error
			// branches below use mContext without this check.
			if (mContext != null) {
				i = new Intent("garlelin");
				i.putExtra("command", "wait_start");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
			}
			
			if (getSender() == null) {
				Log.d("GarleLin", "Init Connection");
			}
			
	        if (getSender() != null) {
	            // Only a KeyCodeSender transmits; any other sender type passes through without
	            // sending.
	            if (getSender() instanceof KeyCodeSender) {
	            	Log.d("GarleLin", "Send keycode");
		        	KeyCodeSender theKeySender = (KeyCodeSender) getSender();
		        	// One key goes out in a single array call. A longer sequence sends the first
		        	// key at once and waits 300 ms before each later key, so three keys take at
		        	// least 600 ms.
		        	if (aKeys.length == 1) {
		        		theKeySender.sendCode(integerArrayToIntArray(aKeys));	
		        	} else {
		        		// Send each key separately with a pause in between
		        		theKeySender.sendCode(aKeys[0]);
		        		for (int ii = 1; ii < aKeys.length; ii++) {
		        			Thread.sleep(300);
		        			theKeySender.sendCode(aKeys[ii]);
		        		}
		        	}
	            }
	        }	        
		} catch (InterruptedException e) {			
			// An interrupt during a pause stops the sequence, and the remaining keys are not sent.
			i = new Intent("garlelin");
			i.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		} catch (UnknownHostException e) {
			i = new Intent("garlelin");
			i.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		} catch (IOException e) {
			// An IOException is reported as a missing code. The analytics event is labelled with
			// the mapping name of the first key and the current codeset.
			i = new Intent("garlelin");
			i.putExtra("error", "No code for this key. This is reported to the Garlelin team");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
			// Google Analytics ----------------------------------------
			GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
			ga.getDefaultTracker().send(MapBuilder.createEvent("Missing code", CSeriesButtons.MAPPINGS.get(aKeys[0]).name(), mCodeset, null).build());
			// GA -----------------------------------------------------
			
		} catch (Exception e) {
			// Any other failure sends two broadcasts, a localized message and then the exception
			// text, and records the same analytics event.
			i = new Intent("garlelin");
			CharSequence aMessage = mContext.getResources().getText(R.string.msg_error_no_code);
			i.putExtra("message", aMessage);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
			i = new Intent("garlelin");
			i.putExtra("error", e.getMessage());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);			
			
			// Google Analytics ----------------------------------------
			GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
			ga.getDefaultTracker().send(MapBuilder.createEvent("Missing code", CSeriesButtons.MAPPINGS.get(aKeys[0]).name(), mCodeset, null).build());
			// GA -----------------------------------------------------
		}
		
		// Sent after every outcome, because none of the catch blocks rethrows.
		if (mContext != null) {
			i = new Intent("garlelin");
			i.putExtra("command", "wait_finish");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		}
		
		return null;
	}

}
