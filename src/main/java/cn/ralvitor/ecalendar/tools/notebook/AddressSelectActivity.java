/*
 * Fills the address box with the last located address from the location JSON in CalendarSettings,
 * and lets the user edit it and add a place name. OK refuses when both boxes are empty. Otherwise
 * it returns the trimmed texts and attaches the stored city and coordinates only when the address
 * still equals the located one. Back finishes without setting a result.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import org.json.JSONObject;

/**
 * Where a record takes place: a place name and an address, the address starting from the last
 * located one. Returns "name", "address", "cityKey", "lat" and "lon"; the coordinates and city are
 * those of the located position when the address was kept, else empty.
 */
public class AddressSelectActivity extends EFragmentActivity implements View.OnClickListener {
	private EditText nameEdit;
	private EditText addressEdit;
	private Button backButton;
	private TextView okButton;
	/**
	 * These stay empty when no location is stored; an empty locatedAddress means no address counts
	 * as located.
	 */
	private String locatedAddress = "";
	private String locatedCityKey = "";
	private String locatedLat = "";
	private String locatedLon = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_select);
		applyTheme((LinearLayout) findViewById(R.id.ll_address_root));
		backButton = (Button) findViewById(R.id.btn_back);
		okButton = (TextView) findViewById(R.id.text_address_ok);
		nameEdit = (EditText) findViewById(R.id.edit_address_name);
		addressEdit = (EditText) findViewById(R.id.edit_address_detail);
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		JSONObject location = CalendarSettings.getInstance(this).getLocationJson();
		if (location != null) {
			locatedAddress = location.optString("address");
			// Read from "cityKey2" but returned under "cityKey".
			locatedCityKey = location.optString("cityKey2");
			locatedLat = location.optString("lat");
			locatedLon = location.optString("lon");
		}
		addressEdit.setText(locatedAddress);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == okButton) {
			String name = nameEdit.getText().toString().trim();
			String address = addressEdit.getText().toString().trim();
			// Either box alone is enough; when both are empty a toast is shown and the screen
			// stays open.
			if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
				CommonUtils.showToast(this, getString(R.string.address_select_empty));
				return;
			}
			// An exact match after trimming is required, so any edit drops the city and
			// coordinates. For example, a located "X Road 1" edited to "X Road 12" returns empty
			// lat and lon.
			boolean located = !TextUtils.isEmpty(locatedAddress) && locatedAddress.equals(address);
			Intent data = new Intent();
			data.putExtra("name", name);
			data.putExtra("address", address);
			data.putExtra("cityKey", located ? locatedCityKey : "");
			data.putExtra("lat", located ? locatedLat : "");
			data.putExtra("lon", located ? locatedLon : "");
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
