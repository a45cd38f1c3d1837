/*
 * Builds a ContentItem from the fields of a DLNA browse answer, deriving its content type and its
 * collection flag from the UPnP class string, and keeps the playable res and the SOAP item header
 * beside it.
 */
package com.garlelin.datasources;

/**
 * One entry of a DLNA media server's ContentDirectory: a container (a folder to browse into) or a
 * media item whose res is the URL to play.
 */
public class DlnaContentItem extends ContentItem {
	private String mRes;
	private String mSoapItemHeader;

	public DlnaContentItem(String id, String title, String artist, String album, String upnpClass) {
		super(title, null, null, contentTypeOf(upnpClass));
		setId(id);
		// The subtitle prefers the artist and falls back to the album; with both null it is null.
		setSubTitle(artist != null ? artist : album);
		// Any class under object.container counts as a collection, so a playlist or album
		// container is both browsable and typed; a null class is neither.
		bRepresentsCollection = upnpClass != null && upnpClass.startsWith("object.container");
	}

	/** Maps a UPnP class such as object.item.videoItem to the content type that picks the icon. */
	private static ContentType contentTypeOf(String upnpClass) {
		// Prefixes are checked in order and the first match wins, so object.item.videoItem.movie
		// gives VIDEO_ITEM, while an unknown class or a plain object.container gives BASE.
		if (upnpClass == null) {
			return ContentType.BASE;
		} else if (upnpClass.startsWith("object.item.videoItem")) {
			return ContentType.VIDEO_ITEM;
		} else if (upnpClass.startsWith("object.item.audioItem")) {
			return ContentType.AUDIO_TRACK;
		} else if (upnpClass.startsWith("object.item.imageItem")) {
			return ContentType.IMAGE;
		} else if (upnpClass.startsWith("object.container.playlistContainer")) {
			return ContentType.PLAYLIST;
		} else if (upnpClass.startsWith("object.container.album")) {
			return ContentType.AUDIO_ALBUM;
		}
		return ContentType.BASE;
	}

	public String getRes() {
		return mRes;
	}

	/** The media URL; it is also what getURL gives. */
	public void setRes(String res) {
		mRes = res;
		mURL = res;
	}

	public String getSoapItemHeader() {
		return mSoapItemHeader;
	}

	public void setSoapItemHeader(String soapItemHeader) {
		mSoapItemHeader = soapItemHeader;
	}
}
