/*
 * Keeps an in-memory map from channel name to ChannelDisplay, plus a favorites list of names, a
 * country list and a list of recommended broadcasts. Channels and favorites are persisted to
 * SharedPreferences as an XML string and a semicolon-joined string. Remote data is fetched by
 * AsyncTask subclasses whose onPostExecute runs on the UI thread, changes this map or its lists,
 * and then notifies listeners by broadcast. updateBroadcastData only merges shows into channels
 * already stored by name, so load or loadDefaultChannelList must fill the map first.
 */
package com.garlelin.epg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.garlelin.devices.DeviceManager;
import com.garlelin.model.THelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys are the names returned by ChannelDisplay.getChannelName, so map lookups are case-sensitive
 * while favorite matching ignores case.
 */
public class ChannelMap extends ConcurrentHashMap<String, ChannelDisplay> {
	
	/**
	 * Cleared and refilled by loadRecommendationList on each non-null response; getRecommendedList
	 * returns this same list, so callers see later refills.
	 */
	protected ArrayList<ChannelBroadcastItem> mListDashboardRecommended;
	
	/**
	 * Fetches and parses the XML document at the first URL on a background thread; the result is
	 * null when the parser throws ParserException, and every onPostExecute override checks for
	 * null before using it.
	 */
	public class LoadData extends AsyncTask<URL, String, Node> {

		protected ProgressDialog progress;
		
		@Override
		protected void onPostExecute(Node result) {
			if(progress != null)
				progress.dismiss();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Node doInBackground(URL... params) {
			Node rootNode = null;
			
			// get parser
			Parser parser = UPnP.getXMLParser();
			try {
				// Only params[0] is read; any further URLs are ignored.
				rootNode = parser.parse(params[0]);
			} catch (ParserException e) {
				e.printStackTrace();
			}

			return rootNode;
		}
		
	}
	
	/**
	 * Set through setTimeslot; the matching label in mTextTimeslot has no getter in this class.
	 */
	protected long mTimeslot;
	protected String mTextTimeslot;
	/**
	 * Favorite names in the order they were added; this order drives the wrap-around in
	 * getNextFavoriteChannel and getPreviousFavoriteChannel and the default channels parameter in
	 * updateBroadcastData.
	 */
	protected ArrayList<String> mlistFavorites;
	protected ArrayList<String> mListCountries;
	
	/**
	 * Set by callers through setStatusDirty and reset to false by both save and load.
	 */
	protected boolean mStatusDirty;
	/**
	 * Wall-clock milliseconds of the last non-null broadcast response, 0 until then.
	 */
	protected long mLastUpdate;
	
	public ChannelMap() {
		mTimeslot = 0;
		mTextTimeslot = "";
		mlistFavorites = new ArrayList<String>();
		mListCountries = new ArrayList<String>();
		mListDashboardRecommended = new ArrayList<ChannelBroadcastItem>();
		mStatusDirty = false;
		mLastUpdate = 0;
	}
	
	public ArrayList<String> getChannelList() {
		ArrayList<String> listAvailable = new ArrayList<String>();
		
		return listAvailable;
	}
	
	/**
	 * Takes a snapshot of the keys at call time, in the hash map's iteration order rather than
	 * insertion order.
	 */
	public ArrayList<String> getAllChannelsList() {
		ArrayList<String> listChannels = new ArrayList<String>();
		Enumeration<String> enumKeys = keys();
		while (enumKeys.hasMoreElements())
			listChannels.add(enumKeys.nextElement());
		
		return listChannels;
	}
	
	/**
	 * Returns the live list, so changes made by a caller are what save writes.
	 */
	public ArrayList<String> getFavoriteChannelList() {
		return mlistFavorites;
	}
	
	// Hardcoded list of trending channels
	public ArrayList<String> getTrendingChannelList() {
		// These names resolve through find only if they match stored keys exactly, case included.
		ArrayList<String> listTrending = new ArrayList<String>();
		
		listTrending.add("SAT.1");
		listTrending.add("ProSieben");
		listTrending.add("ZDF HD");
		listTrending.add("RTL Television");
		listTrending.add("VOX");
		listTrending.add("kabel eins");
		listTrending.add("RTL2");
		listTrending.add("Servus TV");
		listTrending.add("arte HD");

		return listTrending;
	}
	
	public ArrayList<ChannelBroadcastItem> getRecommendedList() {
		return mListDashboardRecommended;
	}
	
	/**
	 * Compares the name against every favorite ignoring case, so "zdf hd" matches a stored "ZDF
	 * HD"; an empty name is never a favorite.
	 */
	public boolean isFavoriteChannel(ChannelDisplay channel) {
		boolean isFavorite = false;
		
		String name = channel.getChannelName();
		if(!name.isEmpty()) {
			for(int i=0;i<mlistFavorites.size();i++) 
				if(name.equalsIgnoreCase(mlistFavorites.get(i)))
					isFavorite = true;
		}
		
		return isFavorite;
	}
	
	/**
	 * Reports true whether or not the channel was a favorite.
	 */
	public boolean removeFromFavorites(ChannelDisplay channel) {
		boolean bOK = false;
		
		if(isFavoriteChannel(channel)) {
			String name = channel.getChannelName();
			for(int i=0;i<mlistFavorites.size();i++)
				if(name.equalsIgnoreCase(mlistFavorites.get(i)))
					mlistFavorites.remove(i);
			
			bOK = true;
		}
		else
			bOK = true;
		
		return bOK;
	}
	
	/**
	 * Appends the name at the end unless a favorite already matches it ignoring case, so no
	 * duplicate is added this way; always returns true.
	 */
	public boolean addToFavorites(ChannelDisplay channel) {
		if(!isFavoriteChannel(channel)) 
			mlistFavorites.add(channel.getChannelName());
		
		return true;
	}
	
	/**
	 * Exact, case-sensitive lookup that returns null when no channel of that name is stored.
	 */
	public ChannelDisplay find(String name) {
		ChannelDisplay channel = null;
		
		channel = get(name);
		
		return channel;
	}
	
	public void setStatusDirty(boolean bDirty) {
		mStatusDirty = bDirty;
	}
	
	public boolean getStatusDirty() {
		return mStatusDirty;
	}
	
	void setTimeslot(int timeslot, String text) {
		mTimeslot = timeslot;
		mTextTimeslot = text;
	}
	
	public long getTimeslot() {
		return mTimeslot;
	}
	
	public long getLastUpdate() {
		return mLastUpdate;
	}
	
	/**
	 * Only the head strings are blanked; every channel stays in the map.
	 */
	public void removeXMLHeads() {
		Enumeration<String> enumChannels = keys();
		while(enumChannels.hasMoreElements()) {
			ChannelDisplay cd = get(enumChannels.nextElement());
			cd.strChannelheadXML = "";
		}
	}
	
	/**
	 * Wraps around: with favorites [A, B, C], "C" gives A and "a" gives B. Returns null when the
	 * name is not a favorite or the following favorite has no map entry.
	 */
	public ChannelDisplay getNextFavoriteChannel(String name) {
		ChannelDisplay channel = null;
		
		for(int i=0;i<mlistFavorites.size();++i)
			if(name.equalsIgnoreCase(mlistFavorites.get(i))) {
				if(i<mlistFavorites.size()-1)
					channel = get(mlistFavorites.get(i+1));
				else
					channel = get(mlistFavorites.get(0));
			}
			
		return channel;
	}
	
	/**
	 * Mirror of getNextFavoriteChannel: with [A, B, C], "A" gives C and "b" gives A.
	 */
	public ChannelDisplay getPreviousFavoriteChannel(String name) {
		ChannelDisplay channel = null;
		
		for(int i=0;i<mlistFavorites.size();++i)
			if(name.equalsIgnoreCase(mlistFavorites.get(i))) {
				if(i>0)
					channel = get(mlistFavorites.get(i-1));
				else
					channel = get(mlistFavorites.get(mlistFavorites.size()-1));
			}
			
		return channel;
	}
	
	/**
	 * Writes each channel as a Channel child of a ChannelInformation root under "Channels", and
	 * the favorites under "Favorites" with each name followed by ";", so [A, B] is stored as
	 * "A;B;". commit writes before the dirty flag is cleared.
	 */
	public void save(SharedPreferences settings) {
		Parser parser = UPnP.getXMLParser();
		Node rootNode = null;
		try {
			rootNode = parser.parse("<ChannelInformation/>");
		} catch (ParserException e1) {
			e1.printStackTrace();
		}
		Enumeration<String> enumChannels = keys();
		while (enumChannels.hasMoreElements()) {
			Node node = new Node("Channel");
			String key = enumChannels.nextElement();
			ChannelDisplay channel = get(key);
			channel.saveNode(node);
			rootNode.addNode(node);
		}

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Channels", rootNode.toString());
		String strFavorites = "";
		for(int i=0;i<mlistFavorites.size();++i) {
			strFavorites += mlistFavorites.get(i);
			strFavorites += ";";
		}
		editor.putString("Favorites", strFavorites);
		editor.commit();
		
		mStatusDirty = false;		
	}
	
	/**
	 * Uses the List.toString form, e.g. "[A, B]"; updateBroadcastData strips the brackets and the
	 * space after each comma.
	 */
	public String getChannelNameList() {
		return getFavoriteChannelList().toString();
	}
	
	/**
	 * Reverses save: each child of the stored root becomes a ChannelDisplay keyed by its name, and
	 * "A;B;" yields the favorites A and B.
	 */
	public boolean load(SharedPreferences settings) {
		boolean bSuccessful = true;
		
		// iterate all channel entries and create a new channel object with all needed information
		Parser parser = UPnP.getXMLParser();
		Node rootNode = null;
		try {
			rootNode = parser.parse(settings.getString("Channels", "<ChannelInformation/>"));
		} catch (ParserException e1) {
			e1.printStackTrace();
			bSuccessful = false;
		}
		
		// An empty or unparsable stored value gives no channels and makes this return false.
		// Channels and favorites are added to what is already present, and nothing is cleared first.
		int nNode = (rootNode != null) ? rootNode.getNNodes() : 0;
		if(nNode<=0)
			bSuccessful = false;
		for (int n = 0; n < nNode; n++) {
			Node node = rootNode.getNode(n);
			ChannelDisplay channel = new ChannelDisplay(node);
			channel.readNode(node);
			// A repeated channel name replaces the earlier entry.
			put(channel.getChannelName(), channel);
		}
		
		// favs
		String strFavorites = settings.getString("Favorites", "");
		// An empty stored value splits to one empty string and ";;" leaves empty pieces, so the
		// isEmpty check keeps blanks out of the favorites.
		String[] fav = strFavorites.split(";");
		for(int i=0;i<fav.length;++i) {
			if(!fav[i].isEmpty()) 
				mlistFavorites.add(fav[i]);
		}
		
		mStatusDirty = false;
		
		return bSuccessful;
	}
	
	public ArrayList<String> getCountryList() {
		return mListCountries;
	}
	
	/**
	 * Returns at once; the JSON response is handled later on the UI thread once the task
	 * completes.
	 */
	public void updateCountryList(final Context context) {
		String locationURL = "http://api.epg-service.example/get/countries";
		THelper.LoadJsonData task = new THelper.LoadJsonData() {
			@Override
			protected void onPostExecute(String result) {
				JSONArray arrayNames = null;
				if(result != null) {
					try {
						JSONObject topNode = new JSONObject(result);
						arrayNames = topNode.names();
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
				else
					return;
				
				// The country list is built from the key names of the top-level JSON object. It is
				// replaced only when those names were read, so a null or bad response leaves it
				// unchanged; a new list is announced with the "updatecountries" command.
				if(arrayNames !=null) {
					mListCountries.clear();
					for(int i=0;i<arrayNames.length();++i) {
						String country; 
						try {
							country = arrayNames.getString(i);
							mListCountries.add(country);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					THelper.sendBroadcast("command", "updatecountries", context);
				}
			}
		};
		task.execute(locationURL);
	}
	
	/*
	 *  Get the list of recommended shows
	 */
	public void loadRecommendationList(String countryCode, final Context context) {
		
		// On a non-null result, refills the recommended list with one ChannelBroadcastItem per
		// Channel child, built from its Show child and its name and id attributes, then broadcasts
		// "update" on the "garlelin" action. A null result leaves the list unchanged and sends
		// nothing.
		LoadData task = new LoadData() {
			private ProgressDialog progress = null;
			
			protected void onPostExecute(Node rootNode) {	
				if(rootNode != null) {
					boolean bFillMap = false;
					if(size() == 0)
						bFillMap = true;
				
					mListDashboardRecommended.clear();
					int nNode = rootNode.getNNodes();
					for(int n=0;n<nNode;++n) {
						Node node = rootNode.getNode(n);
						
						if(node.getName() == "ProgramInfo")
							continue;
						
						if(node.getName().contentEquals("Channel")) {
							ChannelBroadcastItem item = new ChannelBroadcastItem();
							
							Node nodeShow = node.getNode("Show");
							item.setItem(nodeShow);
							item.strChannelName = node.getAttributeValue("name");
							item.idChannel = node.getAttributeIntegerValue("id");
							
							mListDashboardRecommended.add(item);
						}
					}
						
					Intent bIntent = new Intent("garlelin");
					bIntent.putExtra("command", "update");
					LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);
				}
			}
		};
		
		// create url
		URL locationURL = null;

		try {
			locationURL = new URL("http://api.epg-service.example/get/broadcasts/trending?code="+countryCode);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
			
		task.execute(locationURL);
	}
	
	/**
	 * Starts the country channel request; the onPostExecute rules below decide whether the map is
	 * replaced or extended.
	 */
	public void loadDefaultChannelList(String countryCode, boolean bAdd) {
		LoadData task = new LoadData() {
			private ProgressDialog progress = null;
			
			// Without bAdd ("delete" ticked) the list replaces the map and its favorites, with it
			// the channels are added. Unnamed and radio channels are skipped, and channels marked
			// IsDefault "true" also become favorites. Listeners are then told to reload.
			protected void onPostExecute(Node rootNode) {
				if(rootNode != null) {
					if(!bAdd) {
						clear();
						mlistFavorites.clear();
					}
					
					int nNode = rootNode.getNNodes();
					for(int n=0;n<nNode;++n) {
						Node node = rootNode.getNode(n);
						
						if("ProgramInfo".equals(node.getName()))
							continue;
						
						ChannelDisplay channel = new ChannelDisplay(node);
						channel.readNode(node);
						// Channels are keyed by name, so a later node with the same name replaces
						// an earlier one.
						if(!channel.getChannelName().isEmpty() && !"radio".equals(channel.getType())) {
							put(channel.getChannelName(), channel);
							
							if(node.getNodeValue("IsDefault").contentEquals("true"))
								addToFavorites(channel);
						}
					}
					THelper.sendBroadcast("command", "updatechannels", null);
				}
				else {
					THelper.sendBroadcast("error", "No Channels loaded", null);
				}
			}
		};
		
		// create url
		URL locationURL = null;

		try {
			locationURL = new URL("http://api.epg-service.example/get/channels/country?code="+countryCode);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
			
		task.execute(locationURL);
	}
	
	
	/**
	 * Builds a broadcasts request from country, screen density and channels, then merges each
	 * returned Channel node into the stored channel of that name. An empty channels argument is
	 * replaced by the favorites: "[A B, C]" becomes "A B,C" and is then URL-encoded to "A+B%2CC".
	 */
	public void updateBroadcastData(long timeslot, String channels, final Context context) {

		if(channels.isEmpty()) {
			String strDefault = getChannelNameList();
			strDefault = strDefault.replace(", ", ",");
			strDefault = strDefault.replace("[", "");
			strDefault = strDefault.replace("]", "");
			try {
				strDefault = URLEncoder.encode(strDefault, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			channels = strDefault;
		}
		
		// create url
		URL locationURL = null;

		// When DeviceManager.isDebuggable returns true the country is forced to "DE" instead of
		// the locale's country.
		String strCountryCode = context.getResources().getConfiguration().locale.getCountry();
		if(DeviceManager.isDebuggable(context))
			strCountryCode = "DE";
		
		// The context must be an Activity, because it is cast to reach the window manager.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The density in hundredths, e.g. density 1.5 gives "150".
		String strDensityIndependentPixel = Integer.toString((int)(metrics.density*100));
		// The dots-per-inch value, e.g. 240.
		String strDensityPixel = Integer.toString(metrics.densityDpi);
		
		String strTimestamp = "";
		String strAPIURL = "";
		// A timeslot of 0 or less sends no timestamp parameter.
		if(timeslot>0) {
			strTimestamp = "&timestamp="+Long.toString(timeslot);
		}
			
		// /get/broadcasts?country=[country]&density=[density]&densitydpi=[densitydpi]&channels=[list]&timestamp=[unix timestamp]

		try {
			// The timestamp is appended only together with channels, so with no favorites and no
			// channels argument neither is sent. Example: country DE, density 1.5, dpi 240,
			// channels A, timeslot 0 gives the query
			// "country=DE&density=150&densitydpi=240&channels=A".
			strAPIURL = "http://api.epg-service.example/get/broadcasts?"+"country="+strCountryCode+"&density="+strDensityIndependentPixel+"&densitydpi="+strDensityPixel+(channels.isEmpty() ? "" : "&channels="+channels+strTimestamp);
			locationURL = new URL(strAPIURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		LoadData task = new LoadData() {
			protected void onPostExecute(Node rootNode) {
				if(rootNode != null) {
					int nNode = rootNode.getNNodes();
					for(int n=0;n<nNode;++n) {
						Node node = rootNode.getNode(n);
						String strChannelName = node.getAttributeValue("name");
						
						// Nodes whose name attribute matches no stored channel are skipped.
						ChannelDisplay channel = find(strChannelName);
						if(channel != null) {
							channel.clearBroadcastItemList();
							
							// The first Show child becomes the current show, then every child
							// node, that one included, is added as a broadcast item.
							Node nodeShow = node.getNode("Show");
							channel.setShowCurrent(nodeShow);
							int nShow = node.getNNodes();
							for(int i=0;i<nShow;++i) {
								nodeShow = node.getNode(i);
								channel.addBroadcastItem(nodeShow);
							}
						}
					}
						
					Intent bIntent = new Intent("garlelin");
					bIntent.putExtra("command", "update");
					LocalBroadcastManager.getInstance(context).sendBroadcast(bIntent);
					
					// Updated only after a non-null response has been merged and the broadcast
					// sent.
					mLastUpdate = System.currentTimeMillis();
				}
			}
		};
			
		task.execute(locationURL);
	}
	
}
