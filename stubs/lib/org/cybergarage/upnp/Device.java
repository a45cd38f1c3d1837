// Stand-in for the CyberLink UPnP library's Device: a device read from its description XML (type,
// name, UDN, services, embedded devices) together with the SSDP answer that led to it.
package org.cybergarage.upnp;

import java.net.MalformedURLException;
import java.net.URL;

import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;

/**
 * Read-only here: the library's Device also has setters such as setFriendlyName and can itself run
 * as a device, which this one cannot.
 */
public class Device {

	private final String deviceType;
	private final String friendlyName;
	private final String udn;
	private final String modelName;
	private final String manufacturer;
	private final String urlBase;
	private final String location;
	private final Device root;
	private final ServiceList serviceList = new ServiceList();
	private final DeviceList deviceList = new DeviceList();
	private final IconList iconList = new IconList();
	private SSDPPacket ssdpPacket;

	/**
	 * Private here, while the library's Device has public constructors; devices come only from
	 * fromDescription.
	 */
	private Device(Node deviceNode, String urlBase, String location, Device root) {
		this.deviceType = deviceNode.getNodeValue("deviceType");
		this.friendlyName = deviceNode.getNodeValue("friendlyName");
		this.udn = deviceNode.getNodeValue("UDN");
		this.modelName = deviceNode.getNodeValue("modelName");
		this.manufacturer = deviceNode.getNodeValue("manufacturer");
		this.urlBase = urlBase;
		this.location = location;
		this.root = root == null ? this : root;
		Node icons = deviceNode.getNode("iconList");
		for (int i = 0; icons != null && i < icons.getNNodes(); i++)
			iconList.add(new Icon(icons.getNode(i).getNodeValue("url")));
		Node services = deviceNode.getNode("serviceList");
		for (int i = 0; services != null && i < services.getNNodes(); i++)
			serviceList.add(new Service(services.getNode(i), this));
		Node devices = deviceNode.getNode("deviceList");
		for (int i = 0; devices != null && i < devices.getNNodes(); i++)
			deviceList.add(new Device(devices.getNode(i), urlBase, location, this.root));
	}

	/**
	 * The root device of a description fetched from location. Without a URLBase element the base
	 * is the location's "scheme://host:port".
	 */
	static Device fromDescription(Node rootNode, String location) throws MalformedURLException {
		String base = rootNode.getNodeValue("URLBase");
		if (base.isEmpty()) {
			URL url = new URL(location);
			base = url.getProtocol() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort());
		}
		Node deviceNode = rootNode.getNode("device");
		if (deviceNode == null)
			throw new MalformedURLException("no device element at " + location);
		return new Device(deviceNode, base, location, null);
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getUDN() {
		return udn;
	}

	public String getModelName() {
		return modelName;
	}

	public String getManufacture() {
		return manufacturer;
	}

	public IconList getIconList() {
		return iconList;
	}

	public Icon getIcon(int index) {
		return iconList.getIcon(index);
	}

	/** A URL as given when absolute, else joined to the URL base. */
	public String getAbsoluteURL(String url) {
		return absoluteURL(urlBase, url);
	}

	static String absoluteURL(String base, String url) {
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + (url.startsWith("/") ? "" : "/") + url;
	}

	public String getURLBase() {
		return urlBase;
	}

	public String getLocation() {
		return location;
	}

	public ServiceList getServiceList() {
		return serviceList;
	}

	/**
	 * Package-private here; the library's Device has getDeviceList public.
	 */
	DeviceList getDeviceList() {
		return deviceList;
	}

	/** The service of this device or an embedded one whose type or id is the given name, or null. */
	public Service getService(String name) {
		for (int i = 0; i < serviceList.size(); i++) {
			Service service = serviceList.getService(i);
			if (name.equals(service.getServiceType()) || name.equals(service.getServiceID()))
				return service;
		}
		for (int i = 0; i < deviceList.size(); i++) {
			Service service = deviceList.getDevice(i).getService(name);
			if (service != null)
				return service;
		}
		return null;
	}

	/** The SSDP answer of the root device. */
	public SSDPPacket getSSDPPacket() {
		return root.ssdpPacket;
	}

	void setSSDPPacket(SSDPPacket packet) {
		ssdpPacket = packet;
	}

	/** The local address the SSDP answer arrived on, or "" without one. */
	public String getInterfaceAddress() {
		SSDPPacket packet = getSSDPPacket();
		return packet == null ? "" : packet.getLocalAddress();
	}
}
