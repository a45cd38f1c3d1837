/*
 * Turns YouTube channel and video data into ContentItemList results and runs searches in the
 * background. searchChannels starts an AsyncTask whose background step replaces
 * mCurrentYTVideoArray with ChannelApi results. When the task finishes it broadcasts a "newitems"
 * command on the "garlelin" action, and a listener can then call getCurrentList to get the
 * converted items. The two arrays are the only state the methods share.
 */
package com.garlelin.datasources;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.datasources.ContentItem.ContentSource;
import com.garlelin.datasources.ContentItem.ContentType;
import com.garlelin.datasources.youtube.Channel;
import com.garlelin.datasources.youtube.ChannelApi;
import com.garlelin.datasources.youtube.YoutubeVideo;

import java.util.ArrayList;

public class YouTubeManager {
	Context mContext;
	
	/**
	 * Converted by getDefaultChannelList; while it is empty, that method returns an empty list.
	 */
	ArrayList<Channel> mCurrentChannelarray = new ArrayList<Channel>();
	/**
	 * Replaced as a whole by the search task on a background thread and read by getCurrentList.
	 */
	ArrayList<YoutubeVideo> mCurrentYTVideoArray = new ArrayList<YoutubeVideo>();
	
	public YouTubeManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Builds a new list on each call. Every channel becomes a CHANNEL item with source YOUTUBE,
	 * and its thumbnail is used both as the thumbnail and as the image URI.
	 */
	public ContentItemList getDefaultChannelList() {
		ContentItemList returnItems = new ContentItemList();
		for (int index = 0; index < mCurrentChannelarray.size(); index++) {
			Channel item = mCurrentChannelarray.get(index);
			ContentItem aContentItem = new ContentItem(item.getName(), item.getLink(), item.getThumbnail(), ContentType.CHANNEL);
			aContentItem.setImageURI(item.getThumbnail());
			aContentItem.setContentSource(ContentSource.YOUTUBE);
			
			returnItems.add(aContentItem); 
		}
		
		return returnItems;		
	}
	
	/**
	 * Same conversion as for channels, but each item is a VIDEO_ITEM and also carries the video
	 * id, so it can be looked up later.
	 */
	public ContentItemList getCurrentList() {
		ContentItemList returnItems = new ContentItemList();
		for (int index = 0; index < mCurrentYTVideoArray.size(); index++) {
			YoutubeVideo item = mCurrentYTVideoArray.get(index);
			ContentItem aContentItem = new ContentItem(item.getTitle(), item.getLink(), item.getThumbnail(), ContentType.VIDEO_ITEM);
			aContentItem.setImageURI(item.getThumbnail());
			aContentItem.setId(item.getId());
			aContentItem.setContentSource(ContentSource.YOUTUBE);
			
			returnItems.add(aContentItem); 
		}
		
		return returnItems;		
	}
	
    public void searchChannels(String channelName)
    {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new searchYTContentItems().execute(channelName);
    }

    public class searchYTContentItems extends AsyncTask<String, Void, Long>
    {    	
        @Override
        protected Long doInBackground(String... id)
        {                	
        	// Stays -1 when the fetch throws, so -1 marks a failed search and any other value is
        	// the number of videos found.
        	Long lRet = -1l;
        	
			Intent i = new Intent("garlelin");
			i.putExtra("message", "search Items");
			// Announces the search before the network call starts.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);           
        	
			// A missing or null term also fails inside this try, so it is reported as an error
			// broadcast and does not crash the task.
			try {
				// An empty search term loads the most favorited playlist
		    	if (id[0].isEmpty()) {
					mCurrentYTVideoArray = ChannelApi.getPlaylistMostFavorite();
				} else {
					mCurrentYTVideoArray = ChannelApi.getSearchResults(id[0],0);
				}
		    	
		    	// For example, a search that returns 10 videos gives 10.
		    	lRet = (long) mCurrentYTVideoArray.size();
			} catch (Exception e) {
					// The assignment above never completed, so the array keeps the previous
					// results; only the exception message is broadcast.
					i = new Intent("garlelin");
					i.putExtra("error", e.getMessage());
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);           
			}
            	    	
            return lRet;
        }

		@Override
		protected void onPostExecute(final Long aResult) {	 
			Intent i = new Intent("garlelin");
			i.putExtra("message", "found Items");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
			
			i = new Intent("garlelin");
		    i.putExtra("command", "newitems");
		    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);  
		}
    }
}
