/*
 * Drives a simulated TBD bike computer through the workout screen and the pair screen. Status
 * packets notified on fff3 start, pause, stop or close a workout and feed its tiles, and a history
 * sync pages through the device's records. Each test saves or pairs the device and brings the
 * simulated GATT up with tbdUp. It then pushes packets with notifyValue and checks the screen, the
 * requests log, and the rows read back by saved.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.galtalio.bike.blescan.history.HistoryActivity;

/** The TBD bike computer drives workouts and hands over its history. */
public class TBDDeviceTest extends TBDTestBase {
    @Test
    public void workoutIsStartedPausedStoppedAndFedByTheBikeComputer() throws Exception {
        ConfigInfo.m_IsMETRI = false;   // the device sends km/h: the tiles show mph, the row keeps km/h
        // The saved wheel size of 2100 mm is what turns wheel revolutions into distance below.
        saveTbd(2100);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        BluetoothGatt gatt = tbdUp();
        // Once the device is up, the app must have written the enable-notification value to fff3's
        // client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notifyChr.getDescriptor(CLIENT_CONFIG).getValue());

        // Status 1 starts the workout, which puts the pause button on screen.
        notifyValue(gatt, notifyChr, status(1, 0, 0, 0, 0, 0, 0));
        long start = System.currentTimeMillis();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPause).getVisibility());
        notifyValue(gatt, notifyChr, status(1, 25, 3, 1000, 90, 140, 0));
        // The workout timer ticks on real time once a second; sleeping until 1.5 s after the start
        // lets its first tick fall due before idle runs it.
        Thread.sleep(Math.max(0, start + 1500 - System.currentTimeMillis()));
        idle();
        assertEquals("15.72", text(activity, R.id.textViewSpeed));      // 25.3 km/h
        assertEquals("1", text(activity, R.id.textViewDistance));       // 1000 x 2100 mm = 2.1 km = 1.3 mi
        assertEquals("140", text(activity, R.id.textViewHRM));
        assertEquals("90", text(activity, R.id.textViewCadence));

        // Status 2 pauses the workout, and the play button comes back.
        notifyValue(gatt, notifyChr, status(2, 0, 0, 1000, 0, 0, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonPlay).getVisibility());
        // Status 0 after a start stops the workout and stores its row.
        notifyValue(gatt, notifyChr, status(0, 0, 0, 1000, 0, 0, 0));

        // The row keeps metric units whatever the display setting: 1000 revolutions of 2100 mm
        // give 2.1 km, and the single reading of 25.3 km/h is both the average and the max speed.
        assertEquals(Arrays.asList(Arrays.asList("2.1", "25.3", "25.3", "90", "140")),
                saved("distance", "avg_speed", "max_speed", "max_cadence", "max_heart_rate"));
        // Stopping closes the GATT, finishes the screen and opens the history screen.
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(activity.isFinishing());
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusZeroBeforeStartIsIgnoredAndStatusThreeClosesTheScreen() {
        saveTbd(2100);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        BluetoothGatt gatt = tbdUp();

        // With no workout started, status 0 changes nothing.
        notifyValue(gatt, notifyChr, status(0, 0, 0, 0, 0, 0, 0));
        assertFalse(activity.isFinishing());
        notifyValue(gatt, notifyChr, status(1, 0, 0, 0, 0, 0, 0));
        // Status 3 during a workout closes the screen and the GATT.
        notifyValue(gatt, notifyChr, status(3, 0, 0, 0, 0, 0, 0));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(shadowOf(activity).getNextStartedActivity());   // status 0 would go on to the history
    }

    @Test
    public void historySyncStoresEachNewRecordOnce() {
        // History pages are indexed [record][page]; the simulated device answers a 0x83 request
        // for record i, page j by putting history[i][j] on fff1.
        history[1][1] = bytes(0x83, 1, 1, 0, 1, 30, 15, 0, 2, 5, 4, 3, 0, 4, 5, 6, 7);
        history[1][2] = bytes(0x83, 1, 2, 0, 45, 10, 32, 5, 21, 4, 95, 80, 180, 140, 0x07, 0xE8, 5, 17, 7, 5);
        // record 2 is the ride stored below
        history[2][1] = bytes(0x83, 2, 1, 0, 0, 40, 0, 0, 1, 2, 0, 0, 0, 2, 5, 0, 0);
        history[2][2] = bytes(0x83, 2, 2, 0, 0, 0, 30, 0, 20, 0, 95, 80, 150, 120, 0x07, 0xE8, 5, 18, 8, 0);
        history[3][1] = bytes(0x83, 3, 1, 0, 0, 20, 0, 0, 0, 8, 1, 0, 0, 1, 2, 0, 0);
        history[3][2] = bytes(0x83, 3, 2, 0, 5, 0, 28, 0, 18, 6, 88, 70, 165, 130, 0x07, 0xE8, 5, 19, 18, 30);
        insertWorkout("2024-05-18 08:00:00", ConfigInfo.SPORT_BIKE, 12.0, 2400000, "0", "0");
        PairDeviceActivity activity = pairScreen();
        BluetoothGatt gatt = tbdUp();
        // The last status field says the device holds 3 records, so the sync asks for records 1 to
        // 3.
        notifyValue(gatt, notifyChr, status(0, 0, 0, 0, 0, 0, 3));

        activity.onSyncField(null);
        // The progress dialog stays up until idle lets the queued answers run.
        assertTrue(activity.m_progress.isShowing());
        idle();

        // Each request is a history command followed by a read of fff1, record by record and page
        // by page; a "busy" entry would mean the app sent a request before the previous answer
        // arrived.
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 3; i++)
            for (int j = 1; j <= 2; j++) {
                expected.add(Arrays.toString(TBDControl.PackHistoryComand(i, j)));
                expected.add("read");
            }
        assertEquals(expected, requests);
        // Rows come newest first: records 3 and 1 are added on either side of the existing row,
        // and record 2 is not stored a second time.
        assertEquals(Arrays.asList(Arrays.asList("2024-05-19 18:30:00", "8.1"), Arrays.asList("2024-05-18 08:00:00", "12"),
                Arrays.asList("2024-05-17 07:05:00", "25.43")), saved("cur_date", "distance"));
        // get(2) picks the oldest row, the one built from record 1's two pages.
        assertEquals(Arrays.asList("5415000", "21.4", "32.5", "80", "95", "140", "180", "456.7", "00:45:10", "1"),
                saved("duration", "avg_speed", "max_speed", "avg_cadence", "max_cadence", "avg_heart_rate",
                        "max_heart_rate", "calories", "InZoomTime", "datatype").get(2));
        // The dialog is dismissed once the last record has been read.
        assertFalse(activity.m_progress.isShowing());
    }
}
