/*
 * Lets the user pick one display type from a radio-button list and hands the pick back as the
 * activity result code. onCreate reads the current DISPLAY_TYPE from the "Type" extra, loads the
 * option strings, trims them by ConfigInfo.SPORT_TYPE and gives the list to the adapter. The
 * adapter maps each row to a DISPLAY_TYPE ordinal and checks the row that matches the current
 * type. When a shown button changes state, the activity sets that ordinal as the result and
 * finishes.
 */
package tw.galtalio.bike.blescan.setting;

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

import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;

public class CustomerDisplayActivity extends Activity {

	private List<String> m_CusDisplay = new ArrayList<String>();
	ListView m_listView;
	CustomerListAdapter m_customerAdapter;
	ConfigInfo.DISPLAY_TYPE m_display_type;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_display);

		Intent intent = getIntent();
		// The extra must be present, since getView calls ordinal() on this value for every row it
		// draws.
		m_display_type = (ConfigInfo.DISPLAY_TYPE) intent.getSerializableExtra("Type");

		m_listView = (ListView)findViewById(R.id.listviewCusDisplay);
		String[] display_setting = getResources().getStringArray(
				R.array.cus_display_setting);

		// The strings are copied into an ArrayList because Arrays.asList is fixed-size and the
		// removals below would throw on it.
		m_CusDisplay.addAll(Arrays.asList(display_setting));

		// bike: drop the last entry; other sports: drop the three entries starting at index 5
		if(ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_BIKE)
		{
			int index = m_CusDisplay.size()-1;
			m_CusDisplay.remove(index);
		}
		else
		{
			// Each remove(5) shifts later entries down, so three calls drop original entries 5, 6
			// and 7; with ten entries, rows 0–4 and original 8–9 remain.
			m_CusDisplay.remove(5);
			m_CusDisplay.remove(5);
			m_CusDisplay.remove(5);
		}
		m_customerAdapter = new CustomerListAdapter(m_CusDisplay);
		m_listView.setAdapter(m_customerAdapter);

		// RESULT_OK (-1) stays the result when the screen closes without a pick; a pick replaces
		// it with an ordinal of 0 or more.
		setResult(RESULT_OK);
	}

	/**
	 * Adapter listing the selectable display options.
	 */
	private class CustomerListAdapter extends BaseAdapter {
		private ArrayList<String> mLeDeviceUUIDS;
		private ArrayList<Integer> mLeRssi;
		private LayoutInflater mInflator;
		/**
		 * The adapter holds the same list object as the activity, so clear() also empties the
		 * activity's list.
		 */
		private List<String> m_CusDisplay;

		public CustomerListAdapter(List<String> display) {
			super();
			m_CusDisplay = display;
			mLeDeviceUUIDS = new ArrayList<String>();
			mInflator = CustomerDisplayActivity.this.getLayoutInflater();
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
			int pos = i;
			View viewTemp = view;
			ViewHolder viewHolder;
			// map the list position back to the display type ordinal when entries were removed
			if (ConfigInfo.SPORT_TYPE == ConfigInfo.SPORT_RUN && i >= 5) {
				// For example, in run mode list row 5 shows original entry 8, so pos is 5 + 3 = 8,
				// the ordinal used for checking and as the result.
				pos += 3;
			}

			if (viewTemp == null) {
				viewTemp = mInflator.inflate(R.layout.listitem_cus_display, null);
				viewHolder = new ViewHolder();
				viewHolder.btnRatio = (RadioButton) viewTemp
						.findViewById(R.id.radioButton);
				viewTemp.setTag(viewHolder);
				viewHolder.btnRatio.setTag(pos);
				viewHolder.btnRatio
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// The check skips state changes made while the button is not on
								// screen, such as on a freshly inflated row that is not yet
								// attached.
								if (buttonView.isShown()) {
									// The ordinal comes from the tag and not a captured pos,
									// because this listener is attached once and the row view is
									// later reused for other positions.
									int i = (Integer) buttonView.getTag();
									setResult(i);
									finish();
								}
							}
						});
			} else {
				viewHolder = (ViewHolder) viewTemp.getTag();
				// A recycled row is tagged with its new position so the shared listener reports
				// the right ordinal.
				viewHolder.btnRatio.setTag(pos);
			}
			// Both branches are set explicitly so a recycled row does not keep a checked state
			// from its earlier position.
			if(m_display_type.ordinal() == pos)
				viewHolder.btnRatio.setChecked(true);
			else
				viewHolder.btnRatio.setChecked(false);

			// The label is indexed by row i, not pos, because the trimmed list is in row order.
			viewHolder.btnRatio.setText(m_CusDisplay.get(i));

			return viewTemp;
		}
	}

	static class ViewHolder {
		RadioButton btnRatio;
	}

	/**
	 * This closes the screen with the RESULT_OK set in onCreate.
	 */
	public void onClose(View v)
	{
		finish();
	}
}
