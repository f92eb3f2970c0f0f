package tw.galtalio.bike.blescan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tw.galtalio.bike.blescan.csc.CSCManager;
import tw.galtalio.bike.blescan.hrs.HRSManager;

/**
 * Scans for Bluetooth LE sensors while the screen is shown and lists those that advertise the
 * TBD, Cycling Speed and Cadence or Heart Rate service, one row per device. A tap hands the device
 * to PairDeviceActivity through ConfigInfo.m_CurPairDevcie.
 */
public class BleScanListActivity extends Activity {

    protected static final int REQUEST_ENABLE_BT = 2;
    private static final String TAG = "BleScanListActivity";

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private boolean m_bScanning = false;
    /** Set once the enable request has been made, so a refusal does not ask again on every resume. */
    private boolean m_bEnableRequested = false;

    /** One entry per listed device, in the order they were first found. */
    private final ArrayList<ConfigInfo.BlueToothDeviceInfo> m_ScanDevices = new ArrayList<ConfigInfo.BlueToothDeviceInfo>();
    ListView m_listView;
    ScanListAdapter m_scanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan_list);

        m_listView = (ListView) findViewById(R.id.listviewScan);
        m_scanAdapter = new ScanListAdapter();
        m_listView.setAdapter(m_scanAdapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDeviceClick(m_ScanDevices.get(position));
            }
        });

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /**
     * Scans while the screen is shown. With Bluetooth off it asks once to turn it on; the scan
     * then starts from onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothAdapter == null) {
            return;
        }
        if (mBluetoothAdapter.isEnabled()) {
            scanLeDevice(true);
        } else if (!m_bEnableRequested) {
            m_bEnableRequested = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        scanLeDevice(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        scanLeDevice(false);
        super.onDestroy();
    }

    /**
     * Starts or stops the scan; starting twice or stopping an idle scan does nothing. The scanner
     * is fetched when the scan starts, because the adapter gives none while Bluetooth is off.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (m_bScanning || mBluetoothAdapter == null) {
                return;
            }
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mLEScanner == null) {
                return;
            }
            m_bScanning = true;
            // No filters: the service check is done in mScanCallback.
            mLEScanner.startScan(null, settings, mScanCallback);
        } else {
            if (!m_bScanning) {
                return;
            }
            m_bScanning = false;
            mLEScanner.stopScan(mScanCallback);
        }
    }

    /**
     * The service UUID string of the first supported service that the record advertises, in the
     * form PairDeviceActivity.StartConnectToDevice compares (checked in its order: TBD, CSC, HR),
     * or null if it advertises none of them.
     */
    static String getSupportedServiceUUID(ScanRecord record) {
        if (record == null) {
            return null;
        }
        List<ParcelUuid> uuids = record.getServiceUuids();
        if (uuids == null) {
            return null;
        }
        if (hasService(uuids, UUID.fromString(TBDGattAttributes.TBD_SERVCIE))) {
            return TBDGattAttributes.TBD_SERVCIE;
        }
        if (hasService(uuids, CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID)) {
            return CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString();
        }
        if (hasService(uuids, HRSManager.HR_SERVICE_UUID)) {
            return HRSManager.HR_SERVICE_UUID.toString();
        }
        return null;
    }

    private static boolean hasService(List<ParcelUuid> uuids, UUID service) {
        for (ParcelUuid uuid : uuids) {
            if (service.equals(uuid.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a supported device to the list, or updates its row when it is listed already.
     */
    void addScanResult(ScanResult result) {
        String strUUID = getSupportedServiceUUID(result.getScanRecord());
        if (strUUID == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        ConfigInfo.BlueToothDeviceInfo info = null;
        for (ConfigInfo.BlueToothDeviceInfo listed : m_ScanDevices) {
            if (listed.strAddress.equals(device.getAddress())) {
                info = listed;
                break;
            }
        }
        if (info == null) {
            info = new ConfigInfo.BlueToothDeviceInfo();
            m_ScanDevices.add(info);
        }
        info.m_Devcie = device;
        info.m_iRssi = result.getRssi();
        info.strUUID = strUUID;
        info.strAddress = device.getAddress();
        info.strName = device.getName();
        m_scanAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the tapped device to the pair screen and stops scanning.
     */
    void onDeviceClick(ConfigInfo.BlueToothDeviceInfo listed) {
        ConfigInfo.m_CurPairDevcie = listed;

        scanLeDevice(false);

        Intent intent = new Intent(this, PairDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan Failed, Error Code: " + errorCode);
        }
    };

    static class ViewHolder {
        TextView m_textName;
        TextView m_textAddress;
        TextView m_textRssi;
    }

    /**
     * Adapter over m_ScanDevices: name (or a fallback text), address and signal.
     */
    private class ScanListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public ScanListAdapter() {
            mInflator = BleScanListActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return m_ScanDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return m_ScanDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.activity_ble_scan_list_row, null);
                viewHolder = new ViewHolder();
                viewHolder.m_textName = (TextView) convertView.findViewById(R.id.textViewDeviceName);
                viewHolder.m_textAddress = (TextView) convertView.findViewById(R.id.textViewDeviceAddress);
                viewHolder.m_textRssi = (TextView) convertView.findViewById(R.id.textViewDeviceRssi);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ConfigInfo.BlueToothDeviceInfo info = m_ScanDevices.get(position);
            if (info.strName != null && info.strName.length() > 0) {
                viewHolder.m_textName.setText(info.strName);
            } else {
                viewHolder.m_textName.setText(R.string.not_available_value);
            }
            viewHolder.m_textAddress.setText(info.strAddress);
            viewHolder.m_textRssi.setText(String.format(Locale.US, "%d dBm", info.m_iRssi));
            return convertView;
        }
    }
}
