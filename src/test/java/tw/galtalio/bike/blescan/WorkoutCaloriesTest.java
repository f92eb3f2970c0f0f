package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Calories on the workout screen: from heart rate once a reading was seen, else from average speed. */
public class WorkoutCaloriesTest extends AppTestBase {

    /** A bike workout of about one second with a calorie tile on top, at the given speed and heart rate (0: none). */
    private DetailActivity ride(float speedMps, int heartRate) throws InterruptedException {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        if (heartRate > 0)
            detail.onHRValueReceived(null, heartRate);
        Intent wheel = new Intent("no.nordicsemi.android.nrftoolbox.csc.BROADCAST_WHEEL_DATA");
        wheel.putExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_SPEED", speedMps);
        wheel.putExtra("no.nordicsemi.android.nrftoolbox.csc.EXTRA_DISTANCE", 0f);
        LocalBroadcastManager.getInstance(app).sendBroadcast(wheel);
        idle();

        // The workout timer runs on real time: wait for its first one-second tick.
        detail.onPlay(null);
        long deadline = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(100);
            idle();
        } while (detail.m_DurationTime == 0 && System.currentTimeMillis() < deadline);
        detail.onPauseWorkout();

        // The tile shows the calories of the seconds ridden so far.
        String tile = ((TextView) detail.findViewById(R.id.textViewSpeed)).getText().toString();
        long seconds = detail.m_DurationTime / 1000;
        assertEquals(String.format(Locale.US, "%.2f", detail.ProcessCaloreis(seconds)), tile);
        assertTrue(Double.parseDouble(tile) > 0);
        return detail;
    }

    @Test
    public void caloriesComeFromHeartRateOnceSeenElseFromAverageSpeed() throws Exception {
        // Profile as ProfileActivity stores it: a 30-year-old man of 70 kg.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ConfigInfo.WriteConfigString("Birthday", (year - 30) + "-6-1", app);
        ConfigInfo.WriteConfigString("UserWeight", "70", app);
        ConfigInfo.WriteConfigString("UserGender", "Male", app);
        ConfigInfo.m_DisplayTopType = ConfigInfo.DISPLAY_TYPE.CALORIE;

        // No heart rate: 25.2 km/h (7 m/s) is cycling at 14-15.9 mph, 10 MET, 700 kcal an hour for 70 kg.
        DetailActivity bySpeed = ride(7f, 0);
        assertEquals(700.0 / 60, bySpeed.ProcessCaloreis(60), 0.05);

        // Heart rate 150 seen at the same speed: Keytel's formula for men, about 14.2 kcal a minute.
        DetailActivity byHeartRate = ride(7f, 150);
        double perMinute = byHeartRate.ProcessCaloreis(60);
        assertTrue(perMinute >= 10 && perMinute <= 15);
        assertEquals(14.22, perMinute, 0.05);

        // The same reading for a woman of that age and weight: the female formula, about 9.6 kcal a minute.
        ConfigInfo.WriteConfigString("UserGender", "Female", app);
        byHeartRate.ReadCaloryPersonalInfo();
        assertEquals(9.57, byHeartRate.ProcessCaloreis(60), 0.05);
    }
}
