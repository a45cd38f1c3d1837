// Stand-in for the CyberLink UPnP library's Icon: one icon of a device description.
package org.cybergarage.upnp;

/**
 * Keeps only the URL, without the mime type and size of the library's Icon.
 */
public class Icon {

	private final String url;

	Icon(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
