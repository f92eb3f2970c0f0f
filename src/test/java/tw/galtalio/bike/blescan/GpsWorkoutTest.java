/*
 * Drives the workout screen under Robolectric with simulated GPS fixes and checks what it shows
 * and stores. fix replaces the last known GPS location, nextPoll advances the main looper clock so
 * the app's poll can pick that fix up, and tick waits real time for the workout timer, so each
 * test sets a fix, polls, then ticks before reading the tiles. start builds the screen and
 * captures its map through the async callback into the map field. stop confirms the end dialog and
 * looks up the stored summary by the UUID handed to the next screen. Settings are shared through
 * static ConfigInfo and DetailActivity fields.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GpsWorkoutTest extends AppTestBase {
    /**
     * Set by the getMapAsync callback in start; tests read its polylines only after start returns.
     */
    private GoogleMap map;

    private void fix(double latitude, double longitude, double altitude, float speedMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speedMs);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the last known location changes, and the app sees it at its next poll, so a fix
        // must be set before the nextPoll that should record it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The workout screen, started and idle, with its map at hand. */
    private DetailActivity start() {
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map = m);
        // The second idle lets the map deliver its async callback, so map is set before start
        // returns.
        idle();
        return activity;
    }

    /** The app's next five-second location poll. */
    private static void nextPoll() {
        // idleFor moves the paused main looper clock forward five seconds and runs every task that
        // falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Waits for a tick of the workout timer (real time). */
    private static void tick() throws InterruptedException {
        Thread.sleep(1100);
        // The sleep covers the timer's real-time tick; idling afterwards runs any main-looper work
        // queued meanwhile, before the text views are read.
        idle();
    }

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Stops the workout to history and returns its stored summary row. */
    private static Cursor stop(DetailActivity activity) {
        activity.findViewById(R.id.buttonBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmed stop opens the next screen with an intent whose UUID extra names the saved
        // workout; the caller must close the returned cursor.
        Intent history = shadowOf(activity).getNextStartedActivity();
        Cursor row = ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(history.getStringExtra("UUID"));
        assertTrue(row.moveToFirst());
        return row;
    }

    @Test
    public void gpsRunMeasuresDistanceSpeedAndPaceFromFixesAndSavesTheTrack() throws Exception {
        ConfigInfo.SPORT_TYPE = ConfigInfo.SPORT_RUN;
        ConfigInfo.SPEED_SOURCE_SENSOR = ConfigInfo.SPEED_SOURCE_GPS;
        ConfigInfo.m_DisplayRunRightBottomType = ConfigInfo.DISPLAY_TYPE.PACE;
        fix(25.0, 121.5, 10, 2.5f);
        DetailActivity activity = start();
        activity.findViewById(R.id.buttonPlay).performClick();
        // Ten minutes into the run (pace counts whole minutes).
        DetailActivity.m_startTime -= 600_000;
        DetailActivity.m_startOrgTime -= 600_000;

        nextPoll();                          // first fix of the track
        fix(25.0225, 121.5, 30, 2.5f);       // about 2.49 km north
        nextPoll();
        tick();

        float[] metres = new float[1];
        // Reference distance from the platform: 0.0225 degrees of latitude is about 2492 m.
        Location.distanceBetween(25.0, 121.5, 25.0225, 121.5, metres);
        assertEquals(2492, metres[0], 5);
        assertEquals("9.00", text(activity, R.id.textViewSpeed));        // 2.5 m/s
        assertEquals("2", text(activity, R.id.textViewDistance));        // whole km
        // 10 min over 2.492 km is 4.0128 min/km; the extra 0.0128 min is under a second, so the
        // tile shows 04:00.
        assertEquals("04:00", text(activity, R.id.textViewCadence));     // 10 min / 2.49 km
        List<LatLng> drawn = map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
        assertEquals(2, drawn.size());
        assertEquals(25.0225, drawn.get(1).latitude, 1e-9);

        Cursor row = stop(activity);
        // Stored distance is in km: 2.492 within 0.006.
        assertEquals(metres[0] / 1000, row.getDouble(1), 0.006);
        assertEquals("25.0;25.0225", row.getString(14));
        assertEquals("121.5;121.5", row.getString(15));
        assertEquals(10.0, row.getDouble(17), 1e-9);                      // MinEle
        assertEquals(30.0, row.getDouble(18), 1e-9);                      // MaxEle
        // 10 / 2.492 = 4.0128, stored rounded to two decimals.
        assertEquals(4.01, row.getDouble(21), 1e-9);                      // AvgPace
        row.close();
    }

    @Test
    public void fixesBeforePlayAreNotKeptAndWithTheSensorSourceAddNoDistance() throws Exception {
        // The speed source is not set to GPS here and play is not yet pressed, so this fix is
        // polled before the workout runs.
        fix(25.0, 121.5, 10, 5f);
        DetailActivity activity = start();
        nextPoll();
        assertEquals(0, map.getPolylines().size());

        activity.findViewById(R.id.buttonPlay).performClick();
        nextPoll();
        fix(25.01, 121.5, 12, 5f);
        nextPoll();
        tick();
        // The poll after play adds the second point, so the track holds both fixes even though
        // this speed source adds no distance.
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals("0.00", text(activity, R.id.textViewSpeed));
        assertEquals("0", text(activity, R.id.textViewDistance));

        Cursor row = stop(activity);
        assertEquals(0.0, row.getDouble(1), 1e-9);
        assertEquals("25.0;25.01", row.getString(14));
        row.close();
    }

    /** Each climb between two ticks adds to the stored gain, each descent to the stored loss. */
    @Test
    public void climbsAndDescentsAddUpToTheStoredGainAndLoss() throws Exception {
        fix(25.0, 121.5, 10, 0f);
        DetailActivity activity = start();
        activity.findViewById(R.id.buttonPlay).performClick();
        // Each altitude is set, polled and then ticked, so every change falls between two ticks;
        // the first value equals the starting 10 m and adds nothing.
        for (double altitude : new double[]{10, 30, 25, 31, 26}) {
            fix(25.0, 121.5, altitude, 0f);
            nextPoll();
            tick();
        }

        Cursor row = stop(activity);
        assertEquals(26.0, row.getDouble(19), 1e-9);                      // EleGain: 20 + 6
        assertEquals(10.0, row.getDouble(20), 1e-9);                      // EleLoss: 5 + 5
        row.close();
    }
}
