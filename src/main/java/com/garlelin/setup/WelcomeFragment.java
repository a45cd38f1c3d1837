package com.garlelin.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;

/**
 * Introductory.
 */
public class WelcomeFragment extends WizardFragmentBase 
{
	/**
	 * Empty means the address stored under "serverHost" is shown instead.
	 */
	protected String mDefaultAddress = "";
	protected ViewGroup mView;
	/**
	 * Recognised values are "PREFERENCES" and "NOUPNP"; any other value keeps the layout's default
	 * text.
	 */
	protected String mExtra = "";
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(
							LayoutInflater inflater, 
							ViewGroup container,
				            Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

        // Create ViewGroup
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wizard_welcome, container, false);
        mView = rootView;
        
        Button next = (Button) rootView.findViewById(R.id.button_next);
        RadioButton manualIP = (RadioButton) rootView.findViewById(R.id.option_manual_ip);
        TextView wizardwelcome = (TextView) rootView.findViewById(R.id.wizardwelcome);
  
        // Add listener which is triggered when the next button is pressed
        next.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				((WizardActivity)getActivity()).nextPage();
			}
        });
        
        getTag();
        
		// Show the previously stored IP address in the text box, if
		// no default address is explicitly set.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// setDefaultAddress must be called before the view is created, because the address is only
    	// read here.
    	if (mDefaultAddress.isEmpty())
    		mDefaultAddress = prefs.getString("serverHost", "");
    	
    	// Both values are checked in turn; if both somehow matched, the NOUPNP text would win.
    	if (mExtra.contentEquals("PREFERENCES"))
        	wizardwelcome.setText(R.string.wizardwelcome_preference);
    	if (mExtra.contentEquals("NOUPNP"))
        	wizardwelcome.setText(R.string.wizardwelcome_noupnp);
        
        EditText editIP = (EditText)mView.findViewById(R.id.editIP);
        if (editIP != null)
        	editIP.setText(mDefaultAddress);
        // Checking the manual IP option shows and enables the address box and makes this page the
        // last wizard page.
        manualIP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(
					            		CompoundButton buttonView,
					            		boolean isChecked) 
            {
            	EditText editIP = (EditText)mView.findViewById(R.id.editIP);
            	if (editIP != null)
            	{
            		editIP.setEnabled(isChecked);
            		editIP.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
            	
					// getActivity returns null once the fragment is detached, so the page flag is
					// then skipped.
					WizardActivity wiz = (WizardActivity) getActivity();
            		if (wiz != null)
            			wiz.setCurrentPageAsLast(isChecked);
            	}
            }
        });
        
		return rootView;
	}
	
	private void OnPageChangeListener() 
	{
		EditText editIP = (EditText)mView.findViewById(R.id.editIP);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
    @Override
	public void onPause()
    {
    	EditText editIP = (EditText)mView.findViewById(R.id.editIP);
    	// The address is saved only while the field is enabled, which the manual IP option
    	// controls.
    	if ((editIP != null) && (editIP.isEnabled()))
    	{
    		String address = editIP.getText().toString();
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
            // An empty field overwrites any stored host with an empty string; commit writes
            // synchronously before continuing.
            editor.putString("serverHost", address);
            editor.commit();
            
        	Tracker defaultTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
        	defaultTracker.send(MapBuilder
        		    .createEvent("Setup",     // Event category (required)
        		                 "IP manually added",  // Event action (required)
        		                 null,   // Event label
        		                 null)            // Event value (number)
        		    .build());
    	}
    	super.onPause();
    }

	/**
	 * Sets the default IP address to be displayed in the custom address text box. 
	 * @param address A valid IPv4 address.
	 */
	void setDefaultAddress(
					String address) 
	{
		mDefaultAddress = address;
	}

	/**
	 * Sets the extra flags that may ovveride the default text shown. 
	 * @param flag Extra flags to determine wether UPnP was originally searched (NOUPNP), or the user called
	 *  preferences (PREFERENCES).
	 */
	void setExtra(
				String flag) 
	{
		mExtra = flag;
	}
}
