/*
 * Backs a two-entry selector whose closed view shows only a connected or no-connection icon and
 * whose drop-down rows show a "select TV" label. The DeviceManager's current device is queried on
 * every call. The icon, the highlight and the device name in the first drop-down row therefore
 * follow the connection as it changes.
 */
package com.garlelin.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;

public class ConnectionStatusAdapter extends ArrayAdapter<String> {

	private Context mContext;
	private TextView txtTitle;

	public ConnectionStatusAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
	}

	@Override
	public int getCount() {
		// Fixed at two entries, whatever items were added.
		return 2;
	}

	@Override
	public String getItem(int index) {
		// Every index gives the same label.
		return mContext.getResources().getString(R.string.menu_select_tv);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		// The background is chosen on every call, so a reused view shows the current connection.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}
			
		// The connected icon is used only when a current device exists and reports isConnected;
		// otherwise the no-connection icon is used.
		int res = R.drawable.icn_ab_connected;
		if (DeviceManager.getInstance().getCurrentDevice() == null)
		{
			res = R.drawable.icn_ab_no_connection;
		}
		else
		{
			if (!DeviceManager.getInstance().getCurrentDevice().isConnected())
			{
				res = R.drawable.icn_ab_no_connection;
			}
		}
		view.setBackgroundResource(res);
	

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_1,
					null);
			// The plain text colour, set again on every call so a reused row loses the highlight.
			convertView.setTag(((TextView) convertView.findViewById(android.R.id.text1)).getTextColors());
		}
		txtTitle = (TextView) convertView.findViewById(android.R.id.text1);
		
		txtTitle.setText(R.string.menu_select_tv);
		txtTitle.setTextColor((ColorStateList) convertView.getTag());

		// Only the first row reflects the device. It is highlighted when the device is connected,
		// and it shows the device's friendly name instead of the label whenever a device is set,
		// connected or not.
		if (position == 0) {
			if (DeviceManager.getInstance().getCurrentDevice() != null && DeviceManager.getInstance().getCurrentDevice().isConnected())
			{
				txtTitle.setTextColor(convertView.getResources().getColor(R.color.text_highlighted));
			}
			
			if (DeviceManager.getInstance().getCurrentDevice() != null)
			{
				txtTitle.setText(DeviceManager.getInstance().getCurrentDevice().getFriendlyName());
			}
		}
		return convertView;

	}
}
