/*
 * Shows a popup list of thirty almanac activity names, each with a bracketed gloss, and reports
 * the tapped one to a registered listener. The constructor builds the views in code, fills the
 * list, attaches the adapter and shows the dialog at once. A caller's setListener therefore runs
 * while the dialog is already visible, and it must happen before any tap. The adapter and the
 * click handler index the same list, so a row's position is its item index. A tap sends the item's
 * title and its combined text, then cancels the dialog.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class AlmanacSelectDialog extends Dialog {
	
	private Context context;
	
	private ListView listView;
	private ItemAdapter adapter;
	
	/**
	 * Filled once in the constructor and never changed; read by both the adapter and the click
	 * handler.
	 */
	private ArrayList<AlmanacItem> items = new ArrayList<AlmanacSelectDialog.AlmanacItem>();

	private LinearLayout layout;
	
	
	public AlmanacSelectDialog(Context context) {
		// The dialog style comes from resources; the rounded frame comes from the layout
		// background set below.
		super(context, R.style.no_background_dialog);
		
		this.context = context;
		
		layout = new LinearLayout(context);
		layout.setBackgroundResource(R.drawable.dialog_details_bg);
		
		listView = new ListView(context);
		listView.setDivider(context.getResources().getDrawable(R.drawable.list_bg_sel));
		listView.setDividerHeight(1);
		listView.setSelector(R.drawable.selector_list_bg);
		listView.setVerticalScrollBarEnabled(false);
		// itemClickListener is declared later in the source, but field initialisers run before
		// this constructor body, so it is already set here.
		listView.setOnItemClickListener(itemClickListener);
		adapter = new ItemAdapter();
		
		
		items.add(new AlmanacItem("嫁娶", "(男婚女嫁，结婚大典)"));
		items.add(new AlmanacItem("祭祀", "(祭拜祖先和神明)"));
		items.add(new AlmanacItem("安床", "(安置、移动、拆装睡床)"));
		items.add(new AlmanacItem("开光", "(神佛像塑成、供奉上位)"));
		items.add(new AlmanacItem("安葬", "(举行埋葬等仪式)"));
		items.add(new AlmanacItem("出行", "(外出旅行、观光游览)"));
		items.add(new AlmanacItem("解除", "(清扫宅舍、解除灾厄)"));
		items.add(new AlmanacItem("动土", "(阳宅开工动土)"));
		items.add(new AlmanacItem("祈福", "(祈求神明降福或还愿)"));
		items.add(new AlmanacItem("拆卸", "(拆掉建筑物)"));
		items.add(new AlmanacItem("求嗣", "(向神明祈求后嗣)"));
		items.add(new AlmanacItem("移徙", "(搬家迁移入住所)"));
		items.add(new AlmanacItem("破土", "(阴宅埋葬破土)"));
		items.add(new AlmanacItem("交易", "(物品(也可指虚拟物品)买卖)"));
		items.add(new AlmanacItem("修造", "(阳宅之坚造与修理)"));
		items.add(new AlmanacItem("立券", "(订立契约或者合同)"));
		items.add(new AlmanacItem("入宅", "(迁入新宅)"));
		items.add(new AlmanacItem("栽种", "(栽种植物)"));
		items.add(new AlmanacItem("开市", "(商店行号开张做生意)"));
		items.add(new AlmanacItem("出火", "(移动神位)"));
		items.add(new AlmanacItem("移柩", "(将棺木移出屋外)"));
		items.add(new AlmanacItem("启钻", "(二次葬时开棺捡骨)"));
		items.add(new AlmanacItem("纳畜", "(买入家畜饲养)"));
		items.add(new AlmanacItem("成服", "(穿上丧服)"));
		items.add(new AlmanacItem("除服", "(脱下丧服)"));
		items.add(new AlmanacItem("上梁", "(装上建筑物屋顶的梁木)"));
		items.add(new AlmanacItem("纳财", "(购置产业、进货、收帐、贷款、五谷入仓等)"));
		items.add(new AlmanacItem("订盟", "(婚姻说合，送订婚礼金)"));
		items.add(new AlmanacItem("沐浴", "(沐浴斋戒)"));
		items.add(new AlmanacItem("求医", "(求医治疗或动手术)"));		
		listView.setAdapter(adapter);
		
		layout.addView(listView, new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		// Content size is fixed in dp and converted to pixels, so the dialog is 300 by 400 dp on
		// any screen.
		setContentView(layout, new LinearLayout.LayoutParams(CommonUtils.dipToPx(context, 300), CommonUtils.dipToPx(context, 400)));
		
		setCanceledOnTouchOutside(true);
		
		// The dialog shows itself here, so callers only create it and then set the listener.
		show();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			CommonUtils.log("onItemClickListener " + position);
			// A negative position is ignored.
			if (position < 0)
				return;
			// desc receives toString, the title followed by its gloss. For the first item, title
			// is "嫁娶" and desc is "嫁娶(男婚女嫁，结婚大典)". listener must be set before this runs.
			listener.onSelected(items.get(position).title, items.get(position).toString());
			// cancel dismisses the dialog after the callback has run.
			cancel();
		}
	};
	
	
	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Adapter-wide holder, reassigned on every getView call; it refers only to the row being
		 * bound.
		 */
		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// New rows are built in code: a horizontal row 50 dp high with a 20 sp title indented
			// 15 dp and a 16 sp second text 1 dp after it.
			if (view == null) {
				holder = new ViewHolder();

				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, CommonUtils.dipToPx(context, 50)));
				view = layout;

				holder.titleView = new TextView(context);
				holder.titleView.setClickable(false);
				holder.titleView.setTextSize(20);
				holder.titleView.setTextColor(context.getResources().getColor(R.color.grey));
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				titleParams.leftMargin = CommonUtils.dipToPx(context, 15);
				layout.addView(holder.titleView, titleParams);

				holder.descView = new TextView(context);
				holder.descView.setTextSize(16);
				holder.descView.setTextColor(context.getResources().getColor(R.color.grey));
				LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				descParams.leftMargin = CommonUtils.dipToPx(context, 1);
				layout.addView(holder.descView, descParams);

				// Blocking descendant focus keeps taps on the row going to the ListView's item
				// click listener.
				layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Only titleView receives text, and it shows title plus gloss; descView keeps no text.
			holder.titleView.setText(items.get(position).toString());

			return view;
		}

		class ViewHolder {
			TextView titleView;
			TextView descView;
		}
	}
	
	
	
	private OnItemChosenListener listener;
	
	/**
	 * Receives the chosen item's title and its combined title-and-gloss text.
	 */
	public interface OnItemChosenListener {
		void onSelected(String title, String desc);
	};
	
	public void setListener(OnItemChosenListener listener) {
		this.listener = listener;
	}
	
	
	
	class AlmanacItem {
		String title;
		String description;
		
		public AlmanacItem(String title, String description) {
			this.title = title;
			this.description = description;
		}
		
		@Override
		public String toString() {
			// No separator is added, because every gloss in the list begins with "(".
			return title + description;
		}
	}
}
