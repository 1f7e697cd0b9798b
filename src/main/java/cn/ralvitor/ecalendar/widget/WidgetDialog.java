/*
 * Shows a notice screen without a title bar, with a title, a message and two buttons, and hides
 * the layout's checkbox. Either button closes the screen. The nowarn button first stores false
 * through CalendarPreferences.setWidgetDialogShow. Widget_Note2x2 checks that flag before it
 * starts this activity.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.weather.cool.R;

public class WidgetDialog extends Activity implements OnClickListener {

    private TextView    title;
    private TextView    message;
    private Button      ok;
    private Button      nowarn;
    private CheckBox    noticeCheckBox;

	@Override
	public void onClick(View v) {
	    // Only nowarn changes the preference; ok and any other view just close the screen.
	    if (v == nowarn){
	        CalendarPreferences.getInstance(this).setWidgetDialogShow(false);
	    }
	    finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notice_data_dialog);
        title = (TextView)findViewById(R.id.textView1);
        message = (TextView)findViewById(R.id.textView2);
        ok = (Button)findViewById(R.id.button1);
        nowarn = (Button)findViewById(R.id.button2);
        title.setText(getResources().getString(R.string.notice));
        message.setText(getResources().getString(R.string.widget_widgetdialog_message));
        ok.setText(getResources().getString(R.string.btn_ok));
        ok.setOnClickListener(this);
        nowarn.setText(getResources().getString(R.string.nowarn));
        nowarn.setOnClickListener(this);
        noticeCheckBox = (CheckBox)findViewById(R.id.ckb_notice_dialog_set);
        // The checkbox is not used on this screen, so it is removed from the layout rather than
        // left empty.
        noticeCheckBox.setVisibility(View.GONE);
	}

}
