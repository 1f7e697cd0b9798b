/*
 * Screen for writing a text post with up to nine pictures and sending it either as a life record
 * (mode 0) or as feedback (mode 1), chosen by the intent extra "flag". Images returned by a picker
 * activity are compressed or resolved on a worker thread into picturePaths, and the picture grid
 * is rebuilt on the main thread through the handler. On send, a worker thread uploads each
 * picture, swaps its local path for the returned URL, builds an {"img": [...]} attachment and
 * submits it with the trimmed text, plus a location for life records. Every background step
 * reports to the shared handler by message code, and the handler updates the loading view, shows
 * toasts and closes the screen on success.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CityBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.model.RefreshEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.settings.FeedBackListActivity;
import cn.ralvitor.ecalendar.tools.notebook.FeedbackManager;
import cn.ralvitor.ecalendar.tools.notebook.ImageItemView;
import cn.ralvitor.ecalendar.tools.notebook.LifeMessageApi;
import cn.ralvitor.ecalendar.tools.notebook.NoteImageHelper;
import cn.ralvitor.ecalendar.tools.notebook.RecordsPicturesLayout;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.weather.cool.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifePublishActivity extends EFragmentActivity {
	private Context appContext;
	private CalendarSettings locationHelper;
	private String address = "";
	/**
	 * Filled by locationListener when a fix arrives; publishLifeRecord falls back to the saved
	 * location while the address is still empty.
	 */
	private String cityKey = "";
	private String latitude;
	private String longitude;
	private RecordsPicturesLayout picturesView;
	
	/**
	 * Message code that rebuilds the picture grid from picturePaths; it is also a switch case
	 * label, so it must stay a constant.
	 */
	private final int refreshPicturesCode = 10;
	private final int pickImageRequest = 1000;
	private final int viewImageRequest = 1005;
	/**
	 * Always ends with one empty string that stands for the "add picture" cell, so the real
	 * picture count is size() - 1 throughout this class.
	 */
	private ArrayList<String> picturePaths = new ArrayList<String>();
	private final int pictureColumns = 5;
	private final int maxPictures = 9;
	/**
	 * Width passed to NoteImageHelper.resolveImage when a picked path is a remote http image.
	 */
	private int maxImageWidth = 320;
	
	private String[] hints;
	private EditText contentEdit;
	
	private TextView titleView;
	private Button backButton;
	private ImageView sendButton;
	
	private TextView addressView;
	private RelativeLayout addressLayout;
	private ImageUploader imageUploader;
	
	private LinearLayout picturesLayout;
	private LifePublishRelativeLayout resizeLayout;
	/**
	 * Set by the publishing thread and cleared by every failure or success case in the handler;
	 * while true, Send and the add cell do nothing.
	 */
	private boolean publishing = false;
	/**
	 * One-shot flag: the editor's minimum height is only adjusted on the first usable resize.
	 */
	private boolean needsHeightAdjust = true;
	/**
	 * Read in onBeforeFinish to decide whether to post a RefreshEvent.
	 */
	private boolean published = false;
	private int mode = 0;//0生活记录1意见反馈
	/**
	 * From the intent extra "from"; after a successful feedback post, 0 opens the feedback list
	 * and 1 returns RESULT_OK to the caller.
	 */
	private int source = 0;
	private FeedbackManager feedBackSender;
	private LifeMessageApi noteSender;
	
	private LoadingView loadingView;
	
	/**
	 * Runs off the main thread and appends the picked pictures before the trailing add cell, then
	 * asks the handler to redraw the grid. The actionType argument is not read here.
	 */
	private void processPictures(final ArrayList<String> paths, final ArrayList<Integer> orientations, final int actionType) {
		if (paths == null || paths.size() <= 0)
			return;
		new Thread() {
			@Override
			public void run() {
				final BitmapLoader bitmapLoader = new BitmapLoader();
				// Drops the empty add-cell entry first, so new pictures go before it and it can be
				// appended again at the end.
				if (picturePaths.size() > 0) {
					picturePaths.remove(picturePaths.size() - 1);
				}
				// Declared outside the loop, so a path with no matching orientation entry reuses
				// the last one read; with orientations [90] and three paths, all three get 90.
				int orientation = 0;
				for (int i = 0; i < paths.size(); i++) {
					if (orientations != null && i < orientations.size())
						orientation = orientations.get(i);
					final String path = paths.get(i);
					if (!TextUtils.isEmpty(path)) {
						// Remote images are resolved through NoteImageHelper; if the first
						// returned element is empty, the URL itself is kept.
						if(path.startsWith("http")){
							final String [] resolved = NoteImageHelper.getInstance().resolveImage(path, AppConstants.iconDir,maxImageWidth);
							picturePaths.add(TextUtils.isEmpty(resolved[0])?path:resolved[0]);
						}else if(!TextUtils.isEmpty(bitmapLoader.compressImage(path, orientation, false))){
							picturePaths.add(bitmapLoader.compressImage(path, orientation, false));
						}
					}
				}
				// Restores the add-cell sentinel before the main-thread redraw.
				picturePaths.add("");
				handler.sendEmptyMessage(refreshPicturesCode);
			}
		}.start();
	}
	
	/**
	 * Must run after initViews, because it fills picturesLayout; it seeds the add-cell sentinel so
	 * an empty list shows only the add cell.
	 */
	private void setupPictures() {
		picturePaths.add("");
		picturesLayout.removeAllViews();
		picturesView = new RecordsPicturesLayout(this);
		picturesView.setData(pictureColumns, picturePaths, maxPictures, true);
		picturesView.setRecordsPicturesListener(picturesListener);
		picturesLayout.addView(picturesView.getRecordsPicturesView());
		// Location results arrive later in locationListener, which only stores them.
		CityLocator.getInstance(appContext).requestLocation(getClass().getName(), locationListener);
	}
	
	/**
	 * Relies on mode and hints already being set by onCreate.
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.button1);
		backButton.setOnClickListener(clickListener);
		sendButton = (ImageView) findViewById(R.id.btn_ok);
		sendButton.setOnClickListener(clickListener);
		
		contentEdit = (EditText) findViewById(R.id.editText_content);
		CommonUtils.setupEditText(contentEdit);
		resizeLayout = (LifePublishRelativeLayout) findViewById(R.id.ll_root);
		resizeLayout.setResizeableScrollViewListener(new LifePublishRelativeLayout.OnSizeChangedListener() {
			@Override
			public void onSizeChange(int w, int h, int oldw, int oldh) {
				// Acts only once both the new and old heights are positive, meaning a real layout
				// change; the flag is then cleared so later resizes, such as the keyboard opening,
				// leave the height alone.
				if (needsHeightAdjust) {
					if (h > 0 && oldh > 0) {
						int screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
						int pictureWidth = (screenWidth - CommonUtils.dipToPx(appContext, 32.0F)) / pictureColumns;
						// Minimum editor height is the new height minus 68dp minus one picture
						// cell. The cell is (screen width - 32dp) / pictureColumns.
						// For example, at density 3 on a 1080 px screen the cell
						// is (1080 - 96) / 5 = 196, so h = 1800 gives 1800 - 204 - 196 = 1400.
						handler.obtainMessage(6000, Integer.valueOf(h - CommonUtils.dipToPx(appContext, 68.0F) - pictureWidth)).sendToTarget();
						needsHeightAdjust = false;
					}
				}
			}
		});
		picturesLayout = (LinearLayout) findViewById(R.id.ll_detials_picture);
		// Stays hidden until message 6000 or a grid refresh makes it visible.
		picturesLayout.setVisibility(View.GONE);
		
		addressView = (TextView) findViewById(R.id.text_address);
		titleView = (TextView) findViewById(R.id.tv_title);
		addressLayout = (RelativeLayout) findViewById(R.id.ll_address);
		addressLayout.setVisibility(View.GONE);
		addressLayout.setOnClickListener(clickListener);
		
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		// setOnClickListener marks the view clickable even with a null listener, so while it is
		// visible it absorbs taps meant for the views beneath.
		loadingView.setOnClickListener(null);
		
		if (mode == 0) {
			titleView.setText(getString(R.string.life_publish_title));
			// Math.random() * 10 cast to int gives 0 to 9, so the hint array needs at least ten
			// entries.
			int index = (int) (Math.random() * 10);
			contentEdit.setHint(hints[index]);
		} else if (mode == 1) {
			titleView.setText(getString(R.string.settings_feedback_title));
			contentEdit.setHint(R.string.settings_feedback_edit_hint);
			// Only set in feedback mode; publishFeedBack depends on it.
			feedBackSender = FeedbackManager.getInstance();
		}
	}
	
	/**
	 * Uploads the pictures one by one, then submits the feedback text with the first picture's URL
	 * and size and the JSON list of every URL.
	 */
	private void publishFeedBack() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Shows the loading view before any network work starts.
					handler.sendEmptyMessage(1004);
					publishing = true;
					String picUrl = "";
					String attachmentAddress = "";
					String picHeight = "";
					String picWidth = "";
					// Leaves out the add-cell sentinel; a list of three pictures plus the empty
					// entry has size 4 and gives 3 uploads.
					final int pictureCount = picturePaths.size() - 1;
					if (pictureCount > 0) {
						try {
							final JSONArray imgArr = new JSONArray();
							for (int i = 0; i < pictureCount; i++) {
								final JSONObject picture = imageUploader.uploadImage(picturePaths.get(i));
								// Each upload needs status 1000 and a non-empty url; any failure
								// sends 1002 and stops, so earlier entries keep their uploaded
								// URLs.
								if (picture.has("status") && picture.getInt("status") == 1000) {
									if (picture.has("url") && !TextUtils.isEmpty(picture.getString("url"))) {
										// The first picture's URL, width and height are sent
										// separately from the full list.
										if (i == 0) {
											picUrl = picture.getString("url");
											picHeight = picture.optString("height");
											picWidth = picture.optString("width");
										}
										imgArr.put(picture.getString("url"));
										// Replaces the local path in the shared list with its
										// uploaded URL.
										picturePaths.set(i, picture.getString("url"));
									} else {
										handler.sendEmptyMessage(1002);
										return;
									}
								} else {
									handler.sendEmptyMessage(1002);
									return;
								}
							}
							final JSONObject data = new JSONObject();
							data.put("img", imgArr);
							// Stays an empty string when no pictures were attached.
							attachmentAddress = data.toString();
						} catch (JSONException e) {
							handler.sendEmptyMessage(1001);
							e.printStackTrace();
							return;
						}
					}
					
					CommonUtils.log(attachmentAddress + " " + contentEdit.getText().toString().trim());
					final String result = feedBackSender.submitFeedback(appContext, contentEdit.getText().toString().trim(), picUrl, picWidth, picHeight, attachmentAddress);
					// An empty reply is reported as a network problem (1003).
					if (TextUtils.isEmpty(result)) {
						handler.sendEmptyMessage(1003);
						return;
					}
					
					final JSONObject response = new JSONObject(result);
					// Status 1000 and 4000 to 4003 are forwarded as message codes of the same
					// value; any other status becomes the generic failure 1001.
					if (response.has("status")) {
						if (response.getInt("status") == 1000) {
							handler.sendEmptyMessage(1000);
						} else if (response.getInt("status") == 4000) {
							handler.sendEmptyMessage(4000);
						} else if (response.getInt("status") == 4001) {
							handler.sendEmptyMessage(4001);
						} else if (response.getInt("status") == 4002) {
							handler.sendEmptyMessage(4002);
						} else if (response.getInt("status") == 4003) {
							handler.sendEmptyMessage(4003);
						} else {
							handler.sendEmptyMessage(1001);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON is shown as the generic failure.
					handler.sendEmptyMessage(1001);
				}
			}
		}.start();
	}
	
	/**
	 * Closes at once when there is no text and no picture; otherwise it asks first, and only the
	 * positive button closes.
	 */
	private void confirmExit() {
		String contentStr = contentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(contentStr) && picturePaths.size() - 1 <= 0) {
			closeActivity();
		} else {
			ConfirmDialog dialog = new ConfirmDialog(LifePublishActivity.this);
			dialog.setTitle(getResources().getString(R.string.wenxintishi));
			dialog.setMessage(getResources().getString(R.string.is_exit_edit));
			dialog.setPositiveButton(getResources().getString(R.string.menu_exit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});
							
			dialog.setNegativeButton(getResources().getString(R.string.manager_continue), null);
			dialog.show();
		}
	}
	
	/**
	 * Only onLocated stores anything; the resolved city and failure callbacks leave the fields as
	 * they were.
	 */
	private CityLocator.LocationCallback locationListener = new CityLocator.LocationCallback() {
		@Override
		public void onLocated(String code, String type, String accuracy, String city, String lat, String lon, String address) {
			longitude = lon;
			LifePublishActivity.this.address = address;
			latitude = lat;
			cityKey = city;
		}

		@Override
		public void onCityResolved(CityBean cityBean) {
		}

		@Override
		public void onFailure() {
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				confirmExit();
			} else if (v == sendButton) {
				// Ignores repeated taps while a post is in flight.
				if (publishing) {
					return;
				}
				
				// Needs at least one picture or ten trimmed characters; for example "hello" with
				// no picture is refused with a toast chosen by mode.
				if (picturePaths.size() <= 1 && contentEdit.getText().toString().trim().length() < 10) {
					if (mode == 0) {
						CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error));
					} else if (mode == 1) {
						CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error));
					} else {
						return;
					}
					return;
				}
				// Checks connectivity before starting the worker thread, using the same 1003
				// message as an empty server reply.
				if (!CommonUtils.isNetworkAvailable(appContext)) {
					handler.sendEmptyMessage(1003);
					return;
				}
				CommonUtils.hideSoftInput(contentEdit);
				
				// Mode 0 publishes a life record through publishLifeRecord, and mode 1 sends
				// feedback.
				if(mode == 0){
					publishLifeRecord();
				}else if(mode == 1){
					publishFeedBack();
				}
			} else if (v == addressLayout) {
				
			}
		}
	};
	
	/**
	 * Built during field initialisation on the main thread, so its messages run there and may
	 * touch views even when sent from the worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Creates a fresh grid from the current picturePaths each time, rather than
				// updating the old one.
				case refreshPicturesCode: {
					picturesLayout.setVisibility(View.VISIBLE);
					picturesLayout.removeAllViews();
					picturesView = new RecordsPicturesLayout(LifePublishActivity.this);
					picturesView.setData(pictureColumns, picturePaths, maxPictures, true);
					picturesView.setRecordsPicturesListener(picturesListener);
					picturesLayout.addView(picturesView.getRecordsPicturesView());
				} break;
				case 2: {
					addressView.setText(address);
				} break;
				case 3: {
					addressView.setText(getResources().getString(R.string.findLocretry));
				} break;
				// msg.obj carries the minimum editor height worked out in the resize listener.
				case 6000: {
					int height = (Integer) msg.obj;
					contentEdit.setMinHeight(height);
					picturesLayout.setVisibility(View.VISIBLE);
				} break;
				// Success: marks the post as done so onBeforeFinish posts a RefreshEvent, then
				// closes the screen.
				case 1000: {
					published = true;
					publishing = false;
					loadingView.setVisibility(View.GONE);
					if(mode == 0){
						CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_success));
					}else if(mode == 1){
						// For feedback, source 0 opens the feedback list and clears the
						// first-feedback preference, and source 1 sets RESULT_OK for the calling
						// screen.
						if(source == 0){
							Intent intent = new Intent(appContext, FeedBackListActivity.class);
							startActivity(intent);
							CalendarPreferences.getInstance(appContext).setFirstFeedBack(false);
						}
						else if(source == 1){
							setResult(RESULT_OK);
						}
						CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_success));
					}
					closeActivity();
				} break;
				// Every failure case clears publishing and hides the loading view, so the user can
				// press Send again.
				case 1001: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_fail));
				} break;
				case 1002: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					CommonUtils.showToast(appContext, getResources().getString(R.string.server_error));
				} break;
				case 1003: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					CommonUtils.showToast(appContext, getResources().getString(R.string.checknet));
				} break;
				// Only changes the loading text and visibility; publishing is set by the worker
				// thread itself.
				case 1004: {
					if(mode == 0){
						loadingView.setText(getResources().getString(R.string.life_publish_loading));
					}else if(mode == 1){
						loadingView.setText(getResources().getString(R.string.feed_back_loading));
					}
					loadingView.setVisibility(View.VISIBLE);
				} break;
				case 4000: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					if(mode == 0){
						CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_1));
					}else if(mode == 1){
						CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error_1));
					}
				} break;
				case 4001: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					// Codes 4001 and 4002 use the life-record messages in both modes.
					CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_2));
				} break;
				case 4002: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_3));
				} break;
				case 4003: {
					publishing = false;
					loadingView.setVisibility(View.GONE);
					if(mode == 0){
						CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_4));
					}else if(mode == 1){
						CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error_4));
					}
				} break;
				default: {
				} break;
			}
		}
	};
	
	/**
	 * The grid reports taps and deletes here; an empty path marks the add cell.
	 */
	private RecordsPicturesLayout.PicturesLayoutListener picturesListener = new RecordsPicturesLayout.PicturesLayoutListener() {
		@Override
		public void onPictureClick(String path, ImageItemView view) {
			
			if(TextUtils.isEmpty(path)){
				if(publishing){
					return;
				}
				CommonUtils.hideSoftInput(contentEdit);
				// Tells the picker how many of the nine slots are already used.
				int chosenCount = picturePaths.size() - 1;
				Intent intent = new Intent(LifePublishActivity.this, DealImageActivity.class);
				intent.putExtra("actionType", 2);
				intent.putExtra("imagesNum", chosenCount);
				// imagesNum tells the picker how many pictures are already chosen.
				intent.putExtra("canselectPicNums", maxPictures);
				startActivityForResult(intent, pickImageRequest);
			}else{
				
				// Shows only real pictures in the viewer, leaving out the trailing sentinel.
				if (picturePaths != null) {
					int pictureCount = picturePaths.size() - 1;
					String[] viewerPaths = new String[pictureCount];
					int currentPosition = -1;
					for (int i = 0; i < pictureCount; i++) {
						viewerPaths[i] = picturePaths.get(i);
						// Matches by substring, so if several entries contain the tapped path, the
						// last one becomes the start position.
						if (viewerPaths[i].contains(path)) {
							currentPosition = i;
						}
					}
					
					// When no entry matches, nothing opens.
					if (currentPosition == -1) {
						return;
					}
					
					CommonUtils.hideSoftInput(contentEdit);
					Intent intent = new Intent(LifePublishActivity.this, ImageViewer.class);
					intent.putExtra("pic_paths", viewerPaths);
					intent.putExtra("isAddData", true);
					intent.putExtra("position", currentPosition);
					startActivityForResult(intent, viewImageRequest);
				}
			}
			
		}

		@Override
		public void onPictureDelete(String path, ImageItemView view, int position) {
			if (picturePaths != null) {
				// Removes by the grid's position, which lines up with picturePaths because the
				// grid was built from this same list.
				picturePaths.remove(position);
			}
		}
	};
	
	@Override
	public boolean useGestureView(){
		return false;
	}
	
	@Override
	protected boolean shouldTranslucentStatusBar() {
		return false;
	}
	
	/**
	 * Posts a RefreshEvent only after a successful post, and hides the keyboard before the base
	 * class finishes.
	 */
	@Override
    protected void onBeforeFinish(){
		if(published){
			EventBus.getDefault().post(new RefreshEvent());
		}
		CommonUtils.hideSoftInput(contentEdit);
		super.onBeforeFinish();
    }
	
	/**
	 * Uploads pictures as publishFeedBack does, then sends the post with a location through
	 * LifeMessageApi.
	 */
	public void publishLifeRecord() {
		new Thread() {
			@Override
			public void run() {
				try {
					handler.sendEmptyMessage(1004);
					publishing = true;
					// Created on first use and reused by later attempts.
					if (noteSender == null) {
				        noteSender = LifeMessageApi.getInstance();
				    }
					String picUrl = "";
					String attachmentAddress = "";
					String picHeight = "";
					String picWidth = "";
					final int pictureCount = picturePaths.size() - 1;
					if (pictureCount > 0) {
						try {
							final JSONArray imgArr = new JSONArray();
							for (int i = 0; i < pictureCount; i++) {
								final JSONObject picture = imageUploader.uploadImage(picturePaths.get(i));
								if (picture.has("status") && picture.getInt("status") == 1000) {
									if (picture.has("url") && !TextUtils.isEmpty(picture.getString("url"))) {
										if (i == 0) {
											picUrl = picture.getString("url");
											picHeight = picture.optString("height");
											picWidth = picture.optString("width");
										}
										imgArr.put(picture.getString("url"));
										picturePaths.set(i, picture.getString("url"));
									} else {
										handler.sendEmptyMessage(1002);
										return;
									}
								} else {
									handler.sendEmptyMessage(1002);
									return;
								}
							}
							final JSONObject data = new JSONObject();
							data.put("img", imgArr);
							attachmentAddress = data.toString();
						} catch (JSONException e) {
							handler.sendEmptyMessage(1001);
							e.printStackTrace();
							return;
						}
					}
					
					final String result;
					// Takes the fields stored by locationListener; if no address has arrived yet,
					// all four values come from the saved location JSON instead.
					String location = address;
					String city = cityKey;
					String lat = latitude;
					String lon = longitude;
					if(TextUtils.isEmpty(location)){
						JSONObject savedLocation = locationHelper.getLocationJson();
						location = savedLocation.optString("address");
						// The saved city is read from the "cityKey2" key.
						city = savedLocation.optString("cityKey2");
						lat = savedLocation.optString("lat");
						lon = savedLocation.optString("lon");
					}
					
					// Sends the attachment JSON, the first picture's URL and size, the trimmed
					// text and the location; the result is handled like the feedback reply.
					result = noteSender.publishPhotoPost(LifePublishActivity.this, attachmentAddress,picUrl,picWidth,picHeight,contentEdit.getText().toString().trim(),lat,lon,location,city);
					if (TextUtils.isEmpty(result)) {
						handler.sendEmptyMessage(1003);
						return;
					}
					
					final JSONObject response = new JSONObject(result);
					if (response.has("status")) {
						if (response.getInt("status") == 1000) {
							handler.sendEmptyMessage(1000);
						} else if (response.getInt("status") == 4000) {
							handler.sendEmptyMessage(4000);
						} else if (response.getInt("status") == 4001) {
							handler.sendEmptyMessage(4001);
						} else if (response.getInt("status") == 4002) {
							handler.sendEmptyMessage(4002);
						} else if (response.getInt("status") == 4003) {
							handler.sendEmptyMessage(4003);
						} else {
							handler.sendEmptyMessage(1001);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1001);
				}
			}
		}.start();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK are ignored.
		if(resultCode == RESULT_OK){
			if (requestCode == pickImageRequest) {
				final ArrayList<String> paths = data.getStringArrayListExtra("pictures");
				final ArrayList<Integer> orientations = data.getIntegerArrayListExtra("orientation");
				final int actionType = data.getIntExtra("actionType", 0);
				processPictures(paths, orientations, actionType);
			}else if(requestCode == viewImageRequest){
				// Each index is removed from the list as it stands after the previous removal, and
				// the grid is redrawn only when something was removed.
				ArrayList<Integer> deletedPositions = data.getIntegerArrayListExtra("DelPositionArray");
				if(deletedPositions != null && deletedPositions.size() > 0){
					for (int i = 0,len = deletedPositions.size(); i < len; i++) {
						picturePaths.remove(deletedPositions.get(i).intValue());
					}
					handler.sendEmptyMessage(refreshPicturesCode);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initViews, which uses mode to pick the title and hint.
		mode = getIntent().getIntExtra("flag", 0);
		source = getIntent().getIntExtra("from", 0);
		
		setContentView(R.layout.life_publish_activity);
	
		appContext = getApplicationContext();
		locationHelper = CalendarSettings.getInstance(appContext);
		// Shared by both publishing paths for picture uploads.
		imageUploader = new ImageUploader(appContext);
		
		hints = getResources().getStringArray(R.array.life_publish_arr);
		
		// Views must exist before setupPictures fills the picture layout.
		initViews();
		setupPictures();
		applyTheme(resizeLayout);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sends Back through the same exit confirmation as the back button and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
