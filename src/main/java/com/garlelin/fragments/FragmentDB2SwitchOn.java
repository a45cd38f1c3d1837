/*
 * Reads the device type id, vendor id and vendor name from the fragment's arguments, then fetches
 * the infrared code sets for that pair as a JSON array from a remote service. The array is stored
 * in a field when the asynchronous load finishes. A button opens IRTestDialog with the ids, the
 * vendor name and whatever array has been loaded by the time it is pressed, so the load callback
 * and the click handler share mResultArray.
 */
package com.garlelin.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garlelin.adapters.ListAdapterDB2CodeSets;
import com.garlelin.common.R;
import com.garlelin.dialogs.IRTestDialog;
import com.garlelin.model.THelper;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentDB2SwitchOn extends Fragment{

	private ListAdapterDB2CodeSets mAdapter;
	/**
	 * Null until a response parses; set from onPostExecute on the UI thread.
	 */
	private JSONArray mResultArray=null;
	/**
	 * True only when the parsed array has at least one element.
	 */
	private boolean bSuccess=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        
    	// The arguments bundle must be set by the caller; a missing key gives 0 for the ids and
    	// null for the vendor name.
    	final int devtypeid = getArguments().getInt("DTID");
    	final int vendorid = getArguments().getInt("VENDORID");

    	final String vendor = getArguments().getString("VENDOR");
    	View v = inflater.inflate(R.layout.fragment_switch_on, null);

    	// For example, device type 3 and vendor 12 give the query "devicetype=3&vendor=12".
    	String locationURL = "http://api.remote-service.example/get/infrared/codesets?devicetype=" + Integer.toString(devtypeid) + "&vendor=" + Integer.toString(vendorid);
        THelper.LoadJsonData l = new THelper.LoadJsonData()
        {
        	ProgressDialog progress = null;
    		@Override
    		protected void onPreExecute() 
    		{
    			super.onPreExecute();
    			
    			CharSequence message =  getResources().getText(R.string.wait_channels_description);
    			progress = ProgressDialog.show(getActivity(), null, message);
    		};

    		@Override
    		protected void onPostExecute(String result)
    		{
    			if (progress != null)
    				 progress.dismiss();

    			// loading was successfull? if not, ignore  further processing
    			if (result != null)
    			{
	    			// Parse code sets
	    			JSONArray jsonArray = null;
					try {
						// A parse failure leaves jsonArray null, and mResultArray keeps its
						// previous value.
						jsonArray = new JSONArray(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
			    	if (jsonArray != null)
			    	{
			    		// An empty array is stored as well, so the dialog can receive an array of
			    		// length 0 while bSuccess stays false.
			    		mResultArray	= jsonArray;
			    		if (jsonArray.length() > 0)
			    		{
			    			bSuccess= true;
			    		}
			    	}
    			}
    		}
    	};
    	// No loaded flag guards this call, so the fetch runs each time the view is created.
    	l.execute(locationURL);
    	
        Button btnText = (Button) v.findViewById(R.id.buttonSwitchOn);
        
        // On click, open the IR test dialog with the loaded code sets
        btnText.setOnClickListener(new View.OnClickListener() 
        {	
            public void onClick(View v) 
            {
            	// The dialog's fields are set directly before it is shown, and nothing is passed
            	// through arguments.
            	IRTestDialog dialog = new IRTestDialog();
            	dialog.mDTID	= devtypeid;
            	dialog.mVendorID= vendorid;
            	dialog.mVendor	= vendor;
            	// A click before the load finishes, or after it failed, passes a null array to the
            	// dialog, which then has no code set to try or save.
            	dialog.mJsonArray = mResultArray;

            	dialog.show(getFragmentManager(), "IR Test");
            }
        });        
        
    	return v;
    }
    
}
