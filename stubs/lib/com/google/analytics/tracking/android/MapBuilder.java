// Stand-in for the analytics library's MapBuilder: builds the parameter map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.set(Fields.HIT_TYPE, "event");
		builder.set("&ec", category);
		builder.set("&ea", action);
		builder.set("&el", label);
		builder.set("&ev", value == null ? null : value.toString());
		return builder;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public MapBuilder set(String key, String value) {
		if (value != null) {
			mMap.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
