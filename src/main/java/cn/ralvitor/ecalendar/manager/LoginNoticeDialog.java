/*
 * Shows a system-overlay dialog that asks the user to log in. It appears only when there is no
 * sync id and the preference allows it. The confirm button opens either the guide or the login
 * screen. Both buttons save the "don't show again" checkbox and close the dialog.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.GuideActivity;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.util.SystemUtils;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

public class LoginNoticeDialog {

	public static void showNoticeDialog(final Context context) {
        // equals is called on the result, so getSyncId must return a non-null value. A non-empty
        // id means the user is already logged in.
        if(!SyncSettings.getInstance(context).getSyncId().equals(""))
            return;

    	final CalendarPreferences prefs= CalendarPreferences.getInstance(context);
    	if(!prefs.isShowAddDataDialog())
    		return;
    	
        // Built on the application context, so it is not tied to an activity. The overlay window
        // type is set before the dialog is shown.
        final Dialog dialog = new Dialog(context.getApplicationContext(),R.style.no_background_dialog);
        dialog.getWindow().setType(SystemUtils.overlayWindowType());
        LinearLayout mainView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.notice_data_dialog, null);
        TextView titleTextView = (TextView)mainView.findViewById(R.id.textView1);
        TextView contentTextView = (TextView)mainView.findViewById(R.id.textView2);
        
        Button okButton = (Button) mainView.findViewById(R.id.button1);
        Button cancelButton = (Button) mainView.findViewById(R.id.button2);
        
        titleTextView.setText(context.getResources().getString(R.string.notice));
        contentTextView.setText(context.getResources().getString(R.string.notice_addData));
        okButton.setText(context.getResources().getString(R.string.notice_loginNow));
        cancelButton.setText(context.getResources().getString(R.string.notice_later));
        
        final CheckBox noMoreBox = (CheckBox) mainView.findViewById(R.id.ckb_notice_dialog_set);
        
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // The sync id is checked again at click time. If it is set by then, no screen is
                // started, but the dialog still closes.
                if (TextUtils.isEmpty(SyncSettings.getInstance(context).getSyncId())) {
                    CalendarPreferences mpreferences = CalendarPreferences.getInstance(context);
                    // The guide opens once while the flag is set. Clearing the flag sends later
                    // taps straight to the login screen.
                    if (mpreferences.isGuideShowed()) {
                        intent = new Intent(context, GuideActivity.class);
                        mpreferences.setGuideShowed(false);
                    } else {
                        intent = new Intent(context, RegistAndLoginActivity.class);
                    }
                }
                if (intent != null) {
                    // Required because the context may not be an activity, and Android needs a new
                    // task to start an activity from any other context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // The checkbox is saved only by a button press, so dismissing the dialog any other
                // way leaves the preference unchanged.
                if(noMoreBox.isChecked()){
        		    prefs.setShowAddDataDialog(false);
        	    }
                dialog.cancel();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noMoreBox.isChecked()){
        		    prefs.setShowAddDataDialog(false);
        	    }
                dialog.cancel();
			}
		});
        
        dialog.setContentView(mainView);
        dialog.show();
    }
}
