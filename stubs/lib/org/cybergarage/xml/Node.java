// Stand-in for the CyberLink UPnP library's org.cybergarage.xml.Node: an XML element with a name, a
// text value, attributes and child elements, written back as indented XML text.
package org.cybergarage.xml;

import java.util.ArrayList;
import java.util.List;

public class Node {

	private static final String INDENT = "  ";

	private String name = "";
	private String value = "";
	private final List<String[]> attributes = new ArrayList<String[]>();
	private final List<Node> children = new ArrayList<Node>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	public int getNNodes() {
		return children.size();
	}

	public Node getNode(int index) {
		return children.get(index);
	}

	/** The first child with this name, or null. */
	public Node getNode(String name) {
		for (Node child : children) {
			if (child.name.equals(name))
				return child;
		}
		return null;
	}

	/** The value of the first child with this name, or "" when there is none. */
	public String getNodeValue(String name) {
		Node child = getNode(name);
		return child == null ? "" : child.value;
	}

	public void addNode(Node node) {
		children.add(node);
	}

	/** Sets the value of the first child with this name, adding the child when it is missing. */
	public void setNode(String name, String value) {
		Node child = getNode(name);
		if (child == null) {
			child = new Node(name);
			addNode(child);
		}
		child.setValue(value);
	}

	public void addAttribute(String name, String value) {
		attributes.add(new String[] { name, value == null ? "" : value });
	}

	/** The attribute's value, or "" when there is none. */
	public String getAttributeValue(String name) {
		for (String[] attr : attributes) {
			if (attr[0].equals(name))
				return attr[1];
		}
		return "";
	}

	public int getAttributeIntegerValue(String name) {
		try {
			return Integer.parseInt(getAttributeValue(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return toString("UTF-8", true);
	}

	/** The XML text of this element, one element a line, children indented; enc is not used. */
	public String toString(String enc, boolean withChildren) {
		StringBuilder out = new StringBuilder();
		output(out, 0, withChildren);
		return out.toString();
	}

	private void output(StringBuilder out, int level, boolean withChildren) {
		for (int i = 0; i < level; i++)
			out.append(INDENT);
		out.append('<').append(name);
		for (String[] attr : attributes)
			out.append(' ').append(attr[0]).append("=\"").append(escape(attr[1])).append('"');
		if (!withChildren || children.isEmpty()) {
			out.append('>').append(escape(value)).append("</").append(name).append(">\n");
			return;
		}
		out.append(">\n");
		for (Node child : children)
			child.output(out, level + 1, true);
		for (int i = 0; i < level; i++)
			out.append(INDENT);
		out.append("</").append(name).append(">\n");
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
