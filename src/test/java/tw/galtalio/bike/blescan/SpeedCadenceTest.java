/*
 * Tests cycling speed and cadence sensors on the pair screen, in a bike workout and inside the
 * sensor service. Each sensor is a simulated GATT device whose send encodes a CSC Measurement from
 * flags, counters and event times. Event times are in 1/1024 s, so 2048 is two seconds. The
 * services are built before the activity so that its binds get their binders, and each then runs
 * the start intent the activity sent. Saved devices live in the static ConfigInfo list, and the
 * workout test counts the timer's samples straight from the database.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import tw.galtalio.bike.blescan.csc.CADService;
import tw.galtalio.bike.blescan.csc.CSCManager;
import tw.galtalio.bike.blescan.csc.CSCService;

/** Cycling speed and cadence sensors: pairing, a bike workout, and the sensor's counters. */
public class SpeedCadenceTest extends AppTestBase {
    /**
     * CSC Measurement characteristic (0x2A5B) in the Bluetooth base UUID.
     */
    private static final UUID CSC_MEASUREMENT = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

    /** A simulated sensor: sends a CSC Measurement of flags, then wheel and/or crank counters and times. */
    interface Sensor {
        /**
         * fields[0] is the flag byte; bit 0 adds wheel revolutions and time, bit 1 adds crank
         * revolutions and time, in that order.
         */
        void send(long... fields);
    }

    @Test
    public void pairingLearnsTheSensorTypeAndSaveReplacesTheOtherKind() {
        saved("11:00:00:00:00:01", ConfigInfo.HR_RATE);
        saved("11:00:00:00:00:02", ConfigInfo.DEVICE_SPEED);
        saved("11:00:00:00:00:03", ConfigInfo.DEVICE_CADENCE);

        // A combined sensor: both values shown, saved as DEVICE_CSC in place of the single ones.
        PairDeviceActivity pair = pair("22:00:00:00:00:01", new long[]{0x03, 100, 0, 10, 0},
                new long[]{0x03, 105, 2048, 13, 2048});
        assertEquals("18.4kph", text(pair, R.id.textViewSP));
        assertEquals("90 rpm", text(pair, R.id.textViewCandance));
        pair.onSave(pair.findViewById(R.id.buttonSaveDelete));
        // The HR device (type 0) stays; the speed and cadence devices give way to one combined
        // entry (type 1) at the end.
        assertEquals("11:00:00:00:00:01 0, 22:00:00:00:00:01 1", savedDevices());

        // A speed-only sensor: no cadence row, saved as DEVICE_SPEED in place of the combined one.
        pair = pair("22:00:00:00:00:02", new long[]{0x01, 7, 100}, new long[]{0x01, 12, 1124});
        assertEquals("36.7kph", text(pair, R.id.textViewSP));
        assertEquals(View.GONE, pair.findViewById(R.id.relative_layout_cadance).getVisibility());
        pair.onSave(pair.findViewById(R.id.buttonSaveDelete));
        // The speed-only sensor (type 2) now replaces the combined one.
        assertEquals("11:00:00:00:00:01 0, 22:00:00:00:00:02 2", savedDevices());
    }

    @Test
    public void imperialWorkoutWithSpeedAndCadenceSensorsShowsAndSavesTheirReadings() throws Exception {
        ConfigInfo.m_IsMETRI = false;
        // With a 2000 mm wheel, the 5 revolutions in 2 s below give 5 m/s, which is 18 km/h.
        saved("33:00:00:00:00:01", ConfigInfo.DEVICE_SPEED).m_iWheelSize = 2000;
        saved("33:00:00:00:00:02", ConfigInfo.DEVICE_CADENCE);
        ServiceController<CSCService> speedService = serviceFor(CSCService.class);
        ServiceController<CADService> cadenceService = serviceFor(CADService.class);
        // Only created and started here, so the services can run the start intents the activity
        // has sent before it goes on to resume.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class).create().start();
        start(speedService, CSCService.class);
        start(cadenceService, CADService.class);
        DetailActivity detail = controller.postCreate(null).resume().visible().get();
        Sensor speed = sensor("33:00:00:00:00:01"), cadence = sensor("33:00:00:00:00:02");
        // The first readings only set each counter's baseline.
        speed.send(0x01, 100, 0);
        cadence.send(0x02, 10, 0);

        speed.send(0x01, 105, 2048);   // 5 revolutions of 2 m in 2 s: 5 m/s
        cadence.send(0x02, 13, 2048);  // 3 crank revolutions in 2 s: 90 rpm
        detail.onPlay(null);
        // Play starts the timer; wait until it has stored one sample.
        awaitSamples(1);
        detail.findViewById(R.id.buttonPause).performLongClick(); // pause: no tick until play
        // 18 km/h / 1.609344 = 11.18 mph.
        assertEquals("11.18", text(detail, R.id.textViewSpeed)); // 18 km/h in mph
        assertEquals("mph", text(detail, R.id.textViewUnitType));
        assertEquals("90", text(detail, R.id.textViewCadence));

        // 5 revolutions over (6144 - 2048)/1024 = 4 s: 9 km/h, shown as 5.59 mph; 2 cranks over
        // (4096 - 2048)/1024 = 2 s.
        speed.send(0x01, 110, 6144);   // 2.5 m/s
        cadence.send(0x02, 15, 4096);  // 60 rpm
        detail.onPlay(null);
        awaitSamples(2);
        detail.findViewById(R.id.buttonPause).performLongClick();
        assertEquals("5.59", text(detail, R.id.textViewSpeed));
        assertEquals("60", text(detail, R.id.textViewCadence));

        detail.onBack(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String uuid = shadowOf(app).getNextStartedActivity().getStringExtra("UUID");
        try (Cursor row = ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(uuid)) {
            row.moveToFirst();
            // 10 revolutions of 2 m = 0.02 km; average speed (18 + 9) / 2 = 13.5 with 18 the
            // maximum, and cadence (90 + 60) / 2 = 75 with 90 the maximum.
            assertEquals("0.02 km, speed 13.50 18.00 km/h, cadence 75 90", String.format(Locale.US,
                    "%.2f km, speed %.2f %.2f km/h, cadence %d %d", row.getDouble(1), row.getDouble(5),
                    row.getDouble(6), row.getInt(7), row.getInt(8)));
        }
    }

    @Test
    public void countersWrapAndARepeatedEventTimeIsSkipped() {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CSCService.BROADCAST_WHEEL_DATA);
        filter.addAction(CSCService.BROADCAST_CRANK_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Started directly with the device address in its intent, with no activity involved.
        Robolectric.buildService(CSCService.class, new Intent(app, CSCService.class).putExtra(
                CSCService.EXTRA_DEVICE_ADDRESS, "44:00:00:00:00:01")).create().startCommand(0, 1);
        Sensor csc = sensor("44:00:00:00:00:01");

        // Counters just below their limits: wheel 2^32 - 2, wheel time 0xFC00, crank 0xFFFF, crank
        // time 0xF800.
        csc.send(0x03, 0xFFFFFFFEL, 0xFC00, 0xFFFF, 0xF800);
        // Modular differences: 3 - (2^32 - 2) = 5 revolutions and 0x0400 - 0xFC00 = 0x0800 = 2048
        // ticks; cranks 2 - 0xFFFF = 3 and 0 - 0xF800 = 2048 ticks.
        csc.send(0x03, 3, 0x0400, 2, 0);  // each counter and time wraps: 5 revolutions and 3 cranks in 2 s
        csc.send(0x03, 4, 0x0400, 3, 0);  // same event times: no new revolution, skipped
        // Only the second measurement broadcasts, one wheel then one crank; the first only sets
        // the baseline.
        assertEquals(2, broadcasts.size());
        assertEquals(5.1f, broadcasts.get(0).getFloatExtra(CSCService.EXTRA_SPEED, 0), 1e-3f);
        // 5 revolutions of 2.04 m make 10.2 m, and over 2 s that is 5.1 m/s.
        assertEquals(10.2f, broadcasts.get(0).getFloatExtra(CSCService.EXTRA_DISTANCE, 0), 1e-3f);
        assertEquals(90, broadcasts.get(1).getIntExtra(CSCService.EXTRA_CADENCE, 0));
    }

    private static ConfigInfo.BlueToothDeviceInfo saved(String address, int type) {
        ConfigInfo.BlueToothDeviceInfo info = new ConfigInfo.BlueToothDeviceInfo();
        info.strAddress = address;
        info.m_iType = type;
        ConfigInfo.m_LeSelDevices.add(info);
        return info;
    }

    /** The saved devices as "address type", in order. */
    private static String savedDevices() {
        List<String> devices = new ArrayList<>();
        for (ConfigInfo.BlueToothDeviceInfo info : ConfigInfo.m_LeSelDevices)
            devices.add(info.strAddress + " " + info.m_iType);
        return String.join(", ", devices);
    }

    /** Opens the pair screen for a CSC sensor at the address, which then sends the measurements. */
    private PairDeviceActivity pair(String address, long[]... measurements) {
        // A fresh pair device on each call, so nothing carries over from the previous pairing.
        ConfigInfo.m_CurPairDevcie = new ConfigInfo.BlueToothDeviceInfo();
        ConfigInfo.m_CurPairDevcie.m_Devcie = device(address);
        ConfigInfo.m_CurPairDevcie.m_iRssi = -60;
        ConfigInfo.m_CurPairDevcie.strUUID = CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID.toString();
        // The bind answer is prepared before create; start runs once create has sent the start
        // intent, and only then does the activity go on to resume.
        ServiceController<CSCService> service = serviceFor(CSCService.class);
        ActivityController<PairDeviceActivity> controller = Robolectric.buildActivity(PairDeviceActivity.class).create();
        start(service, CSCService.class);
        controller.start().postCreate(null).resume().visible();
        Sensor sensor = sensor(address);
        for (long[] measurement : measurements)
            sensor.send(measurement);
        return controller.get();
    }

    /** The sensor's service, built before the activity binds, answers the bind with its binder. */
    private <S extends CSCService> ServiceController<S> serviceFor(Class<S> serviceClass) {
        // The service is created first so the binder from its onBind can be registered; a
        // bindService for this class then answers with it.
        ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(null));
        return controller;
    }

    /** Runs the start command that the activity last sent to the service class. */
    private void start(ServiceController<?> service, Class<?> serviceClass) {
        Intent started = null;
        // The last matching intent wins, so a later start replaces an earlier one.
        for (Intent intent : shadowOf(app).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(serviceClass.getName()))
                started = intent;
        service.withIntent(started).startCommand(0, 1);
    }

    /** The sensor answers the service's connection. */
    private static Sensor sensor(String address) {
        BluetoothGattCharacteristic csc = characteristic(CSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The returned sensor keeps this GATT and characteristic, so every send reaches the
        // connection brought up here.
        BluetoothGatt gatt = bringUp(device(address), service(CSCManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, csc));
        return fields -> {
            // 11 bytes hold the largest value: flags 1 + wheel 4 + 2 + crank 2 + 2, little endian
            // as the measurement requires.
            ByteBuffer value = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) fields[0]);
            int i = 1;
            if ((fields[0] & 1) != 0)
                value.putInt((int) fields[i++]).putShort((short) fields[i++]);
            if ((fields[0] & 2) != 0)
                value.putShort((short) fields[i++]).putShort((short) fields[i]);
            // Only the written bytes are sent: flags 0x01 make 7 bytes, 0x02 make 5 and 0x03 all
            // 11.
            notifyValue(gatt, csc, Arrays.copyOf(value.array(), value.position()));
        };
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits (real time) until the workout timer has stored the given number of samples. */
    private static void awaitSamples(long count) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, idling each round so the timer's main-looper work runs,
        // then asserts the exact count, which also catches an extra sample.
        long deadline = System.currentTimeMillis() + 5000;
        while (samples() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(count, samples());
    }

    private static long samples() {
        // Opens bike.db read-only for each count and closes it through try-with-resources;
        // data_info gains a row for each timer sample.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ConfigInfo.DBFOLDERINTERNELPATH + "bike.db", null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "data_info");
        }
    }
}
