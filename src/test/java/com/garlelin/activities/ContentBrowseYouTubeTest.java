/*
 * Checks ContentBrowseActivity's YouTube mode, reached by an ACTION of 1 or by a search Intent,
 * against the feed and the TV on the loopback hosts, using the DLNA test's helpers. The first test
 * lists the most-played feed, then plays one video on the phone and one on the Samsung TV. The
 * second runs a search, tries playing on a TV type without YouTube, confirms the screen's
 * searchable metadata and recreates the screen. Phone plays are checked through the viewedVideos
 * preference, and TV plays through the TV host's /standin/youtube log.
 */
package com.garlelin.activities;

import static com.garlelin.activities.ContentBrowseDlnaTest.menu;
import static com.garlelin.activities.ContentBrowseDlnaTest.samsungTv;
import static com.garlelin.activities.ContentBrowseDlnaTest.tap;
import static com.garlelin.activities.ContentBrowseDlnaTest.title;
import static com.garlelin.activities.ContentBrowseDlnaTest.waitForTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.devices.DeviceManager;
import com.garlelin.player.OpenYouTubePlayerActivity;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 23: YouTube in ContentBrowseActivity (ACTION 1, or a search) against the stand-in feed and TV. */
@RunWith(RobolectricTestRunner.class)
public class ContentBrowseYouTubeTest {

	static ContentBrowseActivity start(Intent intent) {
		return Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get();
	}

	@Test
	public void mostFavouriteVideoPlaysOnMobileAndOnTv() throws Exception {
		Context context = Loopback.up();
		samsungTv(context);
		ContentBrowseActivity activity = start(new Intent().putExtra("ACTION", 1));
		ListView list = (ListView) activity.findViewById(R.id.devicelist);
		assertEquals("YouTube: Meist gespielt", activity.getActionBar().getTitle());

		waitForTitle(list, 0, "Cat plays the piano");
		assertEquals("Football goals of the week", title(list, 1));
		tap(list, 0);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
		// The video ID travels in the Intent's data under the ytv scheme.
		assertEquals("ytv://Jh5NwE4tYu2", player.getDataString());
		// The tap also adds the ID to the viewedVideos string set.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("viewedVideos", null)
				.contains("Jh5NwE4tYu2"));

		// Entry 1, Play on TV, on the second video; the TV host's log must end with that video's
		// ID.
		menu(list, 1, 1);
		Loopback.waitFor(() -> Loopback.get("http://127.0.0.2/standin/youtube").endsWith("Ep4SdG8hJk6\n"));
	}

	@Test
	public void searchIntentListsTheMatches() throws Exception {
		Context context = Loopback.up();
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sport football");
		// A screen that was left keeps no receiver.
		int receivers = Loopback.receivers(context);
		Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().pause().stop().destroy();
		assertEquals(receivers, Loopback.receivers(context));
		ContentBrowseActivity activity = start(intent);
		ListView list = (ListView) activity.findViewById(R.id.devicelist);
		assertEquals("YouTube: sport football", activity.getActionBar().getTitle());
		waitForTitle(list, 0, "Football goals of the week");
		// The two-word query matches only the football video.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(ContentItem.ContentType.VIDEO_ITEM, ((ContentItem) list.getAdapter().getItem(0)).getContentType());

		// "Play on TV" with a TV that has no YouTube asks nothing of it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TV_TYPE", "TV_PHILIPS").commit();
		DeviceManager.getInstance().connectTV(context);
		// Nothing is asserted: the pick only has to return without error.
		menu(list, 0, 1);

		// The action bar's SearchView submits to this screen through its searchable configuration.
		ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		XmlResourceParser xml = activity.getResources().getXml(info.metaData.getInt("android.app.searchable"));
		// Skips ahead to the first start tag, the root element.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		assertEquals("searchable", xml.getName());

		// Recreated with its saved state, the screen keeps the one restored list and its search.
		ContentBrowseActivity again = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().recreate().get();
		// Counts only fragments that are added, skipping null slots. Two would mean a list
		// fragment was added on top of the restored one.
		assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.isAdded()).count());
		waitForTitle((ListView) again.findViewById(R.id.devicelist), 0, "Football goals of the week");
		assertEquals("YouTube: sport football", again.getActionBar().getTitle());
	}
}
