/*
 * Holds the descriptive fields of one media entry (title, URL, thumbnail, image URI, external id,
 * genre, rating, dates) together with a content type and a source, which default to BASE and DLNA.
 * Items are built through a constructor and filled in with setters, as YouTubeManager does when it
 * converts channels and videos. Playout options sit in a single static field, so every item hands
 * back the same options object.
 */
package com.garlelin.datasources;

public class ContentItem {
	public static final String CONTENT_TYPE_BASE = "BASE";
	public static final String CONTENT_TYPE_CHANNEL = "CHANNEL";
	public static final String CONTENT_TYPE_VOD = "VIDEO";
	public static final String CONTENT_TYPE_AUDIO = "AUDIO";
	public static final String CONTENT_TYPE_PICTURE = "PICTURE";				
	
	/**
	 * Static, so it is one value shared by every item; it stays null until some code assigns it.
	 */
	protected static PlayoutOptions mPlayoutOptions;
	
	public enum ContentType
	{
		BASE,
		VIDEO_ITEM,
		VIDEO_STREAM,
		AUDIO_TRACK,
		AUDIO_STREAM,
		AUDIO_ALBUM,
		IMAGE,
		PLAYLIST,
		CHANNEL
	}
	
	public enum ContentSource
	{
		DLNA,
		YOUTUBE,
		BROADCAST
	}

	ContentType mContentType = ContentType.BASE;
	/**
	 * Stays DLNA unless setContentSource is called, which is how YouTube items get the YOUTUBE
	 * source.
	 */
	ContentSource mContentSource = ContentSource.DLNA;
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing ContentItem instance;
	 * all four flags start false.
	 */
	public class PlayoutOptions {
		public boolean bMobileVideo;
		public boolean bDLNAClient;
		public boolean bTVYouTubePlayer;
		public boolean bTVGarlelinPlayer;
		
		public PlayoutOptions() {
			bMobileVideo = false;
			bDLNAClient = false;
			bTVYouTubePlayer = false;
			bTVGarlelinPlayer = false;
		}
	}
	
	/**
	 * There is no setter in this class, so only code in the same package can change it from false.
	 */
	boolean bRepresentsCollection = false;
	
	protected String mTitle;
	protected String mSubTitle;
	protected String mPublicationDate;
	protected String duration;
	protected String mRating;
	
	String mThumbnail;
	String mURL;
	String mURI;
	String mImageURI;
	
	protected String mExternalID;
	protected String mGenre;
	
	String mLanguageCode;
	
	/**
	 * Only title, URL, thumbnail and type are set here; subtitle, genre, rating, date, duration,
	 * id and image URI stay null until their setters run.
	 */
	public ContentItem(String pTitle, String pURL, String pThumbnail, ContentType pContentType)
	{
	    this.mTitle = pTitle;
	    this.mURL = pURL;
	    this.mThumbnail = pThumbnail;
	    this.mContentType = pContentType;
	}

	public ContentItem()
	{
		// Empty strings rather than null, so getTitle, getURL and getThumbnail on a default item
		// return "".
		this("", "", "", ContentType.BASE);
	}
	
	public String getTitle()
	{
	    return mTitle;
	}
	
	public String getSubTitle()
	{
	    return mSubTitle;
	}
	
	public String getGenre()
	{
	    return mGenre;
	}
	
	public String getRating()
	{
	    return mRating;
	}
		
	public String getPublicationDate()
	{
	    return mPublicationDate;
	}
	
	public String getThumbnail()
	{
	    return mThumbnail;
	}
	
	public String getURL()
	{
	    return mURL;
	}
	
	public String getURI()
	{
	    return mURI;
	}
	
	public String getImageURI()
	{
		return this.mImageURI;
	}
	
	public void setImageURI(String pURI)
	{
		this.mImageURI = pURI;
	}
	
	public void setTitle(String pTitle) {
	    this.mTitle = pTitle;
	}
	
	public void setSubTitle(String pSubTitle) {
	    this.mSubTitle = pSubTitle;
	}
	
	public void setGenre(String pGenre) {
	    this.mGenre = pGenre;
	}
	
	public void setRating(String pRating)
	{
	    this.mRating = pRating;
	}
	
	public void setPublicationDate(String pPublicationDate)
	{
	    this.mPublicationDate = pPublicationDate;
	}
	
	public void setDuration(String pDuration)
	{
		this.duration = pDuration;
	}
	
	public String getDuration()
	{
		return this.duration;
	}
	
	/**
	 * The id is stored as the external id; YouTubeManager puts the video id here.
	 */
	public void setId(String pId)
	{
		this.mExternalID = pId;
	}
	
	public String getId()
	{
		return this.mExternalID;
	}
	
	public ContentType getContentType()
	{
		return mContentType;
	}

	public ContentSource getContentSource()
	{
		return mContentSource;
	}

	public void setContentSource(ContentSource pSource) {
		this.mContentSource = pSource;
	}

	public boolean getRepresentsCollection() {
		return this.bRepresentsCollection;
	}
    
    /**
     * Returns the class-wide static object, so a change through one item is seen by all items.
     */
    public ContentItem.PlayoutOptions getPlayoutOptions() {
    	return ContentItem.mPlayoutOptions;
    }
    
}
