/*
 * Builds a guide card that shows a cover image, title and subtitle from a guide data bean, and
 * turns taps into editor or import screens. setGuideData stores the bean, and bindData lays out
 * the action area by pic_content.type: one bottom button for QUESTION and IMPORT_BATCH, or a
 * column of buttons for CHOICE. onClick sends the close icon to an EventBus Selection2 post. Other
 * taps go to jumpToEditor or GuideDataImportActivity, which receive the chosen preload item or
 * pic_content through static fields set before the screen starts. addAdUgc is called with 0 after
 * binding and with 1 after a tap.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.todo.TodoEditActivity;
import cn.weather.cool.R;


import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Views are built once in the constructor; activity and addAdUgc come from LifeAdBaseCard.
 */
public class GuideCardView extends LifeAdBaseCard implements View.OnClickListener{
	private View rootView;
	private ImageView closeButton;
	private ETNetworkImageView coverImage;
	private TextView titleView;
	private TextView subTitleView;
	private LinearLayout choiceArea;
	private TextView bottomView;
	
	/**
	 * Passed to addView for CHOICE buttons, each of which then replaces it with its own params
	 * carrying an 8 dp bottom margin.
	 */
	private LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	private int screenWidth;

	/**
	 * Compared by reference in setGuideData; it stays null until the first non-null bean arrives,
	 * and onClick ignores non-close taps until then.
	 */
	private RecordGuideNetBean.DataBean guideData;

	public GuideCardView(Activity activity) {
		super(activity);
		initViews();
	}
	
	/**
	 * The first element of the returned array is read as the line type and the second as the sub
	 * category id.
	 */
	private void jumpToEditor(RecordGuideNetBean.PreloadData preloadItem, String target) {
		
		int[] lineSub = RecordGuideNetBean.confirmLineTypeAndSubcatid(target);
		int lineType = lineSub[0];
		int subcatid = lineSub[1];
		
		Intent intent;
		// The 5001 check comes first, so it wins over any line type; for example, lineType 4 with
		// subcatid 5001 opens alarm settings.
		if (subcatid == 5001) { // 定时
			intent = new Intent(activity, AlarmSettingActivity.class);
		} else if (lineType == 4) { // todo
			intent = new Intent(activity, TodoEditActivity.class);
		} else if (lineType == 2) { // 倒数日
			intent = new Intent(activity, AddFestivalActivity.class);
			intent.putExtra("sub_catid", subcatid);
		} else { // 手记
			intent = new Intent(activity, AddRecordActivity.class);
			intent.putExtra("type", 1);
		}
		intent.putExtra("preloadData", true); // 标记在加入推荐数据

		// Stays -1 when the bean or its pic_content is missing.
		int guideId = -1;
		if (guideData != null && guideData.pic_content != null) {
			guideId = guideData.pic_content.item_id;
		}
		intent.putExtra("guide_id", guideId);
		// The preload item travels through a static holder rather than the intent, so it must be
		// set before startActivity, and the next tap overwrites it.
		PreloadHolder.preloadData = preloadItem;
		activity.startActivity(intent);
	}
	
	private void initViews() {
		long startTime = System.currentTimeMillis();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		
		rootView = LayoutInflater.from(activity).inflate(R.layout.life_guide_card, null);
		closeButton = (ImageView)rootView.findViewById(R.id.iv_close);
		closeButton.setOnClickListener(this);
	
		coverImage = (ETNetworkImageView)rootView.findViewById(R.id.iv_cover);
		titleView = (TextView)rootView.findViewById(R.id.tv_title);
		subTitleView = (TextView)rootView.findViewById(R.id.tv_subTitle);
		choiceArea = (LinearLayout)rootView.findViewById(R.id.ll_choiseArea);
		bottomView = (TextView)rootView.findViewById(R.id.tv_bottomArea);
		
		 
		// The cover keeps a 3:1 ratio across the screen width; for example, 1080 px wide gives 360
		// px high.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
		lp.width = screenWidth;
		lp.height = screenWidth/3;
		coverImage.setLayoutParams(lp);
		
		CommonUtils.log("引导记录Init耗时：" + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Requires guideData and its pic_content to be non-null; the first lines run outside the try,
	 * so a null here throws to setGuideData's caller.
	 */
	private void bindData(){
		RecordGuideNetBean.PicContent picContent = guideData.pic_content;
		titleView.setText(picContent.title);
		subTitleView.setText(picContent.sub_title);
		coverImage.loadImage(guideData.pic_content.pic_url, -1);
		ArrayList<RecordGuideNetBean.PreloadData> preloadItems = null;
		try {
			String type = guideData.pic_content.type;
			// QUESTION shows only the first preload item's title; an empty preload_data list
			// throws, is caught below and skips addAdUgc.
			if("QUESTION".equals(type)){
				choiceArea.setVisibility(View.GONE);
				bottomView.setVisibility(View.VISIBLE);
				bottomView.setText(guideData.pic_content.preload_data.get(0).button_title);
				bottomView.setOnClickListener(this);
			} else if("CHOICE".equals(type)){
				choiceArea.setVisibility(View.VISIBLE);
				bottomView.setVisibility(View.GONE);
				preloadItems = guideData.pic_content.preload_data;
				int buttonCount = preloadItems.size();
				// Buttons are rebuilt only when their count differs from the current children;
				// with the same count, the existing buttons are kept and only their titles change.
				if(choiceArea.getChildCount() != buttonCount ){
					choiceArea.removeAllViews();
					Button[] buttons = new Button[buttonCount];
					for(int i = 0; i < buttons.length; ++i){
						buttons[i] = new Button(activity);
						choiceArea.addView(buttons[i],i,cardLayoutParams);
						buttons[i].setText(preloadItems.get(i).button_title);
						buttons[i].setTextColor(0xffffffff);
						buttons[i].setBackgroundResource(R.drawable.selector_btn_positive);
						buttons[i].setOnClickListener(this);
						// The minimum height is 44 dp converted to pixels; setTextSize(18) is in
						// sp.
						buttons[i].setMinHeight(CommonUtils.dipToPx(activity, 44));
						buttons[i].setTextSize(18);
						buttons[i].setPadding(0, 0, 0, 0);
						buttons[i].setGravity(Gravity.CENTER);
						// Each tag holds the button's index as a string, which onClick parses back
						// to pick preload_data at that position.
						buttons[i].setTag("" + i);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(0, 0, 0, CommonUtils.dipToPx(activity, 8));
						buttons[i].setLayoutParams(layoutParams);
					}
				} else {
					// Reused buttons keep their index tags, so the click mapping stays valid.
					for(int i = 0; i < buttonCount; ++i){
						((Button)choiceArea.getChildAt(i)).setText(preloadItems.get(i).button_title);
					}
				}
			} else if("IMPORT_BATCH".equals(type)){
				// Falls back to the import_data string when preload_data is null or empty.
				String title = activity.getString(R.string.import_data);
				try {
					title = guideData.pic_content.preload_data.get(0).button_title;
				} catch (Exception e) {
					e.printStackTrace();
				}
				choiceArea.setVisibility(View.GONE);
				bottomView.setVisibility(View.VISIBLE);
				bottomView.setText(title);
				bottomView.setOnClickListener(this);
			}
			
			// Reached only when nothing above throws; types other than the three leave the action
			// area as the last bind set it.
			addAdUgc(picContent.item_id, 0, "", null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	
	public View getView() {
		return rootView;
	}
	
	
	/**
	 * A null bean is ignored, and the same DataBean reference skips rebinding, so changes made
	 * inside that object are not redrawn.
	 */
	public void setGuideData(RecordGuideNetBean guideNetBean) {
		if (guideNetBean != null) {
			if (guideData == guideNetBean.guideDataBean) {
				return;
			}
			this.guideData = guideNetBean.guideDataBean;
			bindData();
		}
	}

	@Override
	public void onClick(View view) {
		// The close tap posts a Selection2 with the guide id and true, then returns before
		// addAdUgc.
		if (view == closeButton) {
			int guideId = -1; 
			if (guideData != null && guideData.pic_content != null) {
				guideId = guideData.pic_content.item_id;
			}
			
			EventBus.getDefault().post(new Selection2(guideId, true));
			return;
		}
		
		if(guideData != null){
			String type = guideData.pic_content.type;
			RecordGuideNetBean.PreloadData preloadItem = null;
			if("QUESTION".equals(type)){
				preloadItem = guideData.pic_content.preload_data.get(0);
				jumpToEditor(preloadItem, guideData.pic_content.target);
			} else if("IMPORT_BATCH".equals(type)){
				Intent intent = new Intent(activity, GuideDataImportActivity.class);
				// pic_content is passed through a static field that is set before the activity
				// starts.
				GuideDataImportActivity.picContent = guideData.pic_content;
				int guideId = -1; 
				if (guideData != null && guideData.pic_content != null) {
					guideId = guideData.pic_content.item_id;
				}
				// A real id is attached as an extra; with -1 the extra is left out.
				if (guideId != -1) {
					intent.putExtra("guide_id", guideId);
				}
				activity.startActivity(intent);
			} else if("CHOICE".equals(type)){
				// bindData set the tag to the button index; for example, the tag "2" selects the
				// third preload item.
				int pos = Integer.parseInt((String)view.getTag());
				preloadItem = guideData.pic_content.preload_data.get(pos);
				jumpToEditor(preloadItem, guideData.pic_content.target);
			}
			// Runs after every non-close tap, including types that none of the branches handle.
			addAdUgc(guideData.pic_content.item_id, 1, "", null);
		}
		
	}
	
}
