// Stand-in for the CyberLink UPnP library's UPnP class: hands out the XML parser.
package org.cybergarage.upnp;

import org.cybergarage.xml.Parser;

public class UPnP {

	public static Parser getXMLParser() {
		// A new Parser is made on every call, unlike CyberLink, which keeps one shared parser.
		return new Parser();
	}
}
