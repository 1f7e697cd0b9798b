/*
 * Runs the screen that creates or edits a rich-text note: the formatted body lives in the editor
 * and is kept in noteBook.title, and the plain title field is kept in noteBook.note. A new note
 * gets today's date or a date from the intent, plus a weather lookup on a worker thread. An
 * existing note is read from the database on a worker thread, and its fields are copied into the
 * saved* snapshot. Worker threads never touch views; they post numbered messages to
 * messageHandler, which updates the editor, the loading view and the audio fragments on the main
 * thread. When the user saves or leaves, the note is compared with the snapshot and with the
 * contentChanged and resultChanged flags to decide whether to delete, insert, update, ask or just
 * finish.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.NoteBookMediaBean;
import cn.ralvitor.ecalendar.bean.NoteBookTodoBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.MyRichEditText;
import cn.ralvitor.ecalendar.common.TodoSpan;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.FileDownloader;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加或修改富文本笔记
 */
public class AddRichNoteActivity extends EFragmentActivity {
    /**
     * The note being edited, created in onCreate before initViews reads it. The save paths fill
     * title with the editor's HTML and note with the title field's text. It is written from worker
     * threads (fetchWeather, loadNoteById) as well as the main thread.
     */
    private EcalendarTableNoteBook noteBook;
    /**
     * Assigned in initViews and read by fetchWeather and saveNoteToDb, so initViews must run
     * before either of them.
     */
    CalendarSettings settings;
    MyRichEditText richEditText;
    private NotebookScrollerView scrollerView;

    private Button imageButton;
    private Button recordButton;
    private ImageView saveButton;
    private Button backButton;
    private Button keyboardButton;
    private Button infoButton;
    private EditText titleEdit;
    private TextView dateText;
    private TextView groupText;
    /**
     * Sent as "canselectPicNums" when opening the image picker; it is put after the value 9 under
     * the same key, so 12 is the value the picker receives.
     */
    private final int maxImageCount = 12;
    /**
     * Read from the launching intent; loadNoteContent passes actionType == 3 to compressImage and
     * deletes the source files when it is 1 or 4.
     */
    private int actionType = 0;
    /**
     * Null whenever no player bar is attached; showPlayerFragment and the toolbar logic treat null
     * as "no playback UI shown".
     */
    private NotebookPlayerFragment playerFragment = null;
    /**
     * Null whenever the recorder is not attached; the back key, the back button and onRecordClick
     * use non-null to mean a recording UI is open.
     */
    private NotebookRecordFragment voiceRecordFragment = null;
    private boolean contentChanged = false, isRecordingStart = false;
    private LoadingView loadingView;
    private boolean fromWidget = false;
    private String titleFromIntent = "";
    private LinearLayout normalToolbar, recordToolbar;
    private RelativeLayout myBookBackground;

    /**
     * When scrolling stops, the editor drops focus and only image spans near the new scroll
     * position are kept, through scrollEditorTo.
     */
    NotebookScrollerView.OnScrollStopListener scrollListener = new NotebookScrollerView.OnScrollStopListener() {
        @Override
        public void onScrollStopped(int y) {
            richEditText.setFocusableInTouchMode(false);
            richEditText.clearFocus();

            // Also records y as scrollOffset, the base that message 10 adds image heights to.
            scrollEditorTo(y);
        }
    };

    /**
     * 播放时的监听
     */
    NotebookPlayerFragment.PlayerListener playerListener = new NotebookPlayerFragment.PlayerListener() {
        // Only shows a notice; playback starts once onDownloadSuccessed supplies a local path.
        @Override
        public void onDownload() {
            Toast.makeText(AddRichNoteActivity.this, getResources().getString(R.string.downloading_record),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDownloadSuccessed(String path) {
            // isAlive comes from the base activity and keeps a late download from attaching a
            // fragment to a closing screen.
            if (isAlive) {
                showPlayerFragment(path);
            }
        }

        @Override
        public void onCompletion() {
            // An empty path makes showPlayerFragment remove the fragment and set playerFragment to
            // null, after which the record bar is swapped back for the normal toolbar.
            showPlayerFragment("");
            recordToolbar.setVisibility(View.GONE);
            normalToolbar.setVisibility(View.VISIBLE);
        }
    };
    FileDownloader.DownloadListener fileListener = new FileDownloader.DownloadListener() {
        @Override
        public void onImageLoaded(String path, String url) {
            // Swaps in the downloaded file, then posts message 13 after 100 ms, which toggles
            // playback only if playerFragment is still non-null at that time.
            playerFragment.setAudioSource(path);
            messageHandler.sendEmptyMessageDelayed(13, 100);
        }
    };

    /**
     * Filled from settings by fetchWeather and copied into noteBook.city before the weather thread
     * starts.
     */
    private String cityName = "";
    /**
     * Category id the screen started with, set in onCreate for new notes and in loadNoteById for
     * existing ones.
     */
    public int initialCatId = -1;
    /**
     * savedTitle through savedData are the snapshot compared on exit; only loadNoteById sets them,
     * so a new note keeps these defaults, and the new-note exit checks do not read them.
     */
    public String savedTitle = "";
    public String savedImage = "";
    public int savedCatId = -1;
    private int savedYear = 0;
    private int savedMonth = 0;
    private int savedDay = 0;
    private int savedHour = 0;
    private int savedMinute = 0;
    private String savedNote = "";
    private String savedData = "";
    int mode = 0;
    private NoteBookEditor infoPopup = null;
    private boolean resultChanged = false;
    /**
     * Text passed in by the launching intent; loadNoteContent puts it in the editor when it is
     * non-empty.
     */
    private String textContent = "";
    /**
     * Image paths from the intent that loadNoteContent compresses and inserts; null means there
     * are none.
     */
    private ArrayList<String> imageUrls = null;
    private TodoSpan todoSpan;
    /**
     * Rotation values matched by index to imageUrls; when the list is shorter, the last value read
     * is reused for the remaining images.
     */
    private ArrayList<Integer> imageOrientations = null;

    private DisplayMetrics displayMetrics;
    /**
     * popupWidth and popupHeight are 200 dp converted to pixels and size the info popup; editWidth
     * is the screen width less 10 dp.
     */
    private float popupWidth, editWidth, popupHeight;
    /**
     * visibleHeight is the screen height less 115 dp and sets the window scrollEditorTo keeps
     * images in; scrollOffset is the last scroll position passed to it.
     */
    private int visibleHeight, scrollOffset;

    private RelativeLayout rootLayout;

    /**
     * Only the chosen day is shown here; year, month and weather are copied back from the popup's
     * note when the user saves or leaves.
     */
    NoteBookEditor.OnDateSetListener dateListener = new NoteBookEditor.OnDateSetListener() {

        @Override
        public void onDateSet(int year, int month, int day) {
            // Shows only the day; year and month are not displayed in this field.
            dateText.setText(CommonUtils.formatTwoDigits(day));
        }
    };

    /**
     * Reassigned from getSupportFragmentManager before each player or recorder transaction.
     */
    private FragmentManager fragmentManager;

    /**
     * 录音时接收录音通知的监听
     */
    NotebookRecordFragment.RecordCallback voiceRecordListener = new NotebookRecordFragment.RecordCallback() {
        @Override
        public void onRecordFinished(String path) {
            // With hide set to true and permissions granted, this removes the recorder fragment,
            // nulls it and restores the normal toolbar before the file is attached.
            checkRecordPermission(true);
            NoteBookMediaBean mediaBean = new NoteBookMediaBean();
            mediaBean.path = path;
            mediaBean.name = getFileNameFromPath(path);
            // File.length gives the size in bytes and is 0 if the file does not exist, so size
            // becomes "0" rather than failing.
            mediaBean.size = String.valueOf(new File(path).length());
            mediaBean.action = "A";

            mediaBean.type = 2;
            noteBook.voiceList.add(mediaBean);

            contentChanged = true;
            richEditText.insertVideo(path, "", AddRichNoteActivity.this);
        }

        @Override
        public void onRecordReset(String path) {
            // Unlike onRecordFinished, this keeps the recorder open; the file is attached the same
            // way.
            NoteBookMediaBean mediaBean = new NoteBookMediaBean();
            mediaBean.path = path;
            mediaBean.name = getFileNameFromPath(path);
            mediaBean.size = String.valueOf(new File(path).length());
            mediaBean.action = "A";

            mediaBean.type = 2;
            noteBook.voiceList.add(mediaBean);

            contentChanged = true;
            richEditText.insertVideo(path, "", AddRichNoteActivity.this);
        }
    };

    private MyRichEditText.RichEditTextListener editTextListener = new MyRichEditText.RichEditTextListener() {
        @Override
        public void onTodoClick(TodoSpan span) {
            todoSpan = span;
        }

        @Override
        public void onImageRemoved(String path) {
            if (noteBook.picList != null) {
                // Walks from the end so remove(i) does not shift entries that have not been
                // visited yet; every bean with the matching path is removed, not only the first.
                for (int i = noteBook.picList.size() - 1; i >= 0; i--) {
                    NoteBookMediaBean mediaBean = noteBook.picList.get(i);
                    if (mediaBean.path.equals(path)) {
                        // Only a bean that has a media id on a note with a sid is queued in
                        // deletePicList with action "D"; a bean lacking either is just dropped
                        // from the list.
                        if (!"".equals(mediaBean.mideaId) && !"".equals(noteBook.sid)) {
                            mediaBean.action = "D";
                            noteBook.deletePicList.add(mediaBean);
                        }

                        noteBook.picList.remove(i);
                        contentChanged = true;
                    }
                }
            }
        }

        @Override
        public void onVideoRemoved(String path) {
            if (noteBook.voiceList != null) {
                // Same backward removal as onImageRemoved, applied to voiceList and
                // deleteVoiceList.
                for (int i = noteBook.voiceList.size() - 1; i >= 0; i--) {
                    NoteBookMediaBean mediaBean = noteBook.voiceList.get(i);
                    if (mediaBean.path.equals(path)) {
                        if (!"".equals(mediaBean.mideaId) && !"".equals(noteBook.sid)) {
                            mediaBean.action = "D";
                            noteBook.deleteVoiceList.add(mediaBean);
                        }

                        noteBook.voiceList.remove(i);
                        contentChanged = true;
                    }
                }
            }
        }

        @Override
        public void onRecordClick(String path) {
            // Playback is refused while the recorder is open, so the two fragments never share
            // ll_record.
            if (voiceRecordFragment != null) {
                CommonUtils.showToast(AddRichNoteActivity.this,
                        getResources().getString(R.string.recording_not_playing));
            } else {
                // A second tap on audio while a player exists pauses or resumes it instead of
                // opening another one.
                if (playerFragment != null) {
                    playerFragment.togglePlay();
                } else {
                    normalToolbar.setVisibility(View.GONE);
                    recordToolbar.setVisibility(View.VISIBLE);

                    showPlayerFragment(path);
                }
            }
            // Focus goes back to the editor whatever branch ran, so typing can continue after a
            // tap on an audio span.
            richEditText.setFocusableInTouchMode(true);
            richEditText.requestFocus();
        }

        @Override
        public void onBlankClick() {
            richEditText.setFocusableInTouchMode(true);
            richEditText.requestFocus();
        }
    };

    /**
     * Bound to the main looper because it is created while the activity is constructed on the main
     * thread; worker threads and delayed tasks reach the UI only through it. Message codes: 3 show
     * loaded note, 8 and 9 shared content, 10 one processed image, 11 and 12 show and hide
     * loading, 13 toggle playback, 14 toggle recording, 15 append missing images, 61 save, 81 and
     * 91 info popup.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Delayed messages such as 13, 14, 81 and 91 can arrive after finish(); they are
            // dropped then.
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 3:
                    // Posted by loadNoteById when its query ends; if no row matched, showNoteBook
                    // displays the defaults of a new note object.
                    if (noteBook != null) {
                        showNoteBook(noteBook);
                    }
                    break;
                case 8: // 来自分享的文本内容
                    Intent textIntent = (Intent) msg.obj;
                    String shareText = textIntent
                            .getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(shareText)) {
                        // Both fields are set here, but the save and exit paths later overwrite
                        // title from the editor HTML and note from the title field. Example: a
                        // 25-character shared text gives a title of its first 20 characters.
                        noteBook.note = shareText;
                        if (noteBook.note.length() > 20) {
                            noteBook.title = noteBook.note.substring(0, 20);
                        } else {
                            noteBook.title = noteBook.note;
                        }
                        richEditText.setText(noteBook.note);
                        // Puts the cursor after the shared text.
                        richEditText.setSelection(richEditText.getText()
                                .toString().length());
                    }
                    break;
                case 9: // 来自分享的图片
                    Intent imageIntent = (Intent) msg.obj;
                    shareText = imageIntent.getStringExtra(Intent.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(shareText)) {
                        noteBook.note = shareText;
                        if (noteBook.note.length() > 20) {
                            noteBook.title = noteBook.note.substring(0, 20);
                        } else {
                            noteBook.title = noteBook.note;
                        }
                        richEditText.setText(noteBook.note);
                        richEditText.setSelection(richEditText.getText()
                                .toString().length());
                    }
                    // The EXTRA_STREAM Uri goes to openImageUri, which opens the image screen; the
                    // edited picture comes back through request code 100.
                    Uri uri = imageIntent
                            .getParcelableExtra(Intent.EXTRA_STREAM);
                    openImageUri(uri);
                    break;
                case 10:
                    // Posted once per compressed image by the worker threads, so images are added
                    // to picList and inserted in the order they were processed.
                    NoteBookMediaBean mediaBean = (NoteBookMediaBean) msg.obj;
                    noteBook.picList.add(mediaBean);
                    // Registers the path against the bean's media id before the span is inserted;
                    // for freshly compressed images the id is whatever the new bean holds by
                    // default.
                    richEditText.addMediaMapping(mediaBean.path, mediaBean.mideaId);
                    richEditText.insertImage(mediaBean.path, AddRichNoteActivity.this);

                    // Each inserted image moves the scroll base down by its height; for example
                    // two 600-pixel images after a stop at 100 leave scrollOffset at 1300, and
                    // each step prunes spans around the new position.
                    scrollOffset += NoteImageHelper.getImageHeight(AddRichNoteActivity.this, mediaBean.path);
                    scrollEditorTo(scrollOffset);

                    break;
                case 11:
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    loadingView.setVisibility(View.GONE);
                    break;
                case 13:
                    if (playerFragment != null) {
                        playerFragment.togglePlay();
                    }
                    break;
                case 14:
                    if (voiceRecordFragment != null) {
                        voiceRecordFragment.toggleRecording();
                    }
                    break;
                // Adds images from picList that the HTML body does not already reference: it
                // appends a newline, registers a media mapping for every image not marked "D", and
                // inserts only those whose path is not found among the body's img src paths.
                case 15:
                    int size = 0;
                    if (noteBook != null) {
                        if (noteBook.picList == null) {
                            size = 0;
                        } else {
                            size = noteBook.picList.size();
                        }
                        if (size > 0) {
                            richEditText.append("\n");

                            Hashtable<String, String> existImages = extractImagePaths(noteBook.title);
                            for (int i = 0; i < size; i++) {
                                if (noteBook.picList.get(i).action.equals("D")) {
                                    continue;
                                }
                                String imagePath = noteBook.picList.get(i).path;
                                richEditText.addMediaMapping(imagePath, noteBook.picList.get(i).mideaId);

                                if (!existImages.containsKey(imagePath)) {
                                    richEditText.insertImage(imagePath, AddRichNoteActivity.this);
                                }
                            }
                        }
                    }

                    // After the appends the cursor goes back to the start, the loading view is
                    // hidden, and images are pruned around the current scroll position.
                    richEditText.setSelection(0);
                    loadingView.setVisibility(View.GONE);
                    scrollEditorTo(scrollerView.getScrollY());
                    break;
                case 61:
                    // Titles of 100 or more characters are rejected with an error on the field and
                    // nothing is saved; for example 99 characters pass and 100 do not.
                    if (titleEdit.getText().toString().length() >= 100) {
                        Spanned errorInfo = Html
                                .fromHtml("<font color=\"#000000\">"
                                        + getResources().getString(R.string.notice_title_err)
                                        + "</font>");
                        titleEdit.setError(errorInfo);
                        titleEdit.requestFocus();
                    } else {
                        saveNote();
                    }
                    break;
                case 81:
                    // Reached 500 ms after the keyboard was hidden, so the popup opens once the
                    // keyboard is gone; it shows the current note as editable.
                    infoPopup.setNoteBook(noteBook);
                    infoPopup.setEditable(true);
                    infoPopup.refresh(noteBook);
                    infoPopup.show(findViewById(R.id.Button_info));
                    break;
                case 91:
                    // Deferred variant of building the popup, used when the keyboard had to be
                    // hidden first; the date listener is attached as in the direct path.
                    infoPopup = new NoteBookEditor(
                            findViewById(R.id.Button_info), AddRichNoteActivity.this,
                            noteBook, true, (int) popupWidth, (int) popupHeight);
                    infoPopup.setListener(dateListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread and writes the weather fields of noteBook directly; any exception
     * leaves whatever has been set so far, starting from empty strings.
     */
    private void fetchWeather(final int year, final int noteMonth, final int day) {
        // City name and city key are read on the calling thread before the worker starts; the name
        // is stored on the note even if no forecast is found.
        cityName = settings.getCityName();
        noteBook.city = cityName;
        new Thread() {
            public void run() {
                noteBook.temph = "";
                noteBook.templ = "";
                noteBook.weather = "";
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int month = calendar.get(Calendar.MONTH);
                try {
                    WeathersBean weathersBean = WeatherLoader
                            .getWeather(AddRichNoteActivity.this
                                            .getApplicationContext(), cityName,
                                    settings.getCityKey1());
                    // noteMonth is 1-based while Calendar.MONTH is 0-based, hence the +1. A forecast is
                    // only looked up when the note's month is the current month; otherwise the
                    // weather fields stay empty.
                    if (weathersBean.weatherList.size() > 0 && noteMonth == (month + 1)) {
                        // A position of -1 or one past the end of the list leaves the temperatures
                        // and weather empty.
                        int fixedDayPosition = weathersBean.getFixeddayPosition(year, noteMonth, day);
                        if (fixedDayPosition != -1 && fixedDayPosition < weathersBean.weatherList.size()) {
                            WeatherBean weatherBean = weathersBean.weatherList.get(fixedDayPosition);
                            // A value is copied only when it is non-empty, so an empty low or high
                            // leaves that field as the empty string set above.
                            if (!weatherBean.low.equals("")) {
                                noteBook.templ = weatherBean.low;
                            }
                            if (!weatherBean.high.equals("")) {
                                noteBook.temph = weatherBean.high;
                            }
                            // Before 18:00 the day type is stored; from 18:00 the night type is
                            // stored. In every branch an empty stored type ends the thread with
                            // weather empty, while the temperatures already set are kept.
                            if (hour < 6) {
                                if (weatherBean.daytype.equals("")) {
                                    return;
                                }
                                noteBook.weather = weatherBean.daytype;
                            } else if (hour < 18) {
                                if (weatherBean.daytype.equals("")) {
                                    return;
                                }
                                noteBook.weather = weatherBean.daytype;
                            } else {
                                if (weatherBean.nighttype.equals("")) {
                                    return;
                                }
                                noteBook.weather = weatherBean.nighttype;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * 打开获取的图片
     */
    private void openImageUri(Uri uri) {
        String thePath = "";
        if (uri != null) {
            if (uri.toString().startsWith("file://")) {
                thePath = uri.getPath();
            } else if (uri.toString().startsWith("content://")) {
                String uriPath = uri.getPath();
                String imageId = uriPath.substring(uriPath.lastIndexOf("/") + 1, uriPath.length());
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        MediaStore.Images.Media._ID + "=?",
                        new String[]{imageId}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String dataPath = cursor.getString(index);
                        if (dataPath != null && !"".equals(dataPath)) {
                            // The stored path passes through reencodePath, which returns "" if it
                            // fails, and an empty path opens nothing.
                            thePath = reencodePath(dataPath);
                        }
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
        }
        if (!thePath.equals("")) {
            Intent intent = new Intent(AddRichNoteActivity.this,
                    DealImageActivity.class);
            intent.putExtra("photoUrl", thePath);
            intent.putExtra("actionType", 3);
            startActivityForResult(intent, 100);
        }
    }


    /**
     * 加载笔记的文本和图片
     */
    private void loadNoteContent(String noteContent, final ArrayList<String> urls) {
        if (noteContent != null && !"".equals(noteContent)) {
            noteBook.note = noteContent;
            if (noteBook.note.length() > 20) {
                noteBook.title = noteBook.note.substring(0, 20);
            } else {
                noteBook.title = noteBook.note;
            }
            richEditText.setText(noteBook.note);
            richEditText.setSelection(richEditText.getText().toString().length());
        }

        if (urls != null) {
            if (noteBook.picList == null) {
                noteBook.picList = new ArrayList<>();
            }

            // The label is set before the thread starts, and the thread posts message 11 to show
            // it.
            loadingView.setText(getResources().getString(R.string.progress_image));
            new Thread() {
                public void run() {
                    NoteBookMediaBean mediaBean;
                    BitmapLoader imageLoader = new BitmapLoader();
                    messageHandler.sendEmptyMessage(11);
                    int orientation = 0;
                    for (int i = 0; i < urls.size(); i++) {
                        String url = urls.get(i);
                        // orientation is declared outside the loop, so an index past the end of
                        // imageOrientations keeps the previous image's rotation; with three urls
                        // and [90] all three use 90.
                        if (imageOrientations != null && i < imageOrientations.size()) {
                            orientation = imageOrientations.get(i);
                        }
                        mediaBean = new NoteBookMediaBean();
                        // compressImage returns null on failure; such an image is skipped but its
                        // source file is still deleted below when actionType is 1 or 4.
                        mediaBean.path = imageLoader.compressImage(url, orientation, actionType == 3);

                        if (mediaBean.path != null) {
                            mediaBean.size = String.valueOf(new File(
                                    mediaBean.path).length());
                            mediaBean.action = "A";

                            Message msg = messageHandler.obtainMessage();
                            msg.what = 10;
                            msg.obj = mediaBean;
                            messageHandler.sendMessage(msg);
                        }
                        if (actionType == 1 || actionType == 4) { // 删除临时图片文件
                            File cacheFile = new File(url);
                            if (cacheFile.isFile() && cacheFile.exists()) {
                                cacheFile.delete();
                            }
                        }
                    }
                    // Sent after the last image is posted, so the loading view hides after every
                    // message 10 from this thread is queued.
                    messageHandler.sendEmptyMessage(12);
                }
            }.start();
        }
    }

    /**
     * 显示录音条
     *
     * @param path        本地语音文件 或语音文件url
     */
    private void showPlayerFragment(String path) {
        if (path.startsWith("file://")) {
            int index = path.indexOf("/sdcard");
            if (index == -1) {
                index = path.indexOf(Environment.getExternalStorageDirectory().getPath());
                if (index != -1) {
                    path = path.substring(index);
                }
            } else {
                path = path.substring(index);
            }
        }
        fragmentManager = AddRichNoteActivity.this
                .getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The fragment is created once and reused until a removal sets the field back to null.
        if (playerFragment == null) {
            playerFragment = new NotebookPlayerFragment();
            playerFragment.setListener(playerListener);
        }
        if ("".equals(path)) {
            ft.remove(playerFragment);
            // commitAllowingStateLoss lets this run from callbacks that may come after the
            // activity's state has been saved.
            ft.commitAllowingStateLoss();
            playerFragment = null;
        } else {
            if (playerFragment.setAudioSource(path)) {
                ft.add(R.id.ll_record, playerFragment);
                ft.commitAllowingStateLoss();
                messageHandler.sendEmptyMessageDelayed(13, 100);
            } else {
                playerFragment = null;
                recordToolbar.setVisibility(View.GONE);
                normalToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示或关闭录音控件前，检查权限
     */
    private void checkRecordPermission(final boolean hide) {
        String[] permission = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        PermissionHelper.requestPermissions(this, new PermissionListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    fragmentManager = AddRichNoteActivity.this
                            .getSupportFragmentManager();

                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    // With hide true and no recorder yet, a new fragment is created here before
                    // the removal.
                    if (voiceRecordFragment == null) {
                        voiceRecordFragment = new NotebookRecordFragment();
                        voiceRecordFragment.setRecordListener(voiceRecordListener);
                    }

                    if (hide) {
                        ft.remove(voiceRecordFragment);
                        ft.commitAllowingStateLoss();
                        voiceRecordFragment = null;

                        normalToolbar.setVisibility(View.VISIBLE);
                        recordToolbar.setVisibility(View.GONE);
                    } else {
                        normalToolbar.setVisibility(View.GONE);
                        recordToolbar.setVisibility(View.VISIBLE);

                        ft.add(R.id.ll_record, voiceRecordFragment);
                        ft.commitAllowingStateLoss();
                        messageHandler
                                .sendEmptyMessageDelayed(14, 50);
                    }
                } else {
                    CommonUtils.showToast(AddRichNoteActivity.this.getApplicationContext(), "请开启录音和存储权限");
                }
            }
        }, permission);
    }

    /**
     * Takes the last path segment after removing any query string and URL-decoding. Example:
     * "/sdcard/rec/a%20b.amr?x=1" gives "a b.amr". If decoding throws, the undecoded path is used.
     */
    private String getFileNameFromPath(String path) {
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        try {
            path = URLDecoder.decode(path, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Keeps image spans only around the visible area: from one visibleHeight above scrollY to two
     * below it. Example: visibleHeight 1000 and scrollY 3000 take the lines at y 2000 and 5000,
     * map them to character offsets at x 0 and at the editor's right edge, and prune spans outside
     * that range. It also stores scrollY as the new scrollOffset.
     */
    private void scrollEditorTo(int scrollY) {
        scrollOffset = scrollY;

        Layout layout = richEditText.getLayout();
        int topLine = layout.getLineForVertical(scrollY - visibleHeight);
        int start = layout.getOffsetForHorizontal(topLine, 0);
        int bottomLine = layout.getLineForVertical(scrollY + visibleHeight * 2);
        int end = layout.getOffsetForHorizontal(bottomLine, richEditText.getRight());

        richEditText.pruneImageSpans(start, end);
    }

    /**
     * 根据笔记更新文本内容
     *
     * @param thisnote 笔记内容
     */
    private void showNoteBook(EcalendarTableNoteBook thisnote) {
        CommonUtils.log("title=" + thisnote.title);
        if (!thisnote.title.equals("")) {
            loadingView.setText(getResources().getString(R.string.loading));
            richEditText.convertInBackground(this, thisnote.title, messageHandler);
        }
        if (!thisnote.note.equals("")) {
            titleEdit.setText(thisnote.note);
        }
        int day = thisnote.sdate;
        dateText.setText(CommonUtils.formatTwoDigits(day));

        // Category -1 means the default group; any other id is looked up in the database, which
        // gives "" if it is not found.
        if (thisnote.catId == -1) {
            groupText.setText(getString(R.string.defaultgroup));
        } else {
            groupText.setText(getGroupName(thisnote.catId));
        }
    }

    /**
     * 从笔记内容提取图片路径
     */
    private Hashtable<String, String> extractImagePaths(String text) {
        Hashtable<String, String> paths = new Hashtable<>();
        if (TextUtils.isEmpty(text)) {
            return paths;
        }

        Matcher m = Pattern.compile("<img.*?>", Pattern.CASE_INSENSITIVE)
                .matcher(text);
        Pattern srcPattern = Pattern.compile("src=\".*?\"");
        while (m.find()) {
            Matcher srcMatcher = srcPattern.matcher(m.group());
            if (srcMatcher.find()) {
                String picSrc = srcMatcher.group();
                String path = picSrc.substring(5, picSrc.length() - 1)
                        .replace("file://", "").replaceAll("\\.w.*?\\.jpg", "").replaceAll("!w.*?\\.jpg", "");
                paths.put(path, path);
            }
        }

        return paths;
    }

    /**
     * @param present 1 笔记内容已清空，确认时删除笔记；2 确认时保存笔记
     */
    private void showSaveDialog(final int present) {
        // Built on each call, so every back press that reaches here shows a new dialog.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(getResources().getString(R.string.save_note));
        dialog.setPositiveButton(getString(R.string.note_save),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (present == 1) {
                            deleteNote(noteBook);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("isDelete", true);
                            AddRichNoteActivity.this.setResult(Activity.RESULT_OK,
                                    resultIntent);
                        } else {
                            if (titleEdit.getText().toString().length() >= 100) {
                                Spanned errorInfo = Html
                                        .fromHtml("<font color=\"#000000\">"
                                                + getResources()
                                                .getString(R.string.notice_title_err)
                                                + "</font>");
                                titleEdit.setError(errorInfo);
                                titleEdit.requestFocus();
                                return;
                            } else {
                                saveNoteToDb(noteBook);
                                AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                            }
                        }
                        finish();
                    }
                });
        dialog.setNegativeButton(getResources().getString(R.string.giveUp),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (resultChanged) {
                            resultChanged = false;
                            AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                        } else {
                            AddRichNoteActivity.this.setResult(Activity.RESULT_CANCELED);
                        }
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * 处理通过分享跳转到本页面的情况
     */
    private void handleSendIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            Message msg;
            if ("text/plain".equals(type)) {
                msg = new Message();
                msg.what = 8;
                msg.obj = intent;
                messageHandler.sendMessage(msg);
            } else if (type.startsWith("image/")) {
                msg = new Message();
                msg.what = 9;
                msg.obj = intent;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 隐藏软键盘，并保存笔记
     */
    private void hideKeyboardAndSave() {
        CommonUtils.hideSoftInput(titleEdit);
        messageHandler.sendEmptyMessage(61);
    }

    /**
     * 根据内容保存、删除或放弃笔记，并关闭页面
     */
    private void saveNote() {
        noteBook.title = richEditText.getTextHTML().toString().trim();
        noteBook.note = titleEdit.getText().toString().trim();
        // Serialised after title and note are refreshed from the views, so the JSON holds the
        // current text.
        noteBook.data = noteBook.beanToJsonString();

        if (noteBook.id != -1) {
            // Empty means no title text, no image, an HTML body that is blank once tags and
            // newlines are removed, no "inputs" marker in the body, and no pictures or recordings.
            // Example: "<p><br></p>\n" strips to "" and counts as empty.
            if ((noteBook.note == null || noteBook.note.equals(""))
                    && (noteBook.image.equals("") || noteBook.image == null)
                    && (noteBook.title == null || noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(""))
                    && !noteBook.title.contains("inputs")
                    && (noteBook.picList == null || noteBook.picList.size() == 0)
                    && (noteBook.voiceList == null || noteBook.voiceList.size() == 0)) {
                deleteNote(noteBook);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("isDelete", true);
                AddRichNoteActivity.this.setResult(Activity.RESULT_OK,
                        resultIntent);
                // The deleted note's result carries isDelete so the caller can tell deletion from
                // an edit.
                finish();
            } else if (noteBook.note.equals(savedNote)
                    && noteBook.image.equals(savedImage)
                    && noteBook.syear == savedYear
                    && noteBook.smonth == savedMonth
                    && noteBook.sdate == savedDay
                    && noteBook.shour == savedHour
                    && noteBook.sminute == savedMinute
                    && noteBook.title.equals(savedTitle)
                    && noteBook.catId == savedCatId
                    && !contentChanged) {
                // Nothing is written; the result is OK only when the category screen changed
                // something, and the flag is cleared so it is reported once.
                if (!resultChanged) {
                    AddRichNoteActivity.this.setResult(Activity.RESULT_CANCELED);
                } else {
                    resultChanged = false;
                    AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                }
                finish();
            } else {
                saveNoteToDb(noteBook);
                AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            if (noteBook.note.equals("") && noteBook.image.equals("")
                    && !noteBook.title.contains("inputs")
                    && noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals("")
                    && (noteBook.picList == null || noteBook.picList.size() == 0)
                    && (noteBook.voiceList == null || noteBook.voiceList.size() == 0)) {
                // An empty new note with a recording in progress is not closed; the dialog offers
                // to stop, and finishing the recording attaches the file through
                // voiceRecordListener.
                if (voiceRecordFragment != null && voiceRecordFragment.isRecording) {
                    String message = getResources().getString(R.string.note_recording_stop);
                    String save = getResources().getString(R.string.stop);

                    ConfirmDialog dialog = new ConfirmDialog(AddRichNoteActivity.this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage(message);
                    dialog.setPositiveButton(save, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (voiceRecordFragment != null) {
                                voiceRecordFragment.finishRecording();
                            }
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only acts once recording has stopped: the files are deleted,
                            // the recorder is closed and the screen finishes; while still
                            // recording it does nothing.
                            if (voiceRecordFragment != null && !voiceRecordFragment.isRecording) {
                                voiceRecordFragment.deleteRecordFiles(true);
                                checkRecordPermission(true);

                                if (resultChanged) {
                                    resultChanged = false;
                                    AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                                } else {
                                    AddRichNoteActivity.this.setResult(Activity.RESULT_CANCELED);
                                }
                                finish();
                            }
                        }
                    });
                    dialog.show();
                    return;
                } else {
                    if (!resultChanged) {
                        AddRichNoteActivity.this.setResult(Activity.RESULT_CANCELED);
                    } else {
                        resultChanged = false;
                        AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                    }
                    finish();
                }
            } else {
                // A new note with any content is inserted, and saveNoteToDb stores the new row id
                // on the note.
                saveNoteToDb(noteBook);
                AddRichNoteActivity.this.setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * 获取分类对应的分类名称
     *
     * @param gid 分类id
     * @return String 对应的分类名称
     */
    public String getGroupName(int gid) {
        String result = "";
        CalendarDbManager calendarDbManager = CalendarDbManager
                .getInstance(this);
        Cursor cursor = calendarDbManager.queryNoteBookGroup(gid);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(4);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 获取正确编码的图片路径
     */
    public String reencodePath(String thePath) {
        String charset;
        byte[] first3Bytes;
        byte[] list = thePath.getBytes();
        try {
            first3Bytes = new byte[3];
            for (int i = 0; i < 3; i++) {
                first3Bytes[i] = list[i];
            }
            if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB
                    && first3Bytes[2] == (byte) 0xBF) {
                charset = "utf-8";
                CommonUtils.log("utf-8");
                thePath = new String(thePath.getBytes(charset), charset);
            } else if (first3Bytes[0] == (byte) 0xFF
                    && first3Bytes[1] == (byte) 0xFE) {
                charset = "unicode";
                CommonUtils.log("unicode");
                thePath = new String(thePath.getBytes(charset), charset);
            } else if (first3Bytes[0] == (byte) 0xFE
                    && first3Bytes[1] == (byte) 0xFF) {
                charset = "utf-16be";
                CommonUtils.log("utf-16be");
                thePath = new String(thePath.getBytes(charset), charset);
            } else if (first3Bytes[0] == (byte) 0xFF
                    && first3Bytes[1] == (byte) 0xFF) {
                charset = "utf-16le";
                CommonUtils.log("utf-16be");
                thePath = new String(thePath.getBytes(charset), charset);
            } else {
                charset = "GBK";
                CommonUtils.log("GBK");
                thePath = new String(thePath.getBytes(charset), charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return thePath;
    }

    /**
     * 删除笔记
     */
    public void deleteNote(EcalendarTableNoteBook noteBook) {
        CalendarDbManager calendarDbManager = CalendarDbManager
                .getInstance(AddRichNoteActivity.this);
        noteBook.flag = 7;
        noteBook.isSyn = 0;
        calendarDbManager.updateEventFlagsAndSave(noteBook.id,
                noteBook.flag, noteBook.isSyn, true);
        BroadcastUtils.sendBroadcastAction(AddRichNoteActivity.this,
                "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        CalendarSettings.getInstance(AddRichNoteActivity.this).setLegacyFlag(true);
        SynService.startSyncService(AddRichNoteActivity.this);
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    /**
     * 根据id查找笔记
     */
    public void loadNoteById(final int noteId) {
        new Thread() {
            public void run() {
                Cursor cursor = CalendarDbManager
                        .getInstance(AddRichNoteActivity.this.getApplicationContext()).queryEventById(noteId);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        noteBook.id = cursor.getInt(0);
                        noteBook.sid = cursor.getString(1);
                        noteBook.flag = cursor.getInt(2);
                        noteBook.isSyn = cursor.getInt(3);
                        noteBook.tx = cursor.getLong(4);
                        noteBook.lineType = cursor.getInt(5);
                        noteBook.title = cursor.getString(6);
                        noteBook.note = cursor.getString(7);
                        noteBook.catId = cursor.getInt(8);
                        noteBook.isRing = cursor.getInt(9);
                        noteBook.isNormal = cursor.getInt(11);
                        noteBook.syear = cursor.getInt(12);
                        noteBook.smonth = cursor.getInt(13);
                        noteBook.sdate = cursor.getInt(14);
                        noteBook.shour = cursor.getInt(15);
                        noteBook.sminute = cursor.getInt(16);
                        noteBook.nyear = cursor.getInt(17);
                        noteBook.nmonth = cursor.getInt(18);
                        noteBook.ndate = cursor.getInt(19);
                        noteBook.nhour = cursor.getInt(20);
                        noteBook.nminute = cursor.getInt(21);
                        noteBook.advance = cursor.getInt(22);
                        noteBook.cycle = cursor.getInt(23);
                        noteBook.cycleWeek = cursor.getInt(24);
                        noteBook.data = cursor.getString(25);
                        noteBook.otherData = cursor.getString(26);
                        noteBook.time = cursor.getLong(27);
                        noteBook.sub_catid = cursor.getInt(28);
                        noteBook.format_versioncode = cursor.getInt(29);
                        noteBook.update_time = cursor.getLong(30);

                        // Runs after data is read so fields kept in the JSON, such as image and
                        // the media lists, are filled before the snapshot is taken.
                        noteBook.jsonStringToBean(noteBook.data);

                        // Null title or note become "" in the snapshot, so the later equals
                        // comparisons get a non-null value.
                        savedTitle = noteBook.title != null && !noteBook.title.equals("") ? noteBook.title : "";
                        savedNote = noteBook.note != null && !noteBook.note.equals("") ? noteBook.note : "";
                        savedImage = noteBook.image;

                        initialCatId = noteBook.catId;
                        savedCatId = noteBook.catId;
                        savedYear = noteBook.syear;
                        savedMonth = noteBook.smonth;
                        savedDay = noteBook.sdate;
                        savedHour = noteBook.shour;
                        savedMinute = noteBook.sminute;
                        savedData = noteBook.data;
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                messageHandler.sendEmptyMessage(3);
            }

        }.start();
    }

    /**
     * 保存笔记
     */
    public void saveNoteToDb(EcalendarTableNoteBook noteBook) {
        CalendarDbManager calendarDbManager = CalendarDbManager
                .getInstance(AddRichNoteActivity.this);

        if (noteBook.id >= 0) {
            noteBook.flag = 6;
            noteBook.isSyn = 0;
            noteBook.update_time = System.currentTimeMillis();
            noteBook.data = noteBook.beanToJsonString();
            CommonUtils.log("update nb.month=" + noteBook.smonth + noteBook.sdate);
            calendarDbManager.updateEvent(noteBook);
        } else {
            noteBook.flag = 5;
            noteBook.isSyn = 0;
            noteBook.update_time = System.currentTimeMillis();
            noteBook.data = noteBook.beanToJsonString();
            // Storing the new id means a later save on the same object goes down the update
            // branch.
            noteBook.id = (int) calendarDbManager.insertEvent(noteBook);
            if (fromWidget) {
                Toast.makeText(AddRichNoteActivity.this, R.string.add_data, Toast.LENGTH_LONG).show();
            }
        }
        BroadcastUtils.sendBroadcastAction(AddRichNoteActivity.this,
                "cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
        settings.setLegacyFlag(true);
        RefreshManager.getInstance(this).updateNotice(noteBook.id, noteBook.flag, noteBook.lineType, noteBook.sub_catid);
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return false;
    }

    /**
     * Looks up the views and connects listeners; it needs noteBook to exist and settings is first
     * assigned here. Each clickable view gets its own listener from createClickListener, and the
     * listener decides what to do by comparing the clicked view with the fields.
     */
    public void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        applyTheme(rootLayout);

        scrollerView = (NotebookScrollerView) findViewById(R.id.scrollView1);
        scrollerView.setRefreshImageListener(scrollListener);

        myBookBackground = (RelativeLayout) findViewById(R.id.rl_mybook_bg);
        myBookBackground.setOnClickListener(createClickListener());
        groupText = (TextView) findViewById(R.id.text_my_book);
        richEditText = (MyRichEditText) findViewById(R.id.editText1);
        titleEdit = (EditText) findViewById(R.id.editText_title);
        settings = CalendarSettings.getInstance(this);
        infoButton = (Button) findViewById(R.id.Button_info);
        titleEdit.setOnClickListener(createClickListener());

        normalToolbar = (LinearLayout) findViewById(R.id.LinearLayout04);
        recordToolbar = (LinearLayout) findViewById(R.id.ll_record);

        imageButton = (Button) findViewById(R.id.Button_image);
        imageButton.setOnClickListener(createClickListener());
        recordButton = (Button) findViewById(R.id.Button_record);
        recordButton.setOnClickListener(createClickListener());
        saveButton = (ImageView) findViewById(R.id.Button_save);
        saveButton.setOnClickListener(createClickListener());
        backButton = (Button) findViewById(R.id.Button_back);
        backButton.setOnClickListener(createClickListener());
        richEditText.setVisibility(View.VISIBLE);

        // With no note text, the title string is put into the editor and the cursor moved to its
        // end; otherwise title goes to the title field and note to the editor.
        if (noteBook.note == null || noteBook.note.equals("")) {
            richEditText.setText(noteBook.title);
            richEditText.setSelection(noteBook.title.length());
        } else {
            titleEdit.setText(noteBook.title);
            richEditText.setText(noteBook.note);
            richEditText.setSelection(noteBook.note.length());
        }

        richEditText.setRichEditTextListener(editTextListener);

        infoButton.setOnClickListener(createClickListener());

        loadingView = (LoadingView) findViewById(R.id.loadingView);

        dateText = (TextView) findViewById(R.id.tv_date);
    }

    /**
     * 设置点击事件
     *
     * @return View.OnClickListener 点击事件
     */
    public View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == saveButton) {
                    // Date, minute and weather are copied back from the popup's note (the hour is
                    // not), and time is recalculated; Calendar months start at 0, hence smonth -
                    // 1.
                    if (infoPopup != null) {
                        EcalendarTableNoteBook popupNote = infoPopup.getNoteBook();
                        noteBook.syear = popupNote.syear;
                        noteBook.smonth = popupNote.smonth;
                        noteBook.sdate = popupNote.sdate;
                        noteBook.sminute = popupNote.sminute;
                        noteBook.weather = popupNote.weather;
                        noteBook.city = popupNote.city;
                        noteBook.temph = popupNote.temph;
                        noteBook.templ = popupNote.templ;
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(noteBook.syear, noteBook.smonth - 1,
                                noteBook.sdate, noteBook.shour,
                                noteBook.sminute);
                        noteBook.time = calendar.getTimeInMillis();
                    }

                    noteBook.data = noteBook.beanToJsonString();

                    hideKeyboardAndSave();
                } else if (view == backButton) {
                    // While the recorder is open, leaving is replaced by a dialog: confirm
                    // finishes the recording, and cancel, once recording has stopped, deletes the
                    // files and closes the recorder. The screen stays open in both cases.
                    if (voiceRecordFragment != null) {
                        String message, save;

                        if (voiceRecordFragment.isRecording) {
                            message = getResources().getString(R.string.note_recording_stop);
                            save = getResources().getString(R.string.stop);
                        } else {
                            message = getResources().getString(R.string.note_recording);
                            save = getResources().getString(R.string.note_save);
                        }

                        ConfirmDialog dialog = new ConfirmDialog(AddRichNoteActivity.this);
                        dialog.setTitle(R.string.notice);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(save, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (voiceRecordFragment != null) {
                                    voiceRecordFragment.finishRecording();
                                }
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (voiceRecordFragment != null && !voiceRecordFragment.isRecording) {
                                    voiceRecordFragment.deleteRecordFiles(true);
                                    checkRecordPermission(true);
                                }
                            }
                        });
                        dialog.show();
                        return;
                    }

                    if (infoPopup != null) {
                        EcalendarTableNoteBook popupNote = infoPopup.getNoteBook();
                        noteBook.syear = popupNote.syear;
                        noteBook.smonth = popupNote.smonth;
                        noteBook.sdate = popupNote.sdate;
                        noteBook.sminute = popupNote.sminute;
                        noteBook.weather = popupNote.weather;
                        noteBook.city = popupNote.city;
                        noteBook.temph = popupNote.temph;
                        noteBook.templ = popupNote.templ;
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(noteBook.syear, noteBook.smonth - 1,
                                noteBook.sdate, noteBook.shour,
                                noteBook.sminute);
                        noteBook.time = calendar.getTimeInMillis();

                    }
                    noteBook.title = richEditText.getTextHTML().toString()
                            .trim();
                    noteBook.note = titleEdit.getText().toString().trim();
                    noteBook.data = noteBook.beanToJsonString();
                    // Same decision as saveNote, but changes go through showSaveDialog. The
                    // unchanged test compares the bodies after removing tags and newlines, so
                    // "<p>hi</p>" and "hi\n" count as equal.
                    if (noteBook.id != -1) {
                        if ((noteBook.note == null || noteBook.note
                                .equals(""))
                                && (noteBook.image.equals("") || noteBook.image == null)
                                && (noteBook.title == null || noteBook.title.replaceAll("(<.*?>)|\n", "")
                                .trim().equals(""))
                                && !noteBook.title.contains("inputs")
                                && (noteBook.picList == null || noteBook.picList
                                .size() == 0)
                                && (noteBook.voiceList == null || noteBook.voiceList
                                .size() == 0)) {
                            showSaveDialog(1);
                        } else if (noteBook.note.equals(savedNote)
                                && noteBook.image.equals(savedImage)
                                && noteBook.syear == savedYear
                                && noteBook.smonth == savedMonth
                                && noteBook.sdate == savedDay
                                && noteBook.shour == savedHour
                                && noteBook.sminute == savedMinute
                                && noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(savedTitle.replaceAll("(<.*?>)|\n", "").trim())
                                && noteBook.catId == savedCatId
                                && !contentChanged) {
                            if (!resultChanged) {
                                AddRichNoteActivity.this
                                        .setResult(Activity.RESULT_CANCELED);
                            } else {
                                resultChanged = false;
                                AddRichNoteActivity.this
                                        .setResult(Activity.RESULT_OK);
                            }
                            finish();
                        } else {
                            showSaveDialog(2);
                        }
                    } else {
                        if (noteBook.note.equals("")
                                && noteBook.image.equals("")
                                && !noteBook.title.contains("inputs")
                                && (noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(""))
                                && (noteBook.picList == null || noteBook.picList
                                .size() == 0)
                                && (noteBook.voiceList == null || noteBook.voiceList
                                .size() == 0)) {
                            if (!resultChanged) {
                                AddRichNoteActivity.this
                                        .setResult(Activity.RESULT_CANCELED);
                            } else {
                                resultChanged = false;
                                AddRichNoteActivity.this
                                        .setResult(Activity.RESULT_OK);
                            }
                            finish();
                        } else {
                            showSaveDialog(2);
                        }
                    }
                } else if (view == infoButton) {
                    // 信息按钮
                    if (null != infoPopup && infoPopup.isShowing()) {
                        infoPopup.dismiss();
                    } else if (null != infoPopup) {
                        InputMethodManager imm = (InputMethodManager) AddRichNoteActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(
                                    AddRichNoteActivity.this.titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            messageHandler.sendEmptyMessageDelayed(81, 500);
                        } else {
                            infoPopup.setNoteBook(noteBook);
                            infoPopup.setEditable(true);
                            infoPopup.refresh(noteBook);
                            infoPopup.show(findViewById(R.id.Button_info));
                        }
                    } else {
                        InputMethodManager imm = (InputMethodManager) AddRichNoteActivity.this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            messageHandler.sendEmptyMessageDelayed(91, 500);
                        } else {
                            infoPopup = new NoteBookEditor(
                                    findViewById(R.id.Button_info),
                                    AddRichNoteActivity.this, noteBook, true,
                                    (int) popupWidth, (int) popupHeight);
                            infoPopup.setListener(dateListener);
                        }
                    }

                } else if (view == myBookBackground) {
                    // 笔记本
                    Intent intent = new Intent(AddRichNoteActivity.this,
                            NoteBookGroupActivity.class);
                    intent.putExtra("isAdd", true);

                    startActivityForResult(intent, 7);
                } else if (view == titleEdit) {
                    titleEdit.setFocusable(true);
                    titleEdit.setFocusableInTouchMode(true);
                    titleEdit.requestFocus();
                } else if (view == keyboardButton) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(richEditText.getWindowToken(), 0);
                } else if (view == imageButton) {
                    // Opens the picture picker with actionType 2 and the number of pictures
                    // already attached; chosen pictures come back through request code 100.
                    Intent intent = new Intent(
                            AddRichNoteActivity.this,
                            DealImageActivity.class);
                    intent.putExtra("actionType", 2);
                    intent.putExtra("canselectPicNums", 9);
                    int sum = 0;
                    if (null != noteBook && null != noteBook.picList) {
                        // imagesNum is sent only when picList exists.
                        sum = noteBook.picList.size();
                        intent.putExtra("imagesNum", sum);
                    }

                    intent.putExtra("canselectPicNums", maxImageCount);
                    AddRichNoteActivity.this.startActivityForResult(intent,
                            100);
                } else if (view == recordButton) { // 语音，显示录音控件
                    // Opens the recorder after the permission check.
                    checkRecordPermission(false);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK
                && requestCode == 6) {// 图片管理界面返回
            if (intent != null) {
                boolean isDeleteAll = intent.getBooleanExtra("isDeleteAll", false);
                ArrayList<Integer> positions = intent.getIntegerArrayListExtra("positionArray");
                // isDeleteAll without a position list clears all pictures; with a list each listed
                // index is removed, queueing server-side deletion as in onImageRemoved.
                if (isDeleteAll && positions == null) {
                    noteBook.picList.clear();
                } else if (positions != null) {
                    for (int i = 0; i < positions.size(); i++) {
                        int position = positions.get(i);
                        NoteBookMediaBean mediaBean = noteBook.picList.get(position);

                        if (!"".equals(mediaBean.mideaId) && !"".equals(noteBook.sid)) {
                            mediaBean.action = "D";
                            noteBook.deletePicList.add(mediaBean);
                        }
                        noteBook.picList.remove(position);
                    }
                }
                messageHandler.sendEmptyMessage(7);
            }
        } else if (resultCode == Activity.RESULT_OK
                && requestCode == 7) {// 笔记本界面返回
            // Any OK answer from the category screen sets resultChanged, so the caller gets
            // RESULT_OK even if the note itself is not saved.
            resultChanged = true;
            if (intent != null) {
                noteBook.catId = intent.getIntExtra("catid", -1);
                // Category 0 and a missing catid both end as -1, the default group.
                if (noteBook.catId == 0) {
                    noteBook.catId = -1;
                }

                if (noteBook.catId == -1) {
                    groupText.setText(getResources().getString(
                            R.string.defaultgroup));
                    return;
                }
            } else {
                if (noteBook.catId == -1) {
                    groupText.setText(getResources().getString(
                            R.string.defaultgroup));
                    return;
                }
            }

            groupText.setText(getGroupName(noteBook.catId));
        } else if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (intent != null) {
                final ArrayList<String> pictures = intent.getStringArrayListExtra("pictures");
                final ArrayList<Integer> orientation = intent.getIntegerArrayListExtra("orientation");
                // This local value shadows the field, so the compression flag and file deletion
                // follow the picker's answer.
                final int actionType = intent.getIntExtra("actionType", 0);
                if (pictures != null && pictures.size() > 0) {
                    contentChanged = true;
                    if (noteBook.picList == null) {
                        noteBook.picList = new ArrayList<>();
                    }

                    loadingView.setText(getResources().getString(R.string.progress_image));
                    new Thread() {
                        public void run() {
                            BitmapLoader imageLoader = new BitmapLoader();
                            messageHandler.sendEmptyMessage(11);
                            int orientationParam = 0;
                            long time = 0;
                            for (int i = 0; i < pictures.size(); i++) {
                                if (orientation != null && i < orientation.size()) {
                                    orientationParam = orientation.get(i);
                                }
                                String imagePath = pictures.get(i);
                                NoteBookMediaBean mediaBean = new NoteBookMediaBean();

                                // Each image takes at least 150 ms; a 40 ms compression is
                                // followed by a 110 ms sleep.
                                time = System.currentTimeMillis();
                                mediaBean.path = imageLoader.compressImage(imagePath, orientationParam, actionType == 3);
                                time = System.currentTimeMillis() - time;
                                if (time < 150) {
                                    try {
                                        Thread.sleep(150 - time);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (mediaBean.path != null) {
                                    mediaBean.size = String.valueOf(new File(
                                            mediaBean.path).length());
                                    mediaBean.action = "A";

                                    Message msg = messageHandler.obtainMessage();
                                    msg.what = 10;
                                    msg.obj = mediaBean;
                                    messageHandler.sendMessage(msg);
                                }
                                // Source files are deleted when the picker's actionType is 1 or 4,
                                // whether or not compression succeeded.
                                if (actionType == 1 || actionType == 4) { // 删除临时图片文件
                                    File cacheFile = new File(imagePath);
                                    if (cacheFile.isFile() && cacheFile.exists()) {
                                        cacheFile.delete();
                                    }
                                }
                            }
                            messageHandler.sendEmptyMessage(12);
                        }
                    }.start();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            if (intent != null) {
                // The returned path is stored as a type-2 media bean and inserted like a new
                // recording.
                String path = intent.getStringExtra("path");

                NoteBookMediaBean mediaBean = new NoteBookMediaBean();
                mediaBean.path = path;
                mediaBean.name = getFileNameFromPath(path);
                mediaBean.size = String.valueOf(new File(path).length());
                mediaBean.action = "A";

                mediaBean.type = 2;
                noteBook.voiceList.add(mediaBean);

                contentChanged = true;
                richEditText.insertVideo(path, "", this);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 102) {
            ArrayList<NoteBookTodoBean> todoList;
            if (intent == null) {
                return;
            }
            // contents and checkeds are paired by index, so checkeds must have at least as many
            // entries as contents; a null contents list inserts nothing.
            ArrayList<String> contents = intent.getStringArrayListExtra("contents");
            ArrayList<String> checks = intent.getStringArrayListExtra("checkeds");

            if (contents == null) {
                return;
            }

            NoteBookTodoBean bean;
            todoList = new ArrayList<>();
            for (int i = 0; i < contents.size(); i++) {
                bean = new NoteBookTodoBean();
                bean.checked = checks.get(i);
                bean.content = contents.get(i);
                todoList.add(bean);
            }
            richEditText.insertTodos(todoList);

            contentChanged = true;
        } else if (resultCode == Activity.RESULT_OK && requestCode == 103) {
            ArrayList<NoteBookTodoBean> todoList;
            if (intent == null) {
                return;
            }

            ArrayList<String> texts = intent.getStringArrayListExtra("contents");
            ArrayList<String> checks = intent.getStringArrayListExtra("checkeds");

            todoList = new ArrayList<>();
            if (texts != null) {
                NoteBookTodoBean bean;
                for (int i = 0; i < texts.size(); i++) {
                    bean = new NoteBookTodoBean();
                    bean.checked = checks.get(i);
                    bean.content = texts.get(i);
                    todoList.add(bean);
                }
            }

            // The span remembered from onTodoClick is replaced with the new list; with no
            // remembered span the list is inserted at the cursor.
            if (todoSpan != null) {
                richEditText.removeTodoSpan(todoSpan, todoList);
            } else {
                richEditText.insertTodos(todoList);
            }
            contentChanged = true;
        }

    }

    /**
     * Sets up in a fixed order: intent extras, the note object, screen measurements, views, then
     * either a new note's date and weather or the background load of an existing one, followed by
     * shared content, preset text and images, and the optional recorder start.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.addrichnote);

        long startTime = System.currentTimeMillis();
        titleFromIntent = getIntent().getStringExtra("title"); // 标题Key
        textContent = getIntent().getStringExtra("textContent");
        imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        imageOrientations = getIntent().getIntegerArrayListExtra("orientation");
        actionType = getIntent().getIntExtra("actionType", 0);
        isRecordingStart = getIntent().getBooleanExtra("isRecording", false);

        fromWidget = getIntent().getBooleanExtra("isWidgetAdd", false);
        // noteBook must exist before initViews, which reads its title and note.
        noteBook = new EcalendarTableNoteBook(true);
        displayMetrics = getResources().getDisplayMetrics();
        popupWidth = CommonUtils.dipToPx(this, 200);
        popupHeight = CommonUtils.dipToPx(this, 200);
        // densityDpi * 10 / 160 converts 10 dp to pixels; a 1080-pixel-wide screen at 480 dpi
        // gives 1080 - 30 = 1050.
        editWidth = displayMetrics.widthPixels - displayMetrics.densityDpi * 10.0F / 160.0F;
        visibleHeight = displayMetrics.heightPixels - CommonUtils.dipToPx(this, 115);

        initViews();

        int noteId = getIntent().getIntExtra("noteId", -1);
        int catId = getIntent().getIntExtra("catId", -1);
        int syear = getIntent().getIntExtra("year", 0);
        int smonth = getIntent().getIntExtra("month", 0);
        int sdate = getIntent().getIntExtra("date", 0);

        // The category label is set from the intent first; for an existing note showNoteBook later
        // replaces it with the stored category.
        if (catId == -1) {
            groupText.setText(getResources().getString(R.string.defaultgroup));
        } else {
            groupText.setText(getGroupName(catId));
        }
        // An id of -1 means a new note; a category of 0 or less becomes -1.
        if (noteId == -1) { // 添加笔记
            noteBook.catId = catId;
            if (noteBook.catId <= 0) {
                noteBook.catId = -1;
            }

            initialCatId = noteBook.catId;
            Calendar calendar = Calendar.getInstance();

            // If any of year, month or day is 0, today's date is used; the hour and minute are
            // always the current ones.
            if (syear == 0 || smonth == 0 || sdate == 0) {
                noteBook.syear = calendar.get(Calendar.YEAR);
                noteBook.smonth = calendar.get(Calendar.MONTH) + 1;
                noteBook.sdate = calendar.get(Calendar.DAY_OF_MONTH);
            } else {
                noteBook.syear = syear;
                noteBook.smonth = smonth;
                noteBook.sdate = sdate;
            }

            noteBook.shour = calendar.get(Calendar.HOUR_OF_DAY);
            noteBook.sminute = calendar.get(Calendar.MINUTE);

            // time is the epoch milliseconds of the chosen date and current time; Calendar months
            // start at 0, hence smonth - 1.
            calendar.set(noteBook.syear, noteBook.smonth - 1, noteBook.sdate, noteBook.shour, noteBook.sminute);
            noteBook.time = calendar.getTimeInMillis();
            fetchWeather(noteBook.syear, noteBook.smonth, noteBook.sdate);
            dateText.setText(CommonUtils.formatTwoDigits(noteBook.sdate));

        } else {
            loadNoteById(noteId);
        }

        // Runs after the new-note or load branch so shared and preset content are applied to the
        // same note object.
        handleSendIntent();
        loadNoteContent(textContent, imageUrls);
        // A non-empty "title" extra replaces the text in the title field.
        if (!TextUtils.isEmpty(titleFromIntent)) {
            titleEdit.setText(titleFromIntent);
        }
        if (isRecordingStart) {
            checkRecordPermission(false);
        }

        CommonUtils.log("e", "jdoe", "time:" + (System.currentTimeMillis() - startTime));
        // Registers for onEvent; onDestroy unregisters.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);

        // Releases the editor's decoded bitmaps and image spans after the activity is destroyed.
        richEditText.imageGetter.recycleBitmaps();
        richEditText.releaseImageSpans();
    }

    /**
     * Refreshes the category label when a RecordTag event names the note's current category; level
     * 2 moves the note to the default group.
     */
    public void onEvent(RecordTag event) { // 分类变化时更新显示
        if (event != null && event.kind == noteBook.catId) {
            if (event.level == 2) {
                noteBook.catId = -1;
            }

            if (noteBook.catId == -1) {
                groupText.setText(getResources().getString(
                        R.string.defaultgroup));
            } else {
                groupText.setText(getGroupName(noteBook.catId));
            }
        }
    }

    /**
     * The back key first closes an open info popup, then hands an open recorder to the stop or
     * save dialog, and otherwise runs the same save-or-discard decision as the back button,
     * consuming the key. Other keys pass to the default handling, after reporting RESULT_OK once
     * if the category changed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (infoPopup != null && infoPopup.isShowing()) {
                infoPopup.dismiss();
                return true;
            }
            if (voiceRecordFragment != null) {
                String message, save;

                if (voiceRecordFragment.isRecording) {
                    message = getResources().getString(R.string.note_recording_stop);
                    save = getResources().getString(R.string.stop);
                } else {
                    message = getResources().getString(R.string.note_recording);
                    save = getResources().getString(R.string.note_save);
                }

                ConfirmDialog dialog = new ConfirmDialog(AddRichNoteActivity.this);
                dialog.setTitle(R.string.notice);
                dialog.setMessage(message);
                dialog.setPositiveButton(save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (voiceRecordFragment != null) {
                            voiceRecordFragment.finishRecording();
                        }
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (voiceRecordFragment != null && !voiceRecordFragment.isRecording) {
                            voiceRecordFragment.deleteRecordFiles(true);
                            checkRecordPermission(true);
                        }
                    }
                });
                dialog.show();
                return true;
            }
            if (infoPopup != null) {
                // Copies the popup's date, minute and weather into the note before comparing, as
                // the save button does.
                EcalendarTableNoteBook popupNote = infoPopup.getNoteBook();
                noteBook.syear = popupNote.syear;
                noteBook.smonth = popupNote.smonth;
                noteBook.sdate = popupNote.sdate;
                noteBook.sminute = popupNote.sminute;
                noteBook.weather = popupNote.weather;
                noteBook.city = popupNote.city;
                noteBook.temph = popupNote.temph;
                noteBook.templ = popupNote.templ;
                Calendar calendar = Calendar.getInstance();
                calendar.set(noteBook.syear, noteBook.smonth - 1,
                        noteBook.sdate, noteBook.shour, noteBook.sminute);
                noteBook.time = calendar.getTimeInMillis();

            }

            noteBook.title = richEditText.getTextHTML().toString().trim();
            noteBook.note = titleEdit.getText().toString().trim();
            noteBook.data = noteBook.beanToJsonString();
            if (noteBook.id != -1) {
                if ((noteBook.note == null || noteBook.note.equals(""))
                        && (noteBook.image.equals("") || noteBook.image == null)
                        && (noteBook.title == null || noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(""))
                        && !noteBook.title.contains("inputs")
                        && (noteBook.picList == null || noteBook.picList
                        .size() == 0)
                        && (noteBook.voiceList == null || noteBook.voiceList
                        .size() == 0)) {
                    showSaveDialog(1);

                } else if (noteBook.note.equals(savedNote)
                        && noteBook.image.equals(savedImage)
                        && noteBook.syear == savedYear
                        && noteBook.smonth == savedMonth
                        && noteBook.sdate == savedDay
                        && noteBook.shour == savedHour
                        && noteBook.sminute == savedMinute
                        && noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(savedTitle.replaceAll("(<.*?>)|\n", "").trim())
                        && noteBook.catId == savedCatId
                        && !contentChanged) {
                    if (!resultChanged) {
                        AddRichNoteActivity.this
                                .setResult(Activity.RESULT_CANCELED);
                    } else {
                        resultChanged = false;
                        AddRichNoteActivity.this
                                .setResult(Activity.RESULT_OK);
                    }
                    finish();
                } else {
                    showSaveDialog(2);
                }
            } else {

                if (noteBook.note.equals("")
                        && noteBook.image.equals("")
                        && !noteBook.title.contains("inputs")
                        && (noteBook.title.replaceAll("(<.*?>)|\n", "").trim().equals(""))
                        && (noteBook.picList == null || noteBook.picList
                        .size() == 0)
                        && (noteBook.voiceList == null || noteBook.voiceList
                        .size() == 0)) {
                    if (!resultChanged) {
                        AddRichNoteActivity.this
                                .setResult(Activity.RESULT_CANCELED);
                    } else {
                        resultChanged = false;
                        AddRichNoteActivity.this
                                .setResult(Activity.RESULT_OK);
                    }
                    finish();
                } else {
                    showSaveDialog(2);
                }
            }
            // The key is consumed; each branch above either finishes or leaves a dialog to finish
            // the screen.
            return true;
        }
        if (resultChanged) {
            resultChanged = false;
            AddRichNoteActivity.this
                    .setResult(Activity.RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Puts back the HTML body and the media lists stored by onSaveInstanceState and shows them
     * again through showNoteBook. Lists that were not saved, because they were empty, leave the
     * current lists as they are.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        noteBook.title = savedInstanceState.getString("title");

        ArrayList<String> mediaList = savedInstanceState.getStringArrayList("picList");
        if (mediaList != null && mediaList.size() > 0) {
            if (noteBook.picList == null) {
                noteBook.picList = new ArrayList<>();
            }

            noteBook.picList.clear();
            NoteBookMediaBean mediaBean;
            for (int i = 0; i < mediaList.size(); i++) {
                mediaBean = new NoteBookMediaBean();
                // Each entry is the JSON of one media bean, written by beanToJsonString.
                mediaBean.jsonStringToBean(mediaList.get(i));
                noteBook.picList.add(mediaBean);
            }
        }
        ArrayList<String> videoList = savedInstanceState.getStringArrayList("voiceList");
        if (videoList != null && videoList.size() > 0) {
            noteBook.voiceList.clear();
            NoteBookMediaBean mediaBean;
            for (int i = 0; i < videoList.size(); i++) {
                mediaBean = new NoteBookMediaBean();
                mediaBean.jsonStringToBean(videoList.get(i));
                noteBook.voiceList.add(mediaBean);
            }
        }
        showNoteBook(noteBook);
    }

    /**
     * Stores the current editor HTML and each picture and recording as JSON strings; empty media
     * lists are not written, so nothing is stored for them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", richEditText.getTextHTML().toString().trim());

        if (noteBook.picList != null && noteBook.picList.size() > 0) {
            ArrayList<String> templist = new ArrayList<>();
            if (noteBook.picList == null) {
                noteBook.picList = new ArrayList<>();
            }
            for (int i = 0; i < noteBook.picList.size(); i++) {
                NoteBookMediaBean mediaBean = noteBook.picList.get(i);
                String pic = mediaBean.beanToJsonString();
                templist.add(pic);
            }
            outState.putStringArrayList("picList", templist);
        }
        if (noteBook.voiceList != null && noteBook.voiceList.size() > 0) {
            ArrayList<String> templist = new ArrayList<>();

            for (int i = 0; i < noteBook.voiceList.size(); i++) {
                NoteBookMediaBean mediaBean = noteBook.voiceList.get(i);
                String voice = mediaBean.beanToJsonString();
                templist.add(voice);
            }
            outState.putStringArrayList("voiceList", templist);
        }
    }
}
