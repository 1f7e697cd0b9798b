/*
 * Shows a screen for creating a new notebook group or editing an existing one, where a group has a
 * name and an optional image. onCreate reads the "noteGroupId" extra. When it is present, the
 * group's row is loaded into groupBean and its name and image are remembered, so later changes can
 * be detected. Picking an image goes through DealImageActivity under request code 4, and the
 * result is shown by posting message 3 to imageHandler. The save button checks the name and then
 * calls saveNewGroup or updateGroup. Each of these writes the database, posts a RecordTag on
 * EventBus, sets the activity result and closes. The back button and back key ask through a dialog
 * whenever hasChanges reports edits.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

public class NoteAddGroupActivity extends EFragmentActivity implements OnClickListener {
	private CalendarSettings settingsHelper;
	private TextView titleTextView;
	private Button backButton;
	private ImageView saveButton;
	private EditText groupNameEditText;
	private LinearLayout selectPicLayout;
	private ETNetworkImageView groupImageView;
	/**
	 * Set only in onCreate, when a group id is supplied. It picks update over insert, sets the
	 * title, changes what hasChanges compares and turns off the duplicate-name check.
	 */
	private boolean isEditing = false;
	/**
	 * Holds the row loaded in edit mode. onActivityResult overwrites its image field, so it
	 * carries the pending image until a save.
	 */
	private EcalendarNoteBookGroupBean groupBean = new EcalendarNoteBookGroupBean();

	/**
	 * Snapshot taken by loadGroup. Both stay "" in add mode and are compared by hasChanges and
	 * updateGroup.
	 */
	private String originalGroupName = "";
	private String originalImagePath = "";

	/**
	 * loadGroup and onActivityResult both post what 3 with an image path. An empty or null path
	 * makes the view INVISIBLE, so it still keeps its layout space.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops updates that arrive after the activity has begun finishing.
			if (NoteAddGroupActivity.this.isFinishing())
				return;
			switch (msg.what) {
			case 3:
				// 更新图片;
				String imagePath = (String) msg.obj;
				if (!TextUtils.isEmpty(imagePath)) {
					groupImageView.setVisibility(View.VISIBLE);
					groupImageView.loadImage(imagePath, -1);

				} else {
					groupImageView.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Column indexes 0 to 6 must match the projection of queryNoteBookGroup. If no row is found,
	 * the bean keeps its defaults and the originals stay "". The image message is still sent,
	 * which hides the view.
	 */
	private void loadGroup(int id) {
		Cursor cursor = CalendarDbManager.getInstance(this).queryNoteBookGroup(id);
		if (cursor != null && cursor.moveToFirst()) {
			groupBean.id = cursor.getInt(0);
			groupBean.sid = cursor.getString(1);
			groupBean.flag = cursor.getInt(2);
			groupBean.isSync = cursor.getInt(3);
			groupBean.labelName = cursor.getString(4);
			groupBean.image = cursor.getString(5);
			groupBean.time = cursor.getLong(6);
			originalGroupName = groupBean.labelName;
			originalImagePath = groupBean.image;
		}
		if (cursor != null) {
			cursor.close();
		}
		imageHandler.obtainMessage(3, groupBean.image).sendToTarget();
	}

	/**
	 * Loops over the rows returned for the label and stops at the first exact, case-sensitive
	 * match. For example, rows "Work " and "Work" checked against "Work" give false and then true,
	 * and the loop exits.
	 */
	private boolean groupNameExists(String labelName) {
		boolean hasExist = false;
		Cursor cursor = CalendarDbManager.getInstance(this).queryNoteBookByLabel(labelName);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String storedName = cursor.getString(cursor.getColumnIndex("labelName"));
					hasExist = storedName.equals(labelName);
				} while (cursor.moveToNext()&&!hasExist);
			}
			cursor.close();
		}
		return hasExist;
	}

	/**
	 * Must run before any method touches the view fields; onCreate calls it right after
	 * setContentView.
	 */
	private void initViews() {
		settingsHelper = CalendarSettings.getInstance(NoteAddGroupActivity.this);
		titleTextView = (TextView) findViewById(R.id.textView_date);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.ll_noteaddgroup_main);
		applyTheme(mainLayout);
		backButton = (Button) findViewById(R.id.btn_noteaddgroup_back);
		saveButton = (ImageView) findViewById(R.id.btn_noteaddgroup_save);
		groupNameEditText = (EditText) findViewById(R.id.edt_noteaddgroup_groupName);
		selectPicLayout = (LinearLayout) findViewById(R.id.ll_noteaddgroup_selectPic);
		groupImageView = (ETNetworkImageView) findViewById(R.id.iv_noteaddgroup);

		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		selectPicLayout.setOnClickListener(this);
	}

	private void showGroupInfo() {
		if (isEditing) {
			titleTextView.setText(getString(R.string.editNoteGroup));
		} else {
			titleTextView.setText(getString(R.string.note_group_add));
		}
		groupNameEditText.setText(groupBean.labelName);
		// Puts the cursor after the loaded name.
		groupNameEditText.setSelection(groupNameEditText.getText().toString().length());
	}

	/**
	 * Its positive button rechecks only for a blank name. It skips the length and duplicate checks
	 * of the save button, so a long name is cut to 10 characters by the save methods. The negative
	 * button discards edits with RESULT_CANCELED.
	 */
	private void showSaveDialog() {
		if (this.isFinishing())
			return;
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(getResources().getString(R.string.addNoteGroup_0));
		dialog.setPositiveButton(R.string.note_save, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupNameEditText.getText().toString().trim().equals("")) {
					groupNameEditText.setError(Html.fromHtml("<font color=\"#000000\">"
							+ getResources().getString(R.string.canNotNull) + "</font>"));
					groupNameEditText.requestFocus();
					return;
				}
				if (!isEditing) {
					saveNewGroup();
				} else {
					updateGroup();
				}
			}
		});
		dialog.setNegativeButton(R.string.giveUp, new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				closeActivity();
			}
		});
		dialog.show();
	}

	/**
	 * Reads the raw text and keeps the first 10 characters, so a 12-character name loses its last
	 * 2. The database row is updated and RESULT_OK set only when the name or image differ from the
	 * snapshot; otherwise the result is RESULT_CANCELED and nothing is written.
	 */
	private void updateGroup() {
		Calendar c = Calendar.getInstance();
		CalendarDbManager calendarDbManager = CalendarDbManager.getInstance(this);
		groupBean.labelName = groupNameEditText.getText().toString();
		if (groupBean.labelName.length() > 10) {
			groupBean.labelName = groupBean.labelName.substring(0, 10);
		}
		groupBean.time = c.getTimeInMillis();
		groupBean.isSync = 0;
		groupBean.flag = 6;
		if ((groupBean.labelName != null && !groupBean.labelName.equals(originalGroupName))
				|| (groupBean.image != null && !groupBean.image.equals(originalImagePath))) {
			calendarDbManager.updateNoteBookGroup(groupBean);
			setResult(Activity.RESULT_OK);
			Toast.makeText(this, getResources().getString(R.string.addNoteGroup_1), Toast.LENGTH_LONG).show();
			
			EventBus.getDefault().post(new RecordTag(groupBean.id, 1, groupBean.labelName));
			
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		
		// Sync is requested when sid is null or empty, or when the name or image changed.
		// TextUtils.equals tolerates a null image here.
		if (groupBean.sid == null || groupBean.sid.equals("") || !groupBean.labelName.equals(originalGroupName)
				|| !TextUtils.equals(groupBean.image, originalImagePath)) {
			SynService.notifyDataChanged(this);

		}

		settingsHelper.setLegacyAlpha(true);
		settingsHelper.setLegacyFlag(true);

		closeActivity();
	}
	
	/**
	 * The row id returned by the insert is narrowed to int. It goes into the RecordTag event and
	 * back to the caller as the "catid" extra.
	 */
	private void saveNewGroup() {
		Calendar c = Calendar.getInstance();
		CalendarDbManager calendarDbManager = CalendarDbManager.getInstance(this);
		groupBean.labelName = groupNameEditText.getText().toString();
		if (groupBean.labelName.length() > 10) {
			groupBean.labelName = groupBean.labelName.substring(0, 10);
		}
		groupBean.time = c.getTimeInMillis();
		groupBean.id = (int) calendarDbManager.insertNoteBookGroup(groupBean);
		groupBean.isSync = 0;
		groupBean.flag = 5;
		SynService.notifyDataChanged(this);
		Toast.makeText(this, getResources().getString(R.string.addNoteGroup_2), Toast.LENGTH_LONG).show();

		
		EventBus.getDefault().post(new RecordTag(groupBean.id, 3, groupBean.labelName));
		
		Intent result = new Intent();
		result.putExtra("catid", groupBean.id);
		this.setResult(Activity.RESULT_OK, result);
		settingsHelper.setLegacyAlpha(true);		
		
		closeActivity();
	}

	/**
	 * In edit mode, the untrimmed text is compared with the original name first, then the image.
	 * In add mode, only a non-blank name counts: picking an image with an empty name returns
	 * false, and back closes without asking.
	 */
	private boolean hasChanges() {
		if (isEditing) {
			if (!originalGroupName.equals(groupNameEditText.getText().toString())) {
				return true;
			} else {
				if (!TextUtils.equals(groupBean.image, originalImagePath)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			if (!(groupNameEditText.getText().toString().trim().equals(""))) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean useGestureView() {
		return true;
	}

	/**
	 * Request code 4 must match the check in onActivityResult.
	 */
	private void openImagePicker() {
		Intent intent = new Intent(NoteAddGroupActivity.this, DealImageActivity.class);
		intent.putExtra("actionType", 5);
		intent.putExtra("only", true);
		startActivityForResult(intent, 4);
	}

	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
		// Hides the keyboard before the activity finishes.
		CommonUtils.hideSoftInput(groupNameEditText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 4 is handled. The first entry of "pictures" becomes
		// the image. Missing data or an empty list clears it to "", which counts as a change
		// against a non-empty original.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 4) {
				ArrayList<String> images = null;
				if (data != null) {
					images = data.getStringArrayListExtra("pictures");
					if (images != null && images.size() > 0) {
						groupBean.image = images.get(0);
					} else {
						groupBean.image = "";
					}
				} else {
					groupBean.image = "";
				}
				imageHandler.obtainMessage(3, groupBean.image).sendToTarget();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_noteaddgroup_back:
			if (hasChanges()) {
				showSaveDialog();
			} else {
				setResult(Activity.RESULT_CANCELED);
				closeActivity();
			}
			CommonUtils.hideSoftInput(groupNameEditText);
			break;
		case R.id.btn_noteaddgroup_save:
			// Checks run on the trimmed text, but the save methods read the untrimmed text. For
			// example, "  Work  " passes as 4 characters and is stored with its spaces.
			String groupName = groupNameEditText.getText().toString().trim();
			if (TextUtils.isEmpty(groupName)) {
				groupNameEditText.setError(Html.fromHtml("<font color=\"#000000\">"
						+ getResources().getString(R.string.canNotNull) + "</font>"));
				groupNameEditText.requestFocus();
				return;
			} else if (TextUtils.isEmpty(groupName) || groupName.length() > 10) {
				groupNameEditText.setError(Html.fromHtml("<font color=\"#000000\">"
						+ getResources().getString(R.string.limit_fenleiwords_length) + "</font>"));
				groupNameEditText.requestFocus();
				return;
			}
			// Duplicate names are rejected only when adding, so renaming a group to an existing
			// name is allowed.
			if (groupNameExists(groupName) && !isEditing) {
				groupNameEditText.setError(Html.fromHtml("<font color=\"#000000\">"
						+ getResources().getString(R.string.fenlei_has_exist) + "</font>"));
				groupNameEditText.requestFocus();
				return;
			}

			if (!isEditing) {
				saveNewGroup();
			} else {
				updateGroup();
			}
			CommonUtils.hideSoftInput(groupNameEditText);
			break;
		case R.id.ll_noteaddgroup_selectPic:
			CommonUtils.hideSoftInput(groupNameEditText);
			openImagePicker();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_addgroup_activity);
		initViews();
		// -1 marks add mode, in which case no row is loaded and the bean stays empty.
		int groupId = getIntent().getIntExtra("noteGroupId", -1);
		if (groupId != -1) {
			isEditing = true;
			loadGroup(groupId);
			showGroupInfo();
		} else {
			titleTextView.setText(getString(R.string.note_group_add));
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Runs the same prompt-or-close logic as the back button on key down, then still
			// passes the event to the superclass.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (hasChanges()) {
					showSaveDialog();
				} else {
					setResult(Activity.RESULT_CANCELED);
					closeActivity();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
