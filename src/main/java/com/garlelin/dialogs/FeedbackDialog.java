package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.garlelin.common.R;
import com.garlelin.service.DeviceControlService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a mail address and feedback text, posts them as JSON, then broadcasts a confirmation
 * message.
 */
public class FeedbackDialog extends DialogFragment {

	public FeedbackDialog() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View view = inflater.inflate(R.layout.dialog_feedback, null);

		PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        builder.setView(view) 
		// Add action buttons
		    		.setTitle(R.string.dlg_title_textsend)
		               .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		            		PreferenceManager.getDefaultSharedPreferences(FeedbackDialog.this.getActivity());

		            		EditText editMail = (EditText) view.findViewById(R.id.editSendMail);
		            		EditText editSend = (EditText) view.findViewById(R.id.editSendText);
		            		
		            		JSONObject json = new JSONObject();
		            		try {
								// The Editable values are stored as objects; JSONObject.toString
								// writes them out as their text.
								json.put("Mail", editMail.getText());
			            		json.put("Feedback", editSend.getText());
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            		
		            		final String report = json.toString();
		            		// postString blocks, so it runs on its own thread.
		            		new Thread(new Runnable() {
		            			public void run() {
		            				DeviceControlService.postString(report, true);
		            			}
		            		}).start();
	        	        	
		            		// Same "garlelin" action IRTestDialog uses, but with a "message" extra
		            		// instead of "command".
		            		Intent bIntent = new Intent("garlelin");

		            		CharSequence message = getResources().getText(R.string.msg_feedback_send);
		            		
			               	bIntent.putExtra("message", message);
		        			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(bIntent);		            		
		                   }
		               })
		               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   // AlertDialog buttons dismiss the dialog themselves, so nothing is
		                   // needed here.
		                   public void onClick(DialogInterface dialog, int id) {
		                       // User cancelled the dialog
		                   }
		               });
	    
	    // Create the AlertDialog object and return it
	    return builder.create();		
	}	
}
