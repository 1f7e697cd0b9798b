/*
 * Records voice notes as MP3 segments that the user can pause and resume, then joins the segments
 * into one file. Each resume in toggleRecording starts a new recorder writing to a fresh
 * time-stamped file, while a Timer ticks the elapsed time into timeHandler. Each pause stops both,
 * appends the segment path to recordedPaths and adds its size to totalLength. finishRecording, or
 * the limit message in resultHandler, joins the segments with mergeRecords, which then deletes
 * them on a background thread. The resulting path goes out through RecordCallback. onCreateView
 * must run before any toggle, because the handlers and the toggle write straight to its views.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.libs.RecMicToMp3;
import cn.weather.cool.R;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NotebookRecordFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    // 录音
    private ImageButton recordButton;// 切换
    private ImageView recordIcon;// 图标
    private TextView timeText;
    private TextView statusText;
    private Button completeButton;
    private RecMicToMp3 recorder;
    private Timer timer;
    /**
     * Drives toggleRecording: true from a resume until the next pause, error or finish.
     */
    public boolean isRecording = false;// 是否正在录音
    /**
     * Elapsed time shown in timeText; changed by the timer thread and reset to zero only in the
     * limit case of resultHandler.
     */
    private int seconds = 0;
    private int minutes = 0;
    private File recordDir;
    private File recordFile;
    private final String fileSuffix = ".mp3";
    /**
     * Path of the file being recorded, or after a merge the merged file; this is the path the
     * callbacks receive.
     */
    private String currentPath = "";
    private RecordCallback listener = null;
    /**
     * Finished segment paths in recording order; mergeRecords joins them in this order.
     */
    private ArrayList<String> recordedPaths = new ArrayList<String>();
    /**
     * Sum of the byte lengths of the finished segments, passed to each new RecMicToMp3.
     */
    private long totalLength = 0;
    /**
     * Bound to the looper of the thread that creates the fragment, so the timer thread's messages
     * update timeText there. Only arg1 (minutes) and arg2 (seconds) are read, so an empty message
     * shows 00:00.
     */
    Handler timeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String min = formatTime(msg.arg1);
            String sec = formatTime(msg.arg2);
            timeText.setText(min + ":" + sec);
        }
    };

    Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Codes 2 to 8 from the recorder each show a message and drop back to the paused
            // state; codes 0 and 1 are ignored.
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "获取录音数据失败", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 3:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "生成录音文件错误", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 4:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "无法开始录音", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 5:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "解码失败", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 6:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "解码失败", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 7:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "不能写文件", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 8:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "不能关闭文件", Toast.LENGTH_LONG).show();
                    showPausedState();
                    break;
                case 9:
                    if (getActivity() != null)
                        Toast.makeText(getActivity().getApplicationContext(), "录音文件达到上限", Toast.LENGTH_LONG).show();

                    // On reaching the size limit: pause, which stores the current segment and its
                    // size; merge unless there is exactly one segment; report the result through
                    // onRecordReset; clear the segment list and the clock; then start again.
                    toggleRecording();
                    if (recordedPaths != null && recordedPaths.size() != 1) {
                        // 合并
                        mergeRecords();
                    }
                    // Cleared only after mergeRecords has handed its own copy to the delete
                    // thread, so the background delete still sees the old paths.
                    recordedPaths.clear();
                    totalLength = 0;
                    if (listener != null)
                        listener.onRecordReset(currentPath);
                    minutes = 0;
                    seconds = 0;
                    timeHandler.sendEmptyMessage(1);
                    // Starts a fresh segment with totalLength back at 0 and the display at 00:00.
                    toggleRecording();
                    break;
            }
        }
    };

    /**
     * Pads 0 to 9 with a leading zero: 7 gives '07' and 12 gives '12'; negatives are left as they
     * are.
     */
    private String formatTime(int time) {
        String timeStr = String.valueOf(time);
        if (time >= 0 && time <= 9) {
            timeStr = "0" + String.valueOf(time);
        }
        return timeStr;
    }

    /**
     * Joins the segment files into a new time-stamped file and points currentPath at it. If the
     * output cannot be opened, it returns at once and the segments and currentPath stay as they
     * were.
     */
    private void mergeRecords() {
        String fileName = createFileName();// 自动生成文件名称
        recordFile = new File(recordDir, fileName + fileSuffix);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(recordFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        currentPath = recordFile.getPath();
        for (int i = 0; i < recordedPaths.size(); i++) {
            File segment = new File(recordedPaths.get(i));
            if (segment.exists()) {
                FileInputStream input = null;
                try {
                    input = new FileInputStream(segment);

                    byte[] buffer = new byte[input.available()];
                    int len = buffer.length;
                    // The first segment is copied whole; each later one is copied without the
                    // first six bytes of its buffer.
                    if (i == 0) {
                        while (input.read(buffer) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } else {
                        while (input.read(buffer) > 0) {
                            out.write(buffer, 6, len - 6);
                        }
                    }
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Deletes the source segments; with false the merged currentPath is not added to the list,
        // so only the segments are removed.
        deleteRecordFiles(false);
    }

    /***
     * 开始录音并计时
     */
    private void startRecording() {
        // Runs on the Timer's thread: after 59 seconds the next tick gives 0 seconds and one more
        // minute, and the pair is then sent to timeHandler for display.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                seconds++;
                if (seconds >= 60) {
                    seconds = 0;
                    minutes++;
                }

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = minutes;
                msg.arg2 = seconds;
                timeHandler.sendMessage(msg);
            }
        };

        timer = new Timer();
        // First tick after one second, then one tick every second.
        timer.schedule(task, 1000, 1000);

        String fileName = createFileName();// 自动生成文件名称

        // Creates the record directory on first use, so the segment file below can be placed in
        // it.
        recordDir = new File(AppConstants.recordDir);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }

        recordFile = new File(recordDir, fileName + fileSuffix);
        currentPath = recordFile.getPath();
        // 开始录音
        recorder = new RecMicToMp3(currentPath, 44100, totalLength);
        recorder.setHandle(resultHandler);
        if (recorder != null)
            recorder.start();
    }

    /**
     * Used after a recorder error: shows the paused UI and stops the recorder and timer. Unlike
     * the pause branch of toggleRecording, it does not add the segment to recordedPaths or its
     * size to totalLength.
     */
    private void showPausedState() {

        // 点击切换按钮 触发录音时状态被改变
        isRecording = false;
        recordButton.setImageResource(R.drawable.btn_play_goon);
        if (getActivity() != null)
            statusText.setText(getActivity().getApplicationContext().getString(R.string.pause_record));
        recordIcon.setImageResource((R.anim.anim_record_on));
        AnimationDrawable animationDrawable = (AnimationDrawable) recordIcon.getDrawable();
        animationDrawable.stop();
        stopRecording();
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        // Both null checks allow this call before any recording has started, as can happen from
        // onDestroy.
        if (recorder != null)
            recorder.stop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 自动生成录音文件名称
     */
    @SuppressLint("SimpleDateFormat")
    private String createFileName() {
        // Names have one-second resolution. A name already taken within the same second gets a
        // counter, so an existing file is not overwritten.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        String stamp = dateFormat.format(date);
        String name = stamp;
        for (int i = 1; new File(AppConstants.recordDir, name + fileSuffix).exists(); i++) {
            name = stamp + "_" + i;
        }
        return name;
    }

    /**
     * 结束录音
     */
    public void finishRecording() {
        // Stops a running segment and stores its path first, so the merge check below counts it.
        if (isRecording) {// 录音中点击完成 结束录音
            isRecording = false;
            recordButton.setImageResource(R.drawable.btn_play_stop);
            stopRecording();
            recordedPaths.add(currentPath);
        }
        // 检测是否合并
        if (recordedPaths != null && recordedPaths.size() != 1) {
            // 合并
            mergeRecords();
        }
        // currentPath is either the single segment or, after a merge, the merged file.
        if (listener != null)
            listener.onRecordFinished(currentPath);
    }

    public void setRecordListener(RecordCallback recordListener) {
        this.listener = recordListener;
    }

    /**
     * 删除录音文件
     */
    public void deleteRecordFiles(final boolean isCurrent) {
        // With isCurrent, the in-progress file is also listed, so it is deleted together with the
        // segments.
        if (isCurrent)
            recordedPaths.add(currentPath);
        // The thread gets a copy, so later changes to recordedPaths, such as the clear in the
        // limit case, do not change which files it deletes.
        final ArrayList<String> paths = new ArrayList<String>(recordedPaths);
        new Thread() {
            public void run() {
                super.run();
                for (int i = 0; i < paths.size(); i++) {
                    File f = new File(paths.get(i));
                    if (f.exists())
                        f.delete();
                }
            };
        }.start();

    }

    /**
     * Receives the finished file path, or, on a size-limit restart, the file produced up to that
     * point.
     */
    public interface RecordCallback {
        void onRecordFinished(String path);

        void onRecordReset(String path);
    }

    public void toggleRecording() {

        // Pausing closes the current segment and records its path and size; resuming starts a new
        // segment file.
        if (isRecording) {
            // 调用停止录音方法
            // 点击切换按钮 触发录音时状态被改变
            isRecording = false;
            recordButton.setImageResource(R.drawable.btn_play_goon);
            statusText.setText(getActivity().getApplicationContext().getString(R.string.pause_record));
            recordIcon.setImageResource((R.anim.anim_record_on));
            AnimationDrawable animationDrawable = (AnimationDrawable) recordIcon.getDrawable();
            animationDrawable.stop();
            stopRecording();

            recordedPaths.add(currentPath);
            // Added after stopRecording; startRecording then passes the running total to the next
            // recorder.
            totalLength += recordFile.length();
        } else {
            // 录音中状态被改变
            isRecording = true;
            statusText.setText(getActivity().getApplicationContext().getString(R.string.recording));
            recordIcon.setImageResource((R.anim.anim_record_on));
            AnimationDrawable animationDrawable = (AnimationDrawable) recordIcon.getDrawable();
            animationDrawable.start();
            recordButton.setImageResource(R.drawable.btn_play_stop);
            startRecording();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the two buttons found in onCreateView.
        if (v == recordButton) {
            toggleRecording();
        } else if (v == completeButton) {
            finishRecording();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the record button and the complete button both report to
        // onClick.
        rootView = inflater.inflate(R.layout.notebook_recodeview, null);
        recordButton = (ImageButton)rootView.findViewById(R.id.button1);
        recordIcon = (ImageView)rootView.findViewById(R.id.iv_play);
        recordButton.setOnClickListener(this);
        statusText = (TextView)rootView.findViewById(R.id.tv_record);
        timeText = (TextView)rootView.findViewById(R.id.tv_record_time);
        completeButton = (Button)rootView.findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the recorder and cancels the timer if the fragment goes away mid-recording; no
        // segment is stored or merged here.
        stopRecording();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
