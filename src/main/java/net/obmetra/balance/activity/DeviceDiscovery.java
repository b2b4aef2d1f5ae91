package net.obmetra.balance.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.obmetra.balance.R;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;

/**
 * Lists paired Bluetooth devices and, after a scan, newly found ones. The chosen device's MAC is
 * returned in EXTRA_DEVICE_ADDRESS with RESULT_OK; otherwise the result stays RESULT_CANCELED.
 */
@EActivity
@OptionsMenu(resName = "menuitem_scan")
public class DeviceDiscovery extends SherlockListActivity {
    // Debugging
    private static final String TAG = DeviceDiscovery.class.getSimpleName();
    private static final boolean D = true;

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter btAdapter;
    private DeviceAdapter devicesArrayAdapter;

    @OptionsMenuItem
    MenuItem menu_item_scan;

    /**
     * Both lists are shared with devicesArrayAdapter, not copied. Reassigning either field would
     * leave the adapter showing the old list.
     */
    private List<Model> devices;
    private List<Model> newDevices;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup the window
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Window features must be requested before any content is set on the window.
     */
    @AfterInject
    protected void initialize() {
        // Setup the window (Sherlock's long-based feature request)
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered for both actions. The single unregisterReceiver in
        // onDestroy removes both registrations.
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // Initialize the lists: one for already paired devices and
        // one for newly discovered devices
        devices = new ArrayList<Model>();
        newDevices = new ArrayList<Model>();

        devicesArrayAdapter = new DeviceAdapter(devices, newDevices);

        // Set up the ListView adapter for both lists
        setListAdapter(devicesArrayAdapter);

        // Add previously paired devices to the array
        if (pairedDevices.size() > 0) {
            // The header is added only when at least one device is bonded, so an empty bonded set
            // shows no paired section.
            devices.add(new Model(getString(R.string.dd_title_paired_devices), Model.Type.LABEL));
            for (BluetoothDevice device : pairedDevices) {
                Model model = new Model(device.getName(), device.getAddress(), false, Model.Type.ITEM);
                devices.add(model);
            }
        }

        // The adapter was set before the list was filled, so it must be told about the new rows.
        devicesArrayAdapter.notifyDataSetChanged();
    }

    @OptionsItem(resName = "menu_item_scan")
    void onBtnScan() {
        // With Bluetooth off, no scan is attempted and the activity closes as canceled.
        if (btAdapter.isEnabled()) {
            doDiscovery();
            DeviceDiscovery.this.setSupportProgressBarIndeterminateVisibility(true);
            // Once hidden, the scan item is not shown again here. Every doDiscovery call appends
            // another header to newDevices.
            menu_item_scan.setVisible(false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");

        // Indicate scanning in the title
        DeviceDiscovery.this.setProgressBarIndeterminateVisibility(true);
        DeviceDiscovery.this.setTitle(R.string.scanning);

        // Add the header for new devices
        newDevices.add(new Model(getString(R.string.dd_title_new_devices), Model.Type.LABEL));

        // If we're already discovering, stop it
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        btAdapter.startDiscovery();
        devicesArrayAdapter.notifyDataSetChanged();
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A section header is no device: the list stays open.
        if (devicesArrayAdapter.getItem(position).type == Model.Type.LABEL) return;
        // Cancel discovery because it's costly and we're about to connect
        btAdapter.cancelDiscovery();

        // Get the clicked device
        Model item = devicesArrayAdapter.getItem(position);

        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, item.mac);

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        // When discovery finds a device
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Model m = new Model(device.getName(), device.getAddress(), false, Model.Type.ITEM);
                // Reflects the bond state at the moment this device was found.
                m.bound = device.getBondState() == BluetoothDevice.BOND_BONDED ? true : false;
                // If it's already listed as paired, only mark it as bound
                if (devices.contains(m)) {
                    // Model equality compares only mac. A found device already in the paired list
                    // is matched by address and only gets its check mark; it is never listed
                    // twice.
                    Model old = devices.get(devices.indexOf(m));
                    // Set to true regardless of the bond state just read.
                    old.bound = true;
                } else if (!newDevices.contains(m)) {
                    // A device that a scan reports again keeps its one row.
                    newDevices.add(m);
                }

                // Called for every found device, so rows appear as results arrive.
                devicesArrayAdapter.notifyDataSetChanged();

                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                DeviceDiscovery.this.setProgressBarIndeterminateVisibility(false);
                DeviceDiscovery.this.setTitle(R.string.select_device);
                DeviceDiscovery.this.setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * Shows the paired list followed by the new-devices list as one flat list. Positions below
     * paired.size() map to paired and the rest to newDevices. For example, with 3 paired rows and
     * 2 new rows, position 4 is newDevices.get(1).
     */
    private class DeviceAdapter extends BaseAdapter {

        List<Model> paired;
        List<Model> newDevices;

        /**
         * Initializes a new <code>DeviceAdapter</code>.
         *
         * @param paired
         *        The paired bluetooth devices.
         * @param newDevices
         *        The discovered bluetooth devices.
         */
        public DeviceAdapter(List<Model> paired, List<Model> newDevices) {
            this.paired = paired;
            this.newDevices = newDevices;
        }

        @Override
        public int getCount() {
            return paired.size() + newDevices.size();
        }

        @Override
        public Model getItem(int i) {
            return i < paired.size() ?
                    paired.get(i) :
                    newDevices.get(i - paired.size());
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when rows are inserted above.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of Model.Type values, since getItemViewType returns the
            // ordinal (ITEM 0, LABEL 1). Reordering or extending the enum changes these values.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Model item = getItem(position);
            return item.type.ordinal();
        }

        public void add(Model m) {
            newDevices.add(m);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            if (getItemViewType(position) == Model.Type.ITEM.ordinal()) {
                result = getView(convertView, parent, R.layout.device_discovery_item);
                result = createItemFromResource(position, result);
            } else {
                result = getView(convertView, parent, R.layout.device_discovery_item_header);
                result = createHeaderFromResource(position, result);
            }
            return result;
        }

        private View getView(View convertView, ViewGroup parent, int resource) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reusing convertView works because ListView only hands back a view of the same view
            // type, and each type has its own layout.
            return convertView == null ? inflater.inflate(resource, parent, false) : convertView;
        }

        /**
         * Bound devices get " ✓" appended to the address.
         */
        private View createItemFromResource(int position, View view) {
            Model item = getItem(position);
            ((TextView) view.findViewById(R.id.device_discovery_item_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.device_discovery_item_mac))
                .setText(item.mac + (item.bound ? " ✓" : ""));
            return view;
        }

        private View createHeaderFromResource(int position, View view) {
            Model item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.name);
            return view;
        }

    }

    /**
     * A row is either a device (ITEM) or a section header (LABEL). Headers carry only a name;
     * their mac is null and bound is false.
     */
    private static class Model {
        enum Type {ITEM, LABEL};
        public String mac;
        public String name;
        public boolean bound;
        public Type type;

        public Model(String name, String mac, boolean bound, Type type) {
            this.name = name;
            this.mac = mac;
            this.bound = bound;
            this.type = type;
        }

        public Model(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Identity is the mac alone; name, bound and type are ignored. All headers have a null
         * mac, so they are equal to one another.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mac == null) ? 0 : mac.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Model other = (Model) obj;
            if (mac == null) {
                if (other.mac != null)
                    return false;
            } else if (!mac.equals(other.mac))
                return false;
            return true;
        }
    }

}
