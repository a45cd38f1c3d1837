/*
 * Sends typed text to the current TV through DeviceManager and keeps a list of sent texts. The
 * history lives in shared preferences under PREFS as one newline-separated string. load fills the
 * adapter when the dialog is built, and save writes it back only when the exit button is pressed.
 * Sending puts the text at the top of the list, and tapping an entry moves it back into the edit
 * field.
 */
package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.model.THelper;
import com.garlelin.view.SendGlow;

/**
 * Send Text dialog
 *
 */
public class TextSendDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	ListView listView;
	TextView textView;
	EditText editView;
	HistoryArrayAdapter adapter;
	protected View mView;
	/**
	 * Preference key holding the history string read by load and written by save.
	 */
	protected static String PREFS = "TEXT_HISTORY";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for
		// convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_text_send, null);
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		listView = (ListView) view.findViewById(R.id.listHistory);
		String[] lv_arr = { "Gekko" };
		adapter = new HistoryArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);


		adapter.load(settings);
		
		textView = (EditText) view.findViewById(R.id.editSendText);
		mView = view;
		Button button = (Button) view.findViewById(R.id.buttonSend);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText txt = (EditText) mView.findViewById(R.id.editSendText);
				String mText = txt.getText().toString();
				// Empty input is ignored. With no current device, the text is not sent and an
				// error broadcast goes out instead. The field is still cleared and the text still
				// added to the history.
				if (mText.isEmpty() == false) {
					if (DeviceManager.getInstance().getCurrentDevice() != null) {
						DeviceManager.getInstance().getCurrentDevice()
								.sendText(mText);
						SendGlow.sGlowOnce();
					} else {
						THelper.sendBroadcast("error",
								"Text send, no device connection",
								getActivity());
					}
					txt.getText().clear();
					// The newest entry goes first; sending the same text twice adds two entries.
					adapter.insert(mText, 0);
					Tracker easyTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
			        MapBuilder builder = MapBuilder.createEvent("ui_action",     // Event category (required)
			                "send_text",  // Event action (required)
			                "text",   // Event label
			                null);            // Event value
			       
					easyTracker.send(builder.build());
				}
			}
		});

		// Inflate and set the layout
		// for the dialog
		builder.setView(view)
		// Add action buttons
		.setTitle(R.string.dlg_title_textsend)
		.setPositiveButton(R.string.exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						// Only this button persists the history; closing the dialog any other way
						// leaves the stored string as it was when the dialog opened.
						adapter.save(settings);
					}
				});

		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	       EditText txt = (EditText) mView.findViewById(R.id.editSendText);
	       String mText = adapter.getItem(position);
	       txt.setText(mText);
	       adapter.remove(mText);
		
	}
	
	
	/**
	 * Text send history adapter
	 */
	private class HistoryArrayAdapter extends ArrayAdapter<String> {
		private Context context;

		public HistoryArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;

		}
		
		/**
		 * Splits the stored string on line breaks and skips empty pieces. "hi\nbye\n" yields "hi"
		 * and "bye", and an empty preference yields nothing. A sent text containing a line break
		 * is read back as several entries.
		 */
		public void load(SharedPreferences settings) {
			String fav = settings.getString(PREFS, "");
			String[] favs = fav.split("\n");
			for (int i=0; i<favs.length;i++) {
				if (favs[i].isEmpty()) {
					continue;
				}
				add(favs[i]);
			}
			
		}
		
		/**
		 * Writes each entry followed by a line break, in list order, and commits synchronously.
		 * For example, "hi" and "bye" become "hi\nbye\n", and an empty list stores an empty
		 * string.
		 */
		public void save(SharedPreferences settings) {
			SharedPreferences.Editor editor = settings.edit();
			String texts = "";
			for (int i =0; i < getCount(); i++) {
				String item = this.getItem(i);
				texts += item + "\n";
			}

			editor.putString(PREFS, texts);
			editor.commit();
		}
	}

}
