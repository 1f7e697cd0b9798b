package cn.ralvitor.ecalendar.tools.todo;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;
import cn.weather.cool.R;

public class TodoEditDialog extends Dialog implements View.OnClickListener {
    /**
     * Created with the dialog, so it posts to the looper of the thread that builds it; it runs the
     * delayed keyboard step and the delayed close.
     */
    private Handler handler = new Handler();
    private Context context;
    private LinearLayout itemView;
    private EditText contentEdit;
    private ImageView doneIcon;
    private ImageView deleteIcon;
    /**
     * Edited in place. Its text must be non-null, because the constructor reads text.length().
     */
    private DataTodoBean.DataSubToDoBean subToDoItem;
    /**
     * Null until setListener is called; while it is null, every callback is skipped and only the
     * local state changes.
     */
    private TodoEditListener listener;

    public TodoEditDialog(Context context, DataTodoBean.DataSubToDoBean subToDoItem) {
        super(context, R.style.no_background_dialog);
        this.context = context;
        this.subToDoItem = subToDoItem;
        itemView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_todoedit_listitem, null);

        // 内容编辑框
        contentEdit = (EditText) itemView.findViewById(R.id.et_content);
        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAndDismiss();
                    return true;
                }
                return false;
            }
        });
        contentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // One Enter press sends a down event and an up event; acting only on ACTION_UP
                // saves once per press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        saveAndDismiss();
                        return true;
                    }
                }

                return false;
            }
        });

        // 完成按钮
        doneIcon = (ImageView) itemView.findViewById(R.id.iv_selected);
        doneIcon.setOnClickListener(this);

        // 删除按钮
        deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
        deleteIcon.setOnClickListener(this);

        // 设置布局
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Setting the minimum width to the screen width makes the dialog content span the display.
        itemView.setMinimumWidth(displayMetrics.widthPixels);
        setContentView(itemView);

        // 填充数据
        contentEdit.setText(subToDoItem.text);
        // Puts the cursor after the existing text so typing appends to it.
        contentEdit.setSelection(subToDoItem.text.length());
        updateDoneIcon();

        // 延迟打开键盘
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showSoftInput(contentEdit);
            }
        }, 100);
    }

    /**
     * 保存并且关闭
     * @return 是否已保存
     */
    private boolean saveAndDismiss() {
        // Whitespace-only input counts as empty: "  " trims to "", so the field is cleared, the
        // item is left unchanged, the dialog stays open and false is returned. Otherwise the
        // trimmed text replaces item.text, onSave runs, and then the close starts.
        String text = contentEdit.getText().toString().trim();
        //用户输入有效内容才保存，反之清空输入框
        if (!TextUtils.isEmpty(text)) {
            subToDoItem.text = text;
            if (listener != null) {
                listener.onSave(subToDoItem);
            }

            // 关闭对话框
            dismiss();
            return true;
        } else {
            contentEdit.setText("");
            return false;
        }
    }

    private void updateDoneIcon() {
        // A done value of 0 shows the empty box, and any other value shows the checked box.
        doneIcon.setImageResource(subToDoItem.done == 0 ? R.drawable.check_box_bg : R.drawable.check_box_sel);
    }

    public void setListener(TodoEditListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the keyboard first and removes the window 100 ms later; saving and deleting both close
     * through here.
     */
    @Override
    public void dismiss() {
        // 关闭键盘
        CommonUtils.hideSoftInput(contentEdit);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        }, 100);
    }

    private void dismissDialog() {
        // Calls Dialog.dismiss directly. Calling dismiss() from the Runnable would reach the
        // override again and post another delay instead of closing.
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == doneIcon) {
            // Flips between 0 and 1, and any nonzero value becomes 0. The dialog stays open after
            // the toggle.
            subToDoItem.done = subToDoItem.done == 0 ? 1 : 0;
            if (listener != null) {
                listener.onDoneChanged(subToDoItem);
            }
            updateDoneIcon();
        } else if (v == deleteIcon) {
            if (listener != null) {
                // onDelete runs before the delayed close starts.
                listener.onDelete(subToDoItem);
            }
            dismiss();
        }
    }
    public interface TodoEditListener {
        void onSave(DataTodoBean.DataSubToDoBean subToDoItem);

        void onDoneChanged(DataTodoBean.DataSubToDoBean subToDoItem);

        void onDelete(DataTodoBean.DataSubToDoBean subToDoItem);
    }
}
