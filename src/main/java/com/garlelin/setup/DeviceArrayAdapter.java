/*
 * Supplies list rows for discovered UPnP devices. Each getView call inflates a fresh device_item
 * row and fills in the friendly name, model name and interface address of the Device at that
 * position. It then picks one of two icons, depending on whether the friendly name contains "STB".
 * Items live in the ArrayAdapter's own storage and are added through its add methods.
 */
package com.garlelin.setup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelin.common.R;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

public class DeviceArrayAdapter extends ArrayAdapter<Device> 
{
	private final Context context;
    private DeviceList list;

	public DeviceArrayAdapter(Context context) 
	{
		super(context, android.R.layout.simple_list_item_1);
    	this.context = context;
	}
	
	@Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // convertView is ignored, so every row is inflated anew. Passing false leaves attaching
	    // the row to the ListView itself.
	    View rowView = inflater.inflate(R.layout.device_item, parent, false);
	    TextView textFriendlyName = (TextView) rowView.findViewById(R.id.friendlyName);
	    TextView textAddress = (TextView) rowView.findViewById(R.id.address);
	    TextView textModelName = (TextView) rowView.findViewById(R.id.modelname);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.imageDevice);
	    Device dev = getItem(position);
	    
	    textFriendlyName.setText(dev.getFriendlyName());
	    textModelName.setText(dev.getModelName());
	    textAddress.setText(dev.getInterfaceAddress());
	    
	    // Use the set-top box icon for STB devices, the TV icon otherwise
	    if(dev.getFriendlyName().contains("STB"))
	    {
	      imageView.setImageResource(R.drawable.samsungstb);
	    } else
	    {
	      imageView.setImageResource(R.drawable.samsungtv);
	    }

	    return rowView;
	  }

}
