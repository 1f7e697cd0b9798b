/*
 * A camera screen built on the legacy android.hardware.Camera API, which shows a preview, takes
 * JPEG photos, saves them under a path prefix passed in the launching intent, and returns the list
 * of saved paths. The surface callbacks open and release the camera, and surfaceChanged configures
 * it and starts the preview. The shutter hands picture bytes to a single-thread executor, which
 * writes the file, decodes a downsampled thumbnail and appends it to two parallel lists. The
 * worker then posts numbered messages to uiHandler, which adds the thumbnail view, restarts the
 * preview or shows a toast. An accelerometer listener tracks four orientation states, updating the
 * camera's rotation parameter and rotating every thumbnail, and tapping a thumbnail deletes that
 * photo.
 */
package cn.ralvitor.ecalendar.tools.notebook.imagelvjing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own surface callback for the camera lifecycle, click listener for the three buttons
 * and touch listener for tap-to-focus on the preview.
 */
public class MyCameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener {
    private Camera camera;

    private FrameLayout cameraFrame;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private ImageButton pickButton;//拍照按钮
    private ImageButton saveButton;//保存按钮
    private ImageButton changeCameraButton;//切换按钮

    private LinearLayout imageContainer;//拍好的照片内容
    private ScrollView picturesScroll;//滚动条

    private SensorManager sensorManager;
    private Sensor sensor;

    private float accelX, accelY;//xy获取传感器
    /**
     * Only the sensor listener changes this, to 0 through 3. The starting value 1 assumes portrait
     * until the first reading, and the value is also used as a multiplier of -90 degrees when
     * rotating thumbnails.
     */
    private int orientationState = 1;//记录重力方向状态：0、2 横屏，1、3 竖屏
    private RotateAnimation rotateAnimation;

    private ExecutorService executor;//自定义线程执行者
    /**
     * Written by pictureCallback and read, then cleared, by savePictureTask. Only one capture is
     * in flight at a time because the shutter stays unclickable until message 2 arrives.
     */
    private byte[] pictureData;//图片数据
    private String savePath;//存储路径
    /**
     * Handed from the save worker to uiHandler case 1, which reads it when that message is
     * processed.
     */
    private Bitmap lastBitmap;//上一张位图
    /**
     * photoPaths and thumbnails are parallel: entry i in both belongs to the thumbnail view at
     * position i in imageContainer, whose tag is also i.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();//图片路径
    private ArrayList<Bitmap> thumbnails = new ArrayList<>();//多张位图
    /**
     * Used as the file name number and raised only after a successful save, so deleting a photo
     * never frees its number. With savePath "/x/notes/" the first file is "/x/notes/1.jpg", and
     * the prefix is concatenated as given.
     */
    int photoIndex = 1;//初始化照片的索引

    private int cameraId = 0;//初识化的相机id
    private int cameraCount = 1;//相机的数量
    /**
     * Given in dp and converted to pixels in onCreate, then used both as the thumbnail view size
     * and as the target for the decode sample size.
     */
    private int thumbSize = 80;//微缩图大小
    private int surfaceWidth;//surface的宽
    private int surfaceHeight;//surface的高

    /**
     * Set from the "only" extra; when true, message 2 returns the paths and finishes after the
     * first capture.
     */
    private boolean returnAfterCapture = false;//拍完一张后直接返回

    private String[] brandInfo;
    /**
     * The four parameters keep -1 unless the "BrandInfo" extra supplies numeric strings at indexes
     * 1 to 4, and photoDegree stays 0 and is only logged.
     */
    private int photoDegree = 0, brandParam1 = -1, brandParam2 = -1, brandParam3 = -1, brandParam4 = -1;

    /**
     * cameraCount must be known before this runs, because with one camera the switch button gets
     * no listener and is hidden; onCreate sets the count first.
     */
    private void initViews() {
        cameraFrame = (FrameLayout) findViewById(R.id.frameLayout_camera);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView_camera);

        pickButton = (ImageButton) findViewById(R.id.btn_pick);
        pickButton.setOnClickListener(this);
        saveButton = (ImageButton) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        changeCameraButton = (ImageButton) findViewById(R.id.btn_changecamera);
        if (cameraCount > 1) {
            changeCameraButton.setOnClickListener(this);
        } else {
            changeCameraButton.setVisibility(View.GONE);
        }

        imageContainer = (LinearLayout) findViewById(R.id.layout_showImage);
        picturesScroll = (ScrollView) findViewById(R.id.scrollView_pictures);
    }

    //初始化相机
    private void initCamera() {
        // Opens the camera if surfaceCreated did not, sets orientation and rotation for the
        // current camera and orientation state, binds the preview to the surface, starts it and
        // requests focus. Any exception shows toast 5 and finishes the activity. If
        // setPreviewDisplay fails, the camera is released and nulled, so the following
        // startPreview throws into the outer catch with the same result.
        CommonUtils.log("初始化相机.........................");
        try {
            if (camera == null) {
                // Camera.open() with no id opens the first back-facing camera, so an id is used
                // only when several cameras exist.
                if (cameraCount > 1) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                }
            }
            Camera.Parameters parameters = camera.getParameters();

            // Back camera: state 0 gives rotation 0, state 2 gives 180, and any other state,
            // including 3, gives 90. The sensor listener maps state 3 to 270 instead.
            if (cameraId == 0) {//后置镜头
                if (this.orientationState == 0) {
                    parameters.set("orientation", "landscape");
                    parameters.set("rotation", 0);
                    CommonUtils.log("in横屏模式");
                } else if (this.orientationState == 2) {
                    parameters.set("orientation", "landscape");
                    parameters.set("rotation", 180);
                    CommonUtils.log("in横屏模式");
                } else {
                    parameters.set("orientation", "portrait");
                    parameters.set("rotation", 90);
                    CommonUtils.log("in竖屏模式");
                }
            } else if (cameraId == 1) {//应该是前置镜头
                // Front camera: both portrait states get 270 and both landscape states get 0. An
                // id other than 0 or 1 leaves the parameters as read.
                if (this.orientationState != 0 && this.orientationState != 2) {
                    parameters.set("orientation", "portrait");
                    parameters.set("rotation", 270);
                    CommonUtils.log("in竖屏模式1");
                } else {
                    parameters.set("orientation", "landscape");
                    parameters.set("rotation", 0);
                    CommonUtils.log("in横屏模式1");
                }
            }
            camera.setParameters(parameters);

            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException exception) {
                camera.release();
                camera = null;
            }
            camera.startPreview();
            // A null callback requests focus without being told when it completes.
            camera.autoFocus(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHandler.sendEmptyMessage(5);
            finish();
        }
    }

    /**
     * takePicture stops the preview, so with no save path the preview is restarted and the shutter
     * re-enabled here, because no save task will send message 2.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (savePath == null) {//如果获取不到路径 无法保存，camera开始继续预览
                pickButton.setClickable(true);
                camera.startPreview();
                return;
            }

            MyCameraActivity.this.pictureData = data;

            CommonUtils.log("photoDegree : " + photoDegree);

            // The single-thread executor runs saves one at a time in capture order, which keeps
            // photoIndex increments sequential.
            executor.execute(savePictureTask);
        }

    };

    /**
     * Writes the JPEG, decodes a thumbnail scaled toward thumbSize, records it, and posts message
     * 1 on success, 6 on an IO failure or 4 on out of memory. Message 2 is always sent at the end
     * to restart the preview and re-enable the shutter.
     */
    private Runnable savePictureTask = new Runnable() {
        @Override
        public void run() {
            String filename = savePath + photoIndex + ".jpg";//存储路径+照片名字+后缀jpg
            File file = new File(filename);
            FileOutputStream fos;
            try {
                // mkdirs creates any missing parent folders named by the savePath prefix.
                File folder = file.getParentFile();
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                fos = new FileOutputStream(file);
                try {
                    fos.write(pictureData);
                } finally {
                    fos.close();
                }
                // The bytes are dropped as soon as they are on disk so that the full JPEG and the
                // decoded bitmap are not held at the same time.
                pictureData = null;

                //********************************压缩处理 start*****************************
                BitmapFactory.Options opts = new BitmapFactory.Options();
                //图片原始大小：outWidth, outHeight, caculate sample size, and then decode the
                //bitmap into the memory.
                opts.inJustDecodeBounds = true;
                // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
                // allocated.
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

                int imageWidth = opts.outWidth;
                int imageHeight = opts.outHeight;
                int scaleX = imageWidth / thumbSize;
                int scaleY = imageHeight / thumbSize;
                // The smaller ratio keeps both sides at least thumbSize. For example, 3264x2448
                // with thumbSize 160 gives scaleX 20 and scaleY 15, so scale is 15.
                int scale = (scaleX > scaleY ? scaleY : scaleX);
                // A picture smaller than thumbSize on either side gives 0 and is decoded at full
                // size with 1. A failed bounds decode, which reports -1 dimensions, also ends up
                // at 1.
                if (scale <= 0) {
                    scale = 1;
                }
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = scale;
                lastBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                //********************************压缩处理 end*******************************

                synchronized (thumbnails) {
                    thumbnails.add(lastBitmap);//把图片添加到位图列表中
                    photoPaths.add(filename);//把路径添加到路径列表中
                }
                photoIndex++;

                // The bitmap is added to the list before this message, so case 1 can tag the new
                // view with the last index.
                uiHandler.sendEmptyMessage(1);//通知添加缩略图

                System.gc();

                // Marks success without data; the save button or message 2 later replaces this
                // with an intent carrying the paths.
                setResult(Activity.RESULT_OK);
            } catch (IOException e) {
                e.printStackTrace();
                uiHandler.sendEmptyMessage(6);
            } catch (OutOfMemoryError e) {
                uiHandler.sendEmptyMessage(4);
                System.gc();
                System.runFinalization();//内存溢出 gc一下发消息提示用户
            } finally {
                pictureData = null;
                uiHandler.sendEmptyMessage(2);
            }
        }
    };

    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the view's current position, which the renumbering loop below keeps in
            // step after each removal.
            int index = (Integer) v.getTag();
            imageContainer.getChildAt(index).clearAnimation();
            imageContainer.removeViewAt(index);
            synchronized (thumbnails) {
                File imgFile = new File(photoPaths.get(index));
                if (imgFile != null && imgFile.exists())
                    imgFile.delete();
                // The path, bitmap and view are removed at the same index so the three sequences
                // stay parallel.
                photoPaths.remove(index);
                Bitmap bmp = thumbnails.get(index);
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                thumbnails.remove(index);
            }
            int count = imageContainer.getChildCount();
            // Only views after the removed one shift down. With tags 0, 1, 2, removing 1 moves the
            // old 2 to position 1, and it is retagged 1.
            for (int i = index; i < count; ++i) {
                imageContainer.getChildAt(i).setTag(i);
            }
            // Posted so the scroll runs after the container has been laid out again.
            picturesScroll.post(scrollToBottomTask);
            System.gc();
        }
    };

    private Runnable scrollToBottomTask = new Runnable() {

        @Override
        public void run() {
            picturesScroll.fullScroll(View.FOCUS_DOWN);
        }
    };

    /**
     * Created without a looper argument during activity construction, so it runs on the main
     * thread. Codes: 1 adds a thumbnail, 2 resumes after a capture, 3 rotates thumbnails, 4 to 6
     * show error toasts.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://添加缩略图
                    ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setImageBitmap(lastBitmap);
                    imageView.setPadding(1, 2, 1, 2);
                    // Relies on the worker adding the bitmap before sending message 1, so the new
                    // view's index is the last list index.
                    imageView.setTag(thumbnails.size() - 1);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setOnClickListener(thumbnailClickListener);
                    imageContainer.addView(imageView);

                    //图片旋转

                    int from = 0;
                    int to = 0;
                    // State 0 gives 0, state 1 gives -90 and state 2 gives -180. State 3 would
                    // give -270, so it is replaced by the equal end angle 90, and fillAfter keeps
                    // the view at that angle.
                    to = ((orientationState) * -90);
                    if (orientationState == 3) {
                        to = 90;
                    }
                    RotateAnimation animation = new RotateAnimation(from, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setFillAfter(true);
                    animation.setDuration(300);
                    imageView.startAnimation(animation);
                    picturesScroll.post(scrollToBottomTask);
                    break;
                case 2://继续预览
                    // The camera may have been released by surfaceDestroyed, hence the null check,
                    // and the shutter is re-enabled whether or not the save succeeded.
                    if (camera != null) {
                        camera.startPreview();
                    }
                    pickButton.setClickable(true);
                    if (returnAfterCapture) {
                        Intent data = new Intent();
                        // The path list goes back under the key "file", the same key the save
                        // button uses.
                        data.putExtra("file", photoPaths);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                    break;
                case 3://横竖屏切换

                    int fromAngle = 0;
                    int toAngle = 0;
                    // Turns all thumbnails from the old state's angle to the new one. From 0 to 3
                    // the target becomes 90 instead of -270, and from 3 to 0 the start becomes 90,
                    // so the turn is a quarter and not three quarters.
                    fromAngle = (msg.arg1) * -90;
                    toAngle = (msg.arg2) * -90;
                    if (msg.arg1 == 0 && msg.arg2 == 3) {
                        toAngle = 90;
                    } else if (msg.arg1 == 3 && msg.arg2 == 0) {
                        fromAngle = 90;
                    }
                    rotateAnimation = new RotateAnimation(fromAngle, toAngle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setDuration(500);

                    int count = imageContainer.getChildCount();
                    // One shared animation is started on every child; clearAnimation first drops
                    // any rotation still running.
                    for (int i = 0; i < count; i++) {
                        ImageView child = (ImageView) imageContainer.getChildAt(i);
                        child.clearAnimation();
                        child.startAnimation(rotateAnimation);
                    }
                    break;
                case 4:
                    CommonUtils.showToast(getApplicationContext(), "照片数量已经达到上限");
                    break;
                case 5:
                    CommonUtils.showToast(getApplicationContext(), "无法连接相机");
                    break;
                case 6:
                    CommonUtils.showToast(getApplicationContext(), "照片保存失败");
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == pickButton) {
            // The shutter is disabled until message 2, so no second takePicture can start while a
            // picture is being saved.
            pickButton.setClickable(false);
            camera.takePicture(null, null, pictureCallback);
        } else if (view == saveButton) {
            Intent data = new Intent();
            data.putExtra("file", photoPaths);
            setResult(RESULT_OK, data);
            finish();
        } else if (view == changeCameraButton && cameraCount > 1) {
            // Cycles through camera ids; with two cameras it goes 0, 1, 0. The old camera is
            // released before initCamera opens the new id.
            cameraId = (cameraId + 1) % cameraCount;
            if (camera != null) {
                camera.release();
            }
            camera = null;

            initCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycamera);

        Intent intent = getIntent();
        // "url" is the file path prefix, and "BrandInfo", when present, must have at least five
        // entries. Non-null entries 1 to 4 must be numeric, or parseInt throws.
        savePath = intent.getStringExtra("url");
        returnAfterCapture = intent.getBooleanExtra("only", false);
        brandInfo = intent.getStringArrayExtra("BrandInfo");
        if (brandInfo != null) {
            if (brandInfo[1] != null) {
                brandParam1 = Integer.parseInt(brandInfo[1]);
            }
            if (brandInfo[2] != null) {
                brandParam2 = Integer.parseInt(brandInfo[2]);
            }
            if (brandInfo[3] != null) {
                brandParam3 = Integer.parseInt(brandInfo[3]);
            }
            if (brandInfo[4] != null) {
                brandParam4 = Integer.parseInt(brandInfo[4]);
            }
        }

        // getNumberOfCameras needs API 9, so on older systems cameraCount stays 1 and only the
        // default camera is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            cameraCount = Camera.getNumberOfCameras();
        thumbSize = CommonUtils.dipToPx(getApplicationContext(), thumbSize);
        //自定义线程执行者 一个线程
        executor = Executors.newSingleThreadExecutor();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Created here and registered only while the activity is resumed.
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                accelX = event.values[0];
                accelY = event.values[1];
                int orientation = orientationState;
                float absx = Math.abs(accelX);
                float absy = Math.abs(accelY);
                // The dominant axis must exceed 2 m/s². For example, x=9.5, y=1 gives state 0 and
                // x=1, y=9.5 gives state 1, while a phone lying flat matches no branch and keeps
                // the current state.
                if (accelX > 2 && absx > absy) {
                    orientation = 0;
                } else if (accelX < -2 && absx > absy) {
                    orientation = 2;
                } else if (accelY > 2 && absx < absy) {
                    orientation = 1;
                } else if (accelY < -2 && absx < absy) {
                    orientation = 3;
                }
                if (orientation != orientationState) {
                    CommonUtils.showToast(getApplicationContext(), "手机重力方向切换为状态:" + orientation);
                    Message msg = new Message();
                    msg.what = 3;
                    // The old and new states travel in arg1 and arg2 before the field is
                    // overwritten, because case 3 needs both to compute the rotation.
                    msg.arg1 = orientationState;
                    msg.arg2 = orientation;
                    uiHandler.sendMessage(msg);
                    orientationState = orientation;
                    if (camera == null) {
                        return;
                    }
                    Camera.Parameters parameters = camera.getParameters();

                    // Back camera: states 0, 1, 2, 3 map to rotations 0, 90, 180, 270. Front
                    // camera: 0 and 2 match the back camera, while 1 maps to 270 and 3 to 90.
                    if (cameraId == 0) {
                        if (orientationState == 0) {
                            parameters.set("orientation", "landscape");
                            parameters.set("rotation", 0);
                            CommonUtils.log("横屏模式正");
                        } else if (orientationState == 2) {
                            parameters.set("orientation", "landscape");
                            parameters.set("rotation", 180);
                            CommonUtils.log("横屏模式倒");
                        } else if (orientationState == 1) {
                            parameters.set("orientation", "portrait");
                            parameters.set("rotation", 90);
                            CommonUtils.log("竖屏模式正");
                        } else if (orientationState == 3) {
                            parameters.set("orientation", "portrait");
                            parameters.set("rotation", 270);
                            CommonUtils.log("竖屏模式倒");
                        }
                    } else if (cameraId == 1) {
                        if (orientationState == 0) {
                            parameters.set("orientation", "landscape");
                            parameters.set("rotation", 0);
                            CommonUtils.log("横屏模式1正");
                        } else if (orientationState == 2) {
                            parameters.set("orientation", "landscape");
                            parameters.set("rotation", 180);
                            CommonUtils.log("横屏模式1倒");
                        } else if (orientationState == 1) {
                            parameters.set("orientation", "portrait");
                            parameters.set("rotation", 270);
                            CommonUtils.log("竖屏模式1正");
                        } else if (orientationState == 3) {
                            parameters.set("orientation", "portrait");
                            parameters.set("rotation", 90);
                            CommonUtils.log("竖屏模式1倒");
                        }
                    }


                    // Changes the rotation applied to later pictures; the running preview is not
                    // restarted.
                    camera.setParameters(parameters);
                }


            }


        };

        initViews();
        surfaceView.setOnTouchListener(this);
        surfaceHolder = surfaceView.getHolder();
        // Push-buffer surfaces are what the legacy camera preview needs on older systems; newer
        // systems set this automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The callbacks registered here drive the camera: surfaceCreated opens it, surfaceChanged
        // configures it and starts the preview, and surfaceDestroyed releases it.
        surfaceHolder.addCallback(this);//增加生命感应
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Bitmap bmp = null;
        // Recycles the bitmaps still shown by thumbnail views, which is acceptable only because
        // the activity is being torn down.
        for (Iterator i = thumbnails.iterator(); i.hasNext(); ) {
            bmp = (Bitmap) i.next();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        thumbnails.clear();
        lastBitmap = null;
        pictureData = null;

        sensorManager.unregisterListener(sensorListener);
        System.gc();
        System.runFinalization();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens at the UI sampling rate, which is enough to notice the phone turning.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    SensorEventListener sensorListener;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A touch down on the preview requests focus and consumes the event; other views and
        // actions fall through.
        if (view == surfaceView && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (camera != null) {
                camera.autoFocus(null);
            }
            return true;
        }
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

        surfaceWidth = w;
        surfaceHeight = h;

        // surfaceChanged may run more than once; initCamera reuses the already open camera and
        // applies the settings again.
        initCamera();
        CommonUtils.log("===================surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Opens the camera by id when several exist; a failure shows toast 5 and finishes the
            // activity.
            if (cameraCount > 1) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            uiHandler.sendEmptyMessage(5);
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            camera.release();
        }
        // Nulling the field lets initCamera, the touch handler and message 2 detect that no camera
        // is open.
        camera = null;
    }
}
