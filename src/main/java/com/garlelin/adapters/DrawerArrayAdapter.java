/*
 * Turns a list of drawer entries into list rows, where a header shows only text and an item shows
 * an icon and text. getItemViewType and getViewTypeCount keep recycled rows matched to their kind,
 * so getView picks a layout only when it inflates a new row.
 */
package com.garlelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelin.common.R;

public class DrawerArrayAdapter extends ArrayAdapter<DrawerArrayAdapter.DrawerItem> {
	Context context;

	public DrawerArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		this.context = context;
	}

	/**
	 * Headers and items have their own layouts, so a list hands back only a view of the row's own
	 * type (getItemViewType) for reuse.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for a header and 0 for an item; both must stay below the count of 2 given
		// above.
		return getItem(position).isHeader ? 1 : 0;
	}

	/**
	 * The layout is chosen by isHeader when a new view is inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		DrawerItem item = getItem(position);

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (item.isHeader)
				v = vi.inflate(R.layout.list_header_drawer, null);
			else
				v = vi.inflate(R.layout.list_item_drawer, null);
		}

		TextView text = (TextView) v.findViewById(R.id.textDrawer);
		// Header rows lose their click and long-click listeners, so tapping them does nothing.
		if (item.isHeader) {
			text.setClickable(false);
			v.setOnClickListener(null);
			v.setOnLongClickListener(null);
			v.setLongClickable(false);
		} else {
			ImageView image = (ImageView) v.findViewById(R.id.imageDrawerItem);

			image.setVisibility(View.VISIBLE);
			image.setImageResource(item.idImage);
		}

		// idString is read as a string resource id, not as literal text.
		text.setText(item.idString);

		return v;
	}

	/**
	 * DrawerItem is an inner class, so outside code gets one through an adapter; its fields start
	 * as 0, 0 and false.
	 */
	public DrawerItem getNewDrawerItem() {
		return new DrawerItem();
	}

	public class DrawerItem {
		public int idImage;
		public int idString;
		public boolean isHeader;

		public DrawerItem() {
		}

		public DrawerItem(int idImage, int idString, boolean isHeader) {
			this.idImage = idImage;
			this.idString = idString;
			this.isHeader = isHeader;
		}
	}
}
