/*
 * Manages the password for the notebook and the email address used to recover it. The screen
 * switches between three modes that share one set of input rows: mode 1 creates a password, mode 2
 * changes it and mode 3 changes the email. initViews picks mode 1 or 2 from whether a password is
 * stored, and tapping the shown email switches to mode 3. Stored passwords are always the
 * doTheEncrypt form of the input, and the old-password check compares the same form. A recovery
 * request runs on a background thread and reports back through messageHandler, which shows a
 * progress dialog and then a success or failure alert.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.GetPswBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.weather.PasswordFetcher;
import cn.weather.cool.R;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteBookSettingsActivity extends EFragmentActivity{
	private Button backButton;
	private LinearLayout oldPswLayout,newPswLayout,repeatNewPswLayout,emailLayout,getPswEmailLayout;
	private Button confirmButton,modeButton,sendEmailButton;
	private TextView emailTextView;
	private EditText oldPswEdit,newPswEdit,repeatNewPswEdit,emailEdit;
	private ProgressDialog progressDialog;
	/**
	 * Holds 1, 2 or 3; button1 reads it to choose which checks and which saves to run, and button2
	 * reads it to decide between going back to mode 2 and leaving.
	 */
	private int mode=1;//1,设置新密码,2,修改密码,3,更改email
	private LinearLayout rootLayout;
	public void initViews(){
		rootLayout=(LinearLayout)findViewById(R.id.LinearLayout01);
		backButton=(Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(createClickListener());
		oldPswLayout=(LinearLayout)findViewById(R.id.linearLayout_notebookSettings_oldPsw);
		newPswLayout=(LinearLayout)findViewById(R.id.linearLayout_notebookSettings_newPsw);
		repeatNewPswLayout=(LinearLayout)findViewById(R.id.linearLayout_notebookSettings_repeatNewPsw);
		emailLayout=(LinearLayout)findViewById(R.id.linearLayout_notebookSettings_email);
		getPswEmailLayout=(LinearLayout)findViewById(R.id.linearLayout_notebookSetttings_getPswEmail);
		oldPswEdit=(EditText)findViewById(R.id.editText_notebookSettins_oldPsw);
		newPswEdit=(EditText)findViewById(R.id.editText_notebookSettins_newPsw);
		repeatNewPswEdit=(EditText)findViewById(R.id.editText_notebookSettins_repeatNewPsw);
		emailEdit=(EditText)findViewById(R.id.editText_notebookSettins_email);
		confirmButton=(Button)findViewById(R.id.button1);
		modeButton=(Button)findViewById(R.id.button2);
		sendEmailButton=(Button)findViewById(R.id.button3);
		emailTextView=(TextView)findViewById(R.id.textView_notebookSettings_email);
        // A stored empty string means no password is set: the old-password and recover-by-email
        // rows are hidden, and the new email must be entered.
        if(calendarSettings.getNotebookPassword().equals("")){
        	mode=1;
    		oldPswLayout.setVisibility(View.GONE);			
    		getPswEmailLayout.setVisibility(View.GONE);      
        }else{
        	// With a password set, the email entry row is hidden and the saved address is shown as
        	// tappable text, which leads to mode 3.
        	mode=2;
    		oldPswLayout.setVisibility(View.VISIBLE);			
    		emailLayout.setVisibility(View.GONE);			
    		getPswEmailLayout.setVisibility(View.VISIBLE);
    		emailTextView.setText(calendarSettings.getNotebookPasswordEmail());				      	
        }
		confirmButton.setOnClickListener(createClickListener());
		modeButton.setOnClickListener(createClickListener());
		sendEmailButton.setOnClickListener(createClickListener());
		emailTextView.setOnClickListener(createClickListener());
	}
	private CalendarSettings calendarSettings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notebook_setings_activity);
		calendarSettings=CalendarSettings.getInstance(this);
		initViews();
		applyTheme(rootLayout);
	}
	private View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button2:
					// From mode 3, button2 restores the mode 2 layout and stays on the screen.
					if(mode==3){
						mode=2;
						oldPswLayout.setVisibility(View.VISIBLE);			
						newPswLayout.setVisibility(View.VISIBLE);			
						repeatNewPswLayout.setVisibility(View.VISIBLE);		
						emailLayout.setVisibility(View.GONE);			
						getPswEmailLayout.setVisibility(View.VISIBLE);
						break;
					}
					// In modes 1 and 2 there is no break here, so execution falls through into the
					// btn_back case and finishes with RESULT_OK set.
					setResult(RESULT_OK);
				case R.id.btn_back:
					finish();
					break;
				case R.id.button3:
					sendPasswordByEmail(getApplicationContext());
					
					break;
				// finish is reached only after every check for the current mode passes; an early
				// return or a caught exception leaves the screen open with the error shown.
				case R.id.button1:
					try {
						if(mode==1){
							String newPsw,repeatNewPsw;
							newPsw=newPswEdit.getText().toString();
							repeatNewPsw=repeatNewPswEdit.getText().toString();
							if(TextUtils.isEmpty(newPsw)){
								newPswEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_pswNotNull)+"</font>"));
								newPswEdit.requestFocus();
								return;
							}
							if(!(newPsw.equals(repeatNewPsw))){
								repeatNewPswEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_pswNotEquals)+"</font>"));
								repeatNewPswEdit.requestFocus();
								return;
							}
							String	email;
							Pattern emailPattern = Pattern
									.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
							email=emailEdit.getText().toString();
							Matcher matcher = emailPattern.matcher(email);
							if (!matcher.matches()) {
								emailEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_emailWrong)+"</font>"));
								emailEdit.requestFocus();
								return;
							}
							// Saves the encrypted form of the password together with the email;
							// the mode 2 check below encrypts what the user types and compares it
							// with this stored value.
							calendarSettings.setNotebookPassword(newPsw.equals("")?"":EcalendarLib.getInstance().doTheEncrypt(newPsw, 0));
							calendarSettings.setNotebookPasswordEmail(email);	
							TextUtils.isEmpty(newPsw.trim());
							setResult(RESULT_OK);		
						}else if(mode==2){
							String oldPsw;
							oldPsw=oldPswEdit.getText().toString();
							// The typed old password is encrypted with the same key index 0 and
							// compared with the stored string; a mismatch sets the error on the
							// field and stops.
							if(!EcalendarLib.getInstance().doTheEncrypt(oldPsw, 0).equals(calendarSettings.getNotebookPassword())){
								oldPswEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_pswWrong)+"</font>"));
								oldPswEdit.requestFocus();
								return;
							}
							String newPsw,repeatNewPsw;
							newPsw=newPswEdit.getText().toString();
							repeatNewPsw=repeatNewPswEdit.getText().toString();
							if(!(newPsw.equals(repeatNewPsw))){
								repeatNewPswEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_pswNotEquals)+"</font>"));
								repeatNewPswEdit.requestFocus();
								return;
							}
							// A blank new password stores the empty string rather than an
							// encrypted value, so on the next visit initViews treats the notebook
							// as having no password and opens in mode 1.
							calendarSettings.setNotebookPassword(newPsw.equals("")?"":EcalendarLib.getInstance().doTheEncrypt(newPsw, 0));
							TextUtils.isEmpty(newPsw.trim());
							setResult(RESULT_OK);		
							
						}else if(mode==3){
							String oldPsw;
							oldPsw=oldPswEdit.getText().toString();
							if(!EcalendarLib.getInstance().doTheEncrypt(oldPsw, 0).equals(calendarSettings.getNotebookPassword())){
								oldPswEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_pswWrong)+"</font>"));
								oldPswEdit.requestFocus();
								return;
							}
							String	email;
							Pattern emailPattern = Pattern
									.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
							email=emailEdit.getText().toString();
							Matcher matcher = emailPattern.matcher(email);
							if (!matcher.matches()) {
								emailEdit.setError(Html.fromHtml("<font color=\"#000000\">"+getResources().getString(R.string.settings_noteBook_emailWrong)+"</font>"));
								emailEdit.requestFocus();
								return;
							}
							// Mode 3 changes only the email; the stored password is left
							// unchanged.
							calendarSettings.setNotebookPasswordEmail(email);	
							
						}
						finish();
					} catch (Exception e) {
					}					
					break;
				case R.id.textView_notebookSettings_email:
					// Switches to changing the email: the old password is still required, the
					// new-password rows are hidden and the email entry row is shown.
					mode=3;
					oldPswLayout.setVisibility(View.VISIBLE);			
					newPswLayout.setVisibility(View.GONE);			
					repeatNewPswLayout.setVisibility(View.GONE);		
					emailLayout.setVisibility(View.VISIBLE);			
					getPswEmailLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {						
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Created when the activity is constructed, so it handles messages on that thread's looper,
	 * which lets the background sender update dialogs. what 1 opens the progress dialog, and what
	 * 2 and 3 close it and show a success or failure alert. Messages that arrive while the
	 * activity is finishing are ignored.
	 */
	Handler messageHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(isFinishing()){
				return;
			}
			switch (msg.what) {
			case 1:
				progressDialog = new ProgressDialog(NoteBookSettingsActivity.this);	
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage(getResources().getString(R.string.noteBookSettings_1));
				progressDialog.show();
				break;
			case 2:
				// Relies on the dialog created by message 1, which sendPasswordByEmail always
				// sends before anything else.
				progressDialog.cancel();
				new AlertDialog
						.Builder(NoteBookSettingsActivity.this)
						.setTitle(R.string.notice)
						.setMessage(
								getResources().getString(
										R.string.noteBookSettings_2))
						.setPositiveButton(R.string.btn_ok, null).show();	
				break;
			case 3:
				progressDialog.cancel();
				new AlertDialog
						.Builder(NoteBookSettingsActivity.this)
						.setTitle(R.string.notice)
						.setMessage(
								getResources().getString(
										R.string.noteBookSettings_3))
						.setPositiveButton(R.string.btn_ok, null).show();	
				break;

			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * Runs the network request off the UI thread. The request carries rtp ECSendMail, type 1, the
	 * stored password string as content and the stored email as address. A resultCode of "1000"
	 * sends message 2, and any other code sends message 3.
	 */
	public void sendPasswordByEmail(final Context context) {
	     new Thread(){
	        
	    	 public void run() {
	    		 messageHandler.sendEmptyMessage(1);
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("rtp", "ECSendMail");
					params.put("type", "1");
					// content放的是密码
					params.put("content", calendarSettings.getNotebookPassword());
					// address放的收件人的地址
					params.put("address", calendarSettings.getNotebookPasswordEmail());

					PasswordFetcher fetcher = new PasswordFetcher();
					GetPswBean bean = new GetPswBean();
					try {
						bean = fetcher.fetchPassword(context, params);
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.sendEmptyMessage(3);
					}
					// Only the exact string "1000" counts as success.
					if ((bean.resultCode).equals("1000")) {
						messageHandler.sendEmptyMessage(2);
						
					} else {
						messageHandler.sendEmptyMessage(3);
					}    	
	    	 };
	     }.start();
	}

}
