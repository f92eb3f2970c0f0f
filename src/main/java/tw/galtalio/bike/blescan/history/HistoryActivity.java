/*
 * Lists saved workouts read from the main database table and shows totals for count, distance and
 * duration. A ViewPager has one page per distinct seven-character date prefix among those
 * workouts. QueryMainValueDB must run before the adapters are built, because it fills the workout
 * list, the totals and the static month list that the pager adapter and its fragments read. Pager
 * and list stay in step both ways: choosing a page scrolls the list to that month's first row, and
 * when scrolling stops the middle visible row selects its month's page. Tapping a row opens its
 * details, and a long press asks to delete it.
 */
package tw.galtalio.bike.blescan.history;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.galtalio.bike.blescan.BleScanListActivity;
import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.MainWorkoutInfo;
import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.UnitTranslate;
import tw.galtalio.bike.blescan.setting.SettingActivity;

public class HistoryActivity extends Activity {

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * The same list object is handed to CustomerListAdapter, so removals made here show up in the
	 * list after notifyDataSetChanged.
	 */
	List<MainWorkoutInfo> m_MainWorkoutInfo = new ArrayList<MainWorkoutInfo>();
	CustomerListAdapter m_customerAdapter;
	ListView m_listView;
	/**
	 * Static because PlaceholderHisFragment is a static class that reads page labels from it; it
	 * is cleared in onCreate so months from an earlier visit don't carry over.
	 */
	static List<String> m_listDateList = new ArrayList<String>();

	double m_dbTotalDistance = 0;
	long m_lTotalDurationTime = 0;

	TextView m_tvWorkout;
	TextView m_tvtextViewDuration;
	TextView m_tvTotalDistance;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		// Must be cleared before QueryMainValueDB refills it, or months would be duplicated across
		// launches.
		m_listDateList.clear();
		QueryMainValueDB();

		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.containerHis);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		m_listView = (ListView) findViewById(R.id.listviewHistory);
		m_customerAdapter = new CustomerListAdapter(m_MainWorkoutInfo);
		m_listView.setAdapter(m_customerAdapter);

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, final View view, int position, final long id) {

				MainWorkoutInfo mainInfo = m_MainWorkoutInfo.get(position);
				Intent intent = new Intent(HistoryActivity.this, HisWorkoutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The UUID is the only key passed to the detail screen.
				intent.putExtra("UUID", mainInfo.strUUID);
				startActivity(intent);
			}
		});

		m_tvWorkout = (TextView)findViewById(R.id.tvTotalWorkout);
		m_tvWorkout.setText(Integer.toString(m_MainWorkoutInfo.size()));

		m_tvTotalDistance = (TextView)findViewById(R.id.textViewDistance);
		m_tvTotalDistance.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT, UnitTranslate.GetDistance(m_dbTotalDistance)));

		TextView textViewDis = (TextView)findViewById(R.id.textViewDistanceUnit);
		textViewDis.setText(UnitTranslate.GetDistanceUnit());

		m_tvtextViewDuration = (TextView)findViewById(R.id.textViewDuration);
		// Totals are stored in milliseconds; for example, 3,725,000 ms becomes 3725 s and is shown
		// as 01:02:05.
		Long secondTime = m_lTotalDurationTime / 1000;
		Long hours = secondTime / 3600;
		Long minutes = (secondTime % 3600) / 60;
		Long seconds = secondTime % 60;
		m_tvtextViewDuration.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));

		m_listView.setLongClickable(true);
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {

				MainWorkoutInfo mainInfo = m_MainWorkoutInfo.get(position);
					onComfirmDelete(mainInfo);
				return true;
			}
		});

		Intent intentID = getIntent();
		// A JUMP extra makes the activity open the given workout's details straight away, with
		// this list underneath.
		String strID = intentID.getStringExtra("JUMP");
		if(strID != null) {
			String strUUID = intentID.getStringExtra("UUID");
			Intent intent = new Intent(HistoryActivity.this, HisWorkoutActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("UUID", strUUID);
			startActivity(intent);
		}

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Picks the first list row whose date prefix matches the page's month; if none
				// matches, FindIndexFromMonth returns the list size.
				String strDateMonth = m_listDateList.get(position);
				int iPos = FindIndexFromMonth(strDateMonth);
				m_listView.setSelection(iPos);
			}
		});
		// Opens on the last page, which is the month seen first in the cursor, because
		// AddDateMonth inserts each new month at the front.
		mViewPager.setCurrentItem(m_listDateList.size() - 1);

		SetOnListviewScrollListen();
	}

	void SetOnListviewScrollListen() {
		m_listView.setOnScrollListener(new AbsListView.OnScrollListener(){

			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private LinearLayout lBelow;
			private int totalItem;
			private int currentScrollState;
			private int mLastFirstVisibleItem = 0;
			boolean mIsScrollingUp = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int iScrollState)
			{
				this.currentScrollState = iScrollState;

				// get first visible item
				final int currentFirstVisibleItem = m_listView.getFirstVisiblePosition();

				// Direction comes from comparing the first visible row with its value at the
				// previous state change; equal values leave the previous direction unchanged.
				if (currentFirstVisibleItem > mLastFirstVisibleItem)
				{
					mIsScrollingUp = false;
				}
				else if (currentFirstVisibleItem < mLastFirstVisibleItem)
				{
					mIsScrollingUp = true;
				}

				//remember the first visible item for the next comparison
				mLastFirstVisibleItem = currentFirstVisibleItem;
				this.isScrollCompleted();
			}

			public void onScroll(AbsListView view,int first,int iVisibleCnt, int total)
			{
				// Latest position data, used by isScrollCompleted once scrolling settles.
				this.currentFirstVisibleItem = first;
				this.currentVisibleItemCount = iVisibleCnt;
				this.totalItem = total;
			}

			private void isScrollCompleted() {
				// Only acts when scrolling has stopped; in either direction the middle row is
				// first plus half the visible count, for example first 10 with 6 visible gives row
				// 13.
				if (this.currentScrollState == SCROLL_STATE_IDLE)
				{
					if(mIsScrollingUp){
						// The middle visible row is checked too, the row being viewed.
						int iCenter = currentFirstVisibleItem + currentVisibleItemCount / 2;
						CheckNeedPage(iCenter);
					}else{
						int iCenter = currentFirstVisibleItem + currentVisibleItemCount / 2;
						CheckNeedPage(iCenter);
					}
				}

			}


		});
	}

	void CheckNeedPage(int iPos)
	{
		// Returns for the last row and beyond, so index checks past the end never reach get.
		if( (iPos + 1) >= m_MainWorkoutInfo.size())
			return;


		MainWorkoutInfo mainInfo = m_MainWorkoutInfo.get(iPos);
		String strCurDate = mainInfo.strCurDate;
		// The first seven characters of the date are the month key, the same key AddDateMonth
		// stores.
		String strYM = strCurDate.substring(0, 7);
		int iIndex = 0;

		for(String s : m_listDateList) {
			if(s.equals(strYM)) {
				// The page changes only when it differs; changing it fires onPageSelected, which
				// then moves the list to the first row of that month.
				if(mViewPager.getCurrentItem() != iIndex)
					mViewPager.setCurrentItem(iIndex);
				return;
			}

			iIndex++;
		}
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			return PlaceholderHisFragment.newInstance(position + 1);

		}

		@Override
		public int getCount() {
			// One page per distinct month key found in QueryMainValueDB.
			return m_listDateList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only the first three pages get fixed titles; any later page gets null.
			switch (position) {
				case 0:
					return "PRODUCT 1";
				case 1:
					return "PRODUCT 2";
				case 2:
					return "PRODUCT 3";
			}
			return null;
		}
	}

   public static class PlaceholderHisFragment extends Fragment {

       private static final String ARG_SECTION_NUMBER = "section_number";

       public PlaceholderHisFragment() {
       }

       public static PlaceholderHisFragment newInstance(int sectionNumber) {
           PlaceholderHisFragment fragment = new PlaceholderHisFragment();
           Bundle args = new Bundle();
            // The month label goes into the arguments bundle, which Android keeps when it
            // recreates the fragment, so the view can be rebuilt without the adapter.
            args.putString(ARG_SECTION_NUMBER, m_listDateList.get(sectionNumber-1));
           fragment.setArguments(args);
           return fragment;
       }

       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
               Bundle savedInstanceState) {
           View rootView = inflater.inflate(R.layout.fragment_history, container, false);
           TextView textView = (TextView) rootView.findViewById(R.id.section_label);
           textView.setText(getArguments().getString(ARG_SECTION_NUMBER));
           return rootView;
       }
   }




	public void onScan(View view) {
		Intent intent = new Intent(this, BleScanListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		// This screen closes after starting the scanner, so Back does not return to it.
		finish();
	}

	public void onSetting(View view) {
		Intent intent = new Intent(this, SettingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}



	public void onHome(View view) {
		finish();
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		ImageView m_imageType;
		TextView m_textDistance;
		TextView m_textDate;
	}

	void onComfirmDelete(final MainWorkoutInfo mainInfo) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(HistoryActivity.this);
		// Setting Dialog Title
		alertDialog.setTitle(getResources().getText(R.string.delete_workout).toString());
		alertDialog.setMessage(getResources().getText(R.string.delete_workout_msg).toString());

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The row leaves memory first, then the main record (by numeric id) and its data
				// rows (by UUID) are deleted; the header totals are not recalculated.
				m_MainWorkoutInfo.remove(mainInfo);

				ConfigInfo.m_dataDBProcess.DeleteMainInfo(Integer.toString(mainInfo.iID));
				ConfigInfo.m_dataDBProcess.DeleteDataInfo(mainInfo.strUUID);

				m_customerAdapter.notifyDataSetChanged();
				m_customerAdapter.notifyDataSetInvalidated();
			}
		});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Showing Alert Message
		alertDialog.create().show();
	}

	private class CustomerListAdapter extends BaseAdapter {

		private List<MainWorkoutInfo> m_MainWorkoutInfo;
		private LayoutInflater mInflator;

		public CustomerListAdapter(List<MainWorkoutInfo> mainWorkoutInfo) {
			m_MainWorkoutInfo = mainWorkoutInfo;
			mInflator = HistoryActivity.this.getLayoutInflater();
		}

		public void clear() {
			m_MainWorkoutInfo.clear();
		}


		@Override
		public int getCount() {
			return m_MainWorkoutInfo.size();
		}


		@Override
		public Object getItem(int position) {
			return m_MainWorkoutInfo.get(position);
		}


		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift after a deletion.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.history_list_row, null);
				viewHolder = new ViewHolder();
				viewHolder.m_imageType = (ImageView) convertView.findViewById(R.id.workout_type);
				viewHolder.m_textDate = (TextView) convertView.findViewById(R.id.textViewDate);
				viewHolder.m_textDistance = (TextView) convertView.findViewById(R.id.textViewDistDura);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}


			// Even rows get a lighter, more transparent white (alpha 76) and odd rows a denser one
			// (alpha 204), giving alternating stripes.
			if(position % 2 == 0)
				convertView.setBackgroundColor(Color.argb(76, 255, 255, 255));
			else
				convertView.setBackgroundColor(Color.argb(204, 255, 255, 255));

			MainWorkoutInfo mainInfo = m_MainWorkoutInfo.get(position);
			viewHolder.m_imageType.setImageResource(mainInfo.sport_type == ConfigInfo.SPORT_BIKE ? R.drawable.cycling_icon : R.drawable.running_icon);
			viewHolder.m_textDate.setText(mainInfo.strCurDate);
			// Renders as converted distance in DATA_FORMAT, then the unit, a comma and the
			// hh:mm:ss duration string.
			viewHolder.m_textDistance.setText(String.format(Locale.US, ConfigInfo.DATA_FORMAT +"%s,%s", UnitTranslate.GetDistance(mainInfo.fDistance), UnitTranslate.GetDistanceUnit(), mainInfo.strDuration));

			return convertView;
		}
	}

	void QueryMainValueDB() {
		Cursor cursor = ConfigInfo.m_dataDBProcess.QueryMainData();
		// A null cursor skips the loop, leaving the list empty and the totals at zero.
		while (cursor != null && cursor.moveToNext()) {

			MainWorkoutInfo mainInfo = new MainWorkoutInfo();
			mainInfo.iID = cursor.getInt(0);
			mainInfo.fDistance = cursor.getFloat(1);

			// The duration column holds milliseconds; it is formatted per row and also added to
			// the running total.
			int iDurTime = cursor.getInt(2);
			long secondTime = iDurTime / 1000;
			Long hours = secondTime / 3600;
			Long minutes = (secondTime % 3600) / 60;
			Long seconds = secondTime % 60;
			mainInfo.strDuration = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);

			mainInfo.strUUID = cursor.getString(3);
			mainInfo.strCurDate = cursor.getString(4);
			AddDateMonth(mainInfo.strCurDate);


			// Columns are read by fixed position (0 to 4, 12 and 23), so the query's column order
			// must not change.
			mainInfo.sport_type = cursor.getInt(12);
			mainInfo.iDataType = cursor.getInt(23);
			m_lTotalDurationTime += iDurTime;
			m_MainWorkoutInfo.add(mainInfo);
			m_dbTotalDistance += mainInfo.fDistance;
		}

		if (cursor != null)
			cursor.close();
	}

	void AddDateMonth(String strDate) {
		// Assumes strCurDate has at least seven characters; a shorter one throws
		// StringIndexOutOfBoundsException.
		String strMonth = strDate.substring(0, 7);

		for(String s : m_listDateList) {
			if(s.equals(strMonth))
				return;
		}

		// New months go to the front, so the page order is the reverse of the order in which
		// months first appear in the cursor.
		m_listDateList.add(0, strMonth);
	}

	int FindIndexFromMonth(String strDateMonth) {
		int iIndex = 0;
		// Linear scan that returns the first matching row; with no match the loop ends and the
		// list size is returned.
		for(MainWorkoutInfo m : m_MainWorkoutInfo) {
			String strMonth = m.strCurDate.substring(0, 7);
			if(strMonth.equals(strDateMonth)) {
				return iIndex;
			}
			iIndex++;
		}
		return iIndex;
	}
}
