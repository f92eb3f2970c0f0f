package tw.galtalio.bike.blescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;

import tw.galtalio.bike.blescan.csc.CSCService;
import tw.galtalio.bike.blescan.tbd.TBDManager;

/** A simulated TBD bike computer (service fff0: fff1 read, fff2 write, fff3 notify) and the screens' helpers. */
public abstract class TBDTestBase extends AppTestBase {
    protected static final String ADDRESS = "D0:11:22:33:44:55";

    private final BluetoothGattCharacteristic readChr = characteristic(
            UUID.fromString(TBDGattAttributes.CHARACTERISTIC_READ), BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic writeChr = characteristic(
            UUID.fromString(TBDGattAttributes.CHARACTERISTIC_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE);
    protected final BluetoothGattCharacteristic notifyChr = characteristic(
            UUID.fromString(TBDGattAttributes.CHARACTERISTIC_NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    /** What the app asked of the device, in order: the bytes of each write to fff2, "read" for each read of fff1. */
    protected final List<String> requests = new ArrayList<>();
    /** The device's history pages, [record][page]. */
    protected final byte[][][] history = new byte[4][3][];

    private boolean answering;

    /**
     * The device answers the app's connection, then each request a moment later (a request that
     * comes while an answer is on its way is logged "busy"); a history request puts that page on fff1.
     */
    protected BluetoothGatt tbdUp() {
        BluetoothGatt gatt = bringUp(device(ADDRESS), service(TBDManager.TBD_SERVCIE, readChr, writeChr, notifyChr));
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] request = c.getValue().clone();
                answerLater(Arrays.toString(request), () -> {
                    if (request[0] == (byte) 0x83)
                        readChr.setValue(history[request[1]][request[2]]);
                    app.onCharacteristicWrite(g, c, status);
                });
            }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                answerLater("read", () -> app.onCharacteristicRead(g, c, status));
            }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
        });
        return gatt;
    }

    private void answerLater(String request, Runnable answer) {
        requests.add(answering ? "busy " + request : request);
        answering = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            answering = false;
            answer.run();
        });
    }

    protected static byte[] bytes(int... values) {
        byte[] b = new byte[20];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** A status packet: speed (whole, tenths), wheel revolutions, cadence, heart rate, history records. */
    protected static byte[] status(int status, int speed, int tenths, int revolutions, int cadence, int heartRate, int records) {
        return bytes(speed, tenths, revolutions >> 24, revolutions >> 16, revolutions >> 8, revolutions,
                cadence, heartRate, records >> 8, records, 0, 0, 0, 0, 0, 0, 0, 0, status >> 8, status);
    }

    protected static void saveTbd(int wheel) {
        ConfigInfo.BlueToothDeviceInfo saved = new ConfigInfo.BlueToothDeviceInfo();
        saved.m_iType = ConfigInfo.DEVICE_TBD;
        saved.strAddress = ADDRESS;
        saved.m_iWheelSize = wheel;
        ConfigInfo.m_LeSelDevices.add(saved);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The given columns of each stored workout, newest first. */
    protected static List<List<String>> saved(String... columns) {
        List<List<String>> rows = new ArrayList<>();
        try (Cursor c = ConfigInfo.m_dataDBProcess.QueryMainData()) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (String column : columns)
                    row.add(c.getString(c.getColumnIndex(column)));
                rows.add(row);
            }
        }
        return rows;
    }

    protected PairDeviceActivity pairScreen() {
        ConfigInfo.m_CurPairDevcie.m_Devcie = device(ADDRESS);
        ConfigInfo.m_CurPairDevcie.m_iRssi = -60;
        ConfigInfo.m_CurPairDevcie.strUUID = TBDGattAttributes.TBD_SERVCIE;
        // the CSC service is not running: binding to it with flag 0 gives no connection
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CSCService.class));
        return Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
    }

    protected String lastWrite() {
        return requests.get(requests.size() - 1);
    }
}
