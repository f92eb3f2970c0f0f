/*
 * Settings hub that shows and edits two global settings kept in static fields of ConfigInfo and
 * opens other screens. onCreate shows RIDE_AUTO_PAUSE in a switch and SPEED_SOURCE_SENSOR as a
 * SENSOR/GPS label. The switch listener and the type dialog write straight back to those statics,
 * so any code that reads them later sees the change with no save step. The on* methods take a
 * View, as layout click handlers do. History and scan finish this screen after starting the next
 * one, while about, product and profile open on top of it.
 */
package tw.galtalio.bike.blescan.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tw.galtalio.bike.blescan.BleScanListActivity;
import tw.galtalio.bike.blescan.ConfigInfo;
import tw.galtalio.bike.blescan.R;
import tw.galtalio.bike.blescan.history.HistoryActivity;

public class SettingActivity extends Activity {
	TextView m_tvVersion;
	/* refer ConfigInfo.SPEED_SOURCE_* variables */
	private TextView m_txtViewType;
	Switch m_swAutoRidePause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		m_tvVersion = (TextView) findViewById(R.id.textViewVersion);
		m_tvVersion.setText("Version:1.0.0");

		m_txtViewType = (TextView)findViewById(R.id.textViewType);
		m_swAutoRidePause = (Switch)findViewById(R.id.switchRideAutoPause);
		// The initial state is set before the listener is attached, so this call does not write
		// back to ConfigInfo.
		m_swAutoRidePause.setChecked(ConfigInfo.RIDE_AUTO_PAUSE);

		m_swAutoRidePause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (buttonView.isChecked()) {
					ConfigInfo.RIDE_AUTO_PAUSE = true;
				} else {
					ConfigInfo.RIDE_AUTO_PAUSE = false;
				}
			}
		});

		// Any source other than GPS, CSC included, is shown as SENSOR.
		if(ConfigInfo.SPEED_SOURCE_SENSOR == ConfigInfo.SPEED_SOURCE_GPS)
			m_txtViewType.setText("GPS");
		else
			m_txtViewType.setText("SENSOR");

	}

	public void onAboutUS(View v)
	{
		Intent aboutIntent = new Intent(this,AboutUSActivity.class);
		aboutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(aboutIntent);
	}
	public void onProduct(View v)
	{
		Intent productIntent = new Intent(this,ProductActivity.class);
		productIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(productIntent);
	}

	public void onProfile(View v)
	{
		Intent profileIntet = new Intent(this,ProfileActivity.class);
		profileIntet.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(profileIntet);
	}

	public void onTypeSelect(View v)
	{
		Dialog dialog = onCreateDialogSensorType();
		dialog.show();
	}


	public Dialog onCreateDialogSensorType() {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The order matters: index 0 must be SENSOR and 1 GPS, as the which test below assumes.
		CharSequence[] items = {"SENSOR","GPS"};

		builder.setTitle("")
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					if (which == 0) {
						m_txtViewType.setText("SENSOR");
						ConfigInfo.SPEED_SOURCE_SENSOR = ConfigInfo.SPEED_SOURCE_CSC;
					} else {
						m_txtViewType.setText("GPS");
						ConfigInfo.SPEED_SOURCE_SENSOR = ConfigInfo.SPEED_SOURCE_GPS;
					}
					dialog.dismiss();
				}
			});

		return builder.create();
	}

	public void onHistory(View v)
	{
		Intent historyIntent = new Intent(this, HistoryActivity.class);
		historyIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
		startActivity(historyIntent);
		// Finishing after the start removes this screen from the back stack, so Back from history
		// does not return here.
		finish();
	}

	/**
	 * This returns to whatever screen opened settings.
	 */
	public void onHome(View v){
		finish();
	}

	public void onScan(View v)
	{
		Intent scanIntet = new Intent(this, BleScanListActivity.class);
		scanIntet.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
		startActivity(scanIntet);
		finish();
	}
}
