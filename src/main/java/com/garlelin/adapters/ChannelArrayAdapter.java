/*
 * Renders one list row per channel and switches the current device to a channel when its image is
 * tapped. Each row shows the logo or show picture, the current or upcoming broadcast texts, a
 * progress bar and a tune-in or up-next marker. getView inflates or reuses a row, refreshes the
 * channel's current show when needed, attaches the click handler and hands off to updateView,
 * which reads the broadcast at the channel's current position. The row's position is kept as the
 * image's tag, and both the click handler and isNextBroadcastItemAvailable read it back. The
 * timeslot, action mode and selected position are adapter-wide state that shape every row drawn.
 */
package com.garlelin.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.fragments.ChannelListFragment;
import com.garlelin.model.THelper;

import java.util.HashMap;

public class ChannelArrayAdapter extends ArrayAdapter<ChannelDisplay>
{
	/**
	 * Shared by every instance. It maps a channel name, as returned by getChannelName, to a
	 * drawable id; names not present fall back to R.drawable.empty in updateView.
	 */
	public final static HashMap<String, Integer>  mapLogos = new HashMap<String,Integer>();
	
	static {
		  mapLogos.put("Das Erste HD", R.drawable.empty );
	  }
	
    Context 					context;
    ChannelListFragment	  		mChannelListFragment = null;
    View.OnTouchListener 		mTouchListener;
    Bitmap 						logomaster = null;
   
    boolean						mActionMode = false;
    /**
     * -1 means no row is selected. The image click handler sets it, and updateView paints that
     * position with the selected colour.
     */
    int 						selectedItem = -1;
    /**
     * Zero means the list shows the present. Any other value makes every row non-current in
     * updateView and stops getView from refreshing current shows.
     */
    long 						timeslot = 0;
    
    public ChannelArrayAdapter(ChannelListFragment channelListFragment, int layoutResourceId, View.OnTouchListener buttonTouchListener) 
    {
        super(channelListFragment.getActivity(), layoutResourceId);
        mChannelListFragment = channelListFragment;
        context = channelListFragment.getActivity();
        mTouchListener = buttonTouchListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;
        
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.channellistitem,  null);
        }

        v.setOnTouchListener(mTouchListener);

        final ChannelDisplay channel = getItem(position);
        
        if (channel != null) 
        {
            // The current show is fetched only with no timeslot, the broadcast position at 0 and
            // no current data, so rows that already hold data are not refreshed on every redraw.
            if (timeslot == 0 && channel.getPosBroadcastItem() == 0 && !channel.hasCurrentData())
                channel.updateCurrentShow();
            
            ImageView image = (ImageView)  v.findViewById(R.id.imageChannel);
            image.setOnClickListener(new View.OnClickListener() 
            {
      
                @Override
                public void onClick(View v) 
                {
                    // The position comes from the tag that updateView sets below, so a recycled
                    // view always points at the row it now shows.
                    ChannelDisplay channel = getItem((Integer)v.getTag());
                    setSelectedItem((Integer)v.getTag());
                    
                    InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
                    
                    if (channel != null && channel.getChannelHeadXML() != null && iTV != null)
                    {
                        // A channel without a number cannot be switched to, so the edit dialog
                        // opens instead.
                        if (channel.getChannelNumber().isEmpty())
                            mChannelListFragment.showChannelEditDlg(channel);
                        else
                        {   
                            if (iTV.switchChannelTo(channel, v.getContext())) 
                            {
                                // On success the list is redrawn, so the row just recorded as
                                // selected gets its highlight.
                                notifyDataSetChanged();
                            }
                            else
                            {
                                THelper.sendBroadcast("error", "Error switching channel", getContext());
                            }
                        }
                    }
                    else
                        THelper.sendBroadcast("error", "Error channel data", getContext());
                }
            });

            updateView(v, channel, position);
        }

        return v;
    }

    public void updateView(final View v, ChannelDisplay channel, final int position)
    {
        TextView headerView =  (TextView)    v.findViewById(R.id.channelHeader);
        TextView titleView =  (TextView)    v.findViewById(R.id.channelCurrentTitle);
        TextView infoView  =  (TextView)    v.findViewById(R.id.channelInfo);
        TextView showTimeView  =  (TextView) v.findViewById(R.id.showtime);
        TextView showTimeLeftView  =  (TextView) v.findViewById(R.id.timeleft);
        ImageView image =  (ImageView) v.findViewById(R.id.imageChannel);
        ProgressBar progressBar =  (ProgressBar) v.findViewById(R.id.progressBar);
        ImageView infImgView =  (ImageView) v.findViewById(R.id.tune_in);
        
        String channelName = channel.getChannelName();        
        Integer id = mapLogos.get(channelName);
        if (id == null)
        	id = R.drawable.empty;
        
        image.setImageResource(id);
        String pathPicture = "";

        ChannelBroadcastItem item = channel.getBroadcastItem(channel.getPosBroadcastItem());
        if (item != null)
        {
            pathPicture = item.getPicture();
        }
        else 
        	pathPicture = channel.getPicture();
        
        if (pathPicture != null && !pathPicture.isEmpty()) 
        {
        	ImageLoader.getInstance().displayImage(pathPicture, image);
        }
        else
        {       	
        	if (channel.strLogoBigPath != null && !channel.strLogoBigPath.isEmpty())
        	{
                ImageLoader.getInstance().displayImage(channel.strLogoBigPath, image);
    			// The width in pixels is divided by densityDpi and then by 1.9, and the result is
    			// truncated. For example, 480 px at 240 dpi gives 2.0, then about 1.05, so the
    			// maximum height is 1.
    			float widthpx = image.getWidth();
    			float dpi = context.getResources().getDisplayMetrics().densityDpi;
    			float widthdp = widthpx / dpi;
    			int maxHeight = (int)(widthdp/1.9);
    			image.setMaxHeight(maxHeight);
        	}
        }	
        
        image.setTag(position);
        
        // A row is current only with no timeslot and a broadcast position of 0 or less. For
        // example, timeslot 0 and position 2 gives the up-next marker and the time until start
        // instead of the time remaining.
        Boolean bCurrentItem = (timeslot == 0) ? (channel.getPosBroadcastItem() <= 0 ? true : false) : false;
        if (!bCurrentItem)
        	infImgView.setImageResource(R.drawable.ctrl_overlay_linear_up_next_small);
        else
        	infImgView.setImageResource(R.drawable.ctrl_overlay_linear_tune_in_small);
        
        // Action mode shows just the name and the channel number and hides the progress bar.
        // Broadcast details are not written.
        if (mActionMode)
        {
        	headerView.setText(channel.getChannelName());
        	titleView.setText("Kanal: " + channel.getChannelNumber());
        	infoView.setText("");
        	showTimeView.setText("");
        	showTimeLeftView.setText("");
        	progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (headerView != null)
            {
                headerView.setText(channel.getChannelName());
            }
        	if (item != null)
	        {
	            if (infoView != null)
	            {
	                infoView.setText(item.getSubtitle());
	            }
	            
	            if (titleView != null)
	            {
	                titleView.setText(item.getTitle());
	            }
	            if (showTimeView != null)
	            {
	                showTimeView.setText(item.getShowTime());
	            }
	            if (showTimeLeftView != null)
	            {
	            	if (bCurrentItem)
	            		showTimeLeftView.setText(item.getTimeRemaining());
	            	else
	                	showTimeLeftView.setText(item.getTimeToStart());
	            }
	            if (infImgView != null)
	            {
	            	infImgView.setVisibility(View.VISIBLE);
	            }
	            progressBar.setProgress(item.getTimeElapsed());
	            progressBar.setVisibility(View.VISIBLE);
	        }
        	else
        	{
        		// No broadcast: a recycled row must not keep another channel's show.
        		titleView.setText("");
        		infoView.setText("");
        		showTimeView.setText("");
        		showTimeLeftView.setText("");
        		progressBar.setVisibility(View.INVISIBLE);
        	}
        }
        
        // Odd positions (1, 3, ...) take the *_even colours and even positions take the *_uneven
        // ones, each in a current or non-current variant.
        if (position % 2 == 1) 
        {
            v.setBackgroundColor(v.getResources().getColor(bCurrentItem?R.color.background_current_item_even:R.color.background_noncurrent_item_even));
        } else 
        {
            v.setBackgroundColor(v.getResources().getColor(bCurrentItem?R.color.background_current_item_uneven:R.color.background_noncurrent_item_uneven));
        }
        
        // This runs last, so the selected colour overrides the alternating background.
        if (position == getSelectedItem())
        {
            v.setBackgroundColor(v.getResources().getColor(R.color.background_selected_item));
        }
    }
    
    /**
     * The new mode takes effect only on the next updateView, such as after notifyDataSetChanged.
     */
    public void setActionMode(boolean mode) 
    {
        mActionMode = mode;
    }

    public void setSelectedItem(int pos) 
    {
        selectedItem = pos;
    }
    
    public int getSelectedItem() 
    {
        return selectedItem;
    }
    
    public boolean isNextBroadcastItemAvailable(View v, Boolean bUp) 
    {
        ImageView image =  (ImageView) v.findViewById(R.id.imageChannel);
        // The row's position is read from the image tag that updateView stored.
        ChannelDisplay channel = getItem((Integer)image.getTag());

        if (channel != null)
        {
            // Going up, a later broadcast exists if the count exceeds the position plus one: 3
            // items at position 1 gives true, at position 2 false. Going down, any position above
            // 0 gives true.
            if (bUp)
                return (channel.getBroadcastItemCount() > (channel.getPosBroadcastItem() +1)) ? true : false;
            else 
                return (channel.getPosBroadcastItem() > 0) ? true : false;
        }

        return false;
    }

    /**
     * Only rows drawn after this call see the new timeslot.
     */
    public void setTimeslot(long time) {
	
    	timeslot = time;
	}
}
