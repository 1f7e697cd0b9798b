/*
 * Exercises ConfirmDialog, InputDialog and ActionMenuDialog on a plain activity. Each listener
 * writes what it received into got[0], and the test then reads that slot. Button clicks are
 * followed by idling the main looper so any dismiss has taken effect before isShowing is checked.
 */
package cn.ralvitor.ecalendar.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The shared confirm, input and item-menu dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDialogsTest {
	private Activity activity;
	/**
	 * A one-slot array, because the anonymous listeners can write into a final array but cannot
	 * reassign a local; JUnit creates a new instance for each test, so the slot starts as null.
	 */
	private final String[] got = new String[1];

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void confirmRunsTheActionAndCloses_cancelOnlyCloses() {
		ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setTitle(R.string.notice);
		dialog.setMessage("删除这条记录？");
		dialog.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				got[0] = "deleted";
			}
		});
		dialog.show();
		// The title comes from R.string.notice, and the cancel button shows its default text.
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		assertEquals("取消", ((TextView) dialog.findViewById(R.id.button2)).getText().toString());
		// Cancel closes the dialog without running the positive action.
		dialog.findViewById(R.id.button2).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(null, got[0]);

		// The same dialog is shown again; the positive button runs the action and then dismisses.
		dialog.show();
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("deleted", got[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void confirmWithoutAutoDismissStaysOpen() {
		ConfirmDialog dialog = new ConfirmDialog(activity);
		// With no cancel button, button2 is GONE; with auto-dismiss off, a positive click with a
		// null listener leaves the dialog open.
		dialog.setHasCancelButton(false);
		dialog.setAutoDismiss(false);
		dialog.setPositiveButton("登录", null);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.button2).getVisibility());
		dialog.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void inputIsRefusedWhileTheListenerReportsAnError() {
		final InputDialog dialog = new InputDialog(activity);
		dialog.setListener(new InputDialog.InputDialogListener() {
			@Override
			public void onConfirm(String text) {
				// The listener refuses text of 20 or more characters by showing the error and
				// setting the static hasError flag, and the dialog is expected to stay open with
				// the error visible.
				if (text.length() >= 20) {
					dialog.showError("名字太长");
					InputDialog.hasError = true;
					return;
				}
				got[0] = text;
			}
		});
		dialog.setText("一个非常非常非常非常非常非常长的昵称超过了二十个字");
		dialog.show();
		dialog.findViewById(R.id.btn_input_dialog_ok).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_input_dialog_error).getVisibility());

		((EditText) dialog.findViewById(R.id.et_input_dialog)).setText(" 小明 ");
		// The listener receives the text trimmed, " 小明 " becoming "小明", and the dialog closes.
		dialog.findViewById(R.id.btn_input_dialog_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("小明", got[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void timePickerModeAnswersTodayAtTheChosenTime() {
		InputDialog dialog = new InputDialog(activity);
		// Mode 2 shows the time picker and hides the text field.
		dialog.setPickerMode(2);
		dialog.setTime(21, 5);
		dialog.setListener(new InputDialog.InputDialogListener() {
			@Override
			public void onConfirm(String text) {
				got[0] = text;
			}
		});
		dialog.show();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.tp_input_dialog).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.et_input_dialog).getVisibility());
		dialog.findViewById(R.id.btn_input_dialog_ok).performClick();
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// The answer is today's date as yyyyMMdd followed by the chosen time as HHmm, so 21:05
		// gives the date plus "2105".
		assertEquals(today + "2105", got[0]);
	}

	@Test
	public void itemMenuOffersEditAndDeleteOnlyWhenAllowed() {
		ActionMenuDialog menu = new ActionMenuDialog(activity);
		// setOptions(false, true) hides edit; delete reports 3 and detail reports 4.
		menu.setOptions(false, true);
		menu.setOnMenuClickListener(new ActionMenuDialog.ActionMenuListener() {
			@Override
			public void onMenuClick(int which) {
				got[0] = String.valueOf(which);
			}
		});
		menu.show();
		assertEquals(View.GONE, menu.findViewById(R.id.tv_action_menu_edit).getVisibility());
		menu.findViewById(R.id.tv_action_menu_delete).performClick();
		assertEquals("3", got[0]);
		menu.findViewById(R.id.tv_action_menu_detail).performClick();
		assertEquals("4", got[0]);
	}
}
