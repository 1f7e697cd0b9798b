/*
 * Plays one audio recording in a small player view with a play/pause button, a seek bar and
 * elapsed/total time labels. setAudioSource resolves the path through FileDownloader; when the
 * file is not available yet, it tells the PlayerListener that a download is pending. Otherwise it
 * prepares a MediaPlayer. While playing, a Timer fires every second from a background thread and
 * posts to progressHandler, which updates the bar and labels on the main thread. onStop releases
 * the player and onResume prepares it again from audioPath, so playback restarts from a fresh
 * player after the fragment returns.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.FileDownloader;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;

public class NotebookPlayerFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener {
    public boolean isPlaying = false;
    private View rootView;
    private ImageButton playButton;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar seekBar;
    private MediaPlayer mediaPlayer;
    /**
     * Reads the player position and duration in milliseconds. For example, with a seek bar max of
     * 100, a position of 30000 and a duration of 120000, progress is 25. A position of 125000 is
     * 125 s, shown as 02 and 05 minutes and seconds.
     */
    Handler progressHandler = new Handler() {
    
        @Override
        public void handleMessage(Message msg) {
            CommonUtils.log("更新进度条....");
            if (mediaPlayer == null) return;
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            
            if (duration > 0 && seekBar != null) {
                long pos = seekBar.getMax() * position / duration;
                seekBar.setProgress((int) pos);
            }
            
            // 更新当前进度时间
            int curTime = position / 1000;
            int totalTime = duration / 1000;
            if (currentTimeText != null) {
                currentTimeText.setText(CommonUtils.formatTwoDigits(curTime / 60) + ":" + CommonUtils.formatTwoDigits(curTime % 60));
            }
            if (durationText != null) {
                durationText.setText(CommonUtils.formatTwoDigits(totalTime / 60) + ":" + CommonUtils.formatTwoDigits(totalTime % 60));
            }
        }
    };
    
    private Timer progressTimer;
    private Activity activity;
    private String audioPath = "";
    private Button completeButton;
    private boolean autoPlay = false;
    
    /**
     * Pausing cancels the timer, and a cancelled java.util.Timer cannot be scheduled again, so
     * each start creates a new Timer. It does nothing when no player has been prepared.
     */
    public void togglePlay() {
        if (mediaPlayer != null) {
            if (isPlaying) {
                progressTimer.cancel();
                mediaPlayer.pause();
                isPlaying = false;
                playButton.setImageResource(R.drawable.btn_ic_play);
            } else {//启动播放
                try {
                    progressTimer = new Timer();
                    TimerTask progressTask = new TimerTask() {
                    
                        @Override
                        public void run() {
                            if(mediaPlayer!=null){
                                // Ticks before the player is prepared are skipped, so getDuration
                                // is not read too early.
                                if (!isPrepared) return;
                                progressHandler.sendEmptyMessage(0);
                            }
                        }
                    };
                    progressTimer.schedule(progressTask, 0, 1000);
                    mediaPlayer.start();
                    isPlaying = true;
                    playButton.setImageResource(R.drawable.btn_ic_pause);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Builds a new player for a local file and prepares it synchronously. On any failure the
     * player is released and set to null, so togglePlay then does nothing.
     */
    private void preparePlayer(String path) {
        isPrepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // Fills in the duration label as soon as the file is prepared, before playback starts.
            progressHandler.sendEmptyMessage(0);
        } catch (Exception exc) {
            exc.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
    
    private boolean isPrepared = false;
    private PlayerListener listener=null;
    
    public void setListener(PlayerListener mListener) {
        this.listener = mListener;
    }
    
    /**
     * Returns true only when a local file was found and a player was prepared for it. It returns
     * false when the path is unchanged, when the file is still downloading, or when the download
     * has just been started, and the listener's onDownload is called in the last two cases.
     */
    public boolean setAudioSource(String path) {
        // audioPath is null after a source that was not downloaded yet
        if (audioPath == null || !audioPath.equals(path)) {
            audioPath = path;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            
            isPlaying = false;
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            if (currentTimeText != null) {
                currentTimeText.setText("00:00");
            }
            if (durationText != null) {
                durationText.setText("00:00");
            }
            
            if (FileDownloader.downloadingUrls.contains(path)) {
                if(listener!=null) listener.onDownload();
                return false;
            }
            // loadImage gives back the local file path, or null when the file must be downloaded
            // first. In that case downloadListener reports completion through onDownloadSuccessed.
            audioPath = FileDownloader.loadImage(path, downloadListener);
            if(audioPath!=null){
                preparePlayer(audioPath);
                return true;
            } else {
                if(listener!=null) listener.onDownload();
            }
            
        }
        return false;
    }
    
    FileDownloader.DownloadListener downloadListener=new FileDownloader.DownloadListener() {
        
        @Override
        public void onImageLoaded(String imagePath, String filePath) {
            if(listener!=null) listener.onDownloadSuccessed(imagePath);
        }
    };

    
    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        this.activity = mActivity;
    }
    
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // The buffered percentage (0 to 100) is used directly as the secondary progress.
        seekBar.setSecondaryProgress(percent);
    }
    
    @Override
    public void onClick(View view) {
        if (view == playButton) {
            togglePlay();
        }
        
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        CommonUtils.log("complete................");
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // Rewinds to the start and refreshes the labels, so the next play begins at 00:00.
        mediaPlayer.seekTo(0);
        progressHandler.sendEmptyMessage(0);
        playButton.setImageResource(R.drawable.btn_ic_play);
        isPlaying=false;
        if(listener!=null) listener.onCompletion();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.notebook_playrecodeview, null);
        playButton = (ImageButton) rootView.findViewById(R.id.button1);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
        currentTimeText = (TextView) rootView.findViewById(R.id.textView1);
        durationText = (TextView) rootView.findViewById(R.id.textView2);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int seekPosition;
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts bar progress back to milliseconds. For example, progress 50 of 100 on a
                // 120000 ms file gives 60000. The player only seeks when the touch is released.
                if (mediaPlayer != null) seekPosition = progress * mediaPlayer.getDuration() / seekBar.getMax();
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) mediaPlayer.seekTo(seekPosition);
                
            }
        });
        completeButton = (Button) rootView.findViewById(R.id.btn_complete);
        // Ends the session: stops the timer, releases the player and reports completion to the
        // listener.
        completeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                isPlaying = false;
                playButton.setImageResource(R.drawable.btn_ic_play);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if(listener!=null) listener.onCompletion();
            }
        });
        playButton.setOnClickListener(this);
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onPrepared(MediaPlayer player) {
        // Lets the timer task start posting progress updates.
        isPrepared = true;
        if (autoPlay) {
            player.start();
            isPlaying = true;
            playButton.setImageResource(R.drawable.btn_ic_pause);
        }
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mediaPlayer != null) {
                // A pause without a stop left the player playing, and it goes on as it is.
                if (isPlaying) return;
                // MediaPlayer accepts setDataSource only in its idle state, so reset comes first
                // before the same file is prepared again.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
                progressHandler.sendEmptyMessage(0);
            } else {
                // The player was released, for example by onStop, so the path is resolved again
                // without a download listener. Nothing is prepared when no local file is
                // available.
                audioPath=FileDownloader.loadImage(audioPath, null);
                if(audioPath==null||"".equals(audioPath)) return ;
                preparePlayer(audioPath);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The timer and the player are both released here, so onResume takes the path that
        // rebuilds the player.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        isPlaying = false;
        playButton.setImageResource(R.drawable.btn_ic_play);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * onDownload means the file is not local yet, onDownloadSuccessed carries the path the
     * download was started for, and onCompletion fires at the end of playback or when the complete
     * button is pressed.
     */
    public interface PlayerListener{
        void onCompletion();
        void onDownloadSuccessed(String path);
        void onDownload();
        
    }
    
    
}
