// Part of the stand-in TV (see TvServer): the DLNA media server, answering ContentDirectory Browse
// with DIDL-Lite for the folder tree in media.tsv.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class MediaServer {

	static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

	private final String base;
	/** id, parentID, class, title, then for items res path, duration, artist, album. */
	private final List<String[]> objects;

	MediaServer(String base) throws IOException {
		this.base = base;
		objects = TvServer.table("media.tsv");
	}

	void control(HttpExchange ex) throws IOException {
		try {
			Soap soap = Soap.read(ex);
			if (!"Browse".equals(soap.action))
				throw new Soap.Fault(401, "Invalid Action " + soap.action);
			String id = soap.arg("ObjectID");
			if (!"BrowseDirectChildren".equals(soap.arg("BrowseFlag")))
				throw new Soap.Fault(402, "Invalid Args: only BrowseDirectChildren is offered");
			soap.arg("Filter");
			soap.arg("SortCriteria");
			int start = soap.intArg("StartingIndex");
			int count = soap.intArg("RequestedCount");
			if (!"0".equals(id) && find(id) == null)
				throw new Soap.Fault(701, "No such object " + id);
			List<String[]> children = children(id);
			int end = count == 0 ? children.size() : Math.min(children.size(), start + count);
			StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
					+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
			for (int i = start; i < end; i++)
				didl.append(toDidl(children.get(i)));
			didl.append("</DIDL-Lite>");
			Soap.answer(ex, CONTENT_DIRECTORY, soap.action, "Result", didl.toString(),
					"NumberReturned", Integer.toString(Math.max(0, end - start)),
					"TotalMatches", Integer.toString(children.size()), "UpdateID", "1");
		} catch (Soap.Fault f) {
			Soap.fault(ex, f);
		}
	}

	private String toDidl(String[] o) {
		String common = " id=\"" + o[0] + "\" parentID=\"" + o[1] + "\" restricted=\"1\"";
		String inner = "<dc:title>" + Soap.escape(o[3]) + "</dc:title><upnp:class>" + o[2] + "</upnp:class>";
		if (o[2].startsWith("object.container"))
			return "<container" + common + " childCount=\"" + children(o[0]).size() + "\">" + inner + "</container>";
		StringBuilder item = new StringBuilder("<item").append(common).append('>').append(inner);
		if (!"-".equals(o[6]))
			item.append("<upnp:artist>").append(Soap.escape(o[6])).append("</upnp:artist>");
		if (!"-".equals(o[7]))
			item.append("<upnp:album>").append(Soap.escape(o[7])).append("</upnp:album>");
		item.append("<res protocolInfo=\"http-get:*:").append(mimeType(o[4])).append(":*\"");
		if (!"-".equals(o[5]))
			item.append(" duration=\"").append(o[5]).append('"');
		return item.append('>').append(Soap.escape(base + o[4])).append("</res></item>").toString();
	}

	private static String mimeType(String path) {
		if (path.endsWith(".mp4"))
			return "video/mp4";
		if (path.endsWith(".mp3"))
			return "audio/mpeg";
		return "image/jpeg";
	}

	private String[] find(String id) {
		for (String[] o : objects) {
			if (o[0].equals(id))
				return o;
		}
		return null;
	}

	private List<String[]> children(String id) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] o : objects) {
			if (o[1].equals(id))
				list.add(o);
		}
		return list;
	}
}
