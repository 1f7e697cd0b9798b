/*
 * Hosts the newer birthday import screen: it applies the theme to the root layout, builds a
 * CalendarImportBirthdayView and fills the container with it, and closes when the back button or
 * the back key is pressed.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class ImportBirthdayActivity extends EFragmentActivity implements View.OnClickListener {
    private Context context;
    private RelativeLayout rootLayout;
    private LinearLayout container;
    private Button backButton;
    private Button importButton;
    private CalendarImportBirthdayView importView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_birthday_activity_new);
        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        applyTheme(rootLayout);
        // The import view is created in code rather than inflated, with false as its second
        // argument, and is added below at full width and height of the container.
        importView = new CalendarImportBirthdayView(context, false);
        container = (LinearLayout) findViewById(R.id.linearLayout0);
        backButton = (Button)findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        importView.setImportButton(importButton);
        container.addView(importView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }
    
    /**
     * Returns true for every key, so no key event reaches the default handling; only the back key
     * has an effect, which is to close the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        
        return true;
    }
    
}
