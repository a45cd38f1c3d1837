/*
 * Adds a custom dialog layout to a host-name text preference. The edit box is placed inside the
 * layout's hostname_edit_text container. Binding the dialog wires the auto-search button, which
 * either asks for Wi-Fi or launches WizardActivity with the typed host as HOSTADDRESS. Each
 * constructor repeats the same set-up, so all three inflation paths get the layout and an
 * analytics tracker tagged with the HostnamePref screen name.
 */
package com.garlelin.tremotephilips;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.setup.WizardActivity;

/**
 * Edit-text preference shown in the hostname_preference layout. Its auto-search button warns when
 * Wi-Fi cannot be used, and otherwise starts the setup wizard.
 */
public class HostnamePreference extends EditTextPreference {
	Context mContext;
	GoogleAnalytics mGaInstance;
    Tracker mGaTracker;

	/**
	 * Callback type registered through setOnSenderFactoryChangeListener and held in
	 * onSenderFactoryChangeListener, which is null until set.
	 */
	public interface OnSenderFactoryChangeListener {
    	boolean onSenderFactoryChange(String cd);
    }
    
    private OnSenderFactoryChangeListener onSenderFactoryChangeListener = null;

	public HostnamePreference(Context context) {
		super(context);
		mContext = context;
    	setDialogLayoutResource(R.layout.hostname_preference);
    	
    	mGaInstance = GoogleAnalytics.getInstance(this.getContext());
    	mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
    	// The tracker's &cd field is the screen name attached to the hits this tracker sends
    	// afterwards.
    	mGaTracker.set("&cd", "HostnamePref");
	}
	
	public HostnamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
    	setDialogLayoutResource(R.layout.hostname_preference);
    	
    	mGaInstance = GoogleAnalytics.getInstance(this.getContext());
    	mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
    	mGaTracker.set("&cd", "HostnamePref");
	}
	
	public HostnamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
    	setDialogLayoutResource(R.layout.hostname_preference);
    	
    	mGaInstance = GoogleAnalytics.getInstance(this.getContext());
    	mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
    	mGaTracker.set("&cd", "HostnamePref");
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// The EditText goes into this container instead of the default place. Since super is not
		// called, a layout without a hostname_edit_text view leaves the edit box out of the dialog
		// entirely.
		ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.hostname_edit_text);
		if (container != null)
			container.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}

	/**
	 * Returns a brief device description string (manufacturer, model, screen
	 * dimensions, density).
	 */
	private String getDeviceDescription() {
		DisplayMetrics dm = new DisplayMetrics();
		TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Stays empty when there is no telephony service, so the Country line is then blank.
		String countryISOCode = "";
		if (teleMgr != null)
			countryISOCode = teleMgr.getSimCountryIso();
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		// Besides what the doc lists, the text also carries the Android release, the SIM country
		// and the Android ID, and each line ends in a newline.
		return Build.MANUFACTURER + " " + Build.MODEL
				+ ", Android Version " + Build.VERSION.RELEASE + "\n"
				+ "Screen dimensions: " + dm.widthPixels + " x "
				+ dm.heightPixels + "\n" + "Density " + dm.density + "\n"
				+ "Country: " + countryISOCode + "\n" + "ID: "
				+ Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "\n";
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		Button button = (Button) view.findViewById(R.id.auto_search_button);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WifiManager wifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
				
				// An IP address of 0 means Wi-Fi has no address yet, so both that case and
				// disabled Wi-Fi show the enable-Wi-Fi toast instead of starting a search.
				if (!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getIpAddress() == 0) {
					Toast.makeText(getContext(), R.string.preference_enable_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(getContext(), WizardActivity.class);
					// The text currently typed in the box, saved or not, becomes the wizard's
					// default address. CONTEXT tells the welcome step that it was opened from
					// preferences.
					intent.putExtra("HOSTADDRESS", getEditText().getText().toString());
					intent.putExtra("CONTEXT", "PREFERENCES");
					getContext().startActivity(intent);
				}
				
			}
			
		});
		
	}
	
	public void setOnSenderFactoryChangeListener(OnSenderFactoryChangeListener onSenderFactoryChangeListener) {
		this.onSenderFactoryChangeListener  = onSenderFactoryChangeListener;
    }


}
