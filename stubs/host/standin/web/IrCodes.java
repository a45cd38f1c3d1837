// Stand-in for the IR code database web service (see WebServer): device types, vendors, the usual
// devices per country and code sets from data/ir/*.tsv. Each code's codedata is computed from the
// set's protocol, device address and the key's command: {"frequency":Hz,"pattern":[on,off,...]}
// in microseconds, as ConsumerIrManager.transmit takes it.
package standin.web;

import java.util.ArrayList;
import java.util.List;

final class IrCodes {

	private final List<String[]> deviceTypes = WebServer.table("ir/devicetypes.tsv");
	private final List<String[]> vendors = WebServer.table("ir/vendors.tsv");
	private final List<String[]> defaults = WebServer.table("ir/defaults.tsv");
	private final List<String[]> codeSets = WebServer.table("ir/codesets.tsv");

	/** [{vendor_id, name, dtid}] for the country; none for a country without data. */
	String defaults(String country) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] d : defaults) {
			if (!d[0].equalsIgnoreCase(country))
				continue;
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"vendor_id\":").append(d[1]).append(",\"name\":").append(WebServer.jsonString(vendorName(d[1])))
					.append(",\"dtid\":").append(d[2]).append('}');
		}
		return sb.append(']').toString();
	}

	/** [{id, name}] in the language, English for a language without names. */
	String deviceTypes(String language) {
		String lang = "en";
		for (String[] t : deviceTypes)
			if (t[1].equalsIgnoreCase(language))
				lang = t[1];
		StringBuilder sb = new StringBuilder("[");
		for (String[] t : deviceTypes) {
			if (!t[1].equals(lang))
				continue;
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"id\":").append(t[0]).append(",\"name\":").append(WebServer.jsonString(t[2])).append('}');
		}
		return sb.append(']').toString();
	}

	/** [{vendor_id, name}] of the vendors that have the device type. */
	String vendors(int deviceType) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] v : vendors) {
			boolean has = false;
			for (String t : v[2].split(","))
				has |= t.equals(Integer.toString(deviceType));
			if (!has)
				continue;
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"vendor_id\":").append(v[0]).append(",\"name\":").append(WebServer.jsonString(v[1])).append('}');
		}
		return sb.append(']').toString();
	}

	/** [{codeset_id, codes:[{name, codedata}]}] for the device type and vendor. */
	String codeSets(int deviceType, int vendor) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] s : codeSets) {
			if (Integer.parseInt(s[1]) != deviceType || Integer.parseInt(s[2]) != vendor)
				continue;
			if (sb.length() > 1)
				sb.append(',');
			sb.append("{\"codeset_id\":").append(s[0]).append(",\"codes\":[");
			String[] keys = s[5].trim().split("\\s+");
			for (int i = 0; i < keys.length; i++) {
				String[] kv = keys[i].split("=");
				if (i > 0)
					sb.append(',');
				sb.append("{\"name\":").append(WebServer.jsonString(kv[0])).append(",\"codedata\":")
						.append(WebServer.jsonString(codedata(s[3], Integer.parseInt(s[4]), Integer.parseInt(kv[1]))))
						.append('}');
			}
			sb.append("]}");
		}
		return sb.append(']').toString();
	}

	private String vendorName(String id) {
		for (String[] v : vendors)
			if (v[0].equals(id))
				return v[1];
		return "";
	}

	static String codedata(String protocol, int address, int command) {
		int frequency;
		List<Integer> p = new ArrayList<Integer>();
		switch (protocol) {
		case "nec":
			// 9 ms mark, 4.5 ms space, address, inverted address, command, inverted command (LSB first)
			frequency = 38000;
			p.add(9000);
			p.add(4500);
			pulseBits(p, address, 8, 560, 1690);
			pulseBits(p, ~address, 8, 560, 1690);
			pulseBits(p, command, 8, 560, 1690);
			pulseBits(p, ~command, 8, 560, 1690);
			p.add(560);
			break;
		case "samsung32":
			// 4.5 ms mark, 4.5 ms space, address twice, command, inverted command (LSB first)
			frequency = 38000;
			p.add(4500);
			p.add(4500);
			pulseBits(p, address, 8, 560, 1690);
			pulseBits(p, address, 8, 560, 1690);
			pulseBits(p, command, 8, 560, 1690);
			pulseBits(p, ~command, 8, 560, 1690);
			p.add(560);
			break;
		case "rc5":
			// Manchester code, 889 us halves: start bits 1 1, toggle 0, 5 address and 6 command bits
			// (MSB first); a 1 is space then mark, a 0 mark then space.
			frequency = 36000;
			int frame = (0b110 << 11) | ((address & 0x1F) << 6) | (command & 0x3F);
			boolean[] halves = new boolean[28];
			for (int i = 0; i < 14; i++) {
				boolean one = ((frame >> (13 - i)) & 1) == 1;
				halves[2 * i] = !one;
				halves[2 * i + 1] = one;
			}
			int i = 1; // the first half is a space, which is not sent
			while (i < halves.length) {
				int run = 0;
				boolean level = halves[i];
				while (i < halves.length && halves[i] == level) {
					run += 889;
					i++;
				}
				p.add(run);
			}
			if (!halves[halves.length - 1])
				p.remove(p.size() - 1); // a trailing space is not sent either
			break;
		default:
			throw new IllegalStateException("unknown IR protocol " + protocol);
		}
		StringBuilder sb = new StringBuilder("{\"frequency\":").append(frequency).append(",\"pattern\":[");
		for (int k = 0; k < p.size(); k++)
			sb.append(k > 0 ? "," : "").append(p.get(k));
		return sb.append("]}").toString();
	}

	private static void pulseBits(List<Integer> p, int value, int bits, int mark, int oneSpace) {
		for (int b = 0; b < bits; b++) {
			p.add(mark);
			p.add(((value >> b) & 1) == 1 ? oneSpace : mark);
		}
	}
}
