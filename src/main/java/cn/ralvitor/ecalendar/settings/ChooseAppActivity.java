/*
 * Shows launcher apps in a list and records the tapped one as the app the widget click opens.
 * onCreate builds the views and starts loadApps, whose worker thread fills appList and then posts
 * to the handler, which swaps the progress dialog for an AppAdapter over that list. A tap stores
 * label, package and activity name through CalendarSettings and returns them in the result Intent.
 * Leaving with back instead returns just the search label when initViews had to fill in that
 * default, and otherwise returns a cancelled result.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick an app from the launcher list; the choice is written to CalendarSettings
 * through setWidgetClickApp and returned as "appName", "appPackage" and "appActivityName".
 */
public class ChooseAppActivity extends EFragmentActivity{
	private LinearLayout linearLayout;
	private Button backButton;
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Filled by the loader thread and read by AppAdapter; the adapter is attached only on message
	 * 2, after filling is done.
	 */
	private ArrayList<AppInfo> appList = new ArrayList<AppInfo>();	
	PackageManager packageManager;
	/**
	 * Set only when initViews found no stored app name and wrote the search default, so both back
	 * paths report that choice to the caller.
	 */
	boolean baiduSelected = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_ring_activity);
		// Must be set before initViews runs, since loadApps reads it on the worker thread.
		packageManager = getPackageManager();
		initViews();
	}

	/**
	 * Created on the UI thread during construction, so its messages run there. The worker sends 1
	 * first, which creates the dialog that 2 later cancels, and both pass through the same queue
	 * in order.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:				
				progressDialog = new ProgressDialog(ChooseAppActivity.this);	
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(R.string.loadApp));
				progressDialog.show();						
				break;
			case 2:				
				progressDialog.cancel();
				listView.setAdapter(new AppAdapter());
				break;
			default:
				break;
			}
		}
	};
	private void initViews() {
		CalendarSettings settings = CalendarSettings.getInstance(getApplicationContext());
		// An empty stored name means nothing was chosen yet, so the search entry is saved as the
		// default, with an empty activity name.
		if(settings.getWidgetClickAppName().equals(""))
		{
			settings.setWidgetClickApp(getString(R.string.baiduSearch), "baidu", "");
			baiduSelected = true;
		}
		linearLayout = (LinearLayout) findViewById(R.id.all_linearlayout);
		applyTheme(linearLayout);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Without the flag no result is set, so the caller gets the default cancelled
				// result.
				if(baiduSelected)
				{
					Intent i = new Intent();
					i.putExtra("appName", getString(R.string.baiduSearch));							
					setResult(RESULT_OK, i);					
				}
				finish();				
			}
		});
		

		listView = (ListView) findViewById(R.id.filder_listView1);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent i = new Intent();
				i.putExtra("appName", appList.get(position).label);
				i.putExtra("appPackage", appList.get(position).packageName);
				i.putExtra("appActivityName", appList.get(position).activityName);	
				// Saving here as well as returning the extras keeps the stored choice in step with
				// the row that is checked next time.
				CalendarSettings.getInstance(getApplicationContext()).setWidgetClickApp(appList.get(position).label, appList.get(position).packageName, appList.get(position).activityName);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		loadApps();
	}
	
	private void loadApps() {		
		new Thread(){
			@Override
			public void run(){
				handler.sendEmptyMessage(1);
				appList.clear();

				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);			
				
				List<ResolveInfo> pkgAppsInfo = packageManager.queryIntentActivities(mainIntent, 0);
				// Sorted by display label before promotion, so promoted entries move to the front
				// while the rest keep label order.
				Collections.sort(pkgAppsInfo, new ResolveInfo.DisplayNameComparator(packageManager));
				if (null != pkgAppsInfo) {
					int N = pkgAppsInfo.size();
					for (int i = 0; i < N; i++) {
						AppInfo app = new AppInfo();
						ResolveInfo resolveinfo = pkgAppsInfo.get(i);
						app.label = String.valueOf(resolveinfo.loadLabel(packageManager));
						app.icon = resolveinfo.activityInfo.loadIcon(packageManager);
						app.packageName = resolveinfo.activityInfo.packageName;
						app.activityName = resolveinfo.activityInfo.name;
						// Each matching entry is inserted at 0, so a later match ends up ahead of
						// an earlier one. Example: sorted [A, B, Clock, D] becomes [Clock, A, B,
						// D].
						if(app.label.equals(getResources().getString(R.string.clock)) || app.label.equals(getResources().getString(com.qq.e.R.string.app_name)))
							appList.add(0, app);	
						else
						{
							appList.add(app);
						}
					}
				}
				AppInfo app = new AppInfo();
				app.label = getResources().getString(R.string.baiduSearch);
				app.packageName = "baidu";
				app.icon = getResources().getDrawable(R.drawable.blank);
				// The search entry always heads the list; it has no activity name and a blank
				// icon.
				appList.add(0,app);
				AppInfo noActionEntry = new AppInfo();
				noActionEntry.label = "不响应单击事件";
				noActionEntry.packageName = "";
				noActionEntry.icon = null;
				// With the example above the list becomes [search, Clock, A, noActionEntry, B, D];
				// add throws if fewer than three entries come before index 3.
				appList.add(3, noActionEntry);
				// Sent only after every entry is added, so the adapter is attached to the finished
				// list.
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	public class AppAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;

			if(convertView==null){
				holder = new AppViewHolder();

				convertView = getLayoutInflater().inflate(R.layout.choose_ring_item, null);	
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon_imageView1);
				holder.nameView = (TextView) convertView.findViewById(R.id.filename_textview);
				holder.detailView = (TextView) convertView.findViewById(R.id.textView1);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ckb_music);
	            convertView.setTag(holder);
			}else{
				holder = (AppViewHolder) convertView.getTag();
			}
			
			AppInfo app = appList.get(position);
			holder.nameView.setText(app.label);
			holder.detailView.setText("");
			// noActionEntry has a null icon, so it shows R.drawable.icon instead.
			if(app.icon != null)
	            holder.iconView.setImageDrawable(app.icon);
			else
				holder.iconView.setImageResource(R.drawable.icon);
			// Only the row whose package name equals the stored app package is checked. Recycled
			// rows are unchecked explicitly.
			if(app.packageName.equals(CalendarSettings.getInstance(getApplicationContext()).getWidgetClickAppPackage()))
			{
				holder.checkBox.setChecked(true);
			}
			else
				holder.checkBox.setChecked(false);
			return convertView;
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the press half of the back key sets the result; the key is then passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(baiduSelected)
			{
				Intent i = new Intent();
				i.putExtra("appName", getString(R.string.baiduSearch));							
				setResult(RESULT_OK, i);					
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds a row's child views so recycled rows skip findViewById; stored on the row with setTag.
	 */
	class AppViewHolder {
		public ImageView iconView;
		public TextView nameView;
		public TextView detailView;	
		public CheckBox checkBox;
	}
	
	/**
	 * Fields start as empty strings, so hand-built entries such as the search and no-action
	 * entries still carry a non-null activity name.
	 */
	class AppInfo {
		public String label = "";
		public Drawable icon = null;
		public String packageName = "";
		public String activityName = "";
	}
}
