/*
 * Settings hub whose rows 0 to 3 open other screens: slot 0 (wallpaper, with a count badge) and
 * slot 2 (widget skin) open DiySkinActivity with type 0 or 1, slot 1 (calendar display type) opens
 * it with no type, and slot 3 opens WeatherNotificationSettingActivity. onCreate binds the views
 * and sets the badge once from the intent. onResume reapplies the theme and redraws the slot 0, 1
 * and 2 thumbnails and labels from appManager, userSettings and CalendarSettings, so changes made
 * in the opened screens appear on return.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

public class CustomCalendarSettingActivity extends EFragmentActivity implements OnClickListener {
    private Button backButton;
    /**
     * Rows are held by index: layout_selectN and imageViewN share index N, and onClick finds the
     * clicked row by comparing the view against these entries by identity.
     */
    private View[] skinLayouts = new View[5];
    private ETNetworkImageView[] skinImageViews = new ETNetworkImageView[5];
    private TextView calendarShowTypeText;
    private TextView widgetNameText;
    private TextView personalizeNumText;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customcalendarsetting);
        initViews();
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        skinLayouts[0] = findViewById(R.id.layout_select0);
        skinLayouts[1] = findViewById(R.id.layout_select1);
        skinLayouts[2] = findViewById(R.id.layout_select2);
        skinLayouts[3] = findViewById(R.id.layout_select3);
        skinLayouts[4] = findViewById(R.id.layout_select4);
        skinLayouts[0].setOnClickListener(this);
        skinLayouts[1].setOnClickListener(this);
        skinLayouts[2].setOnClickListener(this);
        skinLayouts[3].setOnClickListener(this);
        skinLayouts[4].setOnClickListener(this);
        skinImageViews[0] = (ETNetworkImageView) findViewById(R.id.imageView0);
        // Each thumbnail is set to draw as a circle here, once, before onResume loads any image
        // into it.
        skinImageViews[0].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        skinImageViews[1] = (ETNetworkImageView) findViewById(R.id.imageView1);
        skinImageViews[1].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        skinImageViews[2] = (ETNetworkImageView) findViewById(R.id.imageView2);
        skinImageViews[2].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        skinImageViews[3] = (ETNetworkImageView) findViewById(R.id.imageView3);
        skinImageViews[3].setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        skinImageViews[4] = (ETNetworkImageView) findViewById(R.id.imageView4);
        skinImageViews[4].setDisplayMode(ETImageView.DisplayMode.CIRCLE);

        calendarShowTypeText = (TextView) findViewById(R.id.tv_calendar_show_type);
        widgetNameText = (TextView) findViewById(R.id.tv_widgetname);

        personalizeNumText = (TextView) findViewById(R.id.tv_Personlize_num);
        // The personlize_num extra is expected as a decimal integer string, and parseInt turns it
        // into the badge count. Example: "150" shows "99+", "7" shows "7", and "0" or a negative
        // value hides the badge.
        String personlize_num = getIntent().getStringExtra("personlize_num");
        int num = Integer.parseInt(personlize_num);
        if (num > 0) {
            personalizeNumText.setVisibility(View.VISIBLE);
            if (num > 99) {
                personalizeNumText.setText("99+");
            } else {
                personalizeNumText.setText(personlize_num);
            }
        } else
            personalizeNumText.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, so a wallpaper, display type or widget skin
        // changed in a launched screen shows here without recreating the activity.
        applyTheme(rootLayout);
        refreshTopImage();
        refreshCalendarShowType();
        refreshUserInfo();
    }

    private void refreshTopImage() {
        Bitmap bitmap = appManager.getWallpaperBitmap();
        // With no wallpaper bitmap, slot 0 falls back to the resource id from getWallpaperResId.
        if (bitmap != null)
            skinImageViews[0].setImageBitmap(Bitmap.createBitmap(bitmap));
        else
            skinImageViews[0].setImageResource(appManager.getWallpaperResId());
    }

    private void refreshUserInfo() {

        // Slot 2 shows the chosen widget skin. A null or empty directory sets default_logo
        // directly; otherwise loadImage loads from that path with default_logo as its fallback
        // resource.
        String photoPath = CalendarSettings.getInstance(this).getChosenWidgetSkinDir();
        if (TextUtils.isEmpty(photoPath))
            skinImageViews[2].setImageResource(R.drawable.default_logo);
        else
            skinImageViews[2].loadImage(photoPath, R.drawable.default_logo);
        // A null or empty skin name falls back to the more_skin_0 string.
        String skinName = CalendarSettings.getInstance(this).getWidgetSkinName();
        if (!TextUtils.isEmpty(skinName))
            widgetNameText.setText(skinName);
        else
            widgetNameText.setText(R.string.more_skin_0);
    }

    public void refreshCalendarShowType() {
        // Display type 1 pairs the classical picture with calendar_show_type_2; every other value
        // pairs the half-screen picture with calendar_show_type_1.
        if (userSettings.getCalendarShowType() == 1) {
            skinImageViews[1].setImageResource(R.drawable.calender_classsical);
            calendarShowTypeText.setText(getString(R.string.calendar_show_type_2));
        } else {
            skinImageViews[1].setImageResource(R.drawable.calender_halfscreen);
            calendarShowTypeText.setText(getString(R.string.calendar_show_type_1));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == skinLayouts[0]) {
            Intent intent = new Intent(this, DiySkinActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);
            // Opening slot 0 hides the badge at once. Only initViews shows it, so it stays hidden
            // until the activity is created again.
            personalizeNumText.setVisibility(View.GONE);

        } else if (v == skinLayouts[1]) {
            // Slot 1 starts DiySkinActivity without a type extra, unlike slots 0 and 2.
            Intent intent = new Intent(this, DiySkinActivity.class);
            startActivity(intent);

        } else if (v == skinLayouts[2]) {
            Intent intent = new Intent(this, DiySkinActivity.class);
            intent.putExtra("type", 1);
            startActivity(intent);

        } else if (v == skinLayouts[3]) {
            Intent intent = new Intent(this, WeatherNotificationSettingActivity.class);
            startActivity(intent);

        } else if (v == skinLayouts[4]) {

        }
    }
}
