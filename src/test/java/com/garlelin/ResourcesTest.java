/*
 * Inflates layouts under a Holo light theme and checks by id that the views the code reaches for
 * exist with the expected class. It also checks the pagers' first visibility, a few view
 * attributes, the landscape main layout, two menus, the EPG option array and four animations. The
 * has helper does the id and type checks and names the resource entry in each failure.
 */
package com.garlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.garlelin.tremotephilips.R;
import com.garlelin.view.GarlelinGridView;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The packaged resources under the committed R ids: each layout holds the views the code looks up
 * without a check, with the class it casts them to; menus and anims.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/**
	 * Layouts and menus may use theme attributes, which only resolve through a themed context such
	 * as this Holo wrapper.
	 */
	private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
			android.R.style.Theme_Holo_Light_DarkActionBar);

	private View inflate(int layout) {
		// A throwaway parent with attachToRoot false lets the root's layout params be applied
		// without adding the view anywhere.
		return LayoutInflater.from(ctx).inflate(layout, new FrameLayout(ctx), false);
	}

	private void has(View root, Class<?> type, int... ids) {
		for (int id : ids) {
			View v = root.findViewById(id);
			// The entry name, such as btn_chup, says which view is missing rather than a bare
			// number.
			assertNotNull(ctx.getResources().getResourceEntryName(id), v);
			assertTrue(ctx.getResources().getResourceEntryName(id) + " is " + v.getClass(), type.isInstance(v));
		}
	}

	@Test
	public void screensHoldTheirViews() {
		for (int layout : new int[] { R.layout.activity_philips_main, R.layout.activity_epg, R.layout.activity_detail }) {
			View v = inflate(layout);
			has(v, ViewPager.class, R.id.pager);
			// The main and EPG screens start with their pager hidden; for the detail screen only
			// pagerRC is checked, below.
			if (layout != R.layout.activity_detail)
				assertEquals(View.GONE, v.findViewById(R.id.pager).getVisibility());
			has(v, Button.class, R.id.btn_chdn, R.id.btn_chup, R.id.btn_volume,
					R.id.btn_menu_expand, R.id.btn_menu_collapse);
			assertNotNull(v.findViewById(R.id.menubar_tv));
		}
		assertEquals(View.GONE, inflate(R.layout.activity_detail).findViewById(R.id.pagerRC).getVisibility());
		has(inflate(R.layout.activity_zap), ImageView.class, R.id.indicator);
		// The zap screen's hints view must not take clicks.
		assertFalse(inflate(R.layout.activity_zap).findViewById(R.id.hints).isClickable());
		has(inflate(R.layout.cursor_main), DragSortListView.class, android.R.id.list);
		has(inflate(R.layout.fragment_channelgrid), GridView.class, R.id.gv_channellist);
		has(inflate(R.layout.fragment_dashboard), GarlelinGridView.class, R.id.gv_channellist, R.id.gv_vod);
		has(inflate(R.layout.dialog_volume), Button.class, R.id.btn_mute, R.id.btn_voldn, R.id.btn_volup);
		has(inflate(R.layout.dialog_feedback), EditText.class, R.id.feedbackText, R.id.editSendMail, R.id.editSendText);
		has(inflate(R.layout.dialog_search_tvhost), RadioButton.class, R.id.option_manual_ip, R.id.option_use_ir);
		has(inflate(R.layout.dialog_search_tvhost), TextView.class, R.id.searchhead);
		has(inflate(R.layout.content_browse_vod), ProgressBar.class, R.id.searchProgressBar);
		has(inflate(R.layout.fragment_db2vendorlist), ListView.class, R.id.lv_items);
		has(inflate(R.layout.hostname_preference), Button.class, R.id.auto_search_button);
		has(inflate(R.layout.keypad_10), Button.class, R.id.btn_text, R.id.btn_1, R.id.btn_red);
		has(inflate(R.layout.keypad_nav), Button.class, R.id.btn_up, R.id.btn_down, R.id.btn_left, R.id.btn_right);
		has(inflate(R.layout.channellistitem), ImageView.class, R.id.imageChannel, R.id.tune_in);
		has(inflate(R.layout.fragment_channeldetail_default), ProgressBar.class, R.id.progressBarDetail);
		// The detail description is capped at exactly 5 lines.
		assertEquals(5, ((TextView) inflate(R.layout.fragment_channeldetail_default).findViewById(R.id.description)).getMaxLines());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeMainScreenKeepsGridBesidePager() {
		View v = inflate(R.layout.activity_philips_main);
		has(v, ViewPager.class, R.id.pager);
		// In landscape the pager must be a direct child of the root, with gv_fragment and
		// menubar_tv present alongside.
		assertSame(v, v.findViewById(R.id.pager).getParent());
		assertNotNull(v.findViewById(R.id.gv_fragment));
		assertNotNull(v.findViewById(R.id.menubar_tv));
	}

	@Test
	public void menusAndAnims() {
		// A PopupMenu supplies a real Menu to inflate into without an activity; clear empties it
		// between the two menus.
		Menu menu = new PopupMenu(ctx, new View(ctx)).getMenu();
		new MenuInflater(ctx).inflate(R.menu.activity_content_browse, menu);
		assertTrue(menu.findItem(R.id.menu_search).getActionView() instanceof SearchView);
		menu.clear();
		new MenuInflater(ctx).inflate(R.menu.wizard_setup, menu);
		assertNotNull(menu.findItem(R.id.action_previous));
		// Exactly 7 EPG options are expected, so changing the array's length fails here.
		assertEquals(7, ctx.getResources().getStringArray(R.array.option_array_epg).length);
		for (int anim : new int[] { R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_right, R.anim.slide_out_right })
			assertNotNull(AnimationUtils.loadAnimation(ctx, anim));
	}
}
