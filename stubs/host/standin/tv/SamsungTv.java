// Part of the stand-in TV (see TvServer): the Samsung side, answering the MainTVAgent2 and
// AVTransport SOAP actions from the TV's own state: its channel list and programme data
// (channels.tsv, shows.tsv), the channel it shows, the source, what the browser opened and what
// AVTransport plays.
package standin.tv;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class SamsungTv {

	static final String AGENT = "urn:samsung.com:service:MainTVAgent2:1";
	static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String[] HEAD = { "ChType", "MajorCh", "MinorCh", "PTC", "ProgNum" };
	private static final String[][] SOURCES = { { "TV", "0" }, { "HDMI1", "57" }, { "HDMI2", "58" }, { "AV", "55" } };
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final String base;
	/** DispChNum, DispChName, then the HEAD values. */
	private final List<String[]> channels;
	/** DispChName, minutes, Genre, Title. */
	private final List<String[]> shows;
	private String[] channel;
	private String[] source = SOURCES[0];
	private String avUri = "";

	SamsungTv(String base) throws IOException {
		this.base = base;
		channels = TvServer.table("channels.tsv");
		shows = TvServer.table("shows.tsv");
		channel = channels.get(0);
	}

	synchronized void control(HttpExchange ex) throws IOException {
		try {
			Soap soap = Soap.read(ex);
			switch (soap.action) {
			case "GetCurrentProgramInformationURL":
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "CurrentProgInfoURL", base + "/channels.xml");
				return;
			case "GetAllProgramInformationURL":
				soap.intArg("AntennaMode");
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "AllProgInfoURL",
						base + "/epg/" + find(soap.arg("Channel"))[0] + ".xml");
				return;
			case "GetCurrentMainTVChannel":
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "CurrentChannel", head(channel));
				return;
			case "SetMainTVChannel":
				soap.arg("ChannelListType");
				soap.intArg("SatelliteID");
				channel = find(soap.arg("Channel"));
				source = SOURCES[0];
				TvServer.record("channel", channel[0] + " " + channel[1]);
				Soap.answer(ex, AGENT, soap.action, "Result", "OK");
				return;
			case "GetCurrentContentRecognition":
				String[] show = showAt(channel[1], LocalDateTime.now());
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "ChannelName", channel[1], "ProgramTitle",
						show == null ? "" : show[3]);
				return;
			case "GetCurrentExternalSource":
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "CurrentExternalSource", source[0], "ID", source[1]);
				return;
			case "GetSourceList":
				StringBuilder list = new StringBuilder("<SourceList><CurrentSourceType>" + source[0] + "</CurrentSourceType>");
				for (String[] s : SOURCES)
					list.append("<Source><SourceType>").append(s[0]).append("</SourceType><ID>").append(s[1]).append("</ID></Source>");
				Soap.answer(ex, AGENT, soap.action, "Result", "OK", "SourceList", list.append("</SourceList>").toString());
				return;
			case "SetMainTVSource":
				String id = Integer.toString(soap.intArg("ID"));
				soap.intArg("UiID");
				for (String[] s : SOURCES) {
					if (s[1].equals(id)) {
						source = s;
						TvServer.record("source", s[0]);
						Soap.answer(ex, AGENT, soap.action, "Result", "OK");
						return;
					}
				}
				throw new Soap.Fault(402, "Invalid Args: no source " + id);
			case "RunBrowser":
				TvServer.record("browser", soap.arg("BrowserURL"));
				Soap.answer(ex, AGENT, soap.action, "Result", "OK");
				return;
			case "StartCloneView":
				throw new Soap.Fault(501, "Action Failed: this TV has no clone view");
			default:
				throw new Soap.Fault(401, "Invalid Action " + soap.action);
			}
		} catch (Soap.Fault f) {
			Soap.fault(ex, f);
		}
	}

	synchronized void avControl(HttpExchange ex) throws IOException {
		try {
			Soap soap = Soap.read(ex);
			if (soap.intArg("InstanceID") != 0)
				throw new Soap.Fault(718, "Invalid InstanceID");
			switch (soap.action) {
			case "SetAVTransportURI":
				soap.arg("CurrentURIMetaData");
				avUri = soap.arg("CurrentURI");
				Soap.answer(ex, AV_TRANSPORT, soap.action);
				return;
			case "Play":
				soap.arg("Speed");
				if (avUri.isEmpty())
					throw new Soap.Fault(701, "Transition not available: no URI set");
				TvServer.record("av", avUri);
				Soap.answer(ex, AV_TRANSPORT, soap.action);
				return;
			default:
				throw new Soap.Fault(401, "Invalid Action " + soap.action);
			}
		} catch (Soap.Fault f) {
			Soap.fault(ex, f);
		}
	}

	/** The channel list the TV hands out: a ProgramInfo header, then one entry per channel. */
	synchronized String channelList() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ChannelList>\n");
		xml.append("<ProgramInfo><ChannelCount>").append(channels.size()).append("</ChannelCount></ProgramInfo>\n");
		for (String[] c : channels) {
			xml.append("<ChannelInfo><DispChName>").append(Soap.escape(c[1])).append("</DispChName><DispChNum>")
					.append(c[0]).append("</DispChNum><Name>").append(Soap.escape(c[1])).append("</Name>")
					.append(head(c)).append("</ChannelInfo>\n");
		}
		return xml.append("</ChannelList>\n").toString();
	}

	/** The programme of the channel with this number from the show on now for six hours, or null. */
	synchronized String epg(String number) {
		for (String[] c : channels) {
			if (!c[0].equals(number))
				continue;
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ProgramInformation>");
			xml.append("<DispChName>").append(Soap.escape(c[1])).append("</DispChName>").append(head(c));
			LocalDateTime now = LocalDateTime.now();
			for (LocalDateTime t = now; t.isBefore(now.plusHours(6));) {
				String[] show = showAt(c[1], t);
				if (show == null)
					break;
				LocalDateTime start = LocalDateTime.parse(show[4], TIME);
				LocalDateTime end = start.plusMinutes(Integer.parseInt(show[1]));
				xml.append("<Program><Title>").append(Soap.escape(show[3])).append("</Title><Genre>")
						.append(Soap.escape(show[2])).append("</Genre><StartTime>").append(show[4])
						.append("</StartTime><EndTime>").append(end.format(TIME)).append("</EndTime></Program>");
				t = end;
			}
			return xml.append("</ProgramInformation>\n").toString();
		}
		return null;
	}

	/** The show of the channel running at time t (its row plus the start time), or null. */
	private String[] showAt(String name, LocalDateTime t) {
		List<String[]> own = new ArrayList<String[]>();
		for (String[] s : shows) {
			if (s[0].equals(name))
				own.add(s);
		}
		if (own.isEmpty())
			return null;
		LocalDateTime start = LocalDate.from(t).atStartOfDay();
		for (int i = 0;; i = (i + 1) % own.size()) {
			LocalDateTime end = start.plusMinutes(Integer.parseInt(own.get(i)[1]));
			if (end.isAfter(t)) {
				String[] s = own.get(i);
				return new String[] { s[0], s[1], s[2], s[3], start.format(TIME) };
			}
			start = end;
		}
	}

	private static String head(String[] c) {
		StringBuilder xml = new StringBuilder("<Channel>");
		for (int i = 0; i < HEAD.length; i++)
			xml.append('<').append(HEAD[i]).append('>').append(c[i + 2]).append("</").append(HEAD[i]).append('>');
		return xml.append("</Channel>").toString();
	}

	/** The channel whose head values all equal those of the given Channel XML; else a fault 402. */
	private String[] find(String channelXml) throws Soap.Fault {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(channelXml))).getDocumentElement();
		} catch (Exception e) {
			throw new Soap.Fault(402, "Invalid Args: Channel is no XML");
		}
		for (String[] c : channels) {
			boolean same = true;
			for (int i = 0; i < HEAD.length && same; i++)
				same = c[i + 2].equals(value(root, HEAD[i]));
			if (same)
				return c;
		}
		throw new Soap.Fault(402, "Invalid Args: no such channel");
	}

	private static String value(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName()))
				return n.getTextContent().trim();
		}
		return null;
	}
}
