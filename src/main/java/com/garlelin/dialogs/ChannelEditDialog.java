/*
 * Shows a form for adding or editing a TV channel, with a logo picker filled by a web image
 * search, and applies the result to the shared channel map. onCreateDialog prefills the form from
 * mChannel when editing. The search button passes the name field's text to onImageSearch, whose
 * background request refills mImageResults through mImageAdapter; tapping a grid cell copies that
 * image's full URL into the logo field. On OK, an added channel is first built from an empty XML
 * node, the form values are copied into the channel, the current device switches to it, and the
 * map is saved to default shared preferences before an "updatechannels" command broadcast.
 * onSaveInstanceState keeps only the mode flag and the channel name.
 */
package com.garlelin.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State comes only from bModeAdd and setChannelDisplay, not from fragment arguments; a recreated
 * dialog gets both back from its saved state. If neither is set when the dialog is built,
 * onCreateDialog returns null.
 */
@SuppressLint("ValidFragment")
public class ChannelEditDialog extends DialogFragment {

	/**
	 * In edit mode this is the object held in the channel map, so OK changes it in place; in add
	 * mode OK replaces it with a newly built channel.
	 */
	ChannelDisplay mChannel = null;
	/**
	 * Read when the form is built and again on OK; true makes OK build a new channel instead of
	 * changing mChannel.
	 */
	public boolean bModeAdd = false;
	ImageResultArrayAdapter mImageAdapter;
	
	public ChannelEditDialog() {
		super();
	}

	/**
	 * mImageAdapter is built on this list, so clear and addAll on the adapter change it; it is not
	 * saved, so a recreated dialog starts with an empty grid.
	 */
	ArrayList<ImageResult> mImageResults = new ArrayList<ImageResult>(); 
	
	public static class ImageResult {

		private String fullUrl;
		private String thumbUrl;

		public String getFullUrl() {
			return this.fullUrl;
		}

		public String getThumbUrl() {
			return this.thumbUrl;
		}

		/**
		 * If either key is missing, both URLs end up null; for example, an object with "url" but
		 * no "tbUrl" first sets fullUrl, then the exception resets it to null.
		 */
		public ImageResult(JSONObject json) {
			try {
				this.fullUrl = json.getString("url");
				this.thumbUrl = json.getString("tbUrl");
			} catch (JSONException e) {
				this.fullUrl = null;
				this.thumbUrl = null;
			}
		}

		@Override
		public String toString() {
			return this.thumbUrl;
		}

		// Return list of Image results from Json response array
		public static ArrayList<ImageResult> fromJSONArray(JSONArray array) {
			// Entries that are not JSON objects are skipped, so the result can be shorter than the
			// array; objects missing keys are still added, with null URLs.
			ArrayList<ImageResult> results = new ArrayList<ImageResult>();

			for (int x = 0; x < array.length(); x++) {
				try {
					results.add(new ImageResult(array.getJSONObject(x)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return results;
		}
	}

	public class ImageResultArrayAdapter extends ArrayAdapter<ImageResult> {

		Context context;
		
		public ImageResultArrayAdapter(Context context, List<ImageResult> images) {
			// getView never calls the superclass, so this row layout is only passed to satisfy the
			// constructor; each cell uses gv_channel_image instead.
			super(context, android.R.layout.simple_list_item_1, images);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View	v = convertView;
			// Check if there is a reusable view that is not visible on screen
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)	
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.gv_channel_image, null);
			}

			ImageView image = (ImageView) v.findViewById(R.id.imageChannel);
			
			// Get the image result
			ImageResult imageResult = getItem(position);

			// A recycled cell keeps its ImageView but gets the new position's full-size URL, not
			// the thumbnail.
			ImageLoader.getInstance().displayImage(imageResult.getFullUrl(), image);

			return v;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The channel is stored by name only; onCreateDialog looks that name up in the channel map
		// to get the object back.
		outState.putBoolean("modeAdd", bModeAdd);
		if ( mChannel != null ) {
			outState.putString("channel", mChannel.getChannelName());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		
		// A recreated dialog finds its channel again by name.
		if ( savedInstanceState != null ) {
			bModeAdd = savedInstanceState.getBoolean("modeAdd");
			if ( savedInstanceState.getString("channel") != null ) {
				// If this lookup yields null and bModeAdd is false, the branch below is skipped
				// and onCreateDialog returns null.
				mChannel = ContentManager.getInstance().getChannelMap().get(savedInstanceState.getString("channel"));
			}
		}
		
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    // The only path that builds a dialog; every button handler below uses textEntryView,
	    // captured here.
	    if (bModeAdd || (mChannel != null)) {
			final View textEntryView = inflater.inflate(R.layout.dialog_channeledit, null);
			// Only edit mode prefills name, number and logo; add mode leaves the layout's
			// defaults.
			if ( !bModeAdd ) {
				TextView ctrlChannelName = (TextView) textEntryView.findViewById(R.id.channelname);
				ctrlChannelName.setText(mChannel.getChannelName());
				
				EditText textCtl = (EditText) textEntryView.findViewById(R.id.channelnumber);
				if ( mChannel != null ) {
					textCtl.setText(mChannel.getChannelNumber());
				}

				EditText logoCtl = (EditText) textEntryView.findViewById(R.id.channellogo);
				if ( mChannel != null ) {
					logoCtl.setText(mChannel.getPicture());
				}

				EditText text1 = (EditText) textEntryView.findViewById(R.id.channelposition);
			}

			GridView gView = (GridView)textEntryView.findViewById(R.id.gridChannelLogos);
			mImageAdapter = new ImageResultArrayAdapter(getActivity(),mImageResults);
			gView.setAdapter(mImageAdapter);
			
			Button btnSearch = (Button) textEntryView.findViewById(R.id.buttonSearch);
		    btnSearch.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view)
		        {
					GridView gView = (GridView)textEntryView.findViewById(R.id.gridChannelLogos);
					gView.setVisibility(View.VISIBLE);
					
					TextView ctrlChannelName = (TextView) textEntryView.findViewById(R.id.channelname);
					// The query is the name field's current text, so in add mode the name must be
					// typed before searching; the grid becomes visible on the first search.
					onImageSearch(ctrlChannelName.getText().toString());
		        }
		  });
			
			gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> vAdapter, View v, int pos,
						long arg3) {
					ImageResult imageResult = mImageAdapter.getItem(pos);

					if ( imageResult != null ) {
						EditText logoCtl = (EditText) textEntryView.findViewById(R.id.channellogo);
						// The logo field is what OK stores as the picture, so a tap only takes
						// effect once OK is pressed.
						logoCtl.setText(imageResult.getFullUrl());
					}
				}
				
			});
			
		    // Inflate and set the layout for the dialog
		    // Pass null as the parent view because its going in the dialog layout
		    builder.setView(textEntryView)
		    // Add action buttons
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	    // An added channel starts from a fixed template with empty number and
		            	    // name; if parsing fails, server_node stays null and is still passed
		            	    // to ChannelDisplay.
		            	    if ( bModeAdd ) {
		            	    	// start from an empty channel node
		    					Parser parser = UPnP.getXMLParser();
		    					Node server_node = null;
		    					try {
		    						server_node = parser.parse("<Channel><DispChNum></DispChNum><Name></Name></Channel>");
		    					} catch (ParserException e) {
		    						e.printStackTrace();
		    					}
		    					
		    					mChannel = new ChannelDisplay(server_node);
		            	    }

				        	EditText text = (EditText) textEntryView.findViewById(R.id.channelnumber);
				        	String fieldValue = text.getText().toString();
	                    
				        	// The head XML is cleared only when the number really changes; an edit
				        	// that keeps the same number leaves it untouched.
				        	if (!mChannel.getChannelNumber().contentEquals(fieldValue)) {
                                mChannel.setChannelHeadXML("");
				        		mChannel.setChannelNumber(text.getText().toString()); // this is fine when adding also
				        	}
				        	
				        	EditText text2 = (EditText) textEntryView.findViewById(R.id.channelname);
				        	// The old name is taken before the rename, because the rename step
				        	// below needs it as the old map key and favorites entry.
				        	String oldName = mChannel.getChannelName();
					    	mChannel.setChannelName(text2.getText().toString());
				    	
					    	EditText text3 = (EditText) textEntryView.findViewById(R.id.channellogo);
					    	mChannel.setPicture(text3.getText().toString());

		            	    // move to new channel once edited
					    	if (DeviceManager.getInstance().getCurrentDevice() != null) {
					    		// The switch happens before the map is updated; with no current
					    		// device an error broadcast is sent instead, but the channel is
					    		// still stored and saved.
					    		DeviceManager.getInstance().getCurrentDevice().switchChannelTo(mChannel, ChannelEditDialog.this.getActivity());
		            	    }
		            	    else
		            	    {
		    	    	  		THelper.sendBroadcast("error", "No connection to TV", ChannelEditDialog.this.getActivity());
		            	    }
		            	    

			            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChannelEditDialog.this.getActivity());

		            	    // A new channel is put into the map, keyed by its name, and added to
		            	    // favorites. Edits change mChannel in place; a new name moves its map
		            	    // key and favorite entry. The save below persists both.
		            	    if ( bModeAdd ) {
				                ContentManager.getInstance().getChannelMap().put(mChannel.getChannelName(), mChannel);
				                ContentManager.getInstance().getChannelMap().addToFavorites(mChannel);
		            	    } else if ( !oldName.equals(mChannel.getChannelName()) ) {
		            	    	ChannelMap map = ContentManager.getInstance().getChannelMap();
		            	    	map.remove(oldName);
		            	    	map.put(mChannel.getChannelName(), mChannel);
		            	    	// The favorites list holds names; renaming "B" to "C" in ["A","B"]
		            	    	// gives ["A","C"] at the same position, and a channel that is not
		            	    	// a favorite (index -1) leaves the list unchanged.
		            	    	int pos = map.getFavoriteChannelList().indexOf(oldName);
		            	    	if ( pos >= 0 ) {
		            	    		map.getFavoriteChannelList().set(pos, mChannel.getChannelName());
		            	    	}
		            	    }
			               
			                // Saved in both modes, even when nothing changed.
			                ContentManager.getInstance().getChannelMap().save(prefs);
	                
					    	// Sent only after the save, so anything reacting to it sees the stored
					    	// map.
					    	THelper.sendBroadcast("command", "updatechannels",ChannelEditDialog.this.getActivity());
		               }
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                   ChannelEditDialog.this.getDialog().cancel();
		               }
		           });
		    
		    if ( bModeAdd ) {
		    	builder.setTitle(R.string.dlg_title_channel_add);
		    } else {
		    	builder.setTitle(R.string.dlg_title_channel_edit);
		    }
			
		    dialog = builder.create();
	    }
		
		// Create the AlertDialog object and return it
		return dialog;
	}

	/**
	 * Must be called before the dialog is built in edit mode; otherwise onCreateDialog returns
	 * null.
	 */
	public void setChannelDisplay(ChannelDisplay channel) {
		mChannel = channel;
	}
	
	public void onImageSearch(String query) {
		// Asks for 8 results starting at 0, with the query URL-encoded as UTF-8, so "BBC One"
		// becomes "BBC+One"; UTF-8 is always available in Java, so the catch path should not
		// occur.
		String webrequest = null;
		try {
			webrequest = "https://ajax.googleapis.com/ajax/services/search/images?rsz=8&" +
				"start=" + 0 + "&v=1.0&q=" + URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		THelper.LoadJsonData l = new THelper.LoadJsonData() {
			ProgressDialog progress = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				CharSequence message = getResources().getText(R.string.wait_channels_logos);
				// The progress dialog is shown before the request starts and held in a field so
				// onPostExecute can close it.
				progress = ProgressDialog.show(getActivity(), null, message);
			}
			
			@Override
			 protected void onPostExecute(String result) {
				if ( progress != null ) {
					// Dismissed whether or not a result arrived.
					progress.dismiss(); 
				}
				
				// A null result leaves the grid unchanged; otherwise the grid is cleared first, so
				// a response that fails to parse leaves it empty.
				if ( result != null ) {
					JSONArray imageJsonResults = null;
					mImageAdapter.clear();
					try {
						JSONObject json = new org.json.JSONObject(result);
		                // Results are expected under responseData.results; each element is turned
		                // into an ImageResult.
		                imageJsonResults = json.getJSONObject("responseData").getJSONArray("results");
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }

		            if ( imageJsonResults != null ) {
						mImageAdapter.addAll(ImageResult.fromJSONArray(imageJsonResults));
				
						for ( int i = 0 ; i < imageJsonResults.length() ; i++) {
			                try {
								imageJsonResults.getJSONObject(i).getString("name");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
		            }
				}
			}
		}; 		
				
		// webrequest is passed as the task's only argument.
		l.execute(webrequest);
	}
}
