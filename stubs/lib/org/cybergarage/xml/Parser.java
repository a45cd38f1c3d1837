// Stand-in for the CyberLink UPnP library's org.cybergarage.xml.Parser: reads XML text, or fetches it
// over HTTP, into a tree of org.cybergarage.xml.Node (JDK DOM parser underneath).
package org.cybergarage.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Unlike CyberLink's Parser, which is abstract and leaves the parsing to its subclasses, this stub
 * is concrete and parses directly with the JDK DOM parser; a non-200 HTTP status or any read or
 * parse error becomes a ParserException.
 */
public class Parser {

	public Node parse(URL url) throws ParserException {
		if (url == null)
			throw new ParserException("no URL");
		InputStream in = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new ParserException("HTTP " + code + " for " + url);
			}
			in = conn.getInputStream();
			return parse(new InputSource(in));
		} catch (IOException e) {
			throw new ParserException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Node parse(String xmlText) throws ParserException {
		if (xmlText == null)
			throw new ParserException("no XML text");
		return parse(new InputSource(new StringReader(xmlText)));
	}

	private Node parse(InputSource source) throws ParserException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document doc = factory.newDocumentBuilder().parse(source);
			return toNode(doc.getDocumentElement());
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	/** Element names keep their prefixes; a leaf's value is its text, a parent's text is dropped. */
	private static Node toNode(Element element) {
		Node node = new Node(element.getNodeName());
		org.w3c.dom.NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			node.addAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		StringBuilder text = new StringBuilder();
		for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				node.addNode(toNode((Element) child));
			else if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE || child.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		if (node.getNNodes() == 0)
			node.setValue(text.toString());
		return node;
	}
}
