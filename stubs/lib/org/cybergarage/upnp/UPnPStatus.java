// Stand-in for the CyberLink UPnP library's UPnPStatus: the outcome of the last control action, a
// UPnP error code (or the HTTP status, or 0 when nothing came back) and its description.
package org.cybergarage.upnp;

public class UPnPStatus {

	private final int code;
	private final String description;

	UPnPStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
