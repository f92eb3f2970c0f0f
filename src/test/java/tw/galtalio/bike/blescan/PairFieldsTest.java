package tw.galtalio.bike.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tw.galtalio.bike.blescan.csc.CSCService;

/** The TBD bike computer's page field editor on the pair screen. */
public class PairFieldsTest extends AppTestBase {

    private static View page(Activity activity, ViewPager pager, int position) {
        return activity.getFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a field, picks the named entry in the field list and hands the result back. */
    private static void chooseField(PairDeviceActivity pair, View field, String entry, int expectedCount) {
        field.performClick();
        Intent choose = shadowOf(pair).getNextStartedActivityForResult().intent;
        assertEquals(CustomerFieldDisplayActivity.class.getName(), choose.getComponent().getClassName());
        CustomerFieldDisplayActivity chooser = Robolectric.buildActivity(CustomerFieldDisplayActivity.class, choose)
                .setup().visible().get();
        ListView list = chooser.findViewById(R.id.listviewCusDisplay);
        assertEquals(expectedCount, list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton row = list.getChildAt(i).findViewById(R.id.radioButton);
            if (row.getText().toString().equals(entry))
                row.performClick();
        }
        assertTrue(chooser.isFinishing());
        shadowOf(pair).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /**
     * A TBD device shows the field editor; a top field lists only the last three entries (Time,
     * Distance, Clock) and a middle field all of them; each pick lands in the tapped slot of the
     * page being edited and leaves the other pages alone.
     */
    @Test
    public void pickedFieldIsShownOnItsPage() {
        ConfigInfo.m_CurPairDevcie.m_Devcie = device("11:22:33:44:55:66");
        ConfigInfo.m_CurPairDevcie.strUUID = TBDGattAttributes.TBD_SERVCIE;
        // onResume binds CSCService with flags 0: with no service running there is no connection
        // (Robolectric would otherwise answer with a null binder).
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, CSCService.class));
        ActivityController<PairDeviceActivity> controller = Robolectric.buildActivity(PairDeviceActivity.class).setup();
        PairDeviceActivity pair = controller.get();

        View editorRow = pair.findViewById(R.id.relative_layout_page_Field_setting);
        assertEquals(View.VISIBLE, editorRow.getVisibility());
        editorRow.performClick();
        idle();                                                        // the editor is laid out
        assertEquals(View.VISIBLE, pair.findViewById(R.id.relativeLayoutField).getVisibility());
        ViewPager pager = pair.findViewById(R.id.containerField);
        assertEquals(6, pager.getAdapter().getCount());
        View page1 = page(pair, pager, 0);
        assertEquals("Time", text(page1, R.id.textViewTopField));

        chooseField(pair, page1.findViewById(R.id.textViewTopField), "Clock", 3);
        assertEquals("Clock", text(page1, R.id.textViewTopField));
        assertEquals("Distance", text(page1, R.id.textViewMiddleField));

        pager.setCurrentItem(1);
        assertEquals("Field2", text(pair.getWindow().getDecorView(), R.id.textViewTitle));
        View page2 = page(pair, pager, 1);
        chooseField(pair, page2.findViewById(R.id.textViewMiddleField), "Heart Rate", 13);
        assertEquals("Heart Rate", text(page2, R.id.textViewMiddleField));
        assertEquals("Time", text(page2, R.id.textViewTopField));
        assertEquals("Distance", text(page1, R.id.textViewMiddleField));
        controller.destroy();

        // The pair screen opened again starts on page 1, and a pick lands there.
        pair = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        pair.onPageFieldSetting(null);
        idle();
        pager = pair.findViewById(R.id.containerField);
        page1 = page(pair, pager, 0);
        chooseField(pair, page1.findViewById(R.id.textViewTopField), "Distance", 3);
        assertEquals("Distance", text(page1, R.id.textViewTopField));
    }
}
