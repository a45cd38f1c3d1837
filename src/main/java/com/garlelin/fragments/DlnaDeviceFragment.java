/*
 * Finds DLNA media servers, lists them, lets the user browse a chosen server's folders, and sends
 * a picked item to the current TV. The fragment never waits on DeviceManager: it asks for a search
 * or a browse, and the results come back later as local broadcasts with the action "garlelin" and
 * a "command" extra of newdevice, newitems or wait_finished. A single ListView shows either the
 * device list or one level of content, and whichever adapter is attached to it tells every handler
 * which of the two modes is active. onBack walks up the content levels through
 * DeviceManager.moveUp until it gets back to the device list.
 */
package com.garlelin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.datasources.DlnaContentItem;
import com.garlelin.datasources.youtube.YouTubeUtility;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.player.OpenYouTubePlayerActivity;

import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

public class DlnaDeviceFragment extends Fragment {

    protected boolean bSearchStarted = false;

    protected ListView mListView;
    protected Button mSearchBtn;
    protected View mSearchbar;

    /**
     * Root of the inflated layout, kept so that startSearch and the broadcast receiver can find
     * the progress bar, the reminder text and the button after onCreateView has returned.
     */
    protected ViewGroup mViewGroup;

    /**
     * Holds the Device objects from DeviceManager's DLNA server list; it is rebuilt from scratch
     * on both newdevice and wait_finished.
     */
    protected DeviceArrayAdapter mAdapter;
    /**
     * Adapter for the content items of the current level of the selected media server.
     */
    protected ContentItemArrayAdapter mContentItemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // layouts we use
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.content_browse_vod, container, false);

        // get Button view from XML so we can add callback function to it
        mSearchBtn = ((Button) rootView.findViewById(R.id.action_next));
        mSearchbar = rootView.findViewById(R.id.action_next);

        // create custom adapter so we can provide a layout
        ListView listview = (ListView) rootView.findViewById(R.id.devicelist);
        // The application context is what DeviceArrayAdapter later uses to get its LayoutInflater.
        mAdapter = new DeviceArrayAdapter(getActivity().getApplicationContext(), R.layout.li_device);
        listview.setAdapter(mAdapter);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView = listview;

        // The wait_finished branch of the receiver enables it again, finding it by the same id in
        // mViewGroup.
        mSearchBtn.setEnabled(false);  // Disabled until we have finished searching
        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSearch();
            }
        });

        // subscribe to listview events, a click selects a media server or browses/plays a content item
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The attached adapter decides what a click means: a device row selects a server, and
            // a content row either opens a folder or plays the item.
            public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
                // from adapter get the device or the content item
                if (mListView.getAdapter() instanceof DeviceArrayAdapter) {
                    Device dev = mAdapter.getItem(position);
                    // The selection is stored in DeviceManager before the browse request below, so
                    // the request runs against this server.
                    DeviceManager.getInstance().setSelectedDlnaMediaserver(dev);

                    // A null entry still gives a toast, for example "no device 2" for position 2.
                    String message = (dev != null) ? dev.getFriendlyName() : "no device " + Integer.toString(position);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    // browse the selected content server for items
                    DeviceManager.getInstance().searchDlnaContentItems("0");
                }
                else {
                    // Here the list shows mContentItemAdapter, so the position indexes into that
                    // adapter and not into mAdapter.
                    DlnaContentItem item = mContentItemAdapter.getItem(position);

                    // Opening a folder only sends the request; the newitems broadcast later
                    // replaces the rows with that folder's children.
                    if (true == item.getRepresentsCollection()) {
                        // browse into the collection
                        DeviceManager.getInstance().searchDlnaContentItems(item.getId());
                    }
                    else {
                        // Any exception is caught and printed, including a ClassCastException when
                        // the current device is not a SamsungInteractiveTV, so a failed play shows
                        // nothing to the user.
                        try {
                            ((SamsungInteractiveTV)DeviceManager.getInstance().getCurrentDevice()).playVideoDLNA(item);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Register to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("garlelin"));

        // This has to be assigned before startSearch below, because startSearch looks up the
        // progress bar through mViewGroup.
        mViewGroup = rootView;

        // Search immediatelly, we normally need to search here
        startSearch();

        return rootView;
    }

    /**
     *
     * @return false when the device list is shown, true when the back navigation was handled
     * inside the content browsing of this fragment.
     */
    public boolean onBack() {
        // True means the back press was used inside the fragment; only the device-list level
        // returns false.
        boolean bRetval = true;

        // at the device list level there is nothing to go up to inside this fragment
        if ((mListView != null) && (mListView.getAdapter() instanceof DeviceArrayAdapter)) {
            // At the device-list level the host gets the back press, for example to leave the
            // fragment.
            bRetval = false;
        }
        else {
            if (mContentItemAdapter != null) {
                // The rows are cleared first so the old level is not shown while the parent level
                // loads.
                mContentItemAdapter.clear();
            }

            // try to go one level up
            String previousItem = DeviceManager.getInstance().moveUp();

            // An empty string from moveUp means there is no level above; otherwise the parent's id
            // is browsed and its rows come back as newitems. In the top case the device adapter is
            // attached again, yet true is still returned, so only the next back press returns
            // false.
            if (previousItem != "") {
                DeviceManager.getInstance().searchDlnaContentItems(previousItem);
            }
            else {
                // back at the top, show the device list again
                mListView.setAdapter(mAdapter);
            }
        }

        return bRetval;
    }

    /**
     * Called once when the view is created and again from the search button. It shows the progress
     * bar, starts device detection and logs an analytics event; the progress bar is hidden later
     * by wait_finished.
     */
    private void startSearch() {
        ProgressBar progressBar = (ProgressBar) mViewGroup.findViewById(R.id.searchProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        // Start searching for devices
        DeviceManager.getInstance().DetectTV(null, true);

        // Google analytics
        GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder.createEvent("DLNA",     // Event category (required)
                "Search Dlna",                      // Event action (required)
                "Start",                            // Event label
                null).set("&cd", "DLNA Search")            // Event value
                .build());
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with the action "garlelin" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Only a missing or empty "message" extra leads to command handling; a non-empty message
        // is just logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);

            if (message == null || message.isEmpty())
            // message == null; no message was passed, so there should be a command passed to us
            {
                String command = intent.getStringExtra("command");

                // The whole list is rebuilt from DeviceManager on each newdevice, so entries from
                // earlier broadcasts are not doubled.
                if ("newdevice".equals(command)) {
                    //Add the new device to the list
                    int countServers = 0;
                    int countUPnPDevices = 0;
                    mAdapter.clear();
                    DeviceList values = DeviceManager.getInstance().getDlnaServerDeviceList();
                    if (values != null) {
                        countServers = values.size();
                        for (int i = 0; i < countServers; i++) {
                            mAdapter.add(values.getDevice(i));

                            // show the reminder
                            TextView text = (TextView) mViewGroup.findViewById(R.id.acknoledgereminder);
                            if (text != null)
                                text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The server count is sent as the event label, for example "2" for two
                    // servers.
                    GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder.createEvent("DLNA",    // Event category (required)
                            "Mediaserver found",                       // Event action (required)
                            Integer.toString(countServers),                // Event label
                            null).build());

                    // A second event reports the count of all UPnP devices found, not only media
                    // servers.
                    values = DeviceManager.getInstance().getUPnPDeviceList();
                    if (values != null) {
                        countUPnPDevices = values.size();
                    }
                    GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().send(MapBuilder.createEvent("DLNA",    // Event category (required)
                                    "Search Dlna",                       // Event action (required)
                                    Integer.toString(countUPnPDevices),                // Event label
                                    null).build()
                    );
                }
                else if ("newitems".equals(command)) {
                    // Add items to the list
                    if (mListView.getAdapter() instanceof DeviceArrayAdapter) {
                        // The content adapter is created lazily the first time items arrive and is
                        // then reused. The switch only happens while the device list is shown,
                        // which also means the adapter is never null at the clear below.
                        if (mContentItemAdapter == null)
                            mContentItemAdapter = new ContentItemArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_single_choice);

                        mListView.setAdapter(mContentItemAdapter);
                    }

                    // Each newitems replaces the whole level, because the list is cleared and then
                    // filled again from the current level.
                    mContentItemAdapter.clear();
                    List<DlnaContentItem> itemList = DeviceManager.getInstance().getCurrentLevelDlnaContentItems();
                    if (itemList != null) {
                        int count = itemList.size();
                        for (int i = 0; i < count; i++) {
                            mContentItemAdapter.add(itemList.get(i));
                        }
                    }

                }
                else if ("wait_finished".equals(command)) {
                    // Update the devicelist
                    mAdapter.clear();
                    // The end of the search: the device list is refilled one last time, the
                    // progress bar is hidden and the search button becomes usable again.
                    int countServers = 0;
                    DeviceList values = DeviceManager.getInstance().getDlnaServerDeviceList();
                    if (values != null) {
                        countServers = values.size();
                        for (int i = 0; i < countServers; i++) {
                            mAdapter.add(values.getDevice(i));
                        }
                    }

                    // disable progress bar and enable next button
                    ProgressBar progressBar = (ProgressBar) mViewGroup.findViewById(R.id.searchProgressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    Button nextButton = (Button) mViewGroup.findViewById(R.id.action_next);
                    if (nextButton != null) {
                        nextButton.setEnabled(true);
                    }


                }
            }
        }
    };

    @Override
    public void onPause() {
        // Look up the selected TV
        int selectedTVIndex = mListView.getSelectedItemPosition();
        DeviceList tvDevices = DeviceManager.getInstance().getTVDeviceList(true);
        // getSelectedItemPosition returns -1 when nothing is selected, and that gives null here
        // instead of an out-of-range lookup.
        Device selectedTV = (selectedTVIndex >= 0) ? tvDevices.getDevice(selectedTVIndex) : null;

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so that no broadcast reaches this fragment
        // once its views and mViewGroup are torn down.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Adapter for a TV device.
     */
    private class DeviceArrayAdapter extends ArrayAdapter<Device> {
        private Context context;

        public DeviceArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        /**
         * Reuses convertView when there is one. It shows the device's friendly name and, when the
         * device lists icons, loads the last icon in its list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.li_device, null);
            }

            ImageView logo = (ImageView) rowView.findViewById(R.id.imageDevice);
            TextView text = (TextView) rowView.findViewById(R.id.nameDevice);
            String iconURL = "";

            Device item = getItem(position);

            if (text != null) {
                text.setText(item.getFriendlyName());

            }
            if (logo != null && item.getIconList() != null && item.getIconList().size() > 0) {
                // use the last icon of the device
                iconURL = item.getAbsoluteURL(item.getIcon(item.getIconList().size() - 1).getURL());
            }

            if (iconURL.isEmpty() == false) {
                ImageLoader.getInstance().displayImage(iconURL, logo);
            }

            return rowView;
        }
    }

    /**
     * Content Item Array Adapter.
     */
    private class ContentItemArrayAdapter extends ArrayAdapter<DlnaContentItem> {
        private Context context;

        public ContentItemArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
        }

        /**
         * The row shows the title and the duration, plus either the item's own image or an icon
         * chosen by type, and it gets a context menu for playback.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_item_content, null);
            }

            ImageView logo = (ImageView) rowView.findViewById(R.id.imageContent);
            TextView title = (TextView) rowView.findViewById(R.id.title);
            TextView text = (TextView) rowView.findViewById(R.id.subtitle);

            // Get selected item
            final ContentItem contentItem = getItem(position);

            if (title != null) {
                title.setText(contentItem.getTitle());
            }

            if (text != null) {
                text.setText(getItem(position).getDuration());
            }

            // A non-empty image URI is loaded from the network; otherwise a drawable is picked
            // from the item's type.
            if (logo != null && (contentItem.getImageURI() != null) && (contentItem.getImageURI().isEmpty() == false)) {
                // Set image
                ImageLoader.getInstance().displayImage(contentItem.getImageURI(), logo);
            }
            else {
                // Stays 0 when the item is not a collection and its type matches none of the cases
                // below.
                int resIDForIcon = 0;

                // get content type to set appropriate icon
                if (contentItem.getRepresentsCollection() == true)
                    resIDForIcon = R.drawable.fe_folder;

                // This runs after the folder choice, so a collection whose type is VIDEO_ITEM,
                // AUDIO_TRACK or IMAGE ends up with that type's icon instead of the folder icon.
                switch (contentItem.getContentType()) {
                    case VIDEO_ITEM:
                        resIDForIcon = R.drawable.fe_item_video;
                        break;

                    case AUDIO_TRACK:
                        resIDForIcon = R.drawable.fe_item_music;
                        break;

                    case IMAGE:
                        resIDForIcon = R.drawable.fe_item_photo;
                        break;
                }

                logo.setImageResource(resIDForIcon);
            }

            // Supply a context menu with some actions
            ImageView imageContextMenu = (ImageView) rowView.findViewById(R.id.itemMenu);
            // The listener is set again on every getView, so a recycled row's menu always acts on
            // the item it shows now.
            imageContextMenu.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    menu.add("Play on Mobile").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            String vPath = "";
                            String event = "DLNA";

                            // Build a Intent for playing a video
                            if (contentItem.getContentSource() == ContentItem.ContentSource.YOUTUBE) {
                                vPath = "ytv://" + contentItem.getId();
                                YouTubeUtility.markVideoAsViewed(getActivity(), contentItem.getId());
                                event = "YouTube";
                            }
                            else
                                vPath = contentItem.getURL();

                            // An explicit intent with no action: the player activity gets the
                            // video only as the intent's data URI.
                            Intent lVideoIntent = new Intent(null, Uri.parse(vPath),
                                    getActivity(), OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);

                            // Google analytics
                            GoogleAnalytics.getInstance(null).getDefaultTracker().send(MapBuilder.createEvent("ui_action",     // Event category (required)
                                    "player",                       // Event action (required)
                                    event,                            // Event label
                                    null).set("&cd", "Player")            // Event value
                                    .build());
                            return true;
                        }
                    });

                    // This entry only logs an analytics event and plays nothing.
                    menu.add("Play on TV").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            String event = "DLNA";

                            // Google analytics
                            GoogleAnalytics.getInstance(null).getDefaultTracker().send(MapBuilder.createEvent("ui_action",    // Event category (required)
                                    "player TV",                                                             // Event action (required)
                                    event,                                                        // Event label
                                    null).set("&cd", "Player TV")    // Event value
                                    .build());
                            return true;
                        }
                    });

                }
            });

            return rowView;
        }
    }
}
