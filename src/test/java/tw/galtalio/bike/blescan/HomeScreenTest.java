/*
 * Covers the app's start and what the home screen keeps across a restart. The first test inserts
 * two workouts, lets the splash start the home screen, and checks the totals in metric and then
 * imperial units. The other two save sensors or change display tiles, tear the screens down, wipe
 * the static state with loseStaticState, and start the home screen again, which must reload the
 * devices and tiles from storage. DetailActivity is then built to check the tile labels it shows.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.galtalio.bike.blescan.setting.CustomerDisplayActivity;

/** Start of the app: splash, home screen totals, and what the home screen keeps across a restart. */
public class HomeScreenTest extends AppTestBase {

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app's process ends: its static state is lost, only the stored settings remain. */
    private static void loseStaticState() {
        // Each static is set to something other than what the tests store, so a passing check
        // shows the value came back from storage.
        ConfigInfo.m_LeSelDevices.clear();
        ConfigInfo.m_DisplayTopType = ConfigInfo.DISPLAY_TYPE.SPEED;
        ConfigInfo.m_DisplayRightBottomType = ConfigInfo.DISPLAY_TYPE.CADENCE;
        ConfigInfo.m_DisplayRunLeftTopType = ConfigInfo.DISPLAY_TYPE.DURATION;
    }

    @Test
    public void splashLeadsToHomeScreenWithTotalsOfStoredWorkouts() {
        insertWorkout("2024-05-01 08:00:00", ConfigInfo.SPORT_BIKE, 12.34, 3600000L, "", "");
        // Totals: 12.34 + 5.5 = 17.84 km, and 3600 s + 125 s = 3725 s, which is 01:02:05.
        insertWorkout("2024-05-02 08:00:00", ConfigInfo.SPORT_RUN, 5.5, 125000L, "", "");

        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        // The splash's delayed start of the home screen falls within one second of main looper
        // time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainBikeActivity.class.getName(), started.getComponent().getClassName());
        // The splash finishes itself once it has handed over to the home screen.
        assertTrue(splash.get().isFinishing());

        MainBikeActivity home = Robolectric.buildActivity(MainBikeActivity.class, started).setup().get();
        assertEquals("2", text(home, R.id.tvTotalWorkout));
        assertEquals("17.84", text(home, R.id.textViewDistance));
        assertEquals("km", text(home, R.id.textViewDistanceUnit));
        assertEquals("01:02:05", text(home, R.id.textViewDuration));

        // Imperial units (stored by the profile screen) are read when the home screen starts.
        ConfigInfo.WriteConfigBool("UnitType", false, app);
        // A new home screen reads the stored unit flag at start: 17.84 km / 1.609344 = 11.09 mi,
        // while the duration stays the same.
        home = Robolectric.buildActivity(MainBikeActivity.class).setup().get();
        assertEquals("11.09", text(home, R.id.textViewDistance));
        assertEquals("mi", text(home, R.id.textViewDistanceUnit));
        assertEquals("01:02:05", text(home, R.id.textViewDuration));
    }

    @Test
    public void savedSensorsWithWheelPagesAndFieldsSurviveRestart() {
        ActivityController<MainBikeActivity> home = Robolectric.buildActivity(MainBikeActivity.class).setup();
        ConfigInfo.BlueToothDeviceInfo csc = new ConfigInfo.BlueToothDeviceInfo();
        csc.m_iType = ConfigInfo.DEVICE_CSC;
        // These values differ from those an unset device carries (compare the HR device below), so
        // each one that returns shows it was stored.
        csc.m_iWheelSize = 2105;
        csc.strAddress = "00:11:22:33:44:55";
        csc.strName = "Speed Cadence";
        csc.iTotalPage = 3;
        csc.iScreenOut = 1;
        csc.iAutoScrollOut = 2;
        csc.field_info1.iTop = 1;
        csc.field_info3.iMiddle = 4;
        csc.field_info6.iBottom = 7;
        ConfigInfo.BlueToothDeviceInfo hr = new ConfigInfo.BlueToothDeviceInfo();
        hr.m_iType = ConfigInfo.HR_RATE;
        hr.strAddress = "AA:BB:CC:DD:EE:FF";
        ConfigInfo.m_LeSelDevices.add(csc);
        ConfigInfo.m_LeSelDevices.add(hr);

        // The home screen goes down with both devices in the list; after loseStaticState only what
        // was stored can bring them back.
        home.pause().stop().destroy();
        loseStaticState();
        home = Robolectric.buildActivity(MainBikeActivity.class).setup();
        // Recreated in the same process (e.g. turned), the screen reads the same two devices again.
        home.recreate();

        // Exactly two: the restart and the recreate together must not duplicate the list.
        assertEquals(2, ConfigInfo.m_LeSelDevices.size());
        ConfigInfo.BlueToothDeviceInfo c = ConfigInfo.m_LeSelDevices.get(0);
        assertEquals(ConfigInfo.DEVICE_CSC, c.m_iType);
        assertEquals(2105, c.m_iWheelSize);
        assertEquals("00:11:22:33:44:55", c.strAddress);
        assertEquals("Speed Cadence", c.strName);
        assertEquals(3, c.iTotalPage);
        assertEquals(1, c.iScreenOut);
        assertEquals(2, c.iAutoScrollOut);
        assertEquals(1, c.field_info1.iTop);
        // Not set by the test; the restored CSC device carries 11 here.
        assertEquals(11, c.field_info1.iMiddle);
        assertEquals(4, c.field_info3.iMiddle);
        assertEquals(7, c.field_info6.iBottom);
        ConfigInfo.BlueToothDeviceInfo h = ConfigInfo.m_LeSelDevices.get(1);
        assertEquals(ConfigInfo.HR_RATE, h.m_iType);
        assertEquals("AA:BB:CC:DD:EE:FF", h.strAddress);
        // Fields never set on the HR device come back as an empty name and a 2040 mm wheel.
        assertEquals("", h.strName);
        assertEquals(2040, h.m_iWheelSize);
    }

    @Test
    public void changedWorkoutTileIsKeptAcrossRestartAndLabelledByItsType() {
        ActivityController<MainBikeActivity> home = Robolectric.buildActivity(MainBikeActivity.class).setup();
        ActivityController<DetailActivity> workout = Robolectric.buildActivity(DetailActivity.class).setup();
        DetailActivity detail = workout.get();

        // The right-bottom tile (cadence) is set to calories on the display chooser.
        detail.onCadenceSetting(null);
        // The cadence tile opens the display chooser and tells it which type the tile shows.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(CustomerDisplayActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(ConfigInfo.DISPLAY_TYPE.CADENCE, chooser.getSerializableExtra("Type"));
        // The chooser returns its pick as the result code, here the ordinal of CALORIE.
        shadowOf(detail).receiveResult(chooser, ConfigInfo.DISPLAY_TYPE.CALORIE.ordinal(), null);
        assertEquals("Calorie", text(detail, R.id.textViewCadenceType));
        assertEquals("kcal", text(detail, R.id.textViewCDUnit));
        // Closing the chooser without a pick (RESULT_OK) changes nothing.
        detail.onSpeedSetting(null);
        // RESULT_OK is -1, which is no DISPLAY_TYPE ordinal, so the speed tile keeps its type.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        assertEquals("Speed", text(detail, R.id.textViewType));
        workout.pause().stop().destroy();

        // Set on the statics after the workout screen is gone; the checks after the restart show
        // they reached storage.
        ConfigInfo.m_DisplayTopType = ConfigInfo.DISPLAY_TYPE.PACE;
        ConfigInfo.m_DisplayRunLeftTopType = ConfigInfo.DISPLAY_TYPE.AVG_HEART_RATE;
        home.pause().stop().destroy();
        loseStaticState();
        // The new home screen's start reloads the stored tile types into the statics that
        // DetailActivity reads.
        Robolectric.buildActivity(MainBikeActivity.class).setup();

        detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertEquals("Calorie", text(detail, R.id.textViewCadenceType));
        assertEquals("Pace", text(detail, R.id.textViewType));
        assertEquals("min/km", text(detail, R.id.textViewUnitType));

        // The run sport uses the run tile set, whose left-top tile was set to average heart rate
        // above.
        ConfigInfo.SPORT_TYPE = ConfigInfo.SPORT_RUN;
        detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertEquals("Avg Heart Rate", text(detail, R.id.textViewDurationType));
        assertEquals("bpm", text(detail, R.id.textViewDuraUnit));
    }
}
