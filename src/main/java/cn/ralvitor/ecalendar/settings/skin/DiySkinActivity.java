/*
 * Hosts two pages in a ViewPager, the theme page at position 0 and the skin page at 1, with one
 * tab button per page and a shared action button whose text and target follow the current page. On
 * page 0 the action button opens an image picker; the picked file goes to the system crop screen,
 * whose output becomes the wallpaper and is scaled into a backup on a worker thread before message
 * 32 reapplies the theme. On page 1 it opens SDCardSkinActivity, which sets the static
 * refreshRequired flag so onResume reloads the skin page. The theme fragment's listener either
 * marks the theme changed directly or routes through the same message 32.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.weather.cool.R;


import java.io.File;
import java.util.ArrayList;

public class DiySkinActivity extends EFragmentActivity implements View.OnClickListener {
	private LinearLayout rootLayout;
	private Button backButton;
	private Button localThemeButton;
	/**
	 * Indices into tabButtons; they match the pager positions because the theme fragment is added
	 * to fragments first and the skin fragment second.
	 */
	private final int localTab = 0;
	private final int netTab = 1;
	private Button[] tabButtons = new Button[2];
	private TextView line1;
	private TextView line2;
	private Button selectedButton;
	private ViewPager viewPager;
	private SkinSettingFragment skinFragment;
	private ThemeSettingFragment themeFragment;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Set by other screens, such as SDCardSkinActivity after applying or deleting a skin; onResume
	 * reloads the skin page and clears it.
	 */
	public static boolean refreshRequired;
	/**
	 * The crop screen writes to tempUri and request 1 reads tempFilePath, so both must name the
	 * same file.
	 */
	private String tempFilePath = AppConstants.tempDir + "tempFeng.jpg";
	private Uri tempUri = Uri.parse("file://" + tempFilePath);
	/**
	 * Decides what localThemeButton opens: the image picker on page 0, the SD card skin list
	 * otherwise.
	 */
	private int currentPage;
	private float screenWidth;
	private float screenHeight;
	private int selectedColor;
	private Drawable selectedDrawable;
	private Drawable normalDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diy_skin);
		// Cleared on creation so only changes made while this screen is open trigger a reload.
		refreshRequired = false;
		userSettings = CalendarSettings.getInstance(getApplicationContext());
		selectedDrawable = getResources().getDrawable(R.drawable.bottom_tab_sel_blue);
		normalDrawable = getResources().getDrawable(R.drawable.selector_list_bg);

		DisplayMetrics metric = getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = metric.widthPixels;
		screenHeight = metric.heightPixels;
		initViews();
		themeFragment = new ThemeSettingFragment();
		themeFragment.setThemeChangeListener(new ThemeSettingFragment.ThemeChangeListener() {
			@Override
			public void onEnabled() {
				MainActivity.themeChanged =true;
				applyTheme(rootLayout);
			}

			@Override
			public void onDisabled() {
				// Goes through the handler so the same wallpaper reset and fragment refresh run as
				// after a new cropped image.
				handler.sendEmptyMessage(32);
			}
		});
		skinFragment = new SkinSettingFragment();

		fragments.add(themeFragment);
		fragments.add(skinFragment);
		Intent data = getIntent();

		// Must be 0 or 1, since selectTab indexes the two-element tabButtons with it; without the
		// extra the theme page opens.
		int position = data.getIntExtra("type", 0);
		currentPage = position;
		PageAdapter adapter = new PageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		// Read before selectTab, which paints the tab text and underlines with it.
		selectedColor = userSettings.getPrimaryColor();
		selectTab(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag keeps the skin page from reloading on every later resume.
		if (refreshRequired&&skinFragment!=null){
			skinFragment.loadFirstPage();
			refreshRequired =false;
		}
	}

	// 32: the background image has been replaced
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what==32){
				// Without the weather background the wallpaper is cleared and the theme reapplied;
				// the theme fragment refreshes in either case.
				if (!CalendarPreferences.getInstance(DiySkinActivity.this).isUseWeatherBg()){
					appManager.setWallpaper(null,0);
					MainActivity.themeChanged = true;
					applyTheme(rootLayout);
				}
				if (themeFragment!=null) {
					themeFragment.refresh();
				}
			}
		}
	};

	/**
	 * Both underlines take the selected color but only the one under the chosen tab stays visible,
	 * and the action button's text switches to that page's label.
	 */
	private void selectTab(int position) {
		if (position == 0) {
			localThemeButton.setText(R.string.newtheme_zidingyi);
			line1.setBackgroundColor(selectedColor);
			line1.setVisibility(View.VISIBLE);
			line2.setBackgroundColor(selectedColor);
			line2.setVisibility(View.INVISIBLE);
		} else if (position == 1) {
			localThemeButton.setText(R.string.more_skin_13);
			line2.setBackgroundColor(selectedColor);
			line2.setVisibility(View.VISIBLE);
			line1.setBackgroundColor(selectedColor);
			line1.setVisibility(View.INVISIBLE);
		}
		// The previous tab is reset to the normal drawable and gray text before the new one is
		// colored; on the first call there is no previous tab.
		if (selectedButton != null) {
			selectedButton.setBackgroundDrawable(normalDrawable);
			selectedButton.setTextColor(getResources().getColor(R.color.gray3));
		}
		tabButtons[position].setTextColor(selectedColor);
		selectedButton = tabButtons[position];
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		localThemeButton = (Button) findViewById(R.id.btn_theme_localTheme);
		localThemeButton.setOnClickListener(this);

//初始化tab按钮
		tabButtons[localTab] = (Button) findViewById(R.id.button1);
		tabButtons[localTab].setOnClickListener(this);
		tabButtons[netTab] = (Button) findViewById(R.id.button2);
		tabButtons[netTab].setOnClickListener(this);
		line1 = (TextView) findViewById(R.id.tv_line1);
		line2 = (TextView) findViewById(R.id.tv_line2);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				// Skips the tab update if a page change arrives before onCreate's first selectTab
				// call has set selectedButton.
				if (selectedButton != null) {
					selectTab(position);
				}
				// The base activity's gesture handling is on only for page 0.
				setGestureEnabled(position==0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Serves the fragments list by position, so the pager's page count and order follow that list.
	 */
	public class PageAdapter extends FragmentPagerAdapter {

		public PageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Canceled or failed results are ignored here but still passed to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// picked image, send it to the crop screen
			case 0:
				if (imageReturnedIntent != null) {
					// The picker returns file paths under "pictures"; only the first one is
					// cropped.
					ArrayList<String> photos = imageReturnedIntent
							.getStringArrayListExtra("pictures");
					if (photos != null && photos.size() > 0) {
						cropImage(photos.get(0));
					}
				}
				break;
			// cropped image written to tempFilePath
			case 1:
				// The wallpaper key points at the cropped file at once; the scaled backup is
				// written off the UI thread and message 32 then updates the screen.
				userSettings.setWallpaperKey(tempFilePath);
				Thread myThread = new Thread() {
					@Override
					public void run() {
						BitmapLoader bitmapLoader = new BitmapLoader();
						bitmapLoader.saveScaledBitmap(AppConstants.fengImageBackup, tempFilePath,screenWidth,screenHeight);
						handler.sendEmptyMessage(32);
					}
				};
				myThread.start();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
	}

	public void cropImage(String path) {
		try {
			int photoWidth = (int) screenWidth;
			int photoHeight = (int) screenHeight;
			// The aspect ratio is forced to portrait: a 1920 x 1080 landscape screen gives aspectX
			// 1080 and aspectY 1920.
			if (photoWidth > photoHeight) {
				photoWidth = (int) screenHeight;
				photoHeight = (int) screenWidth;
			}
			Intent intent = new Intent("com.android.camera.action.CROP");
			// The source file is shared through the FileProvider, and the read-permission flag
			// below lets the crop app open it.
			Uri uri =  FileProvider.getUriForFile(getApplicationContext(),
					"cn.ralvitor.ecalendar.longshi.fileProvider", new File(path));
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", photoWidth);
			intent.putExtra("aspectY", photoHeight);
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			intent.putExtra("noFaceDetection", true); // no face detection
			// With return-data false the crop result is the file at tempUri rather than a bitmap
			// in the result intent; request code 1 picks it up.
			intent.putExtra("return-data", false);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onClick(View v) {

		if (v == backButton) {
			finish();
		} else if (v == selectedButton) {

		} else if (v == tabButtons[localTab]) {
			viewPager.setCurrentItem(0);
		} else if (v == tabButtons[netTab]) {
			viewPager.setCurrentItem(1);
		} 

		// A separate check from the chain above, so the action button is handled whichever branch
		// ran.
		if (v == localThemeButton) {
			if (currentPage == 0) {
				// The temp directory is created first so the crop output file can be written into
				// it later.
				File dir = new File(AppConstants.tempDir);
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				Intent intent = new Intent(this, DealImageActivity.class);
				intent.putExtra("actionType", 2);
				intent.putExtra("only", true);
				startActivityForResult(intent, 0);
			} else {
				Intent intent = new Intent(DiySkinActivity.this,SDCardSkinActivity.class);
				startActivity(intent);
			}
		}
	}

}
