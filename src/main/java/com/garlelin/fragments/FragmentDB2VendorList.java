/*
 * Lists the vendors for one device type, read from the "DTID" argument, by fetching a JSON array,
 * turning each element into a VendorItem in the adapter, and opening FragmentDB2SwitchOn for the
 * tapped vendor. The fetch starts on every onCreateView call and a progress dialog covers it. Each
 * parsed response replaces the adapter contents, so the list holds only the last response.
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

public class FragmentDB2VendorList extends Fragment {
	private ListView mLvVendors;
	
	/**
	 * ArrayAdapter shows each row through toString, so name is the visible label; dtid carries the
	 * device type on to the next screen.
	 */
	public class VendorItem {
		public int id = -1;
		public int dtid = -1;
		public String name;
		
		@Override
		public String toString() { return name; }
	}
	
	ArrayAdapter<VendorItem> mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment needs an argument Bundle, and Bundle.getInt yields 0 when "DTID" is absent.
		final int deviceTypeId = this.getArguments().getInt("DTID");

		View v = inflater.inflate(R.layout.fragment_db2vendorlist, null);
		mLvVendors = THelper.v(v, R.id.lv_items, ListView.class);

		mAdapter = new ArrayAdapter<VendorItem>(getActivity(), android.R.layout.simple_list_item_activated_1);
		mLvVendors.setAdapter(mAdapter);

	    String locationURL = "http://api.irremote.example/get/infrared/vendors?devicetype="+Integer.toString(deviceTypeId);
		THelper.LoadJsonData l = new THelper.LoadJsonData() {
	    	ProgressDialog progress = null;
	    	
	    	@Override
	    	protected void onPreExecute() {
	    		super.onPreExecute();
	            progress = ProgressDialog.show(getActivity(), null, "Loading...");
	    	}
	    	
	    	@Override
	        protected void onPostExecute(String result) {
	            if (progress != null)
	                progress.dismiss();

	            // A null result or a body that is not a JSON array leaves the list unchanged; only
	            // the dialog is dismissed.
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
	    		
	    		// Clearing first makes a response replace the rows rather than append to them. An
	    		// element without "vendor_id" or "name" is skipped by the inner catch, so five
	    		// elements with one bad element give four rows.
	    		mAdapter.clear();
	    		for (int i = 0; i < jsonArray.length(); i++) {
	    			try {
		    			VendorItem item = new VendorItem();
		    			item.id = jsonArray.getJSONObject(i).getInt("vendor_id");
		    			item.name = jsonArray.getJSONObject(i).getString("name");
		    			item.dtid = deviceTypeId;
		    			mAdapter.add(item);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
	    	
	    };
	    l.execute(locationURL);
	    
	    mLvVendors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    		final VendorItem item = mAdapter.getItem(pos);
	    		if (item == null) return;
	    		
	    		// The fragment's own argument Bundle is extended and passed on, so "DTID" keeps
	    		// its value and "VENDORID" and "VENDOR" are added to it.
	    		Bundle args = getArguments();
				args.putInt("DTID", item.dtid);
				args.putInt("VENDORID", item.id);
				args.putString("VENDOR", item.name);

				final FragmentDB2SwitchOn switchOnFragment = new FragmentDB2SwitchOn();
				switchOnFragment.setArguments(args);
				// addToBackStack lets Back return to this vendor list.
				getFragmentManager().beginTransaction()
	    			.replace(R.id.frame_content, switchOnFragment)
	    			.addToBackStack(null)
	    			.commit();
	    	}
	    });

	    return v;
	}	
}
