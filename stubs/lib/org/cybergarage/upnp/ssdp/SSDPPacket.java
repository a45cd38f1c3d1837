// Stand-in for the CyberLink UPnP library's SSDPPacket: one answer to an M-SEARCH, its HTTP-style
// header lines and the address it came from.
package org.cybergarage.upnp.ssdp;

import java.util.HashMap;
import java.util.Map;

public class SSDPPacket {

	private final Map<String, String> headers = new HashMap<String, String>();
	private final String remoteAddress;
	private final String localAddress;
	private final long timeStamp = System.currentTimeMillis();

	public SSDPPacket(String text, String remoteAddress, String localAddress) {
		this.remoteAddress = remoteAddress;
		this.localAddress = localAddress;
		String[] lines = text.split("\r?\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
		}
	}

	private String header(String name) {
		String value = headers.get(name);
		return value == null ? "" : value;
	}

	public String getUSN() {
		return header("USN");
	}

	public String getST() {
		return header("ST");
	}

	public String getServer() {
		return header("SERVER");
	}

	public String getLocation() {
		return header("LOCATION");
	}

	public String getHost() {
		return header("HOST");
	}

	/** The address of the device that answered. */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/** The local address the answer was received on. */
	public String getLocalAddress() {
		return localAddress;
	}

	/** When the lease given by CACHE-CONTROL max-age runs out (1800 s when none is given). */
	public long getExpiryTime() {
		long seconds = 1800;
		String cache = header("CACHE-CONTROL");
		int eq = cache.indexOf('=');
		if (eq >= 0) {
			try {
				seconds = Long.parseLong(cache.substring(eq + 1).trim());
			} catch (NumberFormatException e) {
			}
		}
		return timeStamp + seconds * 1000;
	}
}
