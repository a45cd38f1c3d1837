// Stand-in for the CyberLink UPnP library's Action: an SCPD action whose input values are sent as a
// SOAP POST to the service's control URL and whose output values are read back from the answer.
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

/**
 * Lacks much of the library's Action, such as getName and getService.
 */
public class Action {

	private final Service service;
	private final String name;
	private final ArgumentList argumentList = new ArgumentList();
	private final ArgumentList outputList = new ArgumentList();
	private UPnPStatus status = new UPnPStatus(0, "");

	Action(Service service, Node actionNode) {
		this.service = service;
		this.name = actionNode.getNodeValue("name");
		Node args = actionNode.getNode("argumentList");
		for (int i = 0; args != null && i < args.getNNodes(); i++) {
			Node arg = args.getNode(i);
			Argument argument = new Argument(arg.getNodeValue("name"), arg.getNodeValue("direction"));
			argumentList.add(argument);
			if (argument.isOutDirection())
				outputList.add(argument);
		}
	}

	public ArgumentList getArgumentList() {
		return argumentList;
	}

	/** The "out" arguments in SCPD order. */
	public ArgumentList getOutputArgumentList() {
		return outputList;
	}

	/** Sets the value of the named argument; an unknown name is ignored. */
	public void setArgumentValue(String argName, String value) {
		Argument arg = argumentList.getArgument(argName);
		if (arg != null)
			arg.setValue(value);
	}

	public void setArgumentValue(String argName, int value) {
		setArgumentValue(argName, Integer.toString(value));
	}

	public UPnPStatus getControlStatus() {
		return status;
	}

	/**
	 * Posts the action with its input values. True when the service answered 200; the output
	 * arguments then hold the answer's values. Otherwise the control status holds the UPnP error,
	 * the HTTP status or the failure.
	 */
	public boolean postControlAction() {
		Node envelope = new Node("s:Envelope");
		envelope.addAttribute("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
		envelope.addAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
		Node body = new Node("s:Body");
		envelope.addNode(body);
		Node call = new Node("u:" + name);
		call.addAttribute("xmlns:u", service.getServiceType());
		body.addNode(call);
		for (int i = 0; i < argumentList.size(); i++) {
			Argument arg = argumentList.getArgument(i);
			if (!arg.isOutDirection())
				call.setNode(arg.getName(), arg.getValue());
		}
		byte[] request;
		String answer;
		int code;
		try {
			request = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + envelope.toString()).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(service.getAbsoluteURL(service.getControlURL())).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			conn.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + name + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();
			code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			answer = in == null ? "" : readAll(in);
		} catch (IOException e) {
			status = new UPnPStatus(0, String.valueOf(e));
			return false;
		}
		Node result = null;
		try {
			result = UPnP.getXMLParser().parse(answer);
		} catch (ParserException e) {
			result = null;
		}
		if (code != HttpURLConnection.HTTP_OK) {
			Node error = result == null ? null : find(result, "UPnPError");
			if (error != null)
				status = new UPnPStatus(parseInt(valueOf(error, "errorCode"), code), valueOf(error, "errorDescription"));
			else
				status = new UPnPStatus(code, "HTTP " + code);
			return false;
		}
		Node response = result == null ? null : find(result, name + "Response");
		if (response == null) {
			status = new UPnPStatus(code, "no " + name + "Response in the answer");
			return false;
		}
		for (int i = 0; i < response.getNNodes(); i++) {
			Node value = response.getNode(i);
			Argument arg = outputList.getArgument(localName(value.getName()));
			if (arg != null)
				arg.setValue(value.getValue());
		}
		status = new UPnPStatus(code, "OK");
		return true;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}

	private static String localName(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	/** The first element, depth first, whose name without prefix is localName. */
	private static Node find(Node node, String localName) {
		if (localName(node.getName()).equals(localName))
			return node;
		for (int i = 0; i < node.getNNodes(); i++) {
			Node found = find(node.getNode(i), localName);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String valueOf(Node node, String localName) {
		Node child = find(node, localName);
		return child == null ? "" : child.getValue();
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
