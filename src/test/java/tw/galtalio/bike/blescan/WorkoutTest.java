package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.galtalio.bike.blescan.history.HisWorkoutActivity;
import tw.galtalio.bike.blescan.history.HistoryActivity;
import tw.galtalio.bike.blescan.setting.CustomerDisplayActivity;

/** The workout screen: recording a workout without sensors, and choosing what a tile shows. */
public class WorkoutTest extends AppTestBase {

    /** Home screen, workout type dialog, the chosen button; returns the started workout screen. */
    private ActivityController<DetailActivity> startWorkout(int buttonId) {
        MainBikeActivity home = Robolectric.buildActivity(MainBikeActivity.class).setup().get();
        home.onWorkout(null);
        Dialog typeDialog = ShadowDialog.getLatestDialog();
        typeDialog.findViewById(buttonId).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, detail).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Plays until the one-second workout timer (real time) has posted its first tick, pauses with
     * a long press, then lets that tick run: exactly one tick per call.
     */
    private static void playOneTick(Activity workout) throws InterruptedException {
        workout.findViewById(R.id.buttonPlay).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        workout.findViewById(R.id.buttonPause).performLongClick();
        idle();
    }

    /** What a speed and cadence sensor's service broadcasts (speed in m/s, distance in m). */
    private void sensor(float speed, float distance, int cadence) {
        android.support.v4.content.LocalBroadcastManager lbm =
                android.support.v4.content.LocalBroadcastManager.getInstance(app);
        lbm.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA")
                .putExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED", speed)
                .putExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_DISTANCE", distance));
        lbm.sendBroadcast(new Intent("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_CRANK_DATA")
                .putExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_CADENCE", cadence));
        idle();
    }

    /**
     * Cycling: play, pause (long press), play, pause, stop and confirm. One sample row per tick and
     * the summary row are stored; the duration leaves the pause out; the averages are means over
     * the ticks (18 kph then 0 kph: 9 kph); history opens the workout's detail with its figures.
     */
    @Test
    public void rideIsRecordedSavedAndShownInHistory() throws Exception {
        ActivityController<DetailActivity> controller = startWorkout(R.id.buttonCycle);
        DetailActivity workout = controller.get();
        assertEquals(ConfigInfo.SPORT_BIKE, ConfigInfo.SPORT_TYPE);

        sensor(5f, 1000f, 90);                       // 18 kph, 1 km, 90 rpm
        playOneTick(workout);
        assertEquals("18.00", text(workout, R.id.textViewSpeed));

        sensor(0f, 1000f, 0);                        // standing still from here on
        Thread.sleep(1000);                          // a second of pause, left out of the duration
        playOneTick(workout);
        String shownDuration = text(workout, R.id.textViewDuration);

        workout.findViewById(R.id.buttonBack).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(workout.isFinishing());

        Intent history = shadowOf(workout).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        String uuid = history.getStringExtra("UUID");
        assertEquals("1", history.getStringExtra("JUMP"));

        Cursor main = ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(uuid);
        assertTrue(main.moveToNext());
        assertEquals(1.0, main.getDouble(1), 1e-9);                  // distance km
        long duration = main.getLong(2);
        assertTrue("duration " + duration, duration >= 2000);      // two ticks of active time
        assertTrue("paused " + main.getLong(13), main.getLong(13) >= 1000);
        assertEquals(9.0, main.getDouble(5), 1e-9);                  // avg speed: (18 + 0) / 2 ticks
        assertEquals(18.0, main.getDouble(6), 1e-9);                 // max speed
        assertEquals(45, main.getInt(7));                            // avg cadence
        assertEquals(90, main.getInt(8));                            // max cadence
        assertEquals(ConfigInfo.SPORT_BIKE, main.getInt(12));
        main.close();
        Cursor samples = ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(uuid);
        assertEquals(2, samples.getCount());
        samples.moveToFirst();
        assertEquals(18.0, samples.getDouble(1), 1e-9);
        samples.moveToNext();
        assertEquals(0.0, samples.getDouble(1), 1e-9);
        samples.close();

        HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        assertEquals("1", text(list, R.id.tvTotalWorkout));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(HisWorkoutActivity.class.getName(), detail.getComponent().getClassName());
        HisWorkoutActivity shown = Robolectric.buildActivity(HisWorkoutActivity.class, detail).setup().get();
        assertEquals("1.00km," + shownDuration, text(shown, R.id.textViewDisDur));
        assertEquals("9.00kph", text(shown, R.id.textViewAvgSpeed));
        assertEquals("45 rpm", text(shown, R.id.textViewAvgCadance));
        controller.destroy();
    }

    /** A screen closed mid-workout stops its timer and its location poll: nothing is stored after it. */
    @Test
    public void closedScreenStopsRecording() throws Exception {
        ActivityController<DetailActivity> controller = startWorkout(R.id.buttonCycle);
        DetailActivity workout = controller.get();
        workout.findViewById(R.id.buttonPlay).performClick();
        controller.pause().stop().destroy();
        Thread.sleep(1100);                          // past the timer's first tick
        idle();
        Cursor samples = ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(workout.m_strUUID);
        assertEquals(0, samples.getCount());
        samples.close();
        assertFalse(workout.locationHandler.hasMessages(0));
    }

    /**
     * Running: tapping the top tile lists the run types (no cadence rows); the picked row comes
     * back as its type's ordinal and relabels the tile, for runs only. The map's right tile
     * keeps its choice on the next workout screen.
     */
    @Test
    public void tileChoiceRelabelsTheTile() {
        ActivityController<DetailActivity> controller = startWorkout(R.id.buttonRunning);
        DetailActivity workout = controller.get();
        assertEquals("Speed", text(workout, R.id.textViewType));

        workout.onSpeedSetting(null);
        Intent choose = shadowOf(workout).getNextStartedActivityForResult().intent;
        assertEquals(CustomerDisplayActivity.class.getName(), choose.getComponent().getClassName());
        CustomerDisplayActivity chooser = Robolectric.buildActivity(CustomerDisplayActivity.class, choose)
                .setup().visible().get();
        ListView list = chooser.findViewById(R.id.listviewCusDisplay);
        assertEquals(12, list.getAdapter().getCount());               // 15 types less 3 cadence types
        RadioButton heartRate = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton row = list.getChildAt(i).findViewById(R.id.radioButton);
            if (row.getText().toString().equals("Heart Rate"))
                heartRate = row;
        }
        assertNotNull(heartRate);
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.radioButton)).isChecked());
        heartRate.performClick();
        assertTrue(chooser.isFinishing());
        int result = shadowOf(chooser).getResultCode();
        assertEquals(ConfigInfo.DISPLAY_TYPE.HEART_RATE.ordinal(), result);

        shadowOf(workout).receiveResult(choose, result, shadowOf(chooser).getResultIntent());
        assertEquals("Heart Rate", text(workout, R.id.textViewType));
        assertEquals("bpm", text(workout, R.id.textViewUnitType));
        assertEquals(ConfigInfo.DISPLAY_TYPE.HEART_RATE, ConfigInfo.m_DisplayRunTopType);
        assertEquals(ConfigInfo.DISPLAY_TYPE.SPEED, ConfigInfo.m_DisplayTopType);

        // The map's right tile switched to distance stays distance on the next workout screen.
        workout.onMapDuration(null);
        controller.destroy();
        controller = startWorkout(R.id.buttonCycle);
        workout = controller.get();
        assertEquals("Distance", text(workout, R.id.textViewMapDurType));
        assertEquals("km", text(workout, R.id.textViewDurationUnit));
        workout.SetMapTextDuration();
        assertEquals("0.00", text(workout, R.id.textViewMapDuration));
        controller.destroy();
    }
}
