// Part of the stand-in TV (see TvServer): reads a UPnP SOAP control request and writes the answer
// or the UPnP fault, as a TV or media server does.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Soap {

	/** Thrown by an action to answer with a UPnP error. */
	static final class Fault extends Exception {
		final int code;

		Fault(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	final String action;
	final Map<String, String> args = new LinkedHashMap<String, String>();

	private Soap(String action) {
		this.action = action;
	}

	/** The action of the request body and its arguments by name. */
	static Soap read(HttpExchange ex) throws IOException, Fault {
		Document doc;
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new Fault(401, "Invalid Action: " + e.getMessage());
		}
		Element body = firstElement(doc.getDocumentElement(), "Body");
		Element call = body == null ? null : firstElement(body, null);
		if (call == null)
			throw new Fault(401, "Invalid Action");
		Soap soap = new Soap(call.getLocalName());
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				soap.args.put(n.getLocalName(), n.getTextContent());
		}
		return soap;
	}

	/** The argument's value; a missing one is a fault 402. */
	String arg(String name) throws Fault {
		String value = args.get(name);
		if (value == null)
			throw new Fault(402, "Invalid Args: no " + name);
		return value;
	}

	int intArg(String name) throws Fault {
		try {
			return Integer.parseInt(arg(name).trim());
		} catch (NumberFormatException e) {
			throw new Fault(402, "Invalid Args: " + name + " is not a number");
		}
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	/** Answers 200 with the output arguments given as name, value pairs. */
	static void answer(HttpExchange ex, String serviceType, String action, String... outs) throws IOException {
		StringBuilder xml = new StringBuilder();
		xml.append("<u:").append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
		for (int i = 0; i + 1 < outs.length; i += 2)
			xml.append('<').append(outs[i]).append('>').append(escape(outs[i + 1])).append("</").append(outs[i]).append('>');
		xml.append("</u:").append(action).append("Response>");
		TvServer.send(ex, 200, "text/xml; charset=\"utf-8\"", envelope(xml.toString()));
	}

	static void fault(HttpExchange ex, Fault f) throws IOException {
		String xml = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code + "</errorCode>"
				+ "<errorDescription>" + escape(f.getMessage()) + "</errorDescription></UPnPError></detail></s:Fault>";
		TvServer.send(ex, 500, "text/xml; charset=\"utf-8\"", envelope(xml));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
