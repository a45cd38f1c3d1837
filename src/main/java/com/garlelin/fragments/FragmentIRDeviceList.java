/*
 * Shows a country-specific list of default IR devices fetched as JSON, plus a last row that leads
 * to the full device-type list. The country code comes from the resource configuration's locale.
 * bLoaded records a finished load on this instance, so a recreated view reuses the filled adapter
 * and skips the fetch; until a load finishes, each view creation builds a new adapter and starts a
 * new fetch. A tap opens FragmentDB2DeviceTypeList for the last row, or FragmentDB2SwitchOn with
 * the device's ids for any other row.
 */
package com.garlelin.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garlelin.common.R;
import com.garlelin.model.THelper;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentIRDeviceList extends Fragment {
	private ListView mLvDeviceTypes;
	
	/**
	 * Set only at the end of a parse that produced a JSON array.
	 */
	protected boolean bLoaded = false;
	
	public class VendorItem {
		public int id = -1;
		public int dtid = -1;
		public String name;
		
		@Override
		public String toString() { return name; }
	}
	
	ArrayAdapter<VendorItem> mAdapter;

	String mCurFilter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_db2vendorlist, null);
		mLvDeviceTypes = THelper.v(v, R.id.lv_items, ListView.class);

		if (!bLoaded)
			mAdapter = new ArrayAdapter<VendorItem>(getActivity(), android.R.layout.simple_list_item_activated_1);

		mLvDeviceTypes.setAdapter(mAdapter);
		final String locale = getResources().getConfiguration().locale.getCountry();
	    String locationURL = "http://api.irremote.example/get/infrared/defaults?country="+locale;
		THelper.LoadJsonData l = new THelper.LoadJsonData() {
	    	ProgressDialog progress = null;
	    	
	    	@Override
	    	protected void onPreExecute() {
	    		super.onPreExecute();

	    		CharSequence message = getResources().getText(R.string.wait_channels_description);
	            progress = ProgressDialog.show(getActivity(), null, message);
	    	}
	    	
	    	@Override
	        protected void onPostExecute(String result) {
	            if (progress != null)
	                progress.dismiss();

	            if (result == null)
	            	return;
	    		
	    		JSONArray jsonArray = null;
	        	try {
	        		jsonArray = new JSONArray(result);
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}

	    		if (jsonArray == null)
	    			return;
	    		
	    		mAdapter.clear();
	    		for (int i = 0; i < jsonArray.length(); i++) {
	    			try {
		    			VendorItem item = new VendorItem();
		    			item.id = jsonArray.getJSONObject(i).getInt("vendor_id");
		    			item.name = jsonArray.getJSONObject(i).getString("name");
		    			// Each element carries its own "dtid", so rows may belong to different
		    			// device types.
		    			item.dtid = jsonArray.getJSONObject(i).getInt("dtid");
		    			mAdapter.add(item);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		}

				// The extra row's id of -1 is the marker the click handler uses to open the
				// device-type list. It is added even when the array is empty, so every successful
				// load ends with this row.
				VendorItem item = new VendorItem();
				item.id = -1;
				item.name = mAdapter.getContext().getResources().getString(R.string.dlg_full_list);
				mAdapter.add(item);

				// A null or unparsable response returns before this line, leaving bLoaded false so
				// the next view creation fetches again.
				bLoaded = true;
	    	}
	    	
	    };
	    if (!bLoaded)
	    	l.execute(locationURL);
	    
	    mLvDeviceTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> v, View arg1, int pos,
	    			long arg3) {
	    		final VendorItem item = mAdapter.getItem(pos);
	    		
	    		// Any negative id takes this branch, so a server row with a negative "vendor_id"
	    		// would also open the device-type list.
	    		if (item != null && item.id < 0) {
	    			final FragmentDB2DeviceTypeList deviceTypeListFragment = new FragmentDB2DeviceTypeList();
	    			getFragmentManager().beginTransaction()
	    				.replace(R.id.frame_content, deviceTypeListFragment)
	    				.addToBackStack(null)
	    				.commit();
	    		} else if (item != null) {
	    			// A fresh Bundle is built here, so the arguments hold only the tapped row's
	    			// values.
	    			Bundle args = new Bundle();
	    			args.putInt("DTID", item.dtid);
	    			args.putInt("VENDORID", item.id);
	    			args.putString("VENDOR", item.name);
	    			
	    			final FragmentDB2SwitchOn switchOnFragment = new FragmentDB2SwitchOn();
	    			switchOnFragment.setArguments(args);
	    			getFragmentManager().beginTransaction()
	    				.replace(R.id.frame_content, switchOnFragment)
	    				.addToBackStack(null)
	    				.commit();
	    			
	    		}
	    	}
	    });
		
		return v;
	}	
}
