/*
 * Shows one recorded voice clip as either a compact row with its name or a player row with a
 * play/stop button, seek bar, and elapsed and total times. setVoice resolves the path through
 * FileDownloader, tears down any earlier player and prepares a new MediaPlayer. togglePlayback
 * starts or pauses it and runs a one-second Timer that posts refresh messages to playbackHandler,
 * which does all view updates. mediaPlayer, playing and prepared are shared by the Timer thread,
 * the player callbacks and the handler. initView must run, through the attribute constructor or
 * setData, before setVoice or playback, since every view field is null until then.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.FileDownloader;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordVoicePlayView extends LinearLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		View.OnClickListener {
	private Context context;
	private View rootView;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView durationView;
	private String audioPath = "";
	private MediaPlayer mediaPlayer;
	public boolean playing = false;
	private Timer timer;
	private boolean startWhenPrepared = false;
	/**
	 * Reset to false whenever a new player is built and set to true in onPrepared; the Timer task
	 * posts refreshes only while it is true.
	 */
	private boolean prepared = false;
	private VoiceCallback listener = null;
	private LinearLayout playLayout;
	private RelativeLayout showVoiceLayout;
	private Button deleteButton;
	private Button completeButton;
	private TextView voiceNameView;
	private String voiceName = "";
	/**
	 * Read only inside initView to choose the delete button's visibility, so a change takes effect
	 * only through setData.
	 */
	private boolean editable = false;

	/**
	 * Inflates nothing, so setData must be called before any other method that touches the views.
	 */
	public RecordVoicePlayView(Context context) {
		super(context);
		this.context = context;
	}

	public RecordVoicePlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();

	}

	/**
	 * On failure the player is released and nulled, so togglePlayback and the refresh message then
	 * do nothing for this clip.
	 */
	private void preparePlayer(String path) {
		prepared = false;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);

		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			// After prepare the duration is known, so this refresh fills the total-time label
			// while progress still reads 00:00.
			playbackHandler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	private void initView() {
		// Inflated with no parent, so the layout is not attached to this LinearLayout.
		rootView = LayoutInflater.from(context).inflate(R.layout.record_voice_play, null);
		playButton = (ImageButton) rootView.findViewById(R.id.button_start_stop);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
		currentTimeView = (TextView) rootView.findViewById(R.id.textView1);
		durationView = (TextView) rootView.findViewById(R.id.textView2);
		playButton.setOnClickListener(this);
		playLayout = (LinearLayout) rootView.findViewById(R.id.ll_play_voice);
		showVoiceLayout = (RelativeLayout) rootView.findViewById(R.id.rl_show_voice);
		deleteButton = (Button) rootView.findViewById(R.id.btn_delete_voice);
		deleteButton.setOnClickListener(this);
		deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
		voiceNameView = (TextView) rootView.findViewById(R.id.text_voice_name);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Updated on every progress change but applied only when the drag ends, so the player
			// seeks once per gesture.
			int seekPosition;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(seekPosition);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (mediaPlayer != null) {
					int duration = mediaPlayer.getDuration();
					// Maps bar units to milliseconds, for example max 100, duration 90000 and
					// progress 40 give 36000.
					seekPosition = progress * duration / seekBar.getMax();
				}
			}
		});
		completeButton = (Button) rootView.findViewById(R.id.btn_complete);
		completeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the refresh timer, collapses back to the name row and leaves the player
				// paused at the start.
				if (timer != null)
					timer.cancel();
				playing = false;
				playbackHandler.sendEmptyMessage(1);
				playButton.setImageResource(R.drawable.audio_play);
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(0);
					mediaPlayer.pause();
				}
			}
		});
	}

	public void togglePlayback() {
		if (mediaPlayer != null) {
			if (playing) {
				// A cancelled Timer cannot be scheduled again, which is why the start branch
				// always builds a new one.
				timer.cancel();
				mediaPlayer.pause();
				playing = false;
				playButton.setImageResource(R.drawable.audio_play);
			} else {
				try {
					playbackHandler.sendEmptyMessage(2);
					timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							if (mediaPlayer != null) {
								if (prepared) {
									playbackHandler.sendEmptyMessage(0);
								}
							}
						}
					};
					// Refreshes immediately and then every 1000 ms.
					timer.schedule(task, 0, 1000);
					mediaPlayer.start();
					playing = true;
					playButton.setImageResource(R.drawable.audio_stop);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean setVoice(String path, String name) {
		boolean loadSuccess = false;
		// A repeat call with the current path does nothing and returns false, the same result as
		// an unavailable file.
		if (audioPath == null || !audioPath.equals(path)) {
			audioPath = path;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (timer != null)
				timer.cancel();
			playing = false;
			if (seekBar != null)
				seekBar.setProgress(0);
			if (currentTimeView != null) {
				currentTimeView.setText("00:00");
			}
			if (durationView != null) {
				durationView.setText("00:00");
			}
			// While the file is still downloading, audioPath is cleared so that repeating this call
			// with the same path loads it.
			if (FileDownloader.downloadingUrls.contains(path)) {
				audioPath = "";
				if (listener != null) {
					listener.onFileUnavailable();
				}
			} else {
				// The returned path replaces the requested one, and a null result is reported as
				// unavailable.
				audioPath = FileDownloader.loadImage(path, downloadListener);
				if (audioPath != null) {
					loadSuccess = true;
					voiceName = name;
					// Shows the name row with the new name before the player is prepared.
					playbackHandler.sendEmptyMessage(1);
					preparePlayer(audioPath);
				} else {
					if (listener != null) {
						listener.onFileUnavailable();
					}
				}
			}
		}
		return loadSuccess;
	}

	public View getRoot() {
		return rootView;
	}

	/**
	 * Stops the timer and frees the player. The root is added by the screen, not this view, so the
	 * screen calls this when it is destroyed or puts a new voice view in its place.
	 */
	public void release() {
		if (timer != null)
			timer.cancel();
		playing = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		seekBar.setSecondaryProgress(percent);
	}

	@Override
	public void onClick(View v) {
		if (v == playButton) {
			togglePlayback();
		} else if (v == deleteButton && listener != null) {
			listener.onDelete();
		}
	}

	/**
	 * Rewinds, refreshes so the bar and elapsed time show zero, then returns to the name row.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (timer != null)
			timer.cancel();
		// Uses the field rather than mp, which is the same player as long as setVoice or release
		// has not replaced it.
		mediaPlayer.seekTo(0);
		playbackHandler.sendEmptyMessage(0);
		playButton.setImageResource(R.drawable.audio_play);
		playing = false;
		playbackHandler.sendEmptyMessage(1);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (startWhenPrepared) {
			mp.start();
			playing = true;
			playButton.setImageResource(R.drawable.audio_stop);
		}
	}

	

	// 0: refresh progress and times, 1: show the voice name row, 2: show the playback controls
	Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mediaPlayer == null) {
					return;
				}

				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				if (duration > 0 && seekBar != null) {
					// Scales elapsed time to bar units, for example max 100, position 30000 and
					// duration 120000 give 25.
					long pos = seekBar.getMax() * position / duration;
					seekBar.setProgress((int) pos);
				}
				// Whole seconds split into minutes and seconds, so 75500 ms shows as minute 1 and
				// second 15.
				int currentTime = position / 1000;
				int endTime = duration / 1000;
				if (currentTimeView != null) {
					currentTimeView.setText(CommonUtils.formatTwoDigits(currentTime / 60) + ":" + CommonUtils.formatTwoDigits(currentTime % 60));
				}
				if (durationView != null) {
					durationView.setText(CommonUtils.formatTwoDigits(endTime / 60) + ":" + CommonUtils.formatTwoDigits(endTime % 60));
				}
				break;
			case 1:
				playLayout.setVisibility(View.GONE);
				showVoiceLayout.setVisibility(View.VISIBLE);
				voiceNameView.setText(voiceName);
				break;
			case 2:
				playLayout.setVisibility(View.VISIBLE);
				showVoiceLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Re-inflates the whole layout and replaces rootView, so a caller holding the old root must
	 * fetch getRoot again.
	 */
	public void setData(boolean editable) {
		this.editable = editable;
		initView();
	}

	public void setRecordVoicePlayListener(VoiceCallback listener) {
		this.listener = listener;
	}

	public interface VoiceCallback {
		public void onFileUnavailable();
        /**
         * Receives the original URL rather than the downloaded path.
         */
        void onDownloaded(String path);
        void onDelete();
	}

    /**
     * Forwards a finished download as the original URL, letting the listener call setVoice with it
     * again.
     */
    FileDownloader.DownloadListener downloadListener=new FileDownloader.DownloadListener() {

        @Override
        public void onImageLoaded(String imageUrl, String imgPath) {
        	if(listener != null){
        		listener.onDownloaded(imageUrl);
        	}
        }
    };
}
