/*
 * Robolectric tests that seed workouts through insertWorkout and insertSample, then drive
 * HistoryActivity, HisWorkoutActivity and PhotoShareActivity and check the shown texts, the rows
 * left in ConfigInfo.m_dataDBProcess, and the intents each screen starts. Every test creates its
 * own rows and then builds the activity, so each screen reads data that is already stored. The
 * helpers at the end read a row by asking the adapter for a fresh view, find a pager page by the
 * tag FragmentPagerAdapter gives it, and count cursor rows, closing the cursor each time. The
 * detail test sets the static ConfigInfo.m_IsMETRI to false before it opens its second workout.
 */
package tw.galtalio.bike.blescan.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tw.galtalio.bike.blescan.AppTestBase;
import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;

/**
 * History list, a stored workout's detail, and sharing a workout photo. Native graphics draw the
 * shared photo for real; they run where the default native SQLite of these tests runs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends AppTestBase {

    /**
     * Casts the view found under root to TextView, so the id must name a TextView, and returns its
     * text as a plain String.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private HisWorkoutActivity openDetail(String uuid) {
        // The detail screen is chosen by the "UUID" extra, which carries the string insertWorkout
        // returned; setup() runs create, start and resume, so the views are filled when the
        // activity is returned.
        Intent intent = new Intent(app, HisWorkoutActivity.class).putExtra("UUID", uuid);
        return Robolectric.buildActivity(HisWorkoutActivity.class, intent).setup().get();
    }

    /**
     * Totals over all workouts, one pager page per month (oldest to newest, the newest shown), the
     * list newest first; long press and OK deletes the workout's summary row and its samples, and
     * no other workout's.
     */
    @Test
    public void historyListsByMonthAndDeletes() {
        // The arguments are the start time, sport, distance in km, duration in ms, and the
        // latitude and longitude strings, which are empty here; the durations are 1 h, 30 min and
        // 1.5 h.
        String march1 = insertWorkout("2024-03-05 08:00:00", ConfigInfo.SPORT_BIKE, 10, 3600000, "", "");
        String march2 = insertWorkout("2024-03-20 18:30:00", ConfigInfo.SPORT_RUN, 5, 1800000, "", "");
        String april = insertWorkout("2024-04-02 07:15:00", ConfigInfo.SPORT_BIKE, 20, 5400000, "", "");
        // Only march2 and april get samples, so the checks after the delete show that march2's
        // samples are gone and april's remain.
        insertSample(march2, ConfigInfo.SPORT_RUN, 10, 0, 120, 0.1, 0, 0, 0);
        insertSample(march2, ConfigInfo.SPORT_RUN, 11, 0, 125, 0.2, 0, 0, 0);
        insertSample(april, ConfigInfo.SPORT_BIKE, 25, 90, 130, 0.2, 0, 0, 0);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View root = history.getWindow().getDecorView();
        // Totals add up every workout: 10 + 5 + 20 = 35 km gives "35.00", and 1 h + 0.5 h + 1.5 h
        // gives "03:00:00".
        assertEquals("3", text(root, R.id.tvTotalWorkout));
        assertEquals("35.00", text(root, R.id.textViewDistance));
        assertEquals("km", text(root, R.id.textViewDistanceUnit));
        assertEquals("03:00:00", text(root, R.id.textViewDuration));

        ViewPager pager = history.findViewById(R.id.containerHis);
        // March and April give two pages, and item 1 is the newer month.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2024-03", monthPage(history, pager, 0));
        assertEquals("2024-04", monthPage(history, pager, 1));

        ListView list = history.findViewById(R.id.listviewHistory);
        // The list holds one row per workout, newest first, across both months.
        assertEquals(3, list.getAdapter().getCount());
        String[] dates = new String[3];
        for (int i = 0; i < 3; i++)
            dates[i] = text(row(list, i), R.id.textViewDate);
        assertArrayEquals(new String[]{"2024-04-02 07:15:00", "2024-03-20 18:30:00", "2024-03-05 08:00:00"}, dates);
        // Row 1 is march2: 5 km and 1800000 ms give "5.00km,00:30:00".
        assertEquals("5.00km,00:30:00", text(row(list, 1), R.id.textViewDistDura));
        // idOf reads the numeric id from the summary row, and IsMainInfoExist takes that id as a
        // string.
        String march2Id = Integer.toString(idOf(march2));
        assertTrue(ConfigInfo.m_dataDBProcess.IsMainInfoExist(march2Id));
        assertEquals(1, count(ConfigInfo.m_dataDBProcess.QueryMainDataFromID(march2Id)));

        // A long press on position 1 targets march2 and opens a confirmation dialog; OK is its
        // positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list and the database are read only after idle() returns, so any work queued by the
        // click has already run.
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // With march2 removed, march1 moves up to position 1.
        assertEquals("2024-03-05 08:00:00", text(row(list, 1), R.id.textViewDate));
        assertEquals(0, count(ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(march2)));
        assertEquals(0, count(ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(march2)));
        // march1 has no samples, so its summary row alone shows that it was kept; april's single
        // sample shows that samples of other workouts stay.
        assertEquals(1, count(ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(march1)));
        assertEquals(1, count(ConfigInfo.m_dataDBProcess.QueryDetailDataFromUUID(april)));
        assertFalse(ConfigInfo.m_dataDBProcess.IsMainInfoExist(march2Id));
    }

    /** The pager follows the list to the month of its middle visible row, scrolled down or up. */
    @Test
    public void scrolledListTurnsThePagerToTheMonthInView() {
        // 3 months × 8 days give 24 workouts; newest first, June fills rows 0-7, May 8-15 and
        // April 16-23, while the pages run April 0, May 1, June 2.
        for (int month = 4; month <= 6; month++)
            for (int day = 1; day <= 8; day++)
                insertWorkout(String.format("2024-%02d-%02d 08:00:00", month, day), ConfigInfo.SPORT_BIKE, 10, 3600000, "", "");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ViewPager pager = history.findViewById(R.id.containerHis);
        ListView list = history.findViewById(R.id.listviewHistory);
        // The list's scroll listener has no getter, so it is read from ListView's
        // mOnScrollListener field; after each setSelection the test calls it itself with
        // SCROLL_STATE_IDLE.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        assertEquals(2, pager.getCurrentItem());                            // June: rows 0-7

        list.setSelection(20);                                             // down into April: rows 16-23
        idle();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(0, pager.getCurrentItem());
        // Lets the pager's page change finish before the list is moved again.
        idle();

        list.setSelection(9);                                              // up into May: rows 8-15
        idle();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(1, pager.getCurrentItem());
    }

    /**
     * A run's figures in metric units with its pace rows and no cadence rows; a ride's in imperial
     * units with its cadence rows and no pace rows.
     */
    @Test
    public void workoutDetailShowsFiguresInItsUnits() {
        // "5.00km,00:30:00" follows from 5 km and 1800000 ms.
        String run = insertWorkout("2024-05-01 06:00:00", ConfigInfo.SPORT_RUN, 5, 1800000, "", "");
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and shows as "01:02:05"; 10 km × 0.621371 =
        // 6.21 mi.
        String ride = insertWorkout("2024-05-02 06:00:00", ConfigInfo.SPORT_BIKE, 10, 3725000, "", "");

        View root = openDetail(run).getWindow().getDecorView();
        assertEquals("2024-05-01 06:00:00", text(root, R.id.textViewDate));
        assertEquals("5.00km,00:30:00", text(root, R.id.textViewDisDur));
        assertEquals("05:00min/km", text(root, R.id.textViewAvgPace));
        assertEquals("04:30min/km", text(root, R.id.textViewBestPace));
        assertEquals("120 bpm", text(root, R.id.textViewAvgHeartRate));
        assertEquals("150 bpm", text(root, R.id.textViewMaxHeartRate));
        assertEquals("250.00kcal", text(root, R.id.textViewCalories));
        assertEquals("00:10:00", text(root, R.id.textViewZoneTime));
        assertEquals("40.00m", text(root, R.id.textViewEleGain));
        assertEquals(View.VISIBLE, root.findViewById(R.id.relativeLayoutPace).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.RelativeLayoutCadence).getVisibility());

        // The flag is static and is read when the next detail screen is built, so only the ride is
        // shown in imperial units.
        ConfigInfo.m_IsMETRI = false;
        root = openDetail(ride).getWindow().getDecorView();
        assertEquals("6.21mi,01:02:05", text(root, R.id.textViewDisDur));
        assertEquals("12.43mph", text(root, R.id.textViewAvgSpeed));
        assertEquals("18.64mph", text(root, R.id.textViewMaxSpeed));
        assertEquals("80 rpm", text(root, R.id.textViewAvgCadance));
        assertEquals("95 rpm", text(root, R.id.textViewMaxCadance));
        assertEquals("164.04ft", text(root, R.id.textViewMaxEle));
        assertEquals(View.GONE, root.findViewById(R.id.relativeLayoutPace).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.RelativeLayoutCadence).getVisibility());
    }

    /**
     * Share a photo: pick from the gallery, crop, PhotoShareActivity draws logo, distance and
     * duration on the cropped picture and shares it as a PNG file.
     */
    @Test
    public void photoShareDrawsTheWorkoutOnThePickedPhoto() throws IOException {
        // 12.34 km and 3725000 ms are the distance and duration that PhotoShareActivity draws on
        // the picture.
        String uuid = insertWorkout("2024-06-01 06:00:00", ConfigInfo.SPORT_RUN, 12.34, 3725000, "", "");
        HisWorkoutActivity shown = openDetail(uuid);

        shown.onPhotoShareClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);    // an existing photo
        // The pick is started for a result, so the reply is fed back through receiveResult on the
        // same intent.
        Intent pick = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked image is 800×600, so the crop's 500×500 output is what the final size must
        // match.
        File picked = writeImage(new File(Environment.getExternalStorageDirectory(), "picked.png"), 800, 600);
        shadowOf(shown).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The pick's result leads to a crop intent on the same URI; its EXTRA_OUTPUT names the
        // file from which the cropped picture is read back.
        Intent crop = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri cropOut = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(cropOut.getPath()), 500, 500);                   // what the crop app writes
        shadowOf(shown).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Moves the main looper's clock on by one second, so work posted with a delay runs before
        // the started activity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(shown).getNextStartedActivity();
        assertEquals(PhotoShareActivity.class.getName(), next.getComponent().getClassName());
        PhotoShareActivity share = Robolectric.buildActivity(PhotoShareActivity.class, next).setup().get();
        Bitmap result = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageViewShare)).getDrawable()).getBitmap();
        // The width is 500, the crop's width rather than the 800 of the picked image.
        assertEquals(500, result.getWidth());
        // Counts pixels that are exactly white in the given rectangles near the bottom of the
        // 500×500 picture; more than 50 shows that text was drawn there.
        assertTrue("distance drawn", whitePixels(result, 200, 420, 420, 466) > 50);
        assertTrue("duration drawn", whitePixels(result, 250, 470, 500, 500) > 50);
        // The centre lies away from the text and must keep the picture's own colour.
        assertEquals(Color.BLUE, result.getPixel(250, 250));

        share.onPhotoShareClick(null);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] bytes = Files.readAllBytes(new File(stream.getPath()).toPath());
        // 0x89 followed by "PNG" is the start of the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // PNG keeps every pixel, so the shared file must decode to exactly the shown bitmap.
        assertTrue(png.sameAs(result));
    }

    // --- helpers

    private static String monthPage(Activity activity, ViewPager pager, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; only pages
        // the pager has already created are found, and a missing page makes getView() fail on
        // null.
        Fragment page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return text(page.getView(), R.id.section_label);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row from its data, so any position
        // below getCount() can be read, visible or not.
        return list.getAdapter().getView(position, null, list);
    }

    private static int idOf(String uuid) {
        // Moves to the first row without checking it; if no row matches the UUID, getInt fails.
        // Column 0 is taken as the workout's numeric id.
        Cursor cursor = ConfigInfo.m_dataDBProcess.QueryMainDataFromUUID(uuid);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    private static int count(Cursor cursor) {
        // Reads the count and then closes the cursor, so repeated queries leave no cursor open.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    private static int whitePixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        // right and bottom are exclusive, and only exact Color.WHITE counts; blended edge pixels
        // are not counted.
        int n = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (bitmap.getPixel(x, y) == Color.WHITE)
                    n++;
        return n;
    }
}
