/*
 * Wraps one channel element of an EPG XML feed, together with a queue of that channel's
 * broadcasts, and supplies display text and timing for the show that is on now. Channel attributes
 * live both in the wrapped node and in cached fields. Getters fill several of these caches lazily
 * from the node, readNode loads them all from a channel config node, and saveNode writes them back
 * as child elements. Broadcasts enter through addBroadcastItem, but the show being timed is a
 * separate node set by setShowCurrent; updateCurrentShow drops the queue head once that show has
 * ended and promotes the next item. Times are parsed in the yyyy-MM-dd'T'HH:mm:ss form and
 * compared with the device clock.
 */
package com.garlelin.epg;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class ChannelDisplay {
	/**
	 * Element names that saveNode writes; they match the literal names readNode reads. TOKEN_IMAGE
	 * is a path that the picture methods split at the slash into a parent element and a child
	 * element.
	 */
	public static final String TOKEN_DISPLAYCHANNELNAME="Name";
	public static final String TOKEN_ALTERNATECHANNELNAMES="Alias";
	public static final String TOKEN_CHANNELNUMBER="DispChNum";
	public static final String TOKEN_ID="ID";
	public static final String TOKEN_ALTERNATIVE_SD_ID="SDAlternativeChannelID";
	public static final String TOKEN_ALTERNATIVE_HD_ID="HDAlternativeChannelID";
	public static final String TOKEN_FAVORITE="Favorite";
	public static final String TOKEN_POSITION="FavoritePosition";
	public static final String TOKEN_LOGOSMALLPATH="LogoSmallPath";
	public static final String TOKEN_LOGOBIGPATH="LogoBigPath";
	public static final String TOKEN_LANGUAGECODE="LanguageCode";
	public static final String TOKEN_LANGUAGE="Language";
	public static final String TOKEN_TYPE="Type";
	public static final String TOKEN_LIVESTREAM="Livestream";
	public static final String TOKEN_HBB="HbbSite";
	public static final String TOKEN_WEB="Website";
	public static final String TOKEN_IMAGE="Media/URI";

	public static final String PREFS_HEADXML="chhead";
	public static final String PREFS_NUMBER="chno";
	/**
	 * Prefix for picture paths that lack "http"; getPicture appends the relative path directly,
	 * adding no separator.
	 */
	protected static final String PATH_LARGE_IMAGES="http://cdn.epg-service.example/broadcast_images/large";  
	protected static final String PATH_SMALL_IMAGES="http://cdn.epg-service.example/broadcast_images/small";  
	public static final int TYPE_GARLELIN=0;
	public static final int TYPE_SAMSUNG=1;
	
	/**
	 * The wrapped channel element; toString and the lazy getters read from it, so they need it
	 * non-null.
	 */
	protected Node node;
	/**
	 * nodeShowCurrent is the broadcast that the show getters report on; while it is null they
	 * return empty text, 0 or the channel logo.
	 */
	protected Node nodeShowCurrent,nodeShowNext;
	
	/**
	 * In these caches an empty string means not loaded yet, so a getter re-reads the node on each
	 * call until it finds a non-empty value.
	 */
	protected String strChannelNumber="";
	protected String strChannelName="";
	protected String strAlternateNames="";
	protected String strChannelheadXML="";
	protected boolean bIsFavorite=false;
	/**
	 * Stays -1 when the FavoritePosition element is empty, and saveNode writes it back as "-1".
	 */
	protected int posDisplay=-1;
	protected String strLanguage="";
	protected String strLanguageCode="DE";
	protected int iNodeType=0;
	/**
	 * IDs stay -1 until readNode or updateChannelData sets them.
	 */
	protected int id=-1;
	protected int idAlternativeSD=-1;
	protected int idAlternativeHD=-1;
	public String strLogoSmallPath="";
	public String strLogoBigPath="";
	protected String strType="";
	protected String strLivestream="";
	protected String strHbbSite="";
	protected String strWebsite="";


	/**
	 * Broadcast queue in time order; updateCurrentShow treats index 0 as the current show's item.
	 * posBroadcastItem is a cursor that clearBroadcastItemList resets to 0.
	 */
	ArrayList<ChannelBroadcastItem> listBroadcastItems=new ArrayList<ChannelBroadcastItem>();
	protected int posBroadcastItem=0;
	
	public ChannelDisplay(Node n){
		this.node=n;
	}
	@Override
	public String toString(){
		// Reads StartTime, EndTime and Title from the wrapped channel node itself, not from the
		// current show, giving name, number and an HH:mm range on one line and the title on the
		// next.
		String strDisp=getChannelName()+ " (Kanal "+getChannelNumber()+") - "+formatTime(node.getNodeValue("StartTime"));
		strDisp+=" - "+formatTime(node.getNodeValue("EndTime"));
		strDisp+="\n";
		strDisp+=node.getNodeValue("Title");
	
		return strDisp;
	}
	public String getNodeValue(String strName){
		return node.getNodeValue(strName);
	}
	public void setShowCurrent(Node n){
		nodeShowCurrent=n;
	}
	/**
	 * Only appends to the queue and leaves nodeShowCurrent unchanged, so setShowCurrent must still
	 * be called before the show getters report anything.
	 */
	public void addBroadcastItem(Node showNode){
		ChannelBroadcastItem broadcastItem=new ChannelBroadcastItem();
		
		broadcastItem.setItem(showNode);
			
		listBroadcastItems.add(broadcastItem);
	}
	public void clearBroadcastItemList(){
		listBroadcastItems.clear();
		posBroadcastItem=0;
	}
	public int getBroadcastItemCount(){
		return listBroadcastItems.size();
	}
	
	public ChannelBroadcastItem getBroadcastItem(int position){
		ChannelBroadcastItem item=null;
		// An out-of-range index yields null instead of an exception.
		if(position>=0 && position<getBroadcastItemCount())
			item=listBroadcastItems.get(position);
		
		return item;
	}
	public int getPosBroadcastItem(){
		return posBroadcastItem;
	}
	public int setPosBroadcastItem(int position){
		// Clamps into 0..count-1: with 5 items, 9 gives 4 and -2 gives 0. On an empty list a
		// non-negative position gives -1.
		if(position<0)
			posBroadcastItem=0;
		else if(position>=getBroadcastItemCount())
			posBroadcastItem=getBroadcastItemCount()-1;
		else
			posBroadcastItem=position;
		
		return posBroadcastItem;
	}
	
	public String getChannelName(){
		if(strChannelName.isEmpty())
			strChannelName=node.getNodeValue("Name");
		
		return strChannelName;
	}
	public void setChannelName(String strName){
		// Writes the name into the node's Name child first, so the wrapped node must already
		// contain a Name element.
		node.getNode("Name").setValue(strName);
		strChannelName=strName;
	}
	public String getHeader(){
		String strHeader=node.getNodeValue(TOKEN_DISPLAYCHANNELNAME);
		
		return strHeader;
	}
	public String getTitle(){
		return nodeShowCurrent!=null?nodeShowCurrent.getNodeValue("Title"):"";
	}
	public String getDescription(){
		return nodeShowCurrent!=null?nodeShowCurrent.getNodeValue("DetailInfo"):"";
	}
	public String getChannelTextNode(){
		return node.getNode("Channel").toString();
	}
	public String getShowTime(){
		return nodeShowCurrent!=null?formatTime(nodeShowCurrent.getNodeValue("StartTime")):"";
	}
	public String getSubtitle(){
		return nodeShowCurrent!=null?nodeShowCurrent.getNodeValue("Genre"):"";
	}
	public String getChannelNumber(){
		if(strChannelNumber.isEmpty())
			strChannelNumber=node.getNodeValue(TOKEN_CHANNELNUMBER);
		
		return strChannelNumber;
	}
	public void setChannelNumber(String strNumber){
		// Changes only the cache, not the node; saveNode writes this cached value.
		strChannelNumber=strNumber;
	}
	public String getChannelHeadXML(){
		// Serializes the Channel child lazily and turns line breaks into spaces so the head fits
		// on one line. It stays empty, and is retried on the next call, while the node or its
		// Channel child is missing.
		if(strChannelheadXML.isEmpty()){
			if(node!=null){
				if(node.getNode("Channel")!=null){
					strChannelheadXML=node.getNode("Channel").toString().replace("\n", " ").trim();
				}
			}
		}
		
		return strChannelheadXML;
	}
	
	public void setChannelHeadXML(String  strHeadXML){
		strChannelheadXML=strHeadXML;
	}
	
	public String getType(){ return strType;}
	public int getID(){ return id;}
	public int getAlternativeHDID(){ return idAlternativeHD;}
	public int getAlternativeSDID(){ return idAlternativeSD;}
	public boolean isFavorite(){ return bIsFavorite;}
	public void setFavorite(boolean b){ bIsFavorite=b;}
	
	public String getPicture(){
		String picURL="";
		// Without a current show the channel's big logo is returned. Otherwise the show's
		// Media/URI value is used: "/a.jpg" becomes PATH_LARGE_IMAGES followed by "/a.jpg", and a
		// value containing "http" anywhere passes through unchanged.
		if(nodeShowCurrent==null){
			picURL=strLogoBigPath;
		}else{
			picURL="";
			Node nPics=nodeShowCurrent.getNode(TOKEN_IMAGE.substring(0,TOKEN_IMAGE.indexOf("/")));	//get picture node subtree "Media", but without "/URI"
			if(nPics!=null){
				picURL=nPics.getNodeValue(TOKEN_IMAGE.substring(TOKEN_IMAGE.indexOf("/")+1));		//extract URI child of media branch
			}
			if(!picURL.isEmpty())
				if(!picURL.contains("http"))
					picURL=ChannelDisplay.PATH_LARGE_IMAGES+picURL;	//add path in case there is none
		}
		return picURL;
	}
	
	/**
	 * returns URL of the channel or broadcast picture from an epg xml node;
	 * the layout of the media subtree differs between formats
	 */
	public String getChannelPicture(Node node){
		// Unlike getPicture, no base path is prepended here, so a relative path is returned as
		// found.
		String picURL="";
		if(node==null)
			return picURL;
		
		picURL="";
		Node nPics=node.getNode(TOKEN_IMAGE.substring(0,TOKEN_IMAGE.indexOf("/")));	//get picture node subtree "Media", but without "/URI"
		if(nPics!=null){
			//media subtree with four children: the fourth one holds the picture path
			if(nPics.getNNodes()==4){
				// getNode(3) is zero-based, so this reads the text of the fourth child.
				Node	nPicPath4=nPics.getNode(3); 
				picURL=nPicPath4.getValue();
			}else //otherwise a Media/URI tree field
				picURL=nPics.getNodeValue(TOKEN_IMAGE.substring(TOKEN_IMAGE.indexOf("/")+1));		//extract URI child of media branch
		}
		
		return picURL;
	}
	public void setPicture(String strPicture){
		strLogoBigPath=strPicture;
	}
	public String getLivestream(){
		// Lazily loaded from the Livestream element; setLivestream overrides the cache without
		// touching the node.
		if(strLivestream.isEmpty())
			strLivestream=node.getNodeValue(TOKEN_LIVESTREAM);		
	
		return strLivestream;
	}
	public void setLivestream(String strStream){
		strLivestream=strStream;
	}
	
	public String getWebsite(){
		// Lazily loaded from the Website element, just as getHbbSite loads HbbSite.
		if(strWebsite.isEmpty())
			strWebsite=node.getNodeValue(TOKEN_WEB);
		
		return strWebsite;
	}
	public void setWebsite(String strNumber){
		strWebsite=strNumber;
	}
	public String getHbbSite(){
		if(strHbbSite.isEmpty())
			strHbbSite=node.getNodeValue(TOKEN_HBB);
		
		return strHbbSite;
	}
	public void setHbbSite(String strSite){
		strHbbSite=strSite;
	}
	
	public boolean hasCurrentData(){
		boolean bCurrent=false;
		
		// True only with a non-empty queue, a current show, and at least one whole minute left
		// before its end.
		if(listBroadcastItems.size()!=0 && nodeShowCurrent!=null){
				bCurrent=isCurrentShowStillCurrent();
		}

		return bCurrent;
	}
	
	public boolean isCurrentShowStillCurrent(){
		boolean bCurrent=false;
		if(nodeShowCurrent!=null){
	    long diff=0;
	    SimpleDateFormat sdfToDate = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	    
	    try {
				Date d1=sdfToDate.parse(nodeShowCurrent.getNodeValue("EndTime"));
				Date d2 =new Date(System.currentTimeMillis());
				long difference=d1.getTime()-d2.getTime();
				// Integer division truncates, so the show counts as current only while 60 s or
				// more remain: an end at 20:15:00 with the clock at 20:14:30 leaves 30000 ms, 0
				// min, false. A parse failure leaves diff at 0 and also gives false.
				long diffMin=difference/(60*1000);
				
				diff=diffMin;				//remaining duration in minutes
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    
			if(diff>0)
				bCurrent=true;
		}

		return bCurrent;
	}
	
	/**
	 * removes the current show once it has ended and makes the next broadcast item the current one
	 */
	public boolean updateCurrentShow(){
		// Advances at most one item per call and does not check whether the promoted show has
		// itself ended. It returns true whenever a current show existed on entry, even if that
		// show was just cleared to null.
		boolean bCurrent=false;
		if(nodeShowCurrent!=null){
				if(!isCurrentShowStillCurrent()){
					if(listBroadcastItems!=null){
						if(listBroadcastItems.size()>0){
							listBroadcastItems.remove(0);
							if(listBroadcastItems.size()>0){

								ChannelBroadcastItem nextItem=listBroadcastItems.get(0);	//get broadcast item field (not node!)
								nodeShowCurrent=nextItem.nodeShowCurrent;				//overwrite current show node with next broadcast item field node							
							}else
								nodeShowCurrent=null;
						}
					}
				}
				bCurrent=true;
		}
       
		return bCurrent;
	}
	
	/**
	 * reads a channel & epg config in the TV server channel format
	 */
	public void readNode(Node n){
		strChannelName=n.getNodeValue("Name");
		strAlternateNames=n.getNodeValue("Alias");
		strChannelNumber=n.getNodeValue("DispChNum");
		// Integer.parseInt throws NumberFormatException on an empty or non-numeric ID, leaving the
		// fields assigned before it already changed.
		id=Integer.parseInt(n.getNodeValue("ID"));
		
		if(!n.getNodeValue("SDAlternativeChannelID").isEmpty()){
			int iAltID=Integer.parseInt(n.getNodeValue("SDAlternativeChannelID"));
			// Zero or negative alternate IDs are stored as -1; an empty element keeps the previous
			// value.
			if(iAltID<=0)
				iAltID=-1;
			idAlternativeSD=iAltID;
		}
		if(!n.getNodeValue("HDAlternativeChannelID").isEmpty()){
			int iAltID=Integer.parseInt(n.getNodeValue("HDAlternativeChannelID"));
			if(iAltID<=0)
				iAltID=-1;
			idAlternativeHD=iAltID;
		}
		
		// Only the exact text "1" marks a favorite.
		bIsFavorite="1".equals(n.getNodeValue("Favorite"));
		if(!n.getNodeValue("FavoritePosition").isEmpty())
			posDisplay=Integer.parseInt(n.getNodeValue("FavoritePosition"));
		
		strLogoSmallPath=n.getNodeValue("LogoSmallPath");
		strLogoBigPath=n.getNodeValue("LogoBigPath");
		// When LogoBigPath is empty, the logo is taken from the channel's Media subtree instead.
		if(strLogoBigPath.isEmpty())
			strLogoBigPath=getChannelPicture(n);
		
		strLanguageCode=n.getNodeValue("LanguageCode");
		strLanguage=n.getNodeValue("Language");
		strType=n.getNodeValue("Type");
		strLivestream=n.getNodeValue("Livestream");
		strHbbSite=n.getNodeValue("HbbSite");
		strWebsite=n.getNodeValue("Website");
		// The head is kept in its raw serialized form, not the one-line form that
		// getChannelHeadXML builds.
		if(n.getNode("Channel")!=null)
			strChannelheadXML=n.getNode("Channel").toString();
	}
	public void saveNode(Node n){
		// Name and number go through the lazy getters, so values still held only in the wrapped
		// node are written; the other fields are written as cached.
		n.setNode(TOKEN_DISPLAYCHANNELNAME,getChannelName());
		n.setNode(TOKEN_ALTERNATECHANNELNAMES,strAlternateNames);
		n.setNode(TOKEN_CHANNELNUMBER,getChannelNumber());
		n.setNode(TOKEN_ID,Integer.toString(id));
		n.setNode(TOKEN_ALTERNATIVE_SD_ID,Integer.toString(idAlternativeSD));
		n.setNode(TOKEN_ALTERNATIVE_HD_ID,Integer.toString(idAlternativeHD));
		n.setNode(TOKEN_FAVORITE,bIsFavorite?"1":"0");
		n.setNode(TOKEN_POSITION,Integer.toString(posDisplay));
		n.setNode(TOKEN_LOGOSMALLPATH,strLogoSmallPath);
		n.setNode(TOKEN_LOGOBIGPATH,strLogoBigPath);
		n.setNode(TOKEN_LANGUAGECODE,strLanguageCode);
		n.setNode(TOKEN_LANGUAGE,strLanguage);
		n.setNode(TOKEN_TYPE, strType);
		n.setNode(TOKEN_LIVESTREAM, strLivestream);
		n.setNode(TOKEN_HBB, strHbbSite);
		n.setNode(TOKEN_WEB, strWebsite);
			if(!strChannelheadXML.isEmpty()){
				// The stored head string is reparsed with the UPnP XML parser and added as a
				// child. On a parse error the head is skipped while the elements already set stay
				// written.
				Parser xmlParser=UPnP.getXMLParser();
				try {
					//parsed channel head subtree is added to this node
					Node treeXML=xmlParser.parse(strChannelheadXML);
					n.addNode(treeXML);
				} catch (ParserException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * takes channel number and head xml from a channel whose "DispChName" matches this channel name and returns true;
	 * otherwise, if its display channel name matches, updates ID, HD, SD IDs and logo path and returns false
	 */
	public Boolean updateChannelData(ChannelDisplay cdnew){
		boolean bOK=false;
		// Names are compared by content. In the second branch the big logo path is replaced even
		// when the source value is empty, and a non-numeric ID throws NumberFormatException.
		if(getChannelName().contentEquals(cdnew.getNodeValue("DispChName")))
		{
			strChannelNumber=cdnew.getChannelNumber();
			strChannelheadXML=cdnew.getChannelHeadXML();
			bOK=true;
		}else
		if(getChannelName().contentEquals(cdnew.getNodeValue(ChannelDisplay.TOKEN_DISPLAYCHANNELNAME))){
			if(!cdnew.getNodeValue(ChannelDisplay.TOKEN_ID).isEmpty())
				id=Integer.parseInt(cdnew.getNodeValue(ChannelDisplay.TOKEN_ID));
			if(!cdnew.getNodeValue(ChannelDisplay.TOKEN_ALTERNATIVE_HD_ID).isEmpty())
				idAlternativeHD=Integer.parseInt(cdnew.getNodeValue(ChannelDisplay.TOKEN_ALTERNATIVE_HD_ID));
			if(!cdnew.getNodeValue(ChannelDisplay.TOKEN_ALTERNATIVE_SD_ID).isEmpty())
				idAlternativeSD=Integer.parseInt(cdnew.getNodeValue(ChannelDisplay.TOKEN_ALTERNATIVE_SD_ID));
			strLogoBigPath=cdnew.getNodeValue(ChannelDisplay.TOKEN_LOGOBIGPATH);
		}
		return bOK;
	}
	public String getStartEndTime(){
		// Gives a range such as "20:00 - 21:00", or empty text without a current show.
		return nodeShowCurrent!=null?formatTime(nodeShowCurrent.getNodeValue("StartTime"))+" - "+formatTime(nodeShowCurrent.getNodeValue("EndTime")):"";
	}
	
	/**
	 * string representation of remaining minutes of a channel broadcast
	 */
	public String getTimeRemaining(){
		String strRemaining="";
		if(nodeShowCurrent!=null)
		{
				strRemaining=null;
				SimpleDateFormat sdfToDate = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
		    try {
					Date d1=sdfToDate.parse(nodeShowCurrent.getNodeValue("EndTime"));
					Date d2 =new Date(System.currentTimeMillis());
					// Minutes are truncated toward zero, so 90 s left gives "- 1 Min.".
					long difference=d1.getTime()-d2.getTime();
					long diffMin=difference/(60*1000);
				
					strRemaining="- "+ Long.toString(diffMin) +" Min.";
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}
		return strRemaining;
	}
	/**
	 * calculates the percentage of the current broadcast that has elapsed,
	 * measured from its start time to its end time
	 */
	public int getTimeElapsed(){
		int progress=0;
		if(nodeShowCurrent!=null){
			SimpleDateFormat sdfToDate = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
			try {
				Date d1=sdfToDate.parse(nodeShowCurrent.getNodeValue("StartTime"));
				Date d2 =sdfToDate.parse(nodeShowCurrent.getNodeValue("EndTime"));
				Calendar c= Calendar.getInstance();
				Date d3 =new Date(c.getTimeInMillis());
				// Example: start 20:00, end 21:00, now 20:15 gives 100*900000/3600000 = 25. The
				// product is formed in long before dividing, and before the start or after the end
				// the result falls outside 0 to 100. A zero or negative duration, or a parse
				// failure, gives 0.
				long tTotal=d2.getTime()-d1.getTime();
				long tRemaining=d3.getTime()-d1.getTime();
				if(tTotal>0)
					progress=(int)( 100*tRemaining/tTotal);

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return progress;
	}
	
	@SuppressLint("SimpleDateFormat")
	protected String formatTime(String dateInput){
		// Returns an empty text when the input does not parse, and callers such as toString
		// concatenate that result as is.
		String convertedDate="";
		
		// Parsing and formatting both use the default time zone, so the output shows the input's
		// wall-clock time: a time part of 20:15:00 gives "20:15".
		SimpleDateFormat sdfToDate = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
		ParsePosition handledOnePosition = new ParsePosition( 0 );
		Date date;
		try {
			date = sdfToDate.parse(dateInput);
			SimpleDateFormat targetDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

			convertedDate=targetDateFormat.format(date);;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertedDate;
	}
}
