/*
 * Tries a vendor's IR codesets one after another by sending each one's power code, so the user can
 * find the one the TV responds to, then stores the chosen codeset as the IR setup. mJsonArray
 * holds the codesets, each with a codeset_id and a codes array of name/codedata entries. Opening
 * the dialog sends the first usable power code, Next moves to the next codeset that has one, and
 * Retest sends mCode again; these steps set mCurrentCodesetPos, mCurrentCodesetId and mCode
 * together. Save writes that codeset to default shared preferences, connects, and broadcasts
 * "selection_finished". Done opens a FeedbackDialog, and Next, Retest, Save and Cancel each send
 * an analytics event.
 */
package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.adapters.ListAdapterDB2CodeSets;
import com.garlelin.adapters.ListAdapterDB2Codes;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.remote.IRSender;
import com.garlelin.remote.tools.IrDataCompat;
import com.garlelin.view.SendGlow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IRTestDialog extends DialogFragment {

	/**
	 * One sender serves every send; sendCode calls Initialise before each one.
	 */
	protected IRSender mSender = new IRSender();

	/**
	 * mVendorID and mDTID are only saved and restored here; mVendor shows in the counter, the
	 * stored friendly name and analytics labels.
	 */
	public int mVendorID = -1;
	public String mVendor = "";
	public int mDTID = -1;
	
	/**
	 * Stays -1 until a codeset with a power code is found; Save does nothing while the position is
	 * below zero.
	 */
	private int mCurrentCodesetId = -1;
	private int mCurrentCodesetPos = -1;
	private String mCode = "";
	
	/**
	 * Null means no codesets: opening sends nothing and the counter text is not set.
	 */
	public JSONArray mJsonArray = null;

	private ListAdapterDB2Codes mAdapter;
	private ListAdapterDB2CodeSets mAdapterCodeSets;	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( mJsonArray != null ) {
			// The whole codeset array is kept as a JSON string, so a recreated dialog can continue
			// on its own.
			outState.putString("codesets", mJsonArray.toString());
		}
		outState.putString("vendor", mVendor);
		outState.putInt("vendorID", mVendorID);
		outState.putInt("dtid", mDTID);
		// Only the position is saved; onCreateDialog derives the id and code again from it and
		// resends that codeset's power code.
		outState.putInt("codesetPos", mCurrentCodesetPos);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A recreated dialog gets back what its caller set and the codeset it was at.
		if ( savedInstanceState != null && savedInstanceState.getString("codesets") != null ) {
			try {
				mJsonArray = new JSONArray(savedInstanceState.getString("codesets"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mVendor = savedInstanceState.getString("vendor");
			mVendorID = savedInstanceState.getInt("vendorID");
			mDTID = savedInstanceState.getInt("dtid");
			mCurrentCodesetPos = savedInstanceState.getInt("codesetPos");
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_ir_test, null);
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final TextView textView = (TextView) view.findViewById(R.id.textViewCodeCounter);

		// On open, sends the power code of the first codeset that has one (a recreated dialog: of the
		// codeset it was at). Codesets that fail to parse are skipped.
		if ( mJsonArray != null ) {
			// On first open the position is -1, so the search starts at 0; a dialog recreated at
			// position 3 starts at 3.
			for (int i = Math.max(mCurrentCodesetPos, 0); i < mJsonArray.length(); i++) {
				try {
					JSONObject obj = mJsonArray.getJSONObject(i);
					JSONArray codes = obj.getJSONArray("codes");
					String code = getPowerCode(codes);
					
					// An empty code means the codeset has no KEY_POWER entry with data, so it is
					// skipped.
					if ( !code.isEmpty() ) {
						mCurrentCodesetId = obj.getInt("codeset_id");
						mCode = code;
						
						// only send the first one found
						sendCode(code);
						
						mCurrentCodesetPos = i;

						break;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if ( !mCode.isEmpty() ) {
					break;
				}
			}
			// For example, a power code found at index 2 of 5 codesets shows "<vendor> Code 3/5";
			// if no codeset has one, the position stays -1 and it shows "0/5".
			textView.setText(mVendor + " Code " + Integer.toString(mCurrentCodesetPos + 1) + "/" + Integer.toString(mJsonArray.length()));
		}

        Button buttonDone = (Button) view.findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			// Opened as a child fragment, so this dialog stays open underneath.
    			FeedbackDialog fDialog = new FeedbackDialog();
    			
    			fDialog.show(IRTestDialog.this.getChildFragmentManager(), "Hello");
            }
        });
        
        Button buttonNext = (Button) view.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	DeviceManager db = DeviceManager.getInstance();
            	
            	db.getDB2();
            	// Opened before its code sets loaded, the dialog has none to advance to.
            	int codesetCount = (mJsonArray != null) ? mJsonArray.length() : 0;
            	
            	// advance to the next codeset that has a power code
            	for ( int i = mCurrentCodesetPos + 1 ; i < codesetCount ; i++ ) {

            		try {
    					JSONObject obj = mJsonArray.getJSONObject(i);
    					JSONArray codes = obj.getJSONArray("codes");
    					String code = getPowerCode(codes);
    					
    					// A codeset without a power code, or one that fails to parse, is passed
    					// over; the counter then reads, for example, "<vendor> 4/5".
    					if ( !code.isEmpty() ) {
    						mCurrentCodesetId = obj.getInt("codeset_id");
    						mCode = code;
    						sendCode(mCode);
    						mCurrentCodesetPos = i;
    						
    						textView.setText(mVendor + " " + Integer.toString(i + 1) + "/" + Integer.toString(mJsonArray.length()));
    						
    						break;
    					}
    					
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
            	}
            	

				// Sent even when no later codeset was found; then the position, code and counter
				// are unchanged and the label carries the current id.
				GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder
					      .createEvent("ir_test",     // Event category (required)
					      "Next",  // Event action (required)
					      mVendor + " " + Integer.toString(mCurrentCodesetId),   // Event label
					      null)            // Event value
					      .build());
            }
        });

        Button buttonRetest = (Button) view.findViewById(R.id.buttonRetest);
        buttonRetest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Resends whatever code opening or the last Next sent.
            	sendCode(mCode);
				GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder
					      .createEvent("ir_test",     // Event category (required)
					      "Repeat",  // Event action (required)
					      mVendor,   // Event label
					      null)            // Event value
					      .build());
            }
        });
        
        builder.setView(view) 
		// Add action buttons
		    		.setTitle(R.string.dlg_title_test_ir)
		               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		            		   // Without a codeset that has a power code there is nothing to store.
		            		   if ( mCurrentCodesetPos < 0 ) {
		            			   return;
		            		   }
		            		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IRTestDialog.this.getActivity());
			   	        		// Reads the codes array at mCurrentCodesetPos, so the stored
			   	        		// codeset is the one last sent.
			   	        		String codeset = getCurrentCodesetArrayString();
	
		            		   SharedPreferences.Editor ed = prefs.edit();
				    					    				        
		            		   ed.putBoolean("irInUse", true );
		            		   
		            		   ed.putString("TV_TYPE", DeviceManager.TVType.TV_IR.toString());
		            		   
		            		   ed.putInt("irCodesetID",mCurrentCodesetId);
		            		   ed.putString("irCodeset",codeset);
				     
		            		   ed.putString("irFriendlyName",mVendor + " IR");

		            		   ed.putString("keyCodeSenderFactory",DeviceManager.PREFS_SENDER_FACTORY_IR);
				        	           
				        	   // commit writes synchronously, so these settings are stored before
				        	   // connectTV is called.
				        	   ed.commit();
				        	   
							   DeviceManager dm = DeviceManager.getInstance();
							   dm.connectTV(getActivity());

								GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder
									      .createEvent("ir_test",     // Event category (required)
									      "Done",  // Event action (required)
									      mVendor + " "+ Integer.toString(mCurrentCodesetId),   // Event label
									      null)            // Event value
									      .build());
								
								Intent intent = new Intent("garlelin");
								// Sent on the same "garlelin" action that FeedbackDialog uses,
								// with a "command" extra.
								intent.putExtra("command", "selection_finished" );						
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);		            		
		                   }
		               })
		               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		            		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder
							      .createEvent("ir_test",     // Event category (required)
							      "Abort",  // Event action (required)
							      mVendor + " " + Integer.toString(mCurrentCodesetId),   // Event label
							      null)            // Event value
							      .build());
		                   }
		               });
	    // Create the AlertDialog object and return it
	    return builder.create();		
	}	

	private void sendCode(String code) {
		// Each send parses the stored JSON code again, initialises the sender, sends, and then
		// triggers the glow.
		IrDataCompat c =IrDataCompat.fromJson(code);
		
		mSender.Initialise(getActivity());
		mSender.sendCode(c,false);

		SendGlow.sGlowOnce();
	}

	/**
	 * Returns the codedata of the first entry whose name contains "KEY_POWER" and whose data is
	 * non-empty; a matching entry with empty data keeps the search going, and "" comes back if
	 * none qualifies. An entry missing "name" or "codedata" throws, and the callers then skip the
	 * whole codeset.
	 */
	private String getPowerCode(JSONArray codes) throws JSONException {
		String code = "";
		
		for (int j = 0; j < codes.length(); j++) {
		    if (codes.getJSONObject(j).getString("name").contains("KEY_POWER")) {
		    	code = codes.getJSONObject(j).getString("codedata"); 
		    	if ( !code.isEmpty() ) {
		    		break;
		    	}
		    }
		}
	
        return code;
	}
	/**
	 * Returns "" if the position cannot be read; if the id at that position differs from
	 * mCurrentCodesetId it logs an error but still returns that position's codes.
	 */
	private String getCurrentCodesetArrayString() {
		String retval = "";
		
        try {
            JSONObject obj = mJsonArray.getJSONObject(mCurrentCodesetPos);
            
        	int cs = obj.getInt("codeset_id");
        	
        	if ( mCurrentCodesetId != cs) {
				Log.e("false codeset");
			}
        	
			JSONArray codes = obj.getJSONArray("codes");

			retval = codes.toString();
			
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return retval;
	}
	
}
