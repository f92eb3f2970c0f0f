package tw.galtalio.bike.blescan.setting;

import android.app.Activity;
import android.os.Bundle;

import tw.galtalio.bike.blescan.R;

/**
 * Static screen that only shows the product layout and keeps no state.
 */
public class ProductActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
	}
}
