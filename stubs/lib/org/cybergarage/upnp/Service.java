// Stand-in for the CyberLink UPnP library's Service: a service's URLs and the actions of its SCPD,
// which it fetches over HTTP.
package org.cybergarage.upnp;

import java.net.MalformedURLException;
import java.net.URL;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

public class Service {

	private String serviceType = "";
	private String serviceId = "";
	private String scpdURL = "";
	private String controlURL = "";
	private String urlBase = "";
	private Device device;
	private Node actionList;

	public Service() {
	}

	Service(Node serviceNode, Device device) {
		this.device = device;
		serviceType = serviceNode.getNodeValue("serviceType");
		serviceId = serviceNode.getNodeValue("serviceId");
		scpdURL = serviceNode.getNodeValue("SCPDURL");
		controlURL = serviceNode.getNodeValue("controlURL");
		urlBase = device.getURLBase();
	}

	/** Fetches and reads the SCPD; false for a null URL. */
	public boolean loadSCPD(URL url) throws ParserException {
		if (url == null)
			return false;
		Node scpd = UPnP.getXMLParser().parse(url);
		Node actions = scpd.getNode("actionList");
		actionList = actions == null ? new Node("actionList") : actions;
		return true;
	}

	/**
	 * The action with this name from the SCPD, with empty argument values, or null. A service of a
	 * discovered device fetches its SCPD on first use.
	 */
	public Action getAction(String name) {
		if (actionList == null && device != null) {
			try {
				loadSCPD(new URL(getAbsoluteURL(scpdURL)));
			} catch (MalformedURLException e) {
				return null;
			} catch (ParserException e) {
				return null;
			}
		}
		if (actionList == null)
			return null;
		for (int i = 0; i < actionList.getNNodes(); i++) {
			Node action = actionList.getNode(i);
			if (name.equals(action.getNodeValue("name")))
				return new Action(this, action);
		}
		return null;
	}

	/** A URL as given when absolute, else joined to the URL base. */
	String getAbsoluteURL(String url) {
		return Device.absoluteURL(urlBase, url);
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Package-private here, as is getServiceID, while the library's Service has both public.
	 */
	String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	String getServiceID() {
		return serviceId;
	}

	public void setServiceID(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getSCPDURL() {
		return scpdURL;
	}

	public String getControlURL() {
		return controlURL;
	}

	public void setControlURL(String controlURL) {
		this.controlURL = controlURL;
	}

	/** Not kept: this replacement has no event subscriptions. */
	public void setEventSubURL(String eventSubURL) {
	}

	public void setURLBase(String urlBase) {
		this.urlBase = urlBase;
	}
}
