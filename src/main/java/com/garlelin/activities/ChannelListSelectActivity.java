/*
 * Lists every channel in the shared channel map, sorted by key, as rows that show a name and a
 * checkbox marking the channel as a favourite. onCreate fills the adapter once from the
 * ContentManager's map. The inner adapter builds or reuses each row and writes checkbox changes
 * straight back to that same map, so favourites are kept there rather than in the list. Each
 * checkbox is tagged with the channel it currently shows, which is how its listener knows which
 * channel to add or remove.
 */
package com.garlelin.activities;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelListSelectActivity extends ListActivity
{
	protected ChannelSelectArrayAdapter listAdapter;

  /**
   * Caches a row's child views so a recycled row skips findViewById; only the text and checkbox
   * are filled in here.
   */
  static class ViewHolder {
    protected TextView text;
    protected TextView channelnumber;
    protected CheckBox checkbox;
  }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getView inflates its own row layout, so this built-in layout id is only passed on to the
		// ArrayAdapter constructor.
		listAdapter = new ChannelSelectArrayAdapter(this, android.R.layout.simple_list_item_1);
		setListAdapter(listAdapter);

		ChannelMap map = ContentManager.getInstance().getChannelMap();
    ArrayList<String> list = map.getAllChannelsList();
    // Sorting the keys, not the channels, sets the row order; each channel is then looked up by
    // its key.
    Collections.sort(list);

    int count = list.size();
    for (int n=0; n<count; n++) {
    	listAdapter.add(map.get(list.get(n)));
    }

		// GOOGLE ANALYTICS
		GoogleAnalytics.getInstance(this).getDefaultTracker().send(MapBuilder.createAppView().set("&cd", "ChannelSelect").build());
	}

	public class ChannelSelectArrayAdapter extends ArrayAdapter<ChannelDisplay>
	{
		Context context;
		ChannelListSelectActivity mChannelListActivity = null;
		Bitmap logomaster = null;
		boolean mActionMode = false;
		int selectedItem = -1;
		ChannelMap mMap;

		public ChannelSelectArrayAdapter(ChannelListSelectActivity listActivity, int textViewResourceId) 
		{
			super(listActivity, textViewResourceId);
			mChannelListActivity = listActivity;
			mMap = ContentManager.getInstance().getChannelMap();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			ChannelDisplay channel = getItem(position);
			final ChannelMap map = mMap;

			if (v == null)
			{
        LayoutInflater vi = (LayoutInflater)ChannelListSelectActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.channellist_select_item, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.text = (TextView) v.findViewById(R.id.channelname);
        viewHolder.checkbox = (CheckBox) v.findViewById(R.id.check);
        
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
            // The tag is read instead of the captured channel variable because a recycled row is
            // retagged with a new channel each time getView runs.
            ChannelDisplay channel = (ChannelDisplay)viewHolder.checkbox.getTag();
            if (channel != null) {
            	if (!buttonView.isChecked()) {
            		mMap.removeFromFavorites(channel);
            	} else {
            		mMap.addToFavorites(channel);
            	}	
            }
          }
        });

        v.setTag(viewHolder);
        viewHolder.checkbox.setTag(channel);
			} 
			else
			{
        ((ViewHolder) v.getTag()).checkbox.setTag(channel);
			}

      ViewHolder holder = (ViewHolder) v.getTag();
      holder.text.setText(channel.getChannelName());
      // The tag is updated before this call. If setChecked changes the state and fires the
      // listener, the listener therefore acts on this row's channel, and the value it gets already
      // matches what the map reports.
      holder.checkbox.setChecked(map.isFavoriteChannel(channel));
      return v;
		}
	}
}
