/*
 * Runs the daily check-in screen. On create it shows the cached check-in state and asks
 * SignManager for today's tasks; the sign button starts SignManager.sign. SignManager callbacks
 * only post messages to the handler, so views and the task list are changed on the handler's
 * thread alone. The signing flag and the disabled button keep a second check-in from starting
 * while one is pending, and a failure or an "already checked in" answer clears the flag. A fresh
 * check-in reloads the tasks, and so does coming back from a successful login.
 */
package cn.ralvitor.ecalendar.sign;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 每日签到和任务: the daily check-in (SignManager.sign) with the credits it gives, the day streak
 * and the user's credits, and the credit tasks of today (SignManager.loadSignInfo). Checking in
 * needs a logged-in user; without one, SignManager asks to log in.
 */
public class TodayTaskActivity extends EWrapper implements View.OnClickListener {
    /**
     * MSG_SIGN carries a SignBean plus arg1; MSG_SIGN_FAILED has no payload; MSG_TASKS carries the
     * raw task content that TaskBean.parseList turns into rows.
     */
    private static final int MSG_SIGN = 1, MSG_SIGN_FAILED = 2, MSG_TASKS = 3;

    private ViewGroup rootView;
    private TextView creditsText, daysText, signTipText;
    private Button signButton, recordButton, exchangeButton;
    private ListView taskList;
    /**
     * Backing list of the adapter; only the MSG_TASKS case changes it, and it calls
     * notifyDataSetChanged right after.
     */
    private final List<TaskBean> tasks = new ArrayList<TaskBean>();
    private TaskAdapter adapter;
    private SignManager signManager;
    /**
     * Set when a check-in request is sent and cleared by any answer; while it is set, sign()
     * returns at once.
     */
    private boolean signing = false;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive once the activity is finishing, so late SignManager
            // answers never touch a closing screen.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_SIGN:
                    // arg1 1: the server took today's check-in; 2: it had it already
                    showSign((SignBean) msg.obj, msg.arg1 == 1);
                    // For arg1 2, showSign got signedNow false and only refreshed the texts; the
                    // done label and flag are set here, and the button stays disabled as sign()
                    // left it.
                    if (msg.arg1 == 2) {
                        signing = false;
                        signButton.setText(R.string.sign_done);
                    }
                    break;
                case MSG_SIGN_FAILED:
                    // Re-enabling the button lets the user retry; the label is left as it was.
                    signing = false;
                    signButton.setEnabled(true);
                    CommonUtils.showToast(TodayTaskActivity.this, getString(R.string.sign_failed));
                    break;
                case MSG_TASKS:
                    // The list is replaced, not merged, so each answer from loadSignInfo, cached
                    // or not, shows only its own tasks.
                    tasks.clear();
                    tasks.addAll(TaskBean.parseList((String) msg.obj));
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_task);
        enableBackButton(true);
        rootView = (ViewGroup) findViewById(R.id.ll_root);
        applyTheme(rootView);
        creditsText = (TextView) findViewById(R.id.tv_sign_credits);
        daysText = (TextView) findViewById(R.id.tv_sign_days);
        signTipText = (TextView) findViewById(R.id.tv_sign_tip);
        signButton = (Button) findViewById(R.id.btn_sign);
        signButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.btn_coins_record);
        recordButton.setOnClickListener(this);
        exchangeButton = (Button) findViewById(R.id.btn_credits_exchange);
        exchangeButton.setOnClickListener(this);
        taskList = (ListView) findViewById(R.id.lv_tasks);
        adapter = new TaskAdapter();
        taskList.setAdapter(adapter);
        signManager = SignManager.getInstance(this);
        // Cached state is shown with signedNow false: the texts are filled only if a bean parses,
        // and the button keeps its layout state.
        showSign(SignBean.parse(signManager.getCache(SignBean.getBeanName(), "")), false);
        loadTasks();
    }

    private void loadTasks() {
        // Every result is posted whatever its cache flag is, so a cached list may be followed by a
        // fresher one; errors are ignored and the list keeps what it showed.
        signManager.loadSignInfo(new SignManager.QueryCallback() {
            @Override
            public boolean onResult(String content, boolean cache) {
                handler.obtainMessage(MSG_TASKS, content).sendToTarget();
                return true;
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void showSign(SignBean bean, boolean signedNow) {
        if (bean != null) {
            creditsText.setText(getString(R.string.sign_credits, bean.credits));
            daysText.setText(getString(R.string.sign_continuous_days, bean.continuousDays));
            // After a fresh check-in the tip shows creditsThisTime, what was just earned;
            // otherwise it shows creditsNextTime, what the next check-in would give.
            signTipText.setText(signedNow ? getString(R.string.sign_got_credits, bean.creditsThisTime)
                    : getString(R.string.sign_next_credits, bean.creditsNextTime));
        }
        // True only for MSG_SIGN with arg1 1, the server taking today's check-in.
        if (signedNow) {
            signing = false;
            signButton.setText(R.string.sign_done);
            signButton.setEnabled(false);
            // today's check-in counts as a task done
            loadTasks();
        }
    }

    private void sign() {
        // An empty sync id means no logged-in user. Only the login dialog is shown; no flag is set
        // and the button stays enabled.
        if (TextUtils.isEmpty(SyncSettings.getInstance(this).getSyncId())) {
            signManager.showLoginDialog(true);
            return;
        }
        if (signing) {
            return;
        }
        signing = true;
        signButton.setEnabled(false);
        signManager.sign(new SignManager.SignCallback() {
            /** The first answer is the cached state (shown already), the second the server's. */
            private boolean cacheSeen;

            @Override
            public boolean onSign(boolean success, SignBean result) {
                // The first onSign answer is skipped, since onCreate already showed the cached
                // state.
                if (!cacheSeen) {
                    cacheSeen = true;
                    return true;
                }
                // A null result means no state came back: failure. Otherwise success picks arg1 1
                // (new check-in) or 2 (already made).
                if (result == null) {
                    handler.sendEmptyMessage(MSG_SIGN_FAILED);
                } else {
                    // not a success but with the user's state: today's check-in was made before
                    handler.obtainMessage(MSG_SIGN, success ? 1 : 2, 0, result).sendToTarget();
                }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4097: back from the login SignManager asked for
        if (requestCode == 4097 && resultCode == RESULT_OK) {
            loadTasks();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == signButton) {
            sign();
        } else if (v == recordButton) {
            startActivity(new Intent(this, CoinsRecordActivity.class));
        } else if (v == exchangeButton) {
            signManager.exchangeCredits();
        }
    }

    class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no ids of their own; the position stands as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.get(TodayTaskActivity.this, convertView, R.layout.today_task_item);
            TaskBean task = tasks.get(position);
            ((TextView) holder.findView(R.id.tv_task_name)).setText(task.ruleName);
            ((TextView) holder.findView(R.id.tv_task_credits)).setText(getString(R.string.sign_coins_increase, task.credits));
            ((TextView) holder.findView(R.id.tv_task_progress)).setText(task.count + "/" + task.awardLimit);
            // Progress reads count over awardLimit; a task done 2 times with limit 5 shows "2/5".
            return holder.getRootView();
        }
    }
}
