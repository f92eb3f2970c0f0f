/*
 * Lets the user pick one entry from the field_display_setting string array, shown as a list of
 * radio buttons. The caller passes an int "Type" and an int "Value" extra. Type 0 drops the first
 * ten entries from the list, and Value is the full-array index that is shown as checked. Checking
 * another row makes that row's full-array index the activity's result code and finishes the
 * activity, while onClose finishes with RESULT_OK. The adapter shares the activity's list and adds
 * ten back to each row position when Type is 0, so results refer to the full array.
 */
package tw.galtalio.bike.blescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerFieldDisplayActivity extends Activity {

    ListView m_listView;
    private List<String> m_CusDisplay = new ArrayList<>();
    CustomerListAdapter m_customerAdapter;
    int m_display_type;
    int m_Value;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_display);

        Intent stateIntent = getIntent();
        // The cast unboxes the extra, so the caller must put an int. A missing "Type" or "Value"
        // extra unboxes null and throws NullPointerException.
        m_display_type = (int) stateIntent.getSerializableExtra("Type");

        m_Value = (int) stateIntent.getSerializableExtra("Value");

        m_listView = (ListView)findViewById(R.id.listviewCusDisplay);

        String[] arrayString = getResources().getStringArray(R.array.field_display_setting);
        m_CusDisplay.addAll(Arrays.asList(arrayString));

        // Type 0 hides the first ten entries
        if(m_display_type == 0)
        {
            // The array must hold at least ten entries, or remove(0) throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < 10; i++)
            {
                m_CusDisplay.remove(0);
            }
        }

        m_customerAdapter = new CustomerListAdapter(m_CusDisplay);
        m_listView.setAdapter(m_customerAdapter);

        // This is the default result when the screen closes without a choice, and a checked row
        // replaces it with its index. RESULT_OK is -1, so it cannot clash with an index.
        setResult(RESULT_OK);
    }

    public void onClose(View v) {
        finish();
    }

    static class ViewHolder {
        RadioButton btnRatio;
    }

    private class CustomerListAdapter extends BaseAdapter {
        private ArrayList<String> mLeDeviceUUIDS;
        private List<String> m_CusDisplay;
        private ArrayList<Integer> mLeRssi;
        private LayoutInflater mInflator;


        public CustomerListAdapter(List<String> cusDisplay) {
            super();
            mLeDeviceUUIDS = new ArrayList<String>();
            // Only the reference to the activity's list is stored, so clear() also empties
            // m_CusDisplay in the activity.
            m_CusDisplay = cusDisplay;
            mInflator = CustomerFieldDisplayActivity.this.getLayoutInflater();
        }

         public void clear() {

            m_CusDisplay.clear();

        }

        @Override
        public int getCount() {
            return m_CusDisplay.size();
        }

        @Override
        public Object getItem(int i) {
            return m_CusDisplay.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.

            int listIndex = i;

            // Map the visible row back to the index in the full list
            if(m_display_type == 0)
            {
                // For example, with Type 0 the visible row 2 is entry 12 of the full array, and
                // that index is what Value and the result use.
                listIndex = i + 10;
            }

            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_cus_display, null);
                viewHolder = new ViewHolder();
                viewHolder.btnRatio= (RadioButton) view.findViewById(R.id.radioButton);
                view.setTag(viewHolder);
                // The listener reads this tag when it fires. A recycled row must get its new index
                // on every bind (see the else branch), or it would report the row it first showed.
                viewHolder.btnRatio.setTag(listIndex);
                viewHolder.btnRatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only a shown button finishes the activity. A freshly inflated row is not
                        // yet attached to a window, so the setChecked call during its first bind
                        // does not close the screen.
                        if(buttonView.isShown())
                        {
                            int tag = (int) buttonView.getTag();

                            CustomerFieldDisplayActivity.this.setResult(tag);
                            CustomerFieldDisplayActivity.this.finish();
                        }
                    }
                });
            } else {
                viewHolder = (ViewHolder) view.getTag();
                viewHolder.btnRatio.setTag(listIndex);
            }

            // The state is set in both cases because a recycled row keeps the checked state of the
            // row it showed before.
            if(m_Value == listIndex)
            {
                viewHolder.btnRatio.setChecked(true);
            }
            else
            {
                viewHolder.btnRatio.setChecked(false);
            }

            // This uses the visible position i, because m_CusDisplay already lacks the first ten
            // entries when Type is 0.
            viewHolder.btnRatio.setText(m_CusDisplay.get(i));

            return view;
        }
    }
}
