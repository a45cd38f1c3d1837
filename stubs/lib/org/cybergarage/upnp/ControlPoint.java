// Stand-in for the CyberLink UPnP library's ControlPoint: searches with SSDP M-SEARCH, fetches the
// description of each device that answers and keeps the root devices found.
// The search goes unicast to the host:port in the system property "upnp.ssdp.target"; without it
// nothing is sent. It never sends to or listens on the SSDP multicast group, so no NOTIFY and no GENA
// event reaches it.
package org.cybergarage.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import android.util.Log;

import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;

public class ControlPoint {

	private static final String TARGET_PROPERTY = "upnp.ssdp.target";
	/** Seconds a search waits for answers (the library's usual MX). */
	private static final int MX = 3;
	private static final String TAG = "ControlPoint";

	private final DeviceList deviceList = new DeviceList();
	private final List<SearchResponseListener> searchListeners = new ArrayList<SearchResponseListener>();

	public ControlPoint() {
	}

	public void addSearchResponseListener(SearchResponseListener listener) {
		searchListeners.add(listener);
	}

	/** Kept for the callers; no NOTIFY reaches this control point. */
	public void addNotifyListener(NotifyListener listener) {
	}

	/** Kept for the callers; this control point has no event subscriptions. */
	public void addEventListener(EventListener listener) {
	}

	/** Each search opens its own socket, so there is nothing to open here. */
	public boolean start() {
		return true;
	}

	/**
	 * Sends an M-SEARCH for st and, for MX seconds, reads the answers: each answering root device is
	 * added to the list (its description fetched once), then the search listeners are told.
	 */
	public void search(String st) {
		// Blocks the caller for up to MX seconds, unlike the library's search, which sends the
		// request and returns while its own threads take the answers.
		String target = System.getProperty(TARGET_PROPERTY);
		if (target == null || target.isEmpty())
			return;
		DatagramSocket socket = null;
		try {
			int colon = target.lastIndexOf(':');
			InetAddress host = InetAddress.getByName(target.substring(0, colon));
			int port = Integer.parseInt(target.substring(colon + 1));
			socket = new DatagramSocket();
			socket.connect(host, port);
			String local = socket.getLocalAddress().getHostAddress();
			socket.disconnect();
			byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX
					+ "\r\nST: " + st + "\r\n\r\n").getBytes("UTF-8");
			socket.send(new DatagramPacket(request, request.length, host, port));
			long end = System.currentTimeMillis() + MX * 1000L;
			byte[] buf = new byte[4096];
			for (long left = MX * 1000L; left > 0; left = end - System.currentTimeMillis()) {
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				socket.setSoTimeout((int) left);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				SSDPPacket packet = new SSDPPacket(new String(answer.getData(), 0, answer.getLength(), "UTF-8"),
						answer.getAddress().getHostAddress(), local);
				addDevice(packet);
				for (SearchResponseListener listener : searchListeners)
					listener.deviceSearchResponseReceived(packet);
			}
		} catch (IOException e) {
			Log.e(TAG, "search " + st + ": " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "search " + st + " (" + TARGET_PROPERTY + "=" + target + "): " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/** Adds the root device of the answer unless its UDN is known; a known one gets the new answer. */
	private synchronized void addDevice(SSDPPacket packet) {
		String usn = packet.getUSN();
		int sep = usn.indexOf("::");
		String udn = sep < 0 ? usn : usn.substring(0, sep);
		for (int i = 0; i < deviceList.size(); i++) {
			Device dev = deviceList.getDevice(i);
			if (dev.getUDN().equals(udn)) {
				dev.setSSDPPacket(packet);
				return;
			}
		}
		if (packet.getLocation().isEmpty())
			return;
		try {
			Node description = UPnP.getXMLParser().parse(new URL(packet.getLocation()));
			Device dev = Device.fromDescription(description, packet.getLocation());
			dev.setSSDPPacket(packet);
			deviceList.add(dev);
		} catch (Exception e) {
			Log.e(TAG, "description " + packet.getLocation() + ": " + e);
		}
	}

	/** The root devices found. */
	public DeviceList getDeviceList() {
		return deviceList;
	}

	/** The first device, root or embedded, whose UDN or type ends the name, or null. */
	public Device getDevice(String name) {
		for (int i = 0; i < deviceList.size(); i++) {
			Device dev = findDevice(deviceList.getDevice(i), name);
			if (dev != null)
				return dev;
		}
		return null;
	}

	private static Device findDevice(Device dev, String name) {
		if ((!dev.getUDN().isEmpty() && name.endsWith(dev.getUDN()))
				|| (!dev.getDeviceType().isEmpty() && name.endsWith(dev.getDeviceType())))
			return dev;
		for (int i = 0; i < dev.getDeviceList().size(); i++) {
			Device found = findDevice(dev.getDeviceList().getDevice(i), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Always false: this control point has no event subscriptions. */
	public boolean isSubscribed(Service service) {
		return false;
	}

	/** Always false: this control point has no event subscriptions. */
	public boolean subscribe(Service service) {
		return false;
	}

	/** Drops the root devices whose SSDP lease (CACHE-CONTROL max-age) has run out. */
	public synchronized void removeExpiredDevices() {
		long now = System.currentTimeMillis();
		for (int i = deviceList.size() - 1; i >= 0; i--) {
			Device dev = deviceList.getDevice(i);
			if (dev.getSSDPPacket() != null && dev.getSSDPPacket().getExpiryTime() < now)
				deviceList.remove(dev);
		}
	}
}
