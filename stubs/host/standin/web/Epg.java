// Stand-in for the EPG and channel-list web service and the logo image search (see WebServer):
// countries, channel lists, programme data computed for the requested time, trending shows and
// logo search results, all from data/countries.tsv, data/channels.tsv and data/shows.tsv.
package standin.web;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Epg {

	static final String IMAGE_HOST = "http://cdn.epg-service.example";
	/** How far ahead of the requested time the programme reaches. */
	static final long HOURS_AHEAD = 6;

	private final List<String[]> countries = WebServer.table("countries.tsv");
	private final List<Channel> channels = new ArrayList<Channel>();

	private static final class Channel {
		String country, id, number, name, alias, type, website, livestream, sdAlt, hdAlt;
		boolean isDefault, trending;
		final List<String[]> shows = new ArrayList<String[]>();

		String slug() {
			return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		}
	}

	Epg() {
		for (String[] r : WebServer.table("channels.tsv")) {
			Channel c = new Channel();
			c.country = r[0];
			c.id = r[1];
			c.number = r[2];
			c.name = r[3];
			c.alias = r[4];
			c.type = r[5];
			c.isDefault = "true".equals(r[6]);
			c.trending = "true".equals(r[7]);
			c.sdAlt = r[8];
			c.hdAlt = r[9];
			c.website = r[10];
			c.livestream = r[11];
			channels.add(c);
		}
		for (String[] s : WebServer.table("shows.tsv"))
			for (Channel c : channels)
				if (c.name.equals(s[0]))
					c.shows.add(s);
	}

	/** {"DE":"Germany",...} */
	String countries() {
		StringBuilder sb = new StringBuilder("{");
		for (String[] c : countries) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append(WebServer.jsonString(c[0])).append(':').append(WebServer.jsonString(c[1]));
		}
		return sb.append('}').toString();
	}

	private String[] country(String code) {
		for (String[] c : countries)
			if (c[0].equalsIgnoreCase(code))
				return c;
		throw new IllegalArgumentException("unknown country " + code);
	}

	private List<Channel> channelsOf(String code) {
		List<Channel> list = new ArrayList<Channel>();
		for (Channel c : channels)
			if (c.country.equalsIgnoreCase(code))
				list.add(c);
		return list;
	}

	/** The channel list of a country: ProgramInfo, then one Channel element per channel. */
	String channelList(String code) {
		String[] country = country(code);
		StringBuilder sb = new StringBuilder(head("ChannelInformation"));
		sb.append("<ProgramInfo><Country>").append(country[0]).append("</Country><Name>")
				.append(WebServer.xmlEscape(country[1])).append("</Name></ProgramInfo>\n");
		int favourite = 0;
		for (Channel c : channelsOf(code)) {
			sb.append("<Channel>");
			el(sb, "Name", c.name);
			el(sb, "ID", c.id);
			el(sb, "DispChNum", c.number);
			el(sb, "Alias", c.alias);
			el(sb, "SDAlternativeChannelID", c.sdAlt);
			el(sb, "HDAlternativeChannelID", c.hdAlt);
			el(sb, "Favorite", c.isDefault ? "1" : "0");
			el(sb, "FavoritePosition", c.isDefault ? Integer.toString(favourite++) : "-1");
			el(sb, "LogoSmallPath", IMAGE_HOST + "/logos/small/" + c.slug() + ".png");
			el(sb, "LogoBigPath", IMAGE_HOST + "/logos/big/" + c.slug() + ".png");
			el(sb, "LanguageCode", country[2]);
			el(sb, "Language", country[3]);
			el(sb, "Type", c.type);
			el(sb, "Livestream", c.livestream);
			el(sb, "HbbSite", "");
			el(sb, "Website", c.website);
			el(sb, "IsDefault", c.isDefault ? "true" : "false");
			// The TV-side head: what a TV's channel switch takes.
			sb.append("<Channel>");
			el(sb, "ChType", "radio".equals(c.type) ? "CRADIO" : "CDTV");
			el(sb, "MajorCh", c.number);
			el(sb, "MinorCh", "65534");
			el(sb, "ProgNum", c.id);
			sb.append("</Channel></Channel>\n");
		}
		return sb.append("</ChannelInformation>\n").toString();
	}

	/**
	 * The programme from the given unix time (or now) for the named channels, comma separated (or
	 * all channels of the country): per channel its shows in time order, the first one on air.
	 */
	String broadcasts(String code, String names, String timestamp) {
		country(code);
		long at = System.currentTimeMillis();
		if (timestamp != null && !timestamp.isEmpty()) {
			try {
				at = Long.parseLong(timestamp) * 1000L;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("timestamp is not a number");
			}
		}
		List<Channel> list = new ArrayList<Channel>();
		if (names == null || names.isEmpty()) {
			for (Channel c : channelsOf(code))
				if (!"radio".equals(c.type))
					list.add(c);
		} else {
			Set<String> wanted = new LinkedHashSet<String>();
			for (String n : names.split(","))
				if (!n.trim().isEmpty())
					wanted.add(n.trim());
			for (String n : wanted) {
				Channel found = null;
				for (Channel c : channels)
					if (c.name.equals(n) && (found == null || c.country.equalsIgnoreCase(code)))
						found = c;
				if (found != null)
					list.add(found);
			}
		}
		StringBuilder sb = new StringBuilder(head("Broadcasts"));
		for (Channel c : list) {
			sb.append("<Channel name=\"").append(WebServer.xmlEscape(c.name)).append("\" id=\"").append(c.id).append("\">");
			for (long[] slot : schedule(c, at, at + HOURS_AHEAD * 3600000L))
				show(sb, c.shows.get((int) slot[2]), slot[0], slot[1]);
			sb.append("</Channel>\n");
		}
		return sb.append("</Broadcasts>\n").toString();
	}

	/** The show on air now on each trending channel of the country. */
	String trending(String code) {
		country(code);
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder(head("Trending"));
		for (Channel c : channelsOf(code)) {
			if (!c.trending)
				continue;
			List<long[]> slots = schedule(c, now, now);
			if (slots.isEmpty())
				continue;
			long[] slot = slots.get(0);
			sb.append("<Channel name=\"").append(WebServer.xmlEscape(c.name)).append("\" id=\"").append(c.id).append("\">");
			show(sb, c.shows.get((int) slot[2]), slot[0], slot[1]);
			sb.append("</Channel>\n");
		}
		return sb.append("</Trending>\n").toString();
	}

	/**
	 * The channel's shows that end after from and start before until, as {start, end, show index}.
	 * Each day the channel's shows run in order from local midnight, again and again; the last one of
	 * a day ends at midnight.
	 */
	private static List<long[]> schedule(Channel c, long from, long until) {
		List<long[]> slots = new ArrayList<long[]>();
		if (c.shows.isEmpty())
			return slots;
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(from);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		while (true) {
			long t = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
			long midnight = day.getTimeInMillis();
			for (int i = 0; t < midnight; i = (i + 1) % c.shows.size()) {
				long end = Math.min(t + Long.parseLong(c.shows.get(i)[1]) * 60000L, midnight);
				if (t > until)
					return slots;
				if (end > from)
					slots.add(new long[] { t, end, i });
				t = end;
			}
		}
	}

	private static void show(StringBuilder sb, String[] s, long start, long end) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
		sb.append("<Show>");
		el(sb, "Title", s[4]);
		el(sb, "DetailInfo", s[5]);
		el(sb, "Genre", s[2]);
		el(sb, "StartTime", f.format(start));
		el(sb, "EndTime", f.format(end));
		sb.append("<Media><URI>/").append(s[3]).append(".png</URI></Media>");
		sb.append("</Show>");
	}

	/**
	 * Logo images of the channels whose name or alias holds every word of the query, from result
	 * start on, at most count (up to 8), one per logo.
	 */
	String logoSearch(String query, int start, int count) {
		String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<Channel> hits = new ArrayList<Channel>();
		Set<String> slugs = new LinkedHashSet<String>();
		for (Channel c : channels) {
			String text = (c.name + " " + c.alias).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words)
				all &= text.contains(w);
			if (all && slugs.add(c.slug()))
				hits.add(c);
		}
		StringBuilder sb = new StringBuilder("{\"responseData\":{\"results\":[");
		int end = Math.min(hits.size(), Math.max(start, 0) + Math.min(Math.max(count, 1), 8));
		for (int i = Math.max(start, 0); i < end; i++) {
			Channel c = hits.get(i);
			if (i > start)
				sb.append(',');
			sb.append("{\"url\":").append(WebServer.jsonString(IMAGE_HOST + "/logos/big/" + c.slug() + ".png"))
					.append(",\"tbUrl\":").append(WebServer.jsonString(IMAGE_HOST + "/logos/small/" + c.slug() + ".png"))
					.append(",\"name\":").append(WebServer.jsonString(c.name)).append('}');
		}
		sb.append("],\"cursor\":{\"estimatedResultCount\":\"").append(hits.size()).append("\"}},\"responseStatus\":200}");
		return sb.toString();
	}

	private static String head(String root) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n";
	}

	private static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(WebServer.xmlEscape(value)).append("</").append(name).append('>');
	}
}
