/*
 * Gets images from the camera, the local album picker or finger painting. The source is chosen
 * either in a list dialog or directly by the actionType extra. The image paths are then returned
 * to the caller, or, in fast-add mode, saved straight into a new notebook entry. onCreate reads
 * the extras and starts the source with startActivityForResult, and onActivityResult collects the
 * paths into pictures and the parallel orientations list. Background threads and result callbacks
 * drive the UI only through handler message codes. Code 3 is the hand-off that either sets the
 * result and finishes or runs processPictures, which waits for the fast-add weather thread before
 * saving the shared noteBook.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.bean.NoteBookMediaBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.FileDownloader;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择拍照 相册 手绘
 * 可以处理完图片后把路径返回出去，也可以处理完图片后立即保存记事本
 *
 */

public class DealImageActivity extends Activity {
    /**
     * Picks the start path in onCreate: 0 and 5 show a chooser dialog, 1 opens the camera, 2 the
     * album, 3 takes a ready photo passed as photoUrl, and 4 opens finger painting. In
     * processPictures it also decides EXIF rereading and deletion of source files.
     */
    private int actionType = 0;//点击操作
    private int screenWidth;
    private boolean only = false;//只允许选择一张图
    /**
     * File the camera writes to. It is saved in onSaveInstanceState so a recreated actionType 1
     * activity can deliver it from onCreate, and finishWithoutResult deletes it on cancel.
     */
    private String photoUrl = "";
    private ArrayList<String> pictures = new ArrayList<String>();//选出来的图片
    /**
     * Matched to pictures by index. When this list is shorter, processPictures keeps the previous
     * image's angle, starting from 0.
     */
    private ArrayList<Integer> orientations = new ArrayList<Integer>();//图片对应的方向  角度
    private boolean isFromFastAdd = false;//是否需要立即存入记事本
    private boolean isWidgetAdd;
    private String textContent; // 快增拿进来的内容
    private EcalendarTableNoteBook noteBook;
    private Thread weatherThread;
    private int catId = -1;
    private LinearLayout progressLayout;
    /**
     * Set by the back key. The processing thread checks it before each image and before saving,
     * and saveWithPictures checks it before the second compression pass.
     */
    private boolean cancelled = false;
    private int imagesNum = 0;
    /**
     * Used only when all three are nonzero; a 0 in any of them means today's date is used.
     */
    private int year,month,date;//若快增界面选择了制定的年月日，则外层传进此参数，拍照保存的记事本默认年月日以这个为准
    private int maxPicNums = 9;//最多可选图片数，默认九张

    /**
     * 各品牌相机的旋转信息，目前未使用
     */
    private String[][] brandRotations = { { "Meizu", null, null, null, null },
            { "htc", null, "270", null, null },
            { "moto", null, null, null, null },
            { "google", null, "270", null, null },
            { "sprint", null, "90", null, "90" },
            { "samsung", null, "270", null, null },
            { "lenovo", null, null, null, null }, };

    /**
     * Message codes: 1 shows the progress layout, 2 toasts an invalid picture, 3 delivers
     * pictures, 4 finishes with RESULT_CANCELED, 5 toasts that no camera was found. Worker threads
     * post here so that view and activity calls run on the thread that created the handler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    CommonUtils.showToast(DealImageActivity.this, DealImageActivity.this.getResources().getString(R.string.invalid_pic));
                    break;
                case 3:
                    if (isFromFastAdd) {
                        // Cleared before processing so that any later code-3 message returns the
                        // paths instead of saving a second note.
                        isFromFastAdd = false;
                        handler.sendEmptyMessage(1);
                        if(isWidgetAdd){
                            Toast.makeText(DealImageActivity.this, R.string.add_data, Toast.LENGTH_LONG).show();// 提示已添加文本转为的图片
                        }
                        processPictures(pictures, orientations, actionType);
                    } else {
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("pictures", pictures);
                        intent.putIntegerArrayListExtra("orientation", orientations);
                        intent.putExtra("actionType", actionType);
                        // The caller reads the extras pictures, orientation and actionType.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
                case 4:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case 5:
                    CommonUtils.showToast(DealImageActivity.this, DealImageActivity.this.getResources().getString(R.string.not_found_capture));
                    break;
            }
        }
    };

    DisplayMetrics displayMetrics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deal_image_activity);

        displayMetrics = getResources().getDisplayMetrics();

        actionType = getIntent().getIntExtra("actionType", 0);
        only = getIntent().getBooleanExtra("only", false);
        isFromFastAdd = getIntent().getBooleanExtra("isFromFastAdd", false);//来自文本转图
        isWidgetAdd = getIntent().getBooleanExtra("isWidgetAdd", false);
        textContent = getIntent().getStringExtra("textContent");
        catId = getIntent().getIntExtra("catid", -1);
        year = getIntent().getIntExtra("year", 0);
        month = getIntent().getIntExtra("month", 0);
        date = getIntent().getIntExtra("date", 0);

        imagesNum=getIntent().getIntExtra("imagesNum", 0);
        // canselectPicNums overrides the default limit of nine and is passed on to the album
        // selector.
        maxPicNums = getIntent().getIntExtra("canselectPicNums", maxPicNums);

        screenWidth = getResources().getDisplayMetrics().widthPixels;

        if(isFromFastAdd){
            noteBook = new EcalendarTableNoteBook();
            Calendar calendar = Calendar.getInstance();
            if (textContent != null && !"".equals(textContent)){
                noteBook.title = textContent.trim();
            }

            // The caller's date wins only when all three parts are nonzero. Otherwise today's date
            // is used, with Calendar's 0-based month turned into 1-based.
            if(year!=0 && month!=0 && date!=0){
                noteBook.syear = year;
                noteBook.smonth = month;
                noteBook.sdate = date;
            }else{
                noteBook.syear = calendar.get(Calendar.YEAR);
                noteBook.smonth = calendar.get(Calendar.MONTH) + 1;
                noteBook.sdate = calendar.get(Calendar.DAY_OF_MONTH);
            }
            //加载该日期的天气和当前城市，写入记事本
            loadWeather(noteBook.syear, noteBook.smonth, noteBook.sdate);
        }

        bindViews();
        ListDialog chooser;
        final ListDialog dialog;
        switch (actionType) {
            case 0:
                // Item positions: 0 is the camera (after the permission check), 1 the album, 2
                // finger painting.
                chooser = new ListDialog(DealImageActivity.this, getResources().getStringArray(R.array.image_select), new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 1) {
                            openPictureSelector();
                        } else if (position == 0) {
                            requestCameraPermission();
                        } else if (position == 2) {
                            openFingerPaint();
                        }
                    }
                });
                dialog = chooser;
                // Any key event cancels the dialog, which fires the cancel listener below and
                // finishes the activity with RESULT_CANCELED through message 4.
                chooser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        dialog.cancel();
                        return true;
                    }
                });
                chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        handler.sendEmptyMessage(4);
                    }
                });
                chooser.show();
                break;

            case 1:
                // On recreation the saved photoUrl is delivered at once instead of opening the
                // camera again; orientations is left empty, so its angle falls back to 0 unless
                // processPictures rereads EXIF for actionType 1.
                if (savedInstanceState != null) {
                    photoUrl = savedInstanceState.getString("photoUrl");
                    pictures.clear();
                    pictures.add(photoUrl);
                    handler.sendEmptyMessage(3);
                } else {
                    requestCameraPermission();
                }
                break;
            case 3:
                // The caller already has the photo, so its EXIF angle is read here and it goes
                // straight to message 3 without opening any picker.
                photoUrl = getIntent().getStringExtra("photoUrl");
                pictures.clear();
                pictures.add(photoUrl);
                orientations.clear();
                orientations.add(getExifRotation(photoUrl));
                handler.sendEmptyMessage(3);
                break;
            case 2:
                openPictureSelector();
                break;
            case 4:
                openFingerPaint();
                break;
            case 5:
                chooser = new ListDialog(DealImageActivity.this, getResources().getStringArray(R.array.image_select_nb), new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Same items as the plain chooser, plus a fourth that returns RESULT_OK
						// with no data.
						if (position == 1) {
                            openPictureSelector();
                        } else if (position == 0) {

                            requestCameraPermission();
                        } else if (position == 2) {
                            openFingerPaint();
                        } else if (position == 3) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
                dialog = chooser;
                chooser.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        dialog.cancel();
                        return true;
                    }
                });
                chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        handler.sendEmptyMessage(4);
                    }
                });
                chooser.show();
                break;
        }
    }

    private void requestCameraPermission() {
        // The camera opens only after the CAMERA permission is granted; a denial just shows a
        // toast.
        PermissionHelper.requestPermissions(this, new PermissionListener() {
            @Override
            public void onResult(boolean allGranted) {
                super.onResult(allGranted);
                if (allGranted) {
                    openCamera();
                } else {
                    CommonUtils.showToast(getApplicationContext(), "请开启拍照权限");
                }
            }

        }, "android.permission.CAMERA");
    }

    //根据当前城市去找 天气是哪一个
    private void loadWeather(int inputYear, int inputMonth, int inputDate) {
        final CalendarSettings calendarSettings = CalendarSettings.getInstance(this);
        final String cityName = calendarSettings.getCityName();
        noteBook.city = cityName;
        // Runs while the user is still picking images. The temperature and weather fields are
        // reset to empty strings first, so any early return, or any exception swallowed below,
        // leaves them blank or only partly set. The city is set before the thread starts.
        weatherThread = new Thread() {
            public void run() {
                WeathersBean weathers;
                noteBook.temph = "";
                noteBook.templ = "";
                noteBook.weather = "";
                // Hour of day decides below whether the day or night weather type is used.
                int hours = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
                int currentMonth = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
                try {
                    weathers = WeatherLoader.getWeather(getApplicationContext(), cityName, calendarSettings.getCityKey1());
                    // Forecasts are applied only when the requested month is the current month;
                    // currentMonth is 0-based. A position of -1 means the date is not in the list.
                    if (weathers.weatherList.size() > 0 && inputMonth == currentMonth + 1) {
                        int position = weathers.getFixeddayPosition(inputYear, inputMonth, inputDate);
                        if (position == -1 || position >= weathers.weatherList.size()) {
                            return;
                        } else {
                            WeatherBean weather = weathers.weatherList.get(position);
                            if (!weather.low.equals("")) {
                                noteBook.templ = weather.low;
                            }
                            if (!weather.high.equals("")) {
                                noteBook.temph = weather.high;
                            }
                            // Before 18:00 (both the under-6 and under-18 branches) the day type
                            // is used; from 18:00 the night type is used. An empty type leaves
                            // weather blank.
                            if (hours < 6) {
                                if (weather.daytype.equals("")) {
                                    return;
                                } else {
                                    noteBook.weather = weather.daytype;
                                }
                            } else if (hours < 18) {
                                if (weather.daytype.equals("")) {
                                    return;
                                } else {
                                    noteBook.weather = weather.daytype;
                                }
                            } else {
                                if (weather.nighttype.equals("")) {
                                    return;
                                }   else {
                                    noteBook.weather = weather.nighttype;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        };
        weatherThread.start();
    }


    //本类加的立即存入记事本的方法
    private void saveNoteBook(EcalendarTableNoteBook noteBook) {
        CalendarDbManager dbManager = CalendarDbManager.getInstance(this);
        // Fixed flag and sync values are stored with the row, and data is serialised again so the
        // JSON matches the fields just set.
        noteBook.flag = 5;
        noteBook.isSyn = 0;
        noteBook.data = noteBook.beanToJsonString();
        // The returned row id is narrowed to int and passed on to refresh notices for this entry.
        noteBook.id = (int) dbManager.insertEvent(noteBook);
        CalendarSettings.getInstance(this).setLegacyFlag(true);
        RefreshManager.getInstance(getApplicationContext()).updateNotice(noteBook.id, noteBook.flag, noteBook.lineType, noteBook.sub_catid);
    }

    //写入文件系统
    private void copyPictures(final ArrayList<String> files) {
        // Renames each file returned by the custom camera to the current time in millis plus the
        // original extension, and records iconDir plus that name. A failed file posts message 4
        // but the loop goes on, and message 3 still follows with the paths gathered so far.
        // orientations is not changed here.
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(1);
                pictures.clear();
                for (String src : files) {
                    try {

                        String filename = new Date().getTime() + src.substring(src.lastIndexOf("."));
                        FileDownloader.renameFile(src, filename);
                        pictures.add(AppConstants.iconDir + filename);

                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(4);
                    }
                }
                handler.sendEmptyMessage(3);
            }
        }.start();
    }

    /**
     * 处理图片后立即保存为记事本
     */
    private void processPictures(final ArrayList<String> pics, final ArrayList<Integer> orients, final int actionType) {
        if (pics == null) {
            return;
        }

        // Compresses each picture off the main thread, collects media beans, and then either saves
        // the note or shows the invalid-picture toast. The activity finishes in both cases unless
        // back was pressed.
        new Thread() {
            public void run() {
                ArrayList<NoteBookMediaBean> medias = new ArrayList<NoteBookMediaBean>();
                BitmapLoader loader = new BitmapLoader();


                int orientation = 0;
                String path;
                for (int i = 0; i < pics.size(); i++) {

                    if (cancelled) {//处理图片过程中，用户按了返回键，终止处理图片程序
                        return;
                    }
                    if (orients != null && i < orients.size()) {
                        orientation = orients.get(i);
                    }
                    path = pics.get(i);
                    // For actionType 1 the angle is reread from the file's EXIF, overriding any
                    // value from orientations.
                    if (actionType == 1) {
                        orientation = getExifRotation(path);
                    }

                    NoteBookMediaBean media = new NoteBookMediaBean();
                    // actionType 3 passes true as compressImage's third argument.
                    media.path = loader.compressImage(path, orientation, actionType == 3);
                    // Images that compressImage returns null for are dropped from the note.
                    if (media.path != null) {
                        media.size = String.valueOf(new File(media.path).length());
                        media.action = "A";
                        medias.add(media);
                    }

                    if (actionType == 1 || actionType == 4) {//涂鸦跟拍照的临时文件，用完就删掉  如果是记事本里选的图片，不能删掉
                        File srcFile = new File(path); // 拍照的都是临时文件，没用了删掉
                        if (srcFile.isFile() && srcFile.exists()) {
                            srcFile.delete();
                        }
                    }
                }
                if (cancelled) {//处理图片过程中，用户按了返回键，终止处理图片程序
                    return;
                }
                // The toast is shown only when no image was kept and there is no text. With text,
                // the note is saved even with zero images.
                if (medias.size() <= 0 && (textContent == null || "".equals(textContent))) {
                    handler.sendEmptyMessage(2);
                } else {
                    if (weatherThread != null) {
                        try {
                            // Waits for the weather thread so the city and weather fields are
                            // final before the note is serialised.
                            weatherThread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    saveWithPictures(medias);
                    setResult(RESULT_OK);
                }
                // Reached after either branch; setResult(RESULT_OK) is called only when the note
                // was saved.
                finish();
            }
        }.start();
    }

    /**
     * Opens the custom camera (request 1, file name with no extension) when brand info exists.
     * Otherwise it opens the system camera app (request 0), which writes a .jpg to photoUrl.
     */
    private void openCamera() {
        String[] brandInfo = getBrandRotations();
        final Intent intent;
        if (brandInfo != null) {
            photoUrl = AppConstants.iconDir + new Date().getTime();
            File file = new File(AppConstants.iconDir);
            if(!file.exists()){
                file.mkdirs();
            }
            intent = new Intent(DealImageActivity.this, MyCameraActivity.class);
            intent.putExtra("only", only);
            intent.putExtra("BrandInfo", brandInfo);
            intent.putExtra("url", photoUrl);
            startActivityForResult(intent, 1);
        } else {
            photoUrl = AppConstants.iconDir + new Date().getTime() + ".jpg";
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                    "cn.ralvitor.ecalendar.longshi.fileProvider", new File(photoUrl)));
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
                // With no camera app to handle the intent, message 5 posts a toast and the
                // activity finishes without setting a result.
                finish();

            }
        }
    }

    /**
     * Runs on the processing thread. It fills the date, time, pictures, title and category on
     * noteBook and inserts it, then compresses each saved image again at screen width on another
     * thread.
     */
    private void saveWithPictures(ArrayList<NoteBookMediaBean> pictures) {
        Calendar calendar = Calendar.getInstance();
        if(year!=0 && month!=0 && date!=0){
            noteBook.syear = year;
            noteBook.smonth = month;
            noteBook.sdate = date;
        }else{
            noteBook.syear = calendar.get(Calendar.YEAR);
            noteBook.smonth = calendar.get(Calendar.MONTH) + 1;
            noteBook.sdate = calendar.get(Calendar.DAY_OF_MONTH);
        }
        noteBook.shour = calendar.get(Calendar.HOUR_OF_DAY);
        noteBook.sminute = calendar.get(Calendar.MINUTE);
        // The month goes back to 0-based for Calendar. time becomes the chosen day at the current
        // hour and minute, for example 2/15 at 9:30 gives that date's 09:30 in millis.
        calendar.set(noteBook.syear, noteBook.smonth - 1, noteBook.sdate, noteBook.shour, noteBook.sminute);
        noteBook.time = calendar.getTimeInMillis();
        noteBook.picList = pictures;
        noteBook.title = CommonUtils.getNoteTitle(textContent == null ? "" : textContent.trim(), pictures,null);
        noteBook.catId = catId;
        noteBook.data = noteBook.beanToJsonString();
        saveNoteBook(noteBook);
        // If back was pressed during the save, the note stays saved and only the second
        // compression pass is skipped.
        if (cancelled) {
            return;
        }
        new Thread() {
            public void run() {
                if (noteBook.picList != null && noteBook.picList.size() > 0) {
                    BitmapLoader loader = null;
                    for (int i = 0; i < noteBook.picList.size(); i++) {
                        if (loader == null) {
                            loader = new BitmapLoader();
                        }
                        NoteBookMediaBean image = noteBook.picList.get(i);
                        // Writes each image back over its own path, sized to screenWidth.
                        loader.compressImage(image.path, image.path, screenWidth);
                    }
                }
            }
        }.start();
    }

    private void openPictureSelector() {
        Intent intent = new Intent(this, SelectLocalPicturesActivity.class);
        intent.putExtra("only", only);
        intent.putExtra("imagesNum", imagesNum);
        intent.putExtra("canselectPicNums", maxPicNums);
        startActivityForResult(intent, 4);
    }

    private void openFingerPaint() {
        startActivityForResult(new Intent(this, FingerPaintActivity.class), 5);
    }
    private void bindViews(){
        progressLayout = (LinearLayout) findViewById(R.id.ll_progress);
    }

    private void finishWithoutResult() {
        // Deletes the camera file only when photoUrl contains iconDir, so files from other folders
        // are kept; message 4 then finishes with RESULT_CANCELED.
        if (photoUrl != null && !photoUrl.equals("") && photoUrl.contains(AppConstants.iconDir)) {
            File file = new File(photoUrl);
            if (file.exists()) {
                file.delete();
            }
        }
        handler.sendEmptyMessage(4);
    }

    private String[] getBrandRotations() {
        String brand = android.os.Build.BRAND;
        return null;
    }

    // 读取图片EXIF中的旋转角度
    public int getExifRotation(String imgPath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;

                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_OK) {
            ArrayList<String> files = null;
            // Request codes: 0 is the system camera, 1 the custom camera, 4 the album, 5 finger
            // painting, and 100 just returns RESULT_OK.
            switch (requestCode) {
                case 0:
                    // 自带拍照
                    pictures.clear();
                    pictures.add(photoUrl);
                    orientations.clear();
                    orientations.add(getExifRotation(photoUrl));
                    handler.sendEmptyMessage(3);
                    break;
                case 1:
                    // 自定义拍照
                    if (data != null) {
                        // The custom camera returns its paths under "file"; a missing or empty
                        // list is handled as a cancel.
                        files = data.getStringArrayListExtra("file");
                    }

                    if (files != null && files.size() > 0) {
                        copyPictures(files);
                    } else {
                        finishWithoutResult();
                    }
                    break;
                case 4:
                    //相册回来
                    pictures = data.getStringArrayListExtra("pictures");
                    orientations = data.getIntegerArrayListExtra("orientation");
                    handler.sendEmptyMessage(3);
                    break;
                case 5:
                    //涂鸦回来
                    String filePath = data.getStringExtra("filePath");
                    // Added with no matching orientation entry.
                    pictures.add(filePath);
                    handler.sendEmptyMessage(3);
                    break;
                case 2:
                    break;
                case 100:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }else if(resultCode==RESULT_CANCELED){
            finishWithoutResult();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sets cancelled so a running processing thread stops, then deletes the camera file and
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            cancelled = true;
            finishWithoutResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera path so that a result arriving after recreation still knows which
        // file was written.
        photoUrl = savedInstanceState.getString("photoUrl");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoUrl", photoUrl);
    }
}
