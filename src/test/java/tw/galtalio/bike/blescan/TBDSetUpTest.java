/*
 * Checks the packets that the pair screen and the profile screen write to the simulated TBD bike
 * computer. Each dialog answer is compared with a packet built from the expected values by
 * TBDControl's own pack methods. The comparison is against the last entry of the requests log that
 * tbdUp keeps. Setting packets carry the clock to the minute, so they are checked against the time
 * before the action and, failing that, the time after it.
 */
package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tw.galtalio.bike.blescan.setting.ProfileActivity;

/** Set-up written to the TBD bike computer from the pair screen and the profile screen. */
public class TBDSetUpTest extends TBDTestBase {
    /** The setting packet for the profile defaults (born 1990-01-01, 180 cm, 70 kg) at the given clock. */
    private static String setting(Calendar now, int sex, int zoneUp, int zoneDown, int wheel, int unit) {
        TBDControl.SETTING_INFO si = new TBDControl.SETTING_INFO();
        si.iBirthYear = 1990; si.iBirthMonth = 1; si.iBirthDay = 1; si.sHeight = 180; si.sWeight = 70;
        si.bySex = (byte) sex; si.sTZoneUp = (short) zoneUp; si.sTZoneDW = (short) zoneDown;
        // Calendar months start at 0, so January goes into the packet as 1.
        si.iYear = now.get(Calendar.YEAR); si.iMonth = (byte) (now.get(Calendar.MONTH) + 1);
        si.iDay = (byte) now.get(Calendar.DAY_OF_MONTH);
        si.byhour = (byte) now.get(Calendar.HOUR_OF_DAY); si.byMinute = (byte) now.get(Calendar.MINUTE);
        si.m_iWheel = wheel; si.byUnit = (byte) unit;
        // Packets are compared as Arrays.toString text, the same form the requests log holds.
        return Arrays.toString(TBDControl.PackSettingComand(si));
    }

    /** The last write is the setting packet of the clock at `before` or of now (a minute may turn). */
    private void assertSettingWritten(Calendar before, int sex, int zoneUp, int zoneDown, int wheel, int unit) {
        // If the minute turned between the action and this check, the packet from before fails to
        // match and the one from now must match instead.
        if (!lastWrite().equals(setting(before, sex, zoneUp, zoneDown, wheel, unit)))
            assertEquals(setting(Calendar.getInstance(), sex, zoneUp, zoneDown, wheel, unit), lastWrite());
    }

    /** Types the input (or checks the radio button) of the dialog on screen and confirms it. */
    private static void answerDialog(int viewId, String input) {
        // Works on the newest dialog, so it must be called right after the action that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (input != null)
            ((EditText) dialog.findViewById(viewId)).setText(input);
        else
            ((RadioButton) dialog.findViewById(viewId)).setChecked(true);
        // idle runs what the confirm queued, including the simulated device's delayed answer,
        // before lastWrite is read.
        dialog.findViewById(R.id.buttonYES).performClick();
        idle();
    }

    @Test
    public void pairScreenWritesSetUpToTheBikeComputer() {
        PairDeviceActivity activity = pairScreen();
        tbdUp();
        Calendar before = Calendar.getInstance();

        // A wheel size of 2100 is sent inside the full setting packet, with sex 0, training zones
        // 120 and 70, and unit 0.
        activity.onWheel(null);
        answerDialog(R.id.editTextInput, "2100");
        assertSettingWritten(before, 0, 120, 70, 2100, 0);

        // Choosing a screen timeout resends the whole setting packet, this time with its unit byte
        // at 1.
        activity.onScreenOut(null);
        answerDialog(R.id.radioButton10min, null);
        assertSettingWritten(before, 0, 120, 70, 2100, 1);

        activity.onAutoScroll(null);
        answerDialog(R.id.radioButton10min, null);   // "Fast"
        assertEquals(Arrays.toString(TBDControl.PackAutoScrollComand((byte) 1)), lastWrite());

        // The layout expected after the page count is set to 3: iTotalPage 2, every page's middle
        // field 1 and bottom field 2.
        TBDControl.SCREEN_INFO layout = new TBDControl.SCREEN_INFO();
        layout.iTotalPage = 2;
        layout.iPage1_MID = layout.iPage2_MID = layout.iPage3_MID = layout.iPage4_MID = layout.iPage5_MID = layout.iPage6_MID = 1;
        layout.iPage1_BOT = layout.iPage2_BOT = layout.iPage3_BOT = layout.iPage4_BOT = layout.iPage5_BOT = layout.iPage6_BOT = 2;
        activity.onPageNumber(null);
        answerDialog(R.id.editTextInput, "3");
        assertEquals(Arrays.toString(TBDControl.PackScreenLayoutComand(layout)), lastWrite());

        activity.onPageFieldSetting(null);
        idle();
        activity.findViewById(R.id.textViewTopField).performClick();
        // The field chooser answers with result code 5, the chosen field.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 5, null);
        activity.onSaveField(null);
        idle();
        layout.iPage1_Top = 8;   // field 5 is sent as 8
        assertEquals(Arrays.toString(TBDControl.PackScreenLayoutComand(layout)), lastWrite());
    }

    @Test
    public void profileScreenSendsTheProfileToTheSavedBikeComputer() {
        // The saved device's wheel size of 2070 is what the profile screen's setting packet
        // carries.
        saveTbd(2070);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        tbdUp();
        Calendar before = Calendar.getInstance();

        // Choosing female sends sex 1, together with zones 160 and 130 and unit 1.
        activity.onGender(null);
        answerDialog(R.id.radioButtonFemale, null);
        assertSettingWritten(before, 1, 160, 130, 2070, 1);
    }
}
