/*
 * Robolectric tests that what the user sets in the settings and profile screens is shown again
 * after the activities are destroyed, the static ConfigInfo values are reset, and the activities
 * are built again. The settings test changes auto-pause and the speed source, opens About and
 * Product, and relies on MainBikeActivity's destroy to save the settings. The profile test fills
 * each profile dialog through answer(), sets a photo from the camera and from a content URI whose
 * MediaStore turn is faked by a cursor, then reopens the profile. Both tests set the statics to
 * other values before rebuilding, so the shown values must come from what was stored.
 */
package tw.galtalio.bike.blescan.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.galtalio.bike.blescan.AppTestBase;
import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.MainBikeActivity;
import tw.galtalio.bike.blescan.R;

/** The settings and profile screens: what the user sets there is there again after a restart. */
public class SettingsAndProfileTest extends AppTestBase {

    /**
     * Casts the view found by id to TextView and returns its text as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the latest input dialog's fields (editTextInput, then editTextInputEnd / editTextHeight2) and presses YES. */
    private static Dialog answer(int[] fieldIds, String... values) {
        // Values are matched to fieldIds by index, so fieldIds must be at least as long as values;
        // with no values only YES is pressed and any prefilled text stays. The dialog is returned
        // so the caller can check whether it closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < values.length; i++)
            ((EditText) dialog.findViewById(fieldIds[i])).setText(values[i]);
        dialog.findViewById(R.id.buttonYES).performClick();
        return dialog;
    }

    @Test
    public void autoPauseAndSpeedSourceSurviveRestartAndAboutAndProductOpen() {
        // The home activity is kept as a controller because its destroy is what saves the settings
        // later.
        ActivityController<MainBikeActivity> home = Robolectric.buildActivity(MainBikeActivity.class).setup();
        home.get().onSetting(null);
        Intent settingIntent = shadowOf(home.get()).getNextStartedActivity();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();

        ((Switch) setting.findViewById(R.id.switchRideAutoPause)).performClick();
        // Item 1 of the source list is GPS, and the label shows it right away.
        setting.onTypeSelect(null);
        AlertDialog sourceDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(sourceDialog).clickOnItem(1);
        assertEquals("GPS", text(setting, R.id.textViewType));

        setting.onAboutUS(null);
        Intent about = shadowOf(setting).getNextStartedActivity();
        assertEquals(AboutUSActivity.class.getName(), about.getComponent().getClassName());
        // Building About and Product shows only that each sets up from the intent it was started
        // with.
        Robolectric.buildActivity(AboutUSActivity.class, about).setup();
        setting.onProduct(null);
        Intent product = shadowOf(setting).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        Robolectric.buildActivity(ProductActivity.class, product).setup();

        // Restart: the process loses its static state; MainBikeActivity wrote the settings on destroy.
        home.pause().stop().destroy();
        // Set to the opposite of what was chosen, so the values checked after the rebuild must
        // come from storage.
        ConfigInfo.RIDE_AUTO_PAUSE = false;
        ConfigInfo.SPEED_SOURCE_SENSOR = ConfigInfo.SPEED_SOURCE_CSC;
        Robolectric.buildActivity(MainBikeActivity.class).setup();
        // Built without an intent and after the new MainBikeActivity, so it shows whatever that
        // activity loaded.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((Switch) setting.findViewById(R.id.switchRideAutoPause)).isChecked());
        assertEquals("GPS", text(setting, R.id.textViewType));
        assertEquals(ConfigInfo.SPEED_SOURCE_GPS, ConfigInfo.SPEED_SOURCE_SENSOR);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileEditsAreShownAgainWhenReopened() throws IOException {
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        assertEquals("Enter your name", text(profile, R.id.textViewName));

        profile.onEnterName(null);
        answer(new int[]{R.id.editTextInput}, "Anna");
        profile.onWeight(null);
        answer(new int[]{R.id.editTextInput}, "80");
        // Where a comma is the decimal separator, the prefilled weight is still read back on Yes.
        Locale locale = Locale.getDefault();
        // The default locale is put back in finally, so a failed assertion cannot leave German
        // number formats for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            profile.onWeight(null);
            answer(new int[0]);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("80.00kg", text(profile, R.id.textViewWeight));

        // A zone narrower than 5 bpm is refused and the dialog stays open; 120-150 is taken.
        profile.onSpartHeart(null);
        // 133 − 130 = 3 bpm, under the 5 bpm minimum, so the zone is refused and the earlier
        // "130-160" stays shown.
        Dialog zone = answer(new int[]{R.id.editTextInput, R.id.editTextInputEnd}, "130", "133");
        assertTrue(zone.isShowing());
        assertEquals("130-160", text(profile, R.id.textViewSpartHRZ));
        // The refused dialog is still the latest one, so answer() fills that same dialog again.
        answer(new int[]{R.id.editTextInput, R.id.editTextInputEnd}, "120", "150");
        assertFalse(zone.isShowing());

        profile.onGender(null);
        Dialog gender = ShadowDialog.getLatestDialog();
        ((RadioButton) gender.findViewById(R.id.radioButtonFemale)).setChecked(true);
        gender.findViewById(R.id.buttonYES).performClick();

        profile.onBirthDay(null);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, shown later as "1985-5-20".
        birthday.updateDate(1985, 4, 20);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Imperial: height is entered in feet and inches (5'11" is kept as 180 cm).
        profile.onImperial(null);
        profile.onHeight(null);
        // 5 ft 11 in = 71 in × 2.54 = 180.34 cm, kept as 180.
        answer(new int[]{R.id.editTextInput, R.id.editTextHeight2}, "5", "11");

        // A new photo: the camera app writes its picture at EXTRA_OUTPUT; wider than the screen, it is kept.
        profile.onTakePhoto(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes an 800×600 image where the camera intent's EXTRA_OUTPUT points, before
        // the result is delivered.
        writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(new File(profile.getCacheDir(), "Profile.png").exists());

        // A gallery pick is a content URI, whose turn MediaStore gives: the wide picture turned by
        // 90 degrees is shown upright.
        Uri picked = Uri.parse("content://gallery/images/7");
        // The content resolver serves the 800×600 file for the URI, and the cursor returns 90 for
        // any column, so the orientation query yields 90 degrees.
        shadowOf(profile.getContentResolver()).registerInputStream(picked,
                new FileInputStream(writeImage(new File(profile.getCacheDir(), "picked.png"), 800, 600)));
        shadowOf(profile.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public int getInt(int column) { return 90; }
        });
        profile.onTakePhoto(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap upright = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageViewImagePhoto)).getDrawable()).getBitmap();
        // An 800×600 picture turned by 90 degrees is 600×800, taller than wide.
        assertTrue(upright.getHeight() > upright.getWidth());
        controller.pause().stop().destroy();

        // Set to the opposite of the stored unit choice; reading false after the reopen proves the
        // imperial choice was saved.
        ConfigInfo.m_IsMETRI = true;
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("Anna", text(profile, R.id.textViewName));
        assertEquals("5'11\"", text(profile, R.id.textViewHeight));
        // 80 kg × 2.20462 = 176.37 lb.
        assertEquals("176.37lb", text(profile, R.id.textViewWeight));
        assertEquals("120-150", text(profile, R.id.textViewSpartHRZ));
        assertEquals("Female", text(profile, R.id.textViewGender));
        assertEquals("1985-5-20", text(profile, R.id.textViewBirthDay));
        assertFalse(ConfigInfo.m_IsMETRI);
        Bitmap photo = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageViewImagePhoto)).getDrawable()).getBitmap();
        // The stored photo is narrower than the 800-pixel source.
        assertTrue(photo.getWidth() < 800);
        assertEquals(Color.BLUE, photo.getPixel(0, 0));

        profile.onMetric(null);
        // Back in metric, height and weight are shown as whole numbers, with no decimals.
        assertEquals("180cm", text(profile, R.id.textViewHeight));
        assertEquals("80kg", text(profile, R.id.textViewWeight));
    }
}
