/*
 * Drives the voice-note feature end to end under Robolectric. A fake microphone feeds a synthetic
 * tone into the record editor, the saved record's media JSON is read back from the database, and
 * the recorded WAV file is checked byte by byte. The detail and editor screens are then checked to
 * prepare and release their MediaPlayer. setUp resets the database and network through RecordsTab,
 * grants the recording and storage permissions and installs the audio source, and tearDown closes
 * every screen opened through RecordsTab and removes the source. The recording tests mix real
 * sleeps, which let the recorder's own thread take in audio, with main-looper idling, which
 * delivers its callbacks to the UI.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.FileDownloader;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.tools.record.RecordsTab;
import cn.weather.cool.R;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.time.Duration;

/** A voice note recorded in the record editor, saved with the record and played in its detail. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Must run before any screen opens, so the database manager singleton reopens against this
        // test's application and the device reports Wi-Fi.
        RecordsTab.freshStart();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone: a 440 Hz tone, delivered in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter is kept across reads, so the sine continues with no phase jump
            // from one buffer to the next.
            private long sample = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills whole 16-bit frames only; with an odd size the last byte is left as it
                // was, though the full size is still reported.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // Amplitude 8000 of a possible 32767 at 44100 samples a second: sample 25
                    // gives 8000·sin(2π·440·25/44100) = 8000·sin(1.567), about 7999.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    // Little-endian order, low byte first and then the high byte, as 16-bit PCM is
                    // laid out.
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // Paces each read to real time at 88200 bytes a second (44100 mono 16-bit
                    // samples): a 4096-byte read sleeps 4096·1000/88200 = 46 ms, so the amount
                    // recorded follows the wall-clock sleeps in the tests.
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recorder's thread can still see that it
                    // is being stopped.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        RecordsTab.closeAll();
        // Removes the fake source so it does not carry over into other test classes.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedVoiceIsSavedAndPlayed() throws Exception {
        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class).putExtra("type", 1));
        editor.findViewById(R.id.button_voice).performClick();
        // idleFor advances the main looper's clock by 100 ms so the work posted by the click
        // starts the recorder; the audio itself is then read on the recorder's own thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the recorder starts
        // Real time, not looper time, because the fake microphone sleeps on the wall clock: 700 ms
        // yields about 0.7·88200 = 61740 bytes, above the 44100 checked below.
        Thread.sleep(700);
        View complete = editor.findViewById(R.id.btn_complete);
        complete.performClick();
        Thread.sleep(400); // the recorder closes its file
        // Runs what the recorder posted back, which is what shows the voice bar checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_details_voice).getVisibility());

        ((EditText) editor.findViewById(R.id.editText_content)).setText("语音备忘");
        editor.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the first row of sub-category 8001, the one just saved; column 0 is its id and
        // column 25 holds the record's data as JSON.
        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(8001);
        c.moveToFirst();
        int id = c.getInt(0);
        DataRecordBean data = new Gson().fromJson(c.getString(25), DataRecordBean.class);
        c.close();
        // The voice is expected as the first media item; type 2 is the same value voiceNote()
        // writes for a voice.
        MediaItem voice = data.medias.get(0);
        assertEquals(2, voice.type);
        File file = new File(voice.path);

        // a real recording: a RIFF/WAVE file of 16-bit mono PCM holding the tone
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] header = new byte[44];
        in.readFully(header);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
        // Bytes 40 to 43 of the 44-byte WAV header hold the data chunk's size as a little-endian
        // int; the & 0xff masks stop negative bytes from sign-extending into the higher bytes.
        int dataBytes = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
        // Holds only if the size was written back into the header once recording ended, so that it
        // matches what is on disk.
        assertEquals(file.length() - 44, dataBytes);
        assertTrue(dataBytes > 44100); // more than half a second
        // Offset 244 is 200 bytes, or 100 samples, into the PCM data; a file of silence would read
        // 0 there.
        in.seek(44 + 200);
        // readShort reads big-endian, so the value comes out byte-swapped, but any nonzero sample
        // still reads as nonzero.
        assertTrue(in.readShort() != 0);
        in.close();

        // the detail screen plays it: the platform player reads the file's length from its header
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(dataBytes * 1000 / (44100 * 2), 0));
        // The detail screen is reached by the saved id, with line type 8 and sub-category 8001
        // matching the saved record.
        RecordsDetialsActivity detail = RecordsTab.open(RecordsDetialsActivity.class,
                new Intent(context, RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8)
                        .putExtra("sub_catid", 8001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_details_voice).getVisibility());
    }

    @Test
    public void aRecordingPausedAndGoneOnWithinASecondKeepsBothParts() throws Exception {
        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class).putExtra("type", 1));
        editor.findViewById(R.id.button_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the recorder starts
        View recorder = null;
        // Finds the recorder fragment's view among the editor's fragments so its own buttons can
        // be pressed directly.
        for (android.support.v4.app.Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotebookRecordFragment) {
                recorder = f.getView();
            }
        }
        Thread.sleep(700);
        recorder.findViewById(R.id.button1).performClick(); // pause
        Thread.sleep(400); // the recorder closes the first part
        recorder.findViewById(R.id.button1).performClick(); // go on, within the same second
        Thread.sleep(700);
        recorder.findViewById(R.id.btn_complete).performClick();
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.editText_content)).setText("两段语音");
        editor.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = CalendarDbManager.getInstance(context).queryEventsBySubCatId(8001);
        c.moveToFirst();
        // One 0.7 s part alone is about 61740 bytes, short of the 100000 asserted below; only both
        // parts together, about 123480 bytes, pass it.
        DataRecordBean data = new Gson().fromJson(c.getString(25), DataRecordBean.class);
        c.close();
        // two parts of about 0.7 s each, at 88200 bytes a second
        assertTrue(new File(data.medias.get(0).path).length() > 100000);
    }

    @Test
    public void aVoiceNotePlayingGoesOnWhenItsScreenIsPausedAndResumed() throws Exception {
        // An empty file is enough, because the shadow player takes its 5000 ms duration from the
        // info registered for the path, not from the bytes.
        File file = new File(AppConstants.recordDir + "tone.amr");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // A bare host activity lets the player fragment be tested without an editor or detail
        // screen around it.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        NotebookPlayerFragment player = new NotebookPlayerFragment();
        // commitNow attaches the fragment synchronously, so its view exists before the audio
        // source is set.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
        assertTrue(player.setAudioSource(file.getPath()));
        player.togglePlay();
        // a screen that leaves it in sight comes over it and goes again: paused, not stopped
        host.pause().resume();
        // mediaPlayer is read by reflection; the player must still be playing after the host's
        // pause and resume.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        host.pause().stop().destroy();
    }

    /** Stores a voice note whose 5 s recording is on disk, and returns its id. */
    private int voiceNote() throws Exception {
        File file = new File(AppConstants.recordDir + "memo.amr");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        NoteTableDataBean r = new NoteTableDataBean();
        // Line type 8 and sub-category 8001 are the same values the detail and editor intents
        // pass, so those screens find this row.
        r.lineType = 8;
        r.sub_catid = 8001;
        r.note = "语音备忘";
        r.isNormal = 1;
        r.syear = 2030;
        r.smonth = 3;
        r.sdate = 1;
        // The media JSON has the shape read back in recordedVoiceIsSavedAndPlayed, type 2 with the
        // file's path, so opening the record loads this file.
        r.data = "{\"medias\":[{\"type\":2,\"path\":\"" + file.getPath() + "\",\"name\":\"memo\"}]}";
        // insertEvent returns a long, which is narrowed to the int the intents carry as noteId.
        return (int) CalendarDbManager.getInstance(context).insertEvent(r);
    }

    @Test
    public void aClosedDetailScreenFreesItsVoicePlayer() throws Exception {
        int id = voiceNote();
        ActivityController<RecordsDetialsActivity> detail = Robolectric.buildActivity(RecordsDetialsActivity.class, new Intent(context,
                RecordsDetialsActivity.class).putExtra("noteId", id).putExtra("line_type", 8).putExtra("sub_catid", 8001)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The nested reflection reads the screen's voicePlayView and then its mediaPlayer, so the
        // assertions see the very player that screen created.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(detail.get(), "voicePlayView"), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState()); // the voice is loaded
        detail.pause().stop().destroy();
        // END is the state after release(), so destroying the screen must have released the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aVoiceDeletedInTheEditorFreesItsPlayer() throws Exception {
        int id = voiceNote();
        AddRecordActivity editor = ScheduleRecordTest.openEditor(new Intent(context, AddRecordActivity.class)
                .putExtra("type", 1).putExtra("beanId", id));
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(editor, "voicePlayView"), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        // Deleting the voice must hide its bar and release the player at once, without waiting for
        // the editor to close.
        editor.findViewById(R.id.btn_delete_voice).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.ll_details_voice).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aDownloadCutOffHalfwayKeepsNoRecording() throws Exception {
        // the line drops after the first 100 bytes of the recording
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        server.createContext("/voice/cut.amr", exchange -> {
            // A length of 0 means a chunked body, so the headers do not tell the client how much
            // should arrive.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            // Throwing from the handler makes the server drop the exchange partway through the
            // body.
            throw new IOException("line dropped");
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/voice/cut.amr";
            // A one-element array lets the lambda record the path it is called with.
            final String[] reported = new String[1];
            FileDownloader.loadImage(url, (path, u) -> reported[0] = path);
            // Up to 200 rounds of 50 ms, 10 s in all; idling each round runs the callback if the
            // downloader posts it to the main thread.
            for (int i = 0; i < 200 && reported[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A failed download is expected to report an empty path, not null.
            assertEquals("", reported[0]);
            // The 100 bytes that did arrive must not remain in the record directory under the
            // URL's file name.
            assertFalse(new File(AppConstants.recordDir + "cut.amr").exists());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
