/*
 * Tests heart rate from a simulated Bluetooth LE sensor built with the base class's GATT helpers.
 * The workout test saves an HR device, feeds scan results to every registered LE scan callback,
 * brings the sensor's GATT up and notifies measurements at fixed offsets from play. It checks the
 * heart rate, in-zone time and calorie tiles, then the stored average and maximum and the closed
 * connection. The pair screen tests point the current pair device at the same address and check
 * how the flag byte of each notified value selects the heart rate format.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tw.galtalio.bike.blescan.csc.CSCService;
import tw.galtalio.bike.blescan.hrs.HRSManager;

/** Heart rate from a Bluetooth LE sensor: in a workout and on the pair screen. */
public class HeartRateTest extends AppTestBase {
    private static final String ADDRESS = "11:22:33:44:55:66";
    /**
     * Heart Rate Measurement characteristic (0x2A37) in the Bluetooth base UUID; the first byte of
     * each value is the flag byte.
     */
    private static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * A new characteristic for each test instance; the notify property lets the sensor push
     * measurements through notifyValue.
     */
    private final BluetoothGattCharacteristic measurement =
            characteristic(HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    private BluetoothGatt sensorUp(BluetoothDevice device) {
        return bringUp(device, service(HRSManager.HR_SERVICE_UUID, measurement));
    }

    /**
     * Sleeps until an absolute wall-clock time, or not at all if it has passed, so checkpoints
     * count from play rather than from each other.
     */
    private static void sleepUntil(long time) throws InterruptedException {
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    @Test
    public void workoutConnectsSavedSensorAfterRescanAndRecordsHeartRate() throws Exception {
        ConfigInfo.BlueToothDeviceInfo saved = new ConfigInfo.BlueToothDeviceInfo();
        saved.m_iType = ConfigInfo.HR_RATE;
        saved.strAddress = ADDRESS;
        ConfigInfo.m_LeSelDevices.add(saved);
        ConfigInfo.m_DisplayTopType = ConfigInfo.DISPLAY_TYPE.IN_ZONE_TIME;
        ConfigInfo.m_DisplayRightTopType = ConfigInfo.DISPLAY_TYPE.CALORIE;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled so the screen starts an LE scan and its callbacks are registered.
        shadowOf(adapter).setEnabled(true);

        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        BluetoothDevice sensor = device(ADDRESS);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // An unrelated device comes first, so the connection must follow the saved address.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("AA:BB:CC:DD:EE:FF"), null, -70, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(sensor, null, -60, 0));
        }
        BluetoothGatt gatt = sensorUp(sensor);
        // Connected once the matching scan result led to a GATT connection that the simulated
        // sensor answered.
        assertTrue(HRSManager.getInstance(app).isConnected());

        activity.findViewById(R.id.buttonPlay).performClick();
        long start = System.currentTimeMillis();
        // Flag 0x00 selects an 8-bit value: 150 bpm.
        notifyValue(gatt, measurement, new byte[]{0x00, (byte) 150});
        sleepUntil(start + 1500);
        idle();
        assertEquals("150", text(activity, R.id.textViewHRM));
        // 150 lies in the 130-160 zone, so the top tile (in-zone time) has counted one second by
        // 1.5 s after play.
        assertEquals("00:00:01", text(activity, R.id.textViewSpeed));
        // The expected calories come from the app's own formula with the same arguments, so only
        // the display and its two-decimal US formatting are checked.
        double kcal = CaloryProcess.getCaloryByHR(ConfigInfo.m_iAge, 0, 70, 150);
        assertEquals(String.format(Locale.US, "%.2f", kcal), text(activity, R.id.textViewDistance));

        notifyValue(gatt, measurement, new byte[]{0x00, (byte) 170});
        sleepUntil(start + 2500);
        idle();
        assertEquals("170", text(activity, R.id.textViewHRM));
        assertEquals("00:00:01", text(activity, R.id.textViewSpeed));   // 170 is above the 130-160 zone

        activity.findViewById(R.id.buttonPause).performLongClick();
        // onBack with a null view opens the stop dialog for the paused workout, which the positive
        // button then confirms and saves.
        activity.onBack(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor row = ConfigInfo.m_dataDBProcess.QueryMainData()) {
            assertTrue(row.moveToFirst());
            // (150 + 170) / 2 = 160, and the maximum is the highest sample.
            assertEquals(160, row.getInt(row.getColumnIndex("avg_heart_rate")));
            assertEquals(170, row.getInt(row.getColumnIndex("max_heart_rate")));
        }
        // Ending the workout closes the GATT, and the manager then reports no connection.
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(HRSManager.getInstance(app).isConnected());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private PairDeviceActivity pairScreen(BluetoothDevice sensor) {
        // The pair screen reads its device from the static current pair device, so that must be
        // filled before the screen is built.
        ConfigInfo.m_CurPairDevcie.m_Devcie = sensor;
        ConfigInfo.m_CurPairDevcie.m_iRssi = -60;
        ConfigInfo.m_CurPairDevcie.strUUID = HRSManager.HR_SERVICE_UUID.toString();
        // the CSC service is not running: binding to it with flag 0 gives no connection
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CSCService.class));
        return Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
    }

    @Test
    public void pairScreenShowsLiveHeartRate() {
        BluetoothDevice sensor = device(ADDRESS);
        PairDeviceActivity activity = pairScreen(sensor);
        BluetoothGatt gatt = sensorUp(sensor);

        notifyValue(gatt, measurement, new byte[]{0x00, 72});
        assertEquals("72 bpm", text(activity, R.id.textViewData1));
    }

    @Test
    public void heartRateFormatFlagSelectsEightOrSixteenBitValue() {
        BluetoothDevice sensor = device(ADDRESS);
        PairDeviceActivity activity = pairScreen(sensor);
        BluetoothGatt gatt = sensorUp(sensor);

        // 16-bit, little endian: the high byte counts
        notifyValue(gatt, measurement, new byte[]{0x01, 0x2C, 0x01});
        // 0x2C, 0x01 read little endian is 0x012C = 300.
        assertEquals("300 bpm", text(activity, R.id.textViewData1));
        // 8-bit with RR intervals after the value: only byte 1 counts
        notifyValue(gatt, measurement, new byte[]{0x10, (byte) 200, 0x20, 0x03});
        assertEquals("200 bpm", text(activity, R.id.textViewData1));
        // 16-bit flag but the value is cut short: ignored
        notifyValue(gatt, measurement, new byte[]{0x01, 0x50});
        // The last valid reading stays shown.
        assertEquals("200 bpm", text(activity, R.id.textViewData1));
    }
}
