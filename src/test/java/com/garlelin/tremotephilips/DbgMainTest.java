package com.garlelin.tremotephilips;

import android.view.View;
import android.widget.Toast;
import com.garlelin.Loopback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbgMainTest {
	static android.content.Context activityCtx() { return org.robolectric.RuntimeEnvironment.getApplication(); }
	@Test
	public void dbg() throws Exception {
		ShadowLog.stream = System.out;
		long t0 = System.currentTimeMillis();
		OnMain.host();
		System.out.println("DBG host " + (System.currentTimeMillis()-t0));
		Loopback.get("http://api.channels.example/get/channels/country?code=US");
		System.out.println("DBG get " + (System.currentTimeMillis()-t0));
		new org.cybergarage.xml.Parser().parse(new java.net.URL("http://api.channels.example/get/channels/country?code=US"));
		System.out.println("DBG parse " + (System.currentTimeMillis()-t0));
		android.preference.PreferenceManager.getDefaultSharedPreferences(activityCtx()).edit().putString("serverHost", OnMain.TV).commit();
		final Thread me = Thread.currentThread();
		new Thread(() -> { try { for (int k=0;k<3;k++){ Thread.sleep(2500); System.out.println("DBG STACK"); for (StackTraceElement e : me.getStackTrace()) System.out.println("DBG   " + e); } } catch (Exception e) {} }).start();
		final PhilipsMainActivity activity = org.robolectric.Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
		System.out.println("DBG setup " + (System.currentTimeMillis()-t0));
		Loopback.waitFor(() -> OnMain.grid(activity).getCount() > 0);
		System.out.println("DBG started " + (System.currentTimeMillis()-t0) + " orient " + activity.getResources().getConfiguration().orientation);
		int from = OnMain.received("keys").size();
		System.out.println("DBG from " + from + " " + (System.currentTimeMillis()-t0));
		View first = OnMain.grid(activity).getChildAt(0);
		first.findViewById(R.id.imageChannel).performClick();
		OnMain.expectKeys(from, "Digit2", "Confirm");
		System.out.println("DBG keys " + (System.currentTimeMillis()-t0));
		for (Toast t : shadowOf(activity.getApplication()).getShownToasts()) System.out.println("DBG toast " + ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_menu_expand).performClick();
		System.out.println("DBG menubar " + activity.findViewById(R.id.menubar_tv).getVisibility() + " " + activity.findViewById(R.id.menubar_tv));
	}
}
