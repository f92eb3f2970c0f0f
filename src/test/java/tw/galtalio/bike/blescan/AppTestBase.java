package tw.galtalio.bike.blescan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.galtalio.bike.blescan.SQLite.DataDBProcess;
import tw.galtalio.bike.blescan.csc.CSCService;
import tw.galtalio.bike.blescan.hrs.HRSManager;
import tw.galtalio.bike.blescan.tbd.TBDManager;

/**
 * Base of the app's tests: grants what a user grants on first start, puts the app's static state
 * back to a first start (Robolectric keeps statics between tests), opens bike.db in this test's
 * external storage like MainBikeActivity does, and simulates Bluetooth LE devices through
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        ConfigInfo.m_LeSelDevices.clear();
        ConfigInfo.m_CurPairDevcie = new ConfigInfo.BlueToothDeviceInfo();
        ConfigInfo.SPORT_TYPE = ConfigInfo.SPORT_BIKE;
        ConfigInfo.SPEED_SOURCE_SENSOR = ConfigInfo.SPEED_SOURCE_CSC;
        ConfigInfo.RIDE_AUTO_PAUSE = false;
        ConfigInfo.m_IsMETRI = true;
        ConfigInfo.m_DisplayTopType = ConfigInfo.m_DisplayRunTopType = ConfigInfo.DISPLAY_TYPE.SPEED;
        ConfigInfo.m_DisplayLeftTopType = ConfigInfo.m_DisplayRunLeftTopType = ConfigInfo.DISPLAY_TYPE.DURATION;
        ConfigInfo.m_DisplayRightTopType = ConfigInfo.m_DisplayRunRightTopType = ConfigInfo.DISPLAY_TYPE.DISTANCE;
        ConfigInfo.m_DisplayLeftBottomType = ConfigInfo.m_DisplayRunLeftBottomType = ConfigInfo.DISPLAY_TYPE.HEART_RATE;
        ConfigInfo.m_DisplayRightBottomType = ConfigInfo.m_DisplayRunRightBottomType = ConfigInfo.DISPLAY_TYPE.CADENCE;
        ConfigInfo.m_DisplayMapLeftType = ConfigInfo.DISPLAY_TYPE.SPEED;
        ConfigInfo.m_DisplayMapRightType = ConfigInfo.DISPLAY_TYPE.DURATION;
        CSCService.m_circumference = 2040;
        ReflectionHelpers.setStaticField(HRSManager.class, "managerInstance", null);
        ReflectionHelpers.setStaticField(TBDManager.class, "managerInstance", null);

        ConfigInfo.DBFOLDERINTERNELPATH = Environment.getExternalStorageDirectory().getPath() + "/db/";
        ConfigInfo.m_dataDBProcess = new DataDBProcess(app);
    }

    @After
    public void closeDatabase() {
        if (ConfigInfo.m_dataDBProcess != null)
            ConfigInfo.m_dataDBProcess.Close();
        ConfigInfo.m_dataDBProcess = null;
    }

    /** A solid blue picture (PNG data). */
    protected static File writeImage(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs what is due on the main looper (GATT events, broadcasts, posted work). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a finished workout's summary row as DetailActivity does, with the given start date. */
    protected static String insertWorkout(String curDate, int sport, double distanceKm, long durationMs,
                                          String latitudes, String longitudes) {
        String uuid = UUID.randomUUID().toString();
        ConfigInfo.m_dataDBProcess.InsertMainValueToTableEx(String.format(Locale.UK, "%.2f", distanceKm),
                Long.toString(durationMs), uuid, "20.00", "30.00", "80", "95", "120", "150", "250.00",
                sport, "0", latitudes, longitudes, "00:10:00", "10.00", "50.00", "40.00", "0.00",
                "5.00", "4.50", curDate, 0);
        return uuid;
    }

    /** Stores one per-second sample row of a workout. */
    protected static void insertSample(String uuid, int sport, double speed, int cadence, int heartRate,
                                       double distanceKm, double latitude, double longitude, double elevation) {
        ConfigInfo.m_dataDBProcess.InsertValueToTable(Double.toString(speed), Integer.toString(cadence),
                Integer.toString(heartRate), Double.toString(distanceKm), Double.toString(latitude),
                Double.toString(longitude), uuid, sport, Double.toString(elevation), "0");
    }

    protected static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** A service holding the given characteristics; notifying ones get a client configuration descriptor. */
    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, 0));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, 0);
    }

    /** The GATT client the app opened last to the device, or null. */
    protected static BluetoothGatt lastGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /** The device answers the app's last connection: it offers the service and the link comes up. */
    protected static BluetoothGatt bringUp(BluetoothDevice device, BluetoothGattService service) {
        BluetoothGatt gatt = lastGatt(device);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** The device sends a notification of the characteristic with the value. */
    protected static void notifyValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }
}
