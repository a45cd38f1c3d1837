/*
 * Fetches the list of infrared device types as a JSON array from a remote service, in the device's
 * language, and shows their names in a list. Tapping a type opens the vendor list fragment with
 * that type's id and puts the change on the back stack. The adapter and the bLoaded flag live on
 * the fragment instance, so when the view is rebuilt, for example on returning from the vendor
 * list, the loaded rows are shown again and nothing is fetched a second time.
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

public class FragmentDB2DeviceTypeList extends Fragment
{
    private ListView mLvDeviceTypes;
    /**
     * Kept across view recreation, so a rebuilt view shows the rows that were already loaded.
     */
    ArrayAdapter<DeviceItem> mAdapter;

    /**
     * Set only after a response parses as a JSON array; until then every creation of the view
     * starts a new fetch.
     */
    protected boolean bLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_db2devicetypelist, null);

        mLvDeviceTypes = THelper.v(v,R.id.lv_items, ListView.class);
        // On a rebuilt view the existing adapter is reused instead of an empty one.
        if (!bLoaded)
            mAdapter = new ArrayAdapter<DeviceItem>(getActivity(),android.R.layout.simple_list_item_activated_1);

        mLvDeviceTypes.setAdapter(mAdapter);

        // Load device types from the server

        // determine locale setting to get correct language
                String locale = this.getResources().getConfiguration().locale.getLanguage();
        // The language code, for example "de", picks the language of the names the service
        // returns.
        String locationURL = "http://api.remote-service.example/get/infrared/devicetypes?language="+locale;

        // load device types
        THelper.LoadJsonData l = new THelper.LoadJsonData() {
            ProgressDialog progress = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                CharSequence message =  getResources().getText(R.string.wait_channels_description);
                progress = ProgressDialog.show(getActivity(), null, message);
            }

            @Override
            protected void onPostExecute(String result) {
                if (progress != null)
                    progress.dismiss();

                // loading was successfull? if not, ignore  further processing
                if (result != null) {
                    // Parse device types
                    JSONArray jsonArray = null;
                    try {
                        // If the response does not parse, jsonArray stays null and bLoaded stays
                        // false, so the list is left as it was and the next view creation tries
                        // again.
                        jsonArray = new JSONArray(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonArray != null) {
                        mAdapter.clear();
                        for (int i=0; i < jsonArray.length(); i++)
                        {
                            // Each element is parsed on its own, so one element with a missing
                            // "id" or "name" is skipped and the rest are still added.
                            try {
                                DeviceItem item = new DeviceItem();
                                item.id = jsonArray.getJSONObject(i).getInt("id");
                                item.name = jsonArray.getJSONObject(i).getString("name");

                                mAdapter.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Set even when the array was empty or some elements failed to parse.
                        bLoaded = true;
                    }
                }
            }
        };

        if (!bLoaded)
            l.execute(locationURL);

        mLvDeviceTypes.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {

                DeviceItem item = mAdapter.getItem(pos);
                if (item != null) {
                    Bundle args = new Bundle();
                    // The vendor list fragment receives the chosen type id in its arguments under
                    // the key "DTID".
                    args.putInt("DTID", item.id);
                    FragmentDB2VendorList vendorListFragment = new FragmentDB2VendorList();
                    vendorListFragment.setArguments(args);

                    // With the back stack, pressing back brings this fragment back; its view is
                    // recreated, and bLoaded prevents a new fetch.
                    getFragmentManager().beginTransaction().replace(R.id.frame_content, vendorListFragment).addToBackStack(null).commit();
                }

            }
        });

        return v;
    }

    /**
     * The list adapter shows each row's text through toString, so each row shows the name from the
     * JSON.
     */
    public class DeviceItem {
        public int id;
        public int dtid;
        public String name;

        public DeviceItem() {
            this.id = -1;
            this.dtid = -1;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
