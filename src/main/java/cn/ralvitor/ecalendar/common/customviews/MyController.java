/*
 * Swaps a MediaController's built-in panel for the inflated media_controller layout, reaching the
 * parent's private fields by reflection. The parent's own pause and seek listeners are taken out
 * and called from this class's listeners, and the parent's progress field is pointed at the new
 * seek bar. A Handler refreshes the bar and time labels about once a second (message 2) while the
 * panel is showing, playing and not being dragged, and it passes the full-screen button (message
 * 1) to the exit listener. Local dragging and showing flags mirror the parent's and are kept in
 * step by show, hide and the seek listener. Only the Activity constructor builds the custom panel,
 * and setMediaPlayer is expected before show.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.weather.cool.R;

import java.lang.reflect.Field;
import java.util.Formatter;
import java.util.Locale;

public class MyController extends MediaController {
    private Activity activity;
    private WindowManager windowManager;
    /**
     * The formatter writes into this buffer, and formatTime empties it before each use.
     */
    private StringBuilder timeBuilder;
    Formatter formatter;
    private CharSequence playDescription;
    private CharSequence pauseDescription;
    private View rootView = null;
    private ImageButton pauseButton;
    private ImageButton fullScreenButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar progressBar;
    private boolean fullScreen = false;
    private String title = "";
    private ShowListener showListener = null;
    private PlayListener playListener = null;//播放监听
    private ExitFullScreenListener exitFullScreenListener = null;//退出全屏监听
    /**
     * Set in setMediaPlayer and read for position, duration, buffering and play state.
     */
    private MediaPlayerControl mediaPlayer;
    /**
     * These mirror the parent's mDragging and mShowing: initControllerView seeds them by
     * reflection, and after that only the seek listener, show and hide change them.
     */
    private boolean dragging;
    private boolean showing;

    /**
     * This constructor is the only one that builds the custom panel, and activity must be non-null
     * because init takes system services and resources from it.
     */
    public MyController(Activity activity, boolean fullScreen, String title) {
        super(activity);
        this.activity = activity;
        this.fullScreen = fullScreen;
        this.title = title;
        init();
    }

    /**
     * Leaves activity and rootView null and skips init, so makeControllerView falls back to the
     * parent's layout.
     */
    public MyController(Context context, AttributeSet attrs) {
        super(context);
    }

    public MyController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context);
    }

    /**
     * Turns milliseconds into text and adds hours only when there is at least one: 65000 gives
     * "01:05", and 3725000 is 3725 s, that is 1 h 2 min 5 s, giving "1:02:05". Integer division
     * drops the leftover milliseconds.
     */
    private String formatTime(int time) {
        time /= 1000;
        int seconds = time % 60;
        int minutes = (time / 60) % 60;
        int hours = time / 3600;
        // The Formatter appends to timeBuilder, so without this the new time would follow the old
        // one.
        timeBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds)
                .toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Prepares the shared formatter and the play and pause descriptions that updatePauseButton
     * uses, then builds the panel.
     */
    private void init() {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
        Resources resources = activity.getResources();
        playDescription = resources.getText(R.string.lockscreen_transport_play_description);
        pauseDescription = resources.getText(R.string.lockscreen_transport_pause_description);
        //上面的是获得了播放和暂停的描述资源
        initControllerView();
    }


    private void updatePauseButton() {
        if (rootView == null || pauseButton == null)
            return;

        // Shows the stop icon while playing and the start icon otherwise, each with its matching
        // accessibility text. Until initControllerView has set both views, the method returns
        // without doing anything.
        if (mediaPlayer.isPlaying()) {
            pauseButton.setImageResource(R.drawable.btn_video_stop);
            pauseButton.setContentDescription(pauseDescription);

        } else {
            pauseButton.setImageResource(R.drawable.btn_video_start);
            pauseButton.setContentDescription(playDescription);
        }

    }

    /*在进度条框内追加数据*/
    private int updateProgress() {
        // While no player is set, or while the user drags, this returns 0 without touching the
        // views, so a seek in progress is not overwritten.
        if (mediaPlayer == null || dragging) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // Multiplying the buffer percentage (0 to 100) by 10 puts it on the same 0 to 1000
            // scale as the main progress.
            progressBar.setSecondaryProgress(percent * 10);
        }
        if (totalTimeView != null)
            totalTimeView.setText(formatTime(duration));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(position));
        // The handler uses this position to line up its next tick with the next whole second.
        return position;
    }

    /**
     * Any field lookup can throw, and the first failure skips every later step. If mDecor or mRoot
     * is missing, rootView stays null and makeControllerView uses the parent's layout; otherwise
     * rootView holds whatever was assigned before the failure.
     */
    protected View initControllerView() {
        try {
            // mDecor is the parent's private view: only in windowed mode is it given touchBlocker
            // and set GONE.
            if (!fullScreen) {//如果当前视频播放不是全屏模式的话，就屏蔽MediaController的点击时间
                Field decorField = MediaController.class.getDeclaredField("mDecor");
                decorField.setAccessible(true);
                View decor = ((View) decorField.get(this));
                decor.setOnTouchListener(touchBlocker);
                decor.setVisibility(GONE);
            }

            Field rootField = MediaController.class.getDeclaredField("mRoot");
            rootField.setAccessible(true);
            // The inflated layout below replaces this value, so it stays only if a lookup in
            // between fails.
            rootView = ((View) rootField.get(this));


            Field draggingField = MediaController.class.getDeclaredField("mDragging");
            draggingField.setAccessible(true);
            // Read once as the starting value, so later changes inside the parent are not seen
            // here.
            dragging = ((Boolean) draggingField.get(this));

            Field showingField = MediaController.class.getDeclaredField("mShowing");
            showingField.setAccessible(true);
            showing = ((Boolean) showingField.get(this));


            Field progressField = MediaController.class.getDeclaredField("mProgress");
            progressField.setAccessible(true);

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent view, so the parent can attach it later.
            rootView = inflater.inflate(R.layout.media_controller, null);

            fullScreenButton = rootView.findViewById(R.id.full_screen);
            if (fullScreen) {//是全屏就是返回，图标不同
                fullScreenButton.setImageResource(R.drawable.btn_video_back);
            } else {//竖屏是放大图标，图标不同
                fullScreenButton.setImageResource(R.drawable.btn_video_full);
            }
            //点击事件
            fullScreenButton.setOnClickListener(fullScreenClickListener);
            Field pauseListenerField = MediaController.class.getDeclaredField("mPauseListener");
            pauseListenerField.setAccessible(true);
            // The parent's own pause listener is kept and then called first from
            // pauseClickListener, so the new button does not lose it.
            externalPauseListener = (View.OnClickListener) pauseListenerField.get(this);
            pauseButton = rootView.findViewById(R.id.pause);
            pauseButton.setOnClickListener(pauseClickListener);
            currentTimeView = rootView.findViewById(R.id.time_current);
            totalTimeView = rootView.findViewById(R.id.time);
            Field seekListenerField = MediaController.class.getDeclaredField("mSeekListener");
            seekListenerField.setAccessible(true);
            externalSeekListener = (SeekBar.OnSeekBarChangeListener) seekListenerField.get(this);
            SeekBar seekBar = rootView.findViewById(R.id.mediacontroller_progress);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            // Points the parent's mProgress at this seek bar, so parent code that updates its
            // progress view now acts on the custom one.
            progressField.set(this, seekBar);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * setAnchorView adds the view this returns: the layout initControllerView built, or the
     * parent's own when none was built, as by the Context constructors.
     */
    @Override
    protected View makeControllerView() {
        return rootView != null ? rootView : super.makeControllerView();
    }

    /**
     * 避免点击MediaController本身限制的监听
     */
    private OnTouchListener touchBlocker = new OnTouchListener() {
        // Returning false does not consume the touch, so the view's own handling still runs.
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
    /**
     * 全屏按钮的点击事件监听
     */
    private OnClickListener fullScreenClickListener = new OnClickListener() {
        public void onClick(View v) {
            // In full screen this sends 1, which reaches exitFullScreenListener; in windowed mode
            // it sends 0, which the handler ignores.
            handler.sendEmptyMessage((fullScreen ? 1 : 0));
        }
    };
    private View.OnClickListener externalPauseListener = null;
    private OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The parent's listener runs first, so the isPlaying read next reports the state that
            // listener left, and the icon then follows it.
            if (externalPauseListener != null) {
                externalPauseListener.onClick(view);
            }
            if (playListener != null) {
                playListener.onPlayingChanged(mediaPlayer.isPlaying());
            }
            updatePauseButton();
        }
    };

    private SeekBar.OnSeekBarChangeListener externalSeekListener = null;
    /**
     * 进度条的拖动事件监听
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (externalSeekListener != null) {
                externalSeekListener.onStartTrackingTouch(seekBar);
            }

            // With dragging set, updateProgress returns early and the handler loop stops
            // rescheduling.
            dragging = true;
            // remove these callbacks so the slide bar and time don't change
            handler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromuser) {
            if (externalSeekListener != null) {
                externalSeekListener.onProgressChanged(seekBar, progress,
                        fromuser);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (externalSeekListener != null) {
                externalSeekListener.onStopTrackingTouch(seekBar);
            }
            dragging = false;
            // Restarts the refresh loop that onStartTrackingTouch stopped, then resyncs the icon.
            handler.sendEmptyMessage(2);
            updatePauseButton();
        }
    };
    /**
     * Handler，用于更新进度条和回调退出全屏
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the full-screen button in windowed mode, and nothing happens.
                case 0:
                    break;
                case 1:
                    //退出全屏
                    if (exitFullScreenListener != null) {
                        exitFullScreenListener.onExitFullScreen();
                    }
                    break;
                case 2:
                    int pos = updateProgress();
                    // The loop reschedules only while not dragging, showing and playing. At 12345
                    // ms the delay is 1000 - 345 = 655 ms, so the next tick lands at 13000 and the
                    // seconds label changes on the whole second.
                    if (!dragging && showing && mediaPlayer.isPlaying()) {
                        //每一秒更新一次
                        msg = obtainMessage(2);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    @Override
    public void hide() {
        // Pending refreshes are dropped, so the loop stops while hidden, and showing is cleared to
        // match the parent.
        super.hide();
        handler.removeMessages(2);
        if (showing) {
            //替换父类的变量
            showing = false;
        }
        if (showListener != null)
            showListener.onVisibilityChanged(false);
    }

    //判断是否拦截触摸事件
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action is consumed, so the rest of the gesture keeps arriving here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                show(0); // show until hide is called
                break;
            case MotionEvent.ACTION_UP:

                show(3000); // start timeout
                break;
            case MotionEvent.ACTION_CANCEL:

                hide();

                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // The parent also receives the player, so the listeners wrapped here have one; the local
        // copy feeds updateProgress and the icon.
        super.setMediaPlayer(player);

        this.mediaPlayer = player;
        updatePauseButton();
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * 设置显示监听器
     *
     * @param listener
     */
    public void setShowListener(ShowListener listener) {
        this.showListener = listener;
    }

    public void setmExitFullScreenListener(ExitFullScreenListener listener) {
        this.exitFullScreenListener = listener;
    }

    @Override
    public void show(int timeout) {
        // Each call updates progress at once and then starts the message 2 loop again.
        super.show(timeout);
        if (!showing) {
            //替换父类的变量
            showing = true;
        }
        if (showListener != null)
            showListener.onVisibilityChanged(true);
        updateProgress();
        handler.sendEmptyMessage(2);
        updatePauseButton();
    }

    /**
     * Receives the play state read right after a pause-button press.
     */
    public interface PlayListener {
        void onPlayingChanged(boolean isPlaying);
    }

    /**
     * show reports true and hide reports false.
     */
    public interface ShowListener {
        void onVisibilityChanged(boolean isShow);
    }

    /**
     * Reached through the handler when the full-screen button is pressed in full-screen mode.
     */
    public interface ExitFullScreenListener {
        void onExitFullScreen();
    }


}
