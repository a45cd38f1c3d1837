/*
 * Lays out channels as grid cells, each with a picture or small logo, the channel name and the
 * channel number, and slides each position in the first time it appears. Tapping the image
 * switches the current device to the channel, or opens the edit dialog when the channel has no
 * number. A long press always opens that dialog. getView inflates or reuses a cell, attaches the
 * handlers and calls updateView, which stores the position as the image's tag for the handlers to
 * read back.
 */
package com.garlelin.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.fragments.ChannelGridFragment;

import java.util.HashMap;
import java.util.HashSet;

public class ChannelGridArrayAdapter extends ArrayAdapter<ChannelDisplay>
{
	/**
	 * This set is static, so every grid adapter instance shares it for the life of the process: a
	 * position animated once in any of them is not animated again.
	 */
	private static HashSet<Integer>             mAnimatedPositions     = new HashSet<Integer>();
	public final static HashMap<String, Integer>  mapLogos = new HashMap<String,Integer>();
	
    Context 					context;
    ChannelGridFragment	  		mChannelGridFragment = null;
    View.OnTouchListener 		mTouchListener;
    Bitmap 						logomaster = null;
   
    boolean						mActionMode = false;
    int 						selectedItem = -1;
    long 						timeslot = 0;
    
    public ChannelGridArrayAdapter(ChannelGridFragment channelGridFragment, int layoutResourceId, View.OnTouchListener buttonTouchListener) 
    {
        super(channelGridFragment.getActivity(), layoutResourceId);
        mChannelGridFragment = channelGridFragment;
        context = channelGridFragment.getActivity();
        mTouchListener = buttonTouchListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;
        
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.gvitem_channel,  null);
        }
        
        // animate each position only the first time it is shown
        if(mAnimatedPositions.add(position)) 
        {
            Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.slide_in_bottom);
            v.startAnimation(animation);
        }

        final ChannelDisplay channel = getItem(position);
        
        if (channel != null) 
        {
            // The current show is refreshed only with no timeslot, the broadcast position at 0 and
            // no current data.
            if (timeslot == 0 && channel.getPosBroadcastItem() == 0 && !channel.hasCurrentData())
                channel.updateCurrentShow();
            
            ImageView image = (ImageView) v.findViewById(R.id.imageChannel);
            image.setOnClickListener(new View.OnClickListener() 
            {
      
                @Override
                public void onClick(View v) 
                {
                    ChannelDisplay channel = getItem((Integer)v.getTag());
                    // Records the tapped position, though updateView here paints no selected
                    // colour.
                    setSelectedItem((Integer)v.getTag());
                    
                    if (channel != null && channel.getChannelHeadXML() != null && DeviceManager.getInstance().getCurrentDevice() != null)
                    {
                        if (channel.getChannelNumber().isEmpty())
                            mChannelGridFragment.showChannelEditDlg(channel);
                        else 
                        {   
                            if (DeviceManager.getInstance().getCurrentDevice().switchChannelTo(channel, v.getContext())) 
                            {
                                notifyDataSetChanged();
                            }
                            else
                            {
                                // Errors go out as a local broadcast on the action "garlelin" with
                                // an "error" extra.
                                Intent intent = new Intent("garlelin");
                                intent.putExtra("error", "Error switching channel");    
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                    else
                    {
                        // "No device" is also reported when the channel is missing or has no head
                        // data.
                        Intent intent = new Intent("garlelin");
                        intent.putExtra("error", "No device");                
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
            });
            image.setOnLongClickListener(new View.OnLongClickListener() 
            {
                @Override
                public boolean onLongClick(View v) 
                {
                    ChannelDisplay channel = getItem((Integer)v.getTag());
                    // Opens the edit dialog whatever the channel number. Returning true consumes
                    // the long press, so no tap follows.
                    mChannelGridFragment.showChannelEditDlg(channel);
                    return true;
                }
            });
            
            updateView(v, channel, position);
        }

        return v;
    }

    public void updateView(final View v, ChannelDisplay channel, final int position)
    {
        TextView headerView =  (TextView)    v.findViewById(R.id.channelHeader);
        ImageView image =  (ImageView) v.findViewById(R.id.imageChannel);
        TextView channelnumberView =  (TextView)    v.findViewById(R.id.channelnumber);
        
        String pathPicture = "";

        // The picture comes from the broadcast at the channel's current position, or from the
        // channel when there is no such broadcast.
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
            if (channel.strLogoSmallPath != null && !channel.strLogoSmallPath.isEmpty())
            {
                // The small logo is cached in memory and on disc, unlike the picture load above,
                // which uses the loader's default options.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();
                ImageLoader.getInstance().displayImage(channel.strLogoSmallPath, image, options);
            }
        }   
        
        // Set on every call, so a recycled cell's handlers always resolve to the channel it now
        // shows.
        image.setTag(position);  
        
        if (headerView != null)
        {
            headerView.setText(channel.getChannelName());
        }
        
        if (channelnumberView != null)
            channelnumberView.setText("Channel: " + channel.getChannelNumber());

    }
    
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
    
    /**
     * Returns false for every view and direction.
     */
    public boolean isNextBroadcastItemAvailable(View v, Boolean bUp) 
    {
        return false;
    }

    /**
     * Package-private. The timeslot only decides whether getView refreshes current shows.
     */
    void setTimeslot(long time) 
    {
        timeslot = time;
    }
}
