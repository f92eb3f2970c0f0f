/*
 * Drives the scan screen with simulated advertisements delivered straight to the scanner callbacks
 * the screen has registered, then follows a row click into the pair screen. advert builds a raw
 * advertising record and parses it as the platform does, found feeds the results to every
 * registered callback, and row reads a list row back as "name|address|rssi". Three scenarios are
 * covered: which devices are listed and saved across a restart, duplicates and the service handed
 * to the pair screen, and the Bluetooth-off prompt.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tw.galtalio.bike.blescan.csc.CSCManager;
import tw.galtalio.bike.blescan.csc.CSCService;

public class BleScanListActivityTest extends AppTestBase {
    /**
     * BATTERY stands for a device that offers none of the sensor services, and the tests expect it
     * to be left out of the list.
     */
    private static final int HR = 0x180D, CSC = 0x1816, TBD = 0xFFF0, BATTERY = 0x180F;

    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The pair screen rebinds CSCService with flag 0 on resume: a service that does not run
        // gives no connection (Robolectric would hand over a null binder).
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CSCService.class));
    }

    /** A device advertising the given 16-bit service UUIDs, as the scanner reports it. */
    private static ScanResult advert(String address, String name, int rssi, int... services) {
        // Three flag bytes, then a two-byte header for the UUID field and two bytes per UUID; for
        // example, one service gives 7 bytes.
        byte[] bytes = new byte[5 + 2 * services.length];
        bytes[0] = 2; bytes[1] = 0x01; bytes[2] = 0x06;                   // flags
        // The length byte counts the type byte plus the UUID bytes; for example, two UUIDs give 5.
        bytes[3] = (byte) (1 + 2 * services.length); bytes[4] = 0x03;    // complete 16-bit UUID list
        for (int i = 0; i < services.length; i++) {
            // Each 16-bit UUID is written low byte first, then high byte.
            bytes[5 + 2 * i] = (byte) services[i];
            bytes[6 + 2 * i] = (byte) (services[i] >> 8);
        }
        // parseFromBytes is reached through reflection and turns the bytes into the record a real
        // scan would report.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes));
        BluetoothDevice device = device(address);
        // The name is set on the shadow device, so a null name in a test leaves the device
        // unnamed.
        shadowOf(device).setName(name);
        return new ScanResult(device, record, rssi, 0);
    }

    private void found(ScanResult... results) {
        // Only callbacks registered at the time of the call receive results, so nothing is
        // delivered unless the screen is already scanning; 1 is the all-matches callback type.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            for (ScanResult result : results)
                callback.onScanResult(1, result);
    }

    private static String row(ListView list, int position) {
        // Building each row with a null convertView gives a fresh view that shows the adapter's
        // current data.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.textViewDeviceName)).getText() + "|"
                + ((TextView) v.findViewById(R.id.textViewDeviceAddress)).getText() + "|"
                + ((TextView) v.findViewById(R.id.textViewDeviceRssi)).getText();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scanListsSensorsAndThePairedOneIsSavedAcrossARestart() {
        ActivityController<MainBikeActivity> main = Robolectric.buildActivity(MainBikeActivity.class).setup();
        // onScan opens the scan screen, and the test picks that intent up with next.
        main.get().onScan(null);
        BleScanListActivity scan = Robolectric.buildActivity(BleScanListActivity.class, next(main.get())).setup().get();
        found(advert("00:11:22:33:44:01", "Polar H10", -60, HR),
                advert("00:11:22:33:44:02", "Wahoo CSC", -70, CSC),
                advert("00:11:22:33:44:03", "TBD", -80, TBD),
                advert("00:11:22:33:44:04", "Battery", -50, BATTERY));

        ListView list = scan.findViewById(R.id.listviewScan);
        // Four devices advertised but three rows, because the battery-only device is not listed.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Polar H10|00:11:22:33:44:01|-60 dBm", row(list, 0));
        assertEquals("Wahoo CSC|00:11:22:33:44:02|-70 dBm", row(list, 1));
        assertEquals("TBD|00:11:22:33:44:03|-80 dBm", row(list, 2));

        shadowOf(list).performItemClick(0);
        Intent pair = next(scan);
        assertEquals(PairDeviceActivity.class.getName(), pair.getComponent().getClassName());
        ActivityController<PairDeviceActivity> pairing = Robolectric.buildActivity(PairDeviceActivity.class, pair).setup();
        assertEquals("Polar H10", ((TextView) pairing.get().findViewById(R.id.textViewDeviceName)).getText().toString());
        // Saving adds the device to m_LeSelDevices and closes the pair screen.
        pairing.get().onSave(null);
        assertTrue(pairing.get().isFinishing());
        pairing.pause().stop().destroy();

        // Restart: the saved list is written when the main screen goes and read when it comes back.
        main.pause().stop().destroy();
        // Clearing the in-memory list proves that the entry below was read back from storage when
        // the main screen was created again.
        ConfigInfo.m_LeSelDevices.clear();
        Robolectric.buildActivity(MainBikeActivity.class).setup();
        assertEquals(1, ConfigInfo.m_LeSelDevices.size());
        ConfigInfo.BlueToothDeviceInfo saved = ConfigInfo.m_LeSelDevices.get(0);
        assertEquals("00:11:22:33:44:01", saved.strAddress);
        assertEquals("Polar H10", saved.strName);
        // The type comes from the heart-rate service the device advertised.
        assertEquals(ConfigInfo.HR_RATE, saved.m_iType);

        // Picked again, the pair screen knows it as saved and offers to delete it.
        PairDeviceActivity again = Robolectric.buildActivity(PairDeviceActivity.class, pair).setup().get();
        assertEquals(app.getString(R.string.Delete_Sensor),
                ((Button) again.findViewById(R.id.buttonSaveDelete)).getText().toString());
    }

    @Test
    public void eachSensorIsListedOnceAndHandsOverTheServiceThePairScreenConnects() {
        BleScanListActivity scan = Robolectric.buildActivity(BleScanListActivity.class).setup().get();
        ListView list = scan.findViewById(R.id.listviewScan);
        found(advert("00:11:22:33:44:05", null, -90, CSC),
                advert("00:11:22:33:44:06", "Combo", -75, HR, TBD),
                advert("00:11:22:33:44:07", "Nothing", -40));
        // The same address seen again updates the existing row's RSSI (from -90 to -55) instead of
        // adding a row.
        found(advert("00:11:22:33:44:05", null, -55, CSC));   // seen again, nearer

        // Two rows: the device advertising no services is skipped, and the repeated one is not
        // added twice.
        assertEquals(2, list.getAdapter().getCount());
        // A device without a name shows the not-available string instead.
        assertEquals(app.getString(R.string.not_available_value) + "|00:11:22:33:44:05|-55 dBm", row(list, 0));

        shadowOf(list).performItemClick(0);
        // The click hands over the CSC service UUID and the latest RSSI through the shared pairing
        // record.
        assertEquals(CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString(), ConfigInfo.m_CurPairDevcie.strUUID);
        assertEquals(-55, ConfigInfo.m_CurPairDevcie.m_iRssi);
        shadowOf(list).performItemClick(1);
        // A device advertising both heart-rate and TBD is handed over with the TBD service.
        assertEquals(TBDGattAttributes.TBD_SERVCIE, ConfigInfo.m_CurPairDevcie.strUUID);
        assertEquals("00:11:22:33:44:06", ConfigInfo.m_CurPairDevcie.m_Devcie.getAddress());
    }

    @Test
    public void withBluetoothOffTheScreenAsksToTurnItOnAndScansOnceItIs() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<BleScanListActivity> controller = Robolectric.buildActivity(BleScanListActivity.class).setup();
        BleScanListActivity scan = controller.get();
        // With the adapter off, the screen starts the platform's enable request right away.
        Intent ask = next(scan);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

        // Refused: coming back to the screen does not ask again.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        // Null means no new activity was started, so the screen did not ask again after the
        // refusal.
        assertNull(next(scan));

        controller.pause();
        shadowOf(adapter).setEnabled(true);
        shadowOf(scan).receiveResult(ask, Activity.RESULT_OK, null);
        // A granted request starts scanning from the result handler itself, before the screen
        // resumes, and registers one callback.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        controller.resume();
        found(advert("00:11:22:33:44:08", "Polar", -60, HR));
        // After resume the advert reaches the list exactly once, which shows no second callback
        // was added.
        assertEquals(1, ((ListView) scan.findViewById(R.id.listviewScan)).getAdapter().getCount());
    }
}
