/*
 * Shows broadcast items as rows and switches the current device to an item's channel when its
 * image is tapped. Each row holds a picture, the channel name, title, subtitle, show time, the
 * remaining or starting time and progress. getView looks up the item's channel by name in the
 * ContentManager channel map, attaches the click handlers and passes the item and channel to
 * updateView. Failures are reported as local broadcasts rather than shown in the row.
 */
package com.garlelin.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;

public class ChannelBroadcastItemArrayAdapter extends ArrayAdapter<ChannelBroadcastItem>
{
    Context 	  context;
    Fragment 	  mFragment;

    public ChannelBroadcastItemArrayAdapter(Fragment fragment, int layoutResourceId) {
        super(fragment.getActivity(), layoutResourceId);
        mFragment = fragment;
        context = fragment.getActivity();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.gv_broadcast_item,  null);
        }
        
        final ChannelBroadcastItem item = getItem(position);

        if (item != null) 
        {
            final ContentManager cm = ContentManager.getInstance();
            // This is null when the item's channel name is not in the map; updateView then uses
            // the item's own name and treats the item as current.
            final ChannelDisplay channel = cm.getChannelMap().get(item.getChannelName());

            ImageView image = (ImageView) v.findViewById(R.id.imageChannel);   
            // The click handlers read the row from this tag, so it follows view recycling.
            image.setTag(position);
            image.setOnClickListener(new View.OnClickListener() 
            {
      
                @Override
                public void onClick(View v) 
                {
                    // The item and channel are looked up again at click time, since the row's item
                    // and the channel map may have changed since getView ran.
                    ChannelBroadcastItem item = getItem((Integer)v.getTag());
                    final ContentManager cm = ContentManager.getInstance();
                    ChannelDisplay channel = cm.getChannelMap().get(item.getChannelName());                    
                    
                    // A missing channel, missing channel head data or no current device all report
                    // "No device".
                    if (channel != null && channel.getChannelHeadXML() != null && DeviceManager.getInstance().getCurrentDevice() != null)
                    {
                        // With an empty channel number the tap does nothing: no dialog and no
                        // error.
                        if (!channel.getChannelNumber().isEmpty())
                        {   
                            if (DeviceManager.getInstance().getCurrentDevice().switchChannelTo(channel, v.getContext())) 
                            {
                                // The list is redrawn after a successful switch.
                                notifyDataSetChanged();
                            }
                            else
                            {
                                // Errors go out as a local broadcast with action "garlelin" and an
                                // "error" extra. Only receivers registered for that action see
                                // them.
                                Intent intent = new Intent("garlelin");
                                intent.putExtra("error", "Error switching channel");    
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                    else
                    {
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
                    // The item is looked up but not used. Returning false leaves the long press
                    // unconsumed.
                    ChannelBroadcastItem item = getItem((Integer)v.getTag());
                    return false;
                }
            });
            
            updateView(v, channel, item, position);
        }

        return v;
    }

    public void updateView(final View v, ChannelDisplay channel, ChannelBroadcastItem item, final int position)
    {
        TextView headerView =  (TextView)    v.findViewById(R.id.channelHeader);
        TextView titleView =  (TextView)    v.findViewById(R.id.channelCurrentTitle);
        TextView infoView  =  (TextView)    v.findViewById(R.id.channelInfo);
        TextView showTimeView  =  (TextView) v.findViewById(R.id.showtime);
        TextView showTimeLeftView  =  (TextView) v.findViewById(R.id.timeleft);
        ImageView image =  (ImageView) v.findViewById(R.id.imageChannel);
        ProgressBar progressBar =  (ProgressBar) v.findViewById(R.id.progressBar);
        ImageView infImgView =  (ImageView) v.findViewById(R.id.tune_in);
       
        // An item whose channel is not in the map shows the channel name it carries.
        String channelName = (channel != null) ? channel.getChannelName() : item.getChannelName();
        String pathPicture = "";

        // The item's picture is preferred; the channel's picture is used only when the item is
        // null.
        if (item != null)
            pathPicture = item.getPicture();
        else 
            pathPicture = channel.getPicture();
        
        if (pathPicture != null && !pathPicture.isEmpty()) 
        {
            ImageLoader.getInstance().displayImage(pathPicture, image);
        }
        else
        {
            // With no picture, the channel's big logo is loaded instead, and unlike the channel
            // list no maximum height is applied.
            if (channel != null && channel.strLogoBigPath != null && !channel.strLogoBigPath.isEmpty())
                ImageLoader.getInstance().displayImage(channel.strLogoBigPath, image);
        }

        // This is decided by the channel's broadcast position, not by this item. Every item of one
        // channel gets the same marker and time text; an item with no known channel counts as on now.
        Boolean bCurrentItem = (channel == null || channel.getPosBroadcastItem() <= 0 ? true : false);
        if (!bCurrentItem)
            infImgView.setImageResource(R.drawable.ctrl_overlay_linear_up_next_small);
        else
            infImgView.setImageResource(R.drawable.ctrl_overlay_linear_tune_in_small);
        

        if (headerView != null)
            headerView.setText(channelName);
        
        if (item != null)
        {
            if (infoView != null)
                infoView.setText(item.getSubtitle());
            
            if (titleView != null)
                titleView.setText(item.getTitle());
            if (showTimeView != null)
                showTimeView.setText(item.getShowTime());
            if (showTimeLeftView != null)
                showTimeLeftView.setText(bCurrentItem?item.getTimeRemaining():item.getTimeToStart());
            if (infImgView != null)
                infImgView.setVisibility(View.VISIBLE);
            
            // Progress comes from the item's elapsed time, and the bar is made visible again in
            // case a reused row had it hidden.
            progressBar.setProgress(item.getTimeElapsed());
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
