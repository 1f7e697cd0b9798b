/*
 * Plays an alarm or a reminder sound, with optional vibration, as a foreground service. onCreate
 * asks music players to pause, starts listening to the call state and takes a wake lock.
 * onStartCommand reads the intent extras and calls startRinging, which does nothing while a call
 * is active. Reminders play once through playRingtone; alarms go through startVolumeRamp, which
 * ramps the alarm volume on a background thread and loops playAlarm. Playback ends through
 * stopMusic (on a timeout) or onDestroy. Both release mediaPlayer, and onDestroy also restores
 * savedVolume and removes the pending timeout and the call listener.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.SnoozePreferences;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.push.NotificationChannelHelper;
import cn.weather.cool.R;

import java.io.File;

public class RingService extends Service {

    private AudioManager audioManager;
    /**
     * Volatile because it is shared with the ramp thread. It is read both as a "ramp already
     * running" guard and as the signal onDestroy uses to stop the ramp.
     */
    private volatile boolean volumeRamping = false;
    private Handler handler = new Handler();
    /**
     * -1 means no volume was saved; onDestroy restores the alarm stream only when a ramp has
     * recorded a value.
     */
    private int savedVolume = -1;
    private TelephonyManager telephonyManager;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private String ringPath;// 铃声路径
    /**
     * Set by onPrepared and cleared on completion; startRinging uses it to ignore a new start
     * while a sound is playing.
     */
    private boolean playing;

    /**
     * Stops the service when the call state becomes non-idle and differs from lastCallState. For
     * example, after starting while idle (0), an incoming call (CALL_STATE_RINGING, 1) ends the
     * ringing through onDestroy.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (state != lastCallState) {
                    CommonUtils.log("e", "RingService", "Music is playing...but incoming call..stop service");
                    CommonUtils.recordLog("正在播放，但是来电话了，停止service", "RingService");
                    RingService.this.stopSelf();
                }
            }
        }
    };

    /**
     * Called at the end of every onStartCommand. It posts a bare minimum-channel notification with
     * id 0 below Android O and 256 from O on; a Throwable from startForeground is only printed.
     */
    private void promoteToForeground() {
        try {
            int notificationID;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationID = 0;
            } else {
                notificationID = 256;
            }
            Notification notification = NotificationChannelHelper.createBuilder(this, NotificationChannelHelper.CHANNEL_MIN)
                    .setSmallIcon(R.drawable.icon).build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            this.startForeground(notificationID, notification);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sendPauseMusicCommand();
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        // Registered here and removed with LISTEN_NONE at the end of onDestroy, so the call
        // listener lives exactly as long as the service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        // Acquired for the service's lifetime and released first thing in onDestroy.
        WakeLockHelper.acquireWakeLock(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        WakeLockHelper.releaseWakeLock();
        CommonUtils.log("e", "RingService", "onDestroy..stopMusic");
        CommonUtils.recordLog("onDestroy回调，service结束", "RingService");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // The volume is restored under the same monitor the ramp thread holds while it sets the
        // volume. Because volumeRamping is cleared inside that block, the ramp cannot write the
        // volume again after this restore.
        if (savedVolume != -1 && audioManager != null) {
            synchronized (this) {
                volumeRamping = false;
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            }
        }
        if (vibrator != null) {
            vibrator.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Removes a pending timeout so stopMusic cannot run after the service is gone.
        handler.removeCallbacks(stopAfterTimeout);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no ringing; the service only promotes itself to the foreground. A
        // missing ringState defaults to 2, which turns vibration on.
        if (intent != null) {
            boolean isNotice = intent.getBooleanExtra("isNotice", false);
            int ringState = intent.getIntExtra("ringState", 2);
            ringPath = intent.getStringExtra("ringPath");
            boolean isNotNeedSnooze = intent.getBooleanExtra("isNotNeedSnooze", false);
            startRinging(isNotice, ringState, isNotNeedSnooze);// 判断电话状态，开启闹钟要注意来电

            // Captured after startRinging so the call listener only reacts to later changes away
            // from this state.
            lastCallState = telephonyManager.getCallState();
        }
        promoteToForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startVolumeRamp(int ringState, final boolean isNotNeedSnooze) {
        CommonUtils.recordLog("闹钟铃声响了", "RingService");
        // The user's current alarm volume is both the ramp target and the value onDestroy
        // restores.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        final int endVolume = savedVolume;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A ramp that is already running makes a second thread exit at once.
                if (volumeRamping)
                    return;
                volumeRamping = true;
                int volume = 1;

                // Steps the alarm volume up from 1, one step per second. A saved volume of 0 or 1
                // skips the ramp; a saved volume of 5 starts at 1 and steps up to 5.
                while (endVolume > 1 && volumeRamping) {
                    synchronized (RingService.this) {
                        if (!volumeRamping)
                            break;
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                    }
                    // Stops once the target is reached. The clamp below means a step can land
                    // exactly on endVolume but never beyond it.
                    if (volume == endVolume)
                        break;
                    volume++;
                    if (volume >= endVolume)
                        volume = endVolume;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared on every exit path so a later ramp can start.
                volumeRamping = false;
            }
        }).start();

        SnoozePreferences sp = new SnoozePreferences(getApplicationContext());
        boolean ignoreSilent = sp.isIgnoreSilent();

        // STREAM_ALARM is 4, so its bit here is 16. With ignoreSilent, the bit is cleared so
        // silent mode no longer affects the alarm stream; otherwise it is set. For example, flags
        // 0 without ignoreSilent become 16. The setting is written only when the value changes.
        int flags = Settings.System.getInt(getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        int newFlags;
        if (ignoreSilent) {
            newFlags = flags & ~(1 << AudioManager.STREAM_ALARM);
        } else {
            newFlags = flags | (1 << AudioManager.STREAM_ALARM);
        }
        if (flags != newFlags) {
            Settings.System.putInt(getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, newFlags);
        }

        // The alarm sound always plays; when silent mode is not ignored, the ringer mode may
        // mute the alarm stream.
        playAlarm();

        // The timeout is scheduled only when isNotNeedSnooze is true; stopAfterTimeout then calls
        // stopMusic after 55000 ms.
        if (isNotNeedSnooze)
            handler.postDelayed(stopAfterTimeout, 55000);

    }

    private int lastCallState = 0;

    /**
     * @param isNotice  是否是提醒铃声
     * @param ringState 响铃状态
     */
    private void startRinging(boolean isNotice, int ringState, boolean isNotNeedSnooze) {
        // Repeated start commands while a sound plays are ignored, so an alarm is not restarted on
        // top of itself.
        if (playing) {
            CommonUtils.log("e", "RingService", "Music is playing....return ");
            return;
        }
        CommonUtils.recordLog("下面进入响铃的逻辑！！！！！O(∩_∩)O", "RingService");
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            // Any earlier vibration is cancelled and dropped first, so only the pattern started
            // below can be running.
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }

            if (ringState == 2) {
                // 震动
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                long[] pattern = {1000, 10, 100, 1000};// 停止 开启 停止 开启
                // Repeat index 0 loops the pattern until cancel is called by stopMusic, onDestroy,
                // or the end of a reminder.
                vibrator.vibrate(pattern, 0);
            }

            if (isNotice) {
                // 铃声播放
                playRingtone();
            } else {
                startVolumeRamp(ringState, isNotNeedSnooze);
            }
        } else {
            CommonUtils.recordLog("打电话中，不让响铃", "RingService");
        }
    }

    /**
     * 提醒播放铃声
     */
    private void playRingtone() {

        // One MediaPlayer is reused across plays; reset returns it to the idle state so a new data
        // source can be set.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playing = true;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (vibrator != null) {
                    vibrator.cancel();// 停止震动
                }
                playing = false;
            }
        });

        try {
            // Source order: the ringPath extra if that file exists, then the reminder path from
            // CalendarSettings, then the default notification ringtone. ringPath is overwritten
            // with the settings value when the extra is unusable.
            if (!TextUtils.isEmpty(ringPath) && (new File(ringPath).exists())) {
                // 播放自定义铃声
                mediaPlayer.setDataSource(ringPath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            } else {

                ringPath = CalendarSettings.getInstance(this).getRemindRingPath();

                if (!TextUtils.isEmpty(ringPath) && (new File(ringPath).exists())) {
                    // 播放选中的铃声
                    mediaPlayer.setDataSource(ringPath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {
                    // 播放系统默认通知铃声
                    Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
                    if (alert != null) {
                        mediaPlayer.setDataSource(this, alert);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    }
                }
            }
            // Prepared synchronously and not looped, so a reminder plays once. Any exception from
            // setting the source or preparing is only printed.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils.log("e", "RingService", "提醒开始响铃.... ");
        CommonUtils.recordLog("提醒播放音乐", "RingService");
    }

    /**
     * 闹钟播放音乐
     */
    private void playAlarm() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        // Looping means completion does not normally fire for an alarm; it ends through stopMusic
        // or onDestroy.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playing = true;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playing = false;
            }
        });

        try {
            // Uses the same three-step source lookup as playRingtone, but plays on STREAM_ALARM,
            // which is the stream the ramp and the silent-mode setting act on.
            if (!TextUtils.isEmpty(ringPath) && (new File(ringPath).exists())) {
                // 播放自定义铃声
                mediaPlayer.setDataSource(ringPath);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            } else {

                ringPath = CalendarSettings.getInstance(this.getApplicationContext()).getRemindRingPath();

                if (!TextUtils.isEmpty(ringPath) && (new File(ringPath).exists())) {
                    // 播放选中的铃声
                    mediaPlayer.setDataSource(ringPath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                } else {
                    // 播放系统默认通知铃声
                    Uri alert = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
                    if (alert != null) {
                        mediaPlayer.setDataSource(this, alert);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    }
                }
            }
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils.log("e", "RingService", "闹钟开始响铃.... ");
        CommonUtils.recordLog("闹钟播放音乐", "RingService");
    }

    /**
     * Stops playback and vibration, releases the player, then calls stopSelf, which leads to
     * onDestroy restoring the volume and removing the listeners.
     */
    private void stopMusic(String note) {
        CommonUtils.log("e", "RingService", "stopMusic....>" + note);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();// 停止震动
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        CommonUtils.recordLog(note, "RingService");
        stopSelf();
    }

    private void sendPauseMusicCommand() {
        Intent intent = new Intent();
        // Broadcasts a pause command under this action, so media players that listen for it fall
        // silent before the alarm starts.
        intent.setAction("com.android.music.musicservicecommand.pause");
        intent.putExtra("command", "pause");
        BroadcastUtils.sendBroadcast(this, intent);
    }

    /**
     * Posted by startVolumeRamp with a 55000 ms delay, and removed again in onDestroy.
     */
    Runnable stopAfterTimeout = new Runnable() {
        @Override
        public void run() {
            stopMusic("5分钟了，停止");
        }
    };
}
