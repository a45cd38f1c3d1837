// Stand-in for the YouTube data feed (see WebServer): the most-favourite list and the video search,
// as JSON feeds {"feed":{"entry":[...]}}, and the video info with each video's streams, from
// data/youtube.tsv.
package standin.web;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class YouTubeFeed {

	private final List<String[]> videos = WebServer.table("youtube.tsv");

	/** The videos by favourite count, most first. */
	String mostFavourite(int max) {
		List<String[]> list = new ArrayList<String[]>(videos);
		list.sort(Comparator.comparingInt((String[] v) -> Integer.parseInt(v[1])).reversed());
		return feed(list, 1, max);
	}

	/** The videos whose title or keywords hold every word of the term, from the 1-based start on. */
	String search(String term, int start, int max) {
		String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] v : videos) {
			String text = (v[2] + " " + v[3]).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words)
				all &= text.contains(w);
			if (all)
				hits.add(v);
		}
		return feed(hits, start, max);
	}

	/**
	 * The video info of a known id: its streams in url_encoded_fmt_stream_map (720p MP4 22, MP4 18,
	 * 3GP 36, each a URL on this host); an unknown id gives status=fail as the real service did.
	 */
	String videoInfo(String id) throws IOException {
		for (String[] v : videos) {
			if (!v[0].equals(id))
				continue;
			StringBuilder map = new StringBuilder();
			// Every known id gets these same three streams here, while the real service lists the
			// formats that exist for each video.
			for (String[] f : new String[][] { { "22", "video/mp4" }, { "18", "video/mp4" }, { "36", "video/3gpp" } }) {
				if (map.length() > 0)
					map.append(',');
				map.append("itag=").append(f[0]).append("&url=")
						.append(enc("http://www.youtube.com/videoplayback?id=" + id + "&itag=" + f[0]))
						.append("&type=").append(enc(f[1]));
			}
			return "status=ok&video_id=" + id + "&title=" + enc(v[2]) + "&url_encoded_fmt_stream_map=" + enc(map.toString());
		}
		return "status=fail&errorcode=100&reason=" + enc("This video does not exist.");
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String feed(List<String[]> list, int start, int max) {
		StringBuilder sb = new StringBuilder("{\"feed\":{\"openSearch$totalResults\":{\"$t\":").append(list.size())
				.append("},\"openSearch$startIndex\":{\"$t\":").append(start).append("},\"entry\":[");
		int from = Math.max(start, 1) - 1;
		int to = Math.min(list.size(), from + Math.max(max, 0));
		for (int i = from; i < to; i++) {
			String[] v = list.get(i);
			if (i > from)
				sb.append(',');
			// Entries hold only id, title, link and thumbnail here; the real feed's entries carry
			// many more fields, such as author and publication data.
			sb.append("{\"id\":{\"$t\":").append(WebServer.jsonString("http://gdata.youtube.com/feeds/api/videos/" + v[0]))
					.append("},\"title\":{\"$t\":").append(WebServer.jsonString(v[2]))
					.append("},\"link\":[{\"rel\":\"alternate\",\"type\":\"text/html\",\"href\":")
					.append(WebServer.jsonString("https://www.youtube.com/watch?v=" + v[0]))
					.append("}],\"media$group\":{\"media$thumbnail\":[{\"url\":")
					.append(WebServer.jsonString("https://i1.ytimg.com/vi/" + v[0] + "/default.jpg"))
					.append(",\"width\":120,\"height\":90}]}}");
		}
		return sb.append("]}}").toString();
	}
}
