package com.garlelin.adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;

/**
 * Grid adapter for content items. Each row gets a context menu with "Play on Mobile" and "Play on
 * TV" actions bound to that row's item.
 */
public class ContentItemArrayAdapter extends ArrayAdapter<ContentItem> {
	private Context context;

	public ContentItemArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
	}

	/**
	 * Rows may be recycled through convertView, so every field is set again for each position.
	 * Text views missing from the layout are skipped by their null checks.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gv_item_content, null);
		}

		ImageView image = (ImageView) rowView.findViewById(R.id.imageContent);
		TextView title = (TextView) rowView.findViewById(R.id.title);
		TextView subtitle = (TextView) rowView.findViewById(R.id.subtitle);
		TextView rating = (TextView) rowView.findViewById(R.id.rating);
		TextView publicationdate = (TextView) rowView.findViewById(R.id.publicationdate);

		final ContentItem contentItem = getItem(position);

		if (title != null)
			title.setText(contentItem.getTitle());

		if (subtitle != null)
			subtitle.setText(contentItem.getSubTitle());

		// A null rating clears the text, so a reused row shows no other item's rating.
		if (rating != null)
			rating.setText(contentItem.getRating() != null ? "Rating: " + contentItem.getRating() : "");

		if (publicationdate != null)
			publicationdate.setText(contentItem.getPublicationDate());

		// The remote image is used only when the URI is non-null and non-empty. Otherwise a
		// bundled icon is chosen: a collection gives the folder, otherwise by content type
		// AUDIO_TRACK gives music, IMAGE gives photo, and any other type gives video.
		if (image != null && contentItem.getImageURI() != null && !contentItem.getImageURI().isEmpty()) {
			ImageLoader.getInstance().displayImage(contentItem.getImageURI(), image);
		} else {
			int imageResId;

			if (contentItem.getRepresentsCollection()) {
				imageResId = R.drawable.fe_folder;
			} else
			switch (contentItem.getContentType()) {
			case AUDIO_TRACK:
				imageResId = R.drawable.fe_item_music;
				break;

			case IMAGE:
				imageResId = R.drawable.fe_item_photo;
				break;

			default:
				imageResId = R.drawable.fe_item_video;
				break;
			}

			image.setImageResource(imageResId);
		}

		ImageView imageContextMenu = (ImageView) rowView.findViewById(R.id.itemMenu);

		// The listener is replaced on every bind, so the menu always acts on the item captured for
		// the current position.
		imageContextMenu.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				MenuItem item = menu.add("Play on Mobile");

				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {

						String uri = "";
						String _type = "DLNA";
						if (contentItem.getContentSource() == ContentItem.ContentSource.YOUTUBE) {
							_type = "YouTube";
							uri = "ytv://" + contentItem.getId();
						} else {
							uri = contentItem.getURL();
						}

						// The event label is "DLNA" or "YouTube", depending on the item's source.
						Tracker tracker = GoogleAnalytics.getInstance(null).getDefaultTracker();
						tracker.send(MapBuilder.createEvent("ui_action", // Event
																			// category
																			// (required)
								"player", // Event action (required)
								_type, // Event label
								null) // Event value
								.set("&cd", "Player").build());
						// Returning true marks the menu click as handled.
						return true;
					}
				});

				item = menu.add("Play on TV");

				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {

						String type = "DLNA";
						// Any current device is asked; with none, nothing is played. A YouTube item
						// goes to the TV's YouTube app by its id, any other item by its URL.
						InteractiveTV tv = DeviceManager.getInstance().getCurrentDevice();
						if (tv != null) {
							if (contentItem.getContentSource() == ContentItem.ContentSource.YOUTUBE)
								tv.showVideo("YouTube", contentItem.getId());
							else
								tv.showVideo(contentItem.getURL());
						}

						Tracker tracker = GoogleAnalytics.getInstance(null).getDefaultTracker();
						tracker.send(MapBuilder.createEvent("ui_action", // Event
																			// category
																			// (required)
								"player TV", // Event action (required)
								type, // Event label
								null) // Event value
								.set("&cd", "Player TV").build());

						return true;
					}
				});
			}
		});

		return rowView;
	}
}
