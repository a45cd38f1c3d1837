// Stand-in for the CyberLink UPnP library's org.cybergarage.xml.ParserException: XML that could not
// be fetched or parsed.
package org.cybergarage.xml;

public class ParserException extends Exception {

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
