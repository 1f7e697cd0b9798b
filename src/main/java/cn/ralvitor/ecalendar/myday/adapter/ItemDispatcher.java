/*
 * Routes each timeline row to a row builder by item type and hands view creation to it. One
 * builder per type is cached in a field and reused across rows. A new builder is also made
 * whenever convertView is null. ViewHolder is the shared holder that most builders fill, each
 * using only the fields its own layout has.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.myday.TodoItemView;

import java.util.ArrayList;

public class ItemDispatcher {
	/**
	 * Holds the builder picked by the most recent call; getItemView delegates to it after the
	 * switch.
	 */
	private ItemView current;
	private NoteItem noteItem;
	private CommonItem commonItem;
	private AddDataItem addDataItem;
	private LunarMonthItem lunarItem;
	private NowLineItem nowLine;
	private NowLineItem nowHighlightLine;
	private TypeSixItem typeSixItem;
	private TypeNineItem typeNineItem;
	private FlightItem flightItem;
	private TypeElevenItem typeElevenItem;

	public View getItemView(Context mContext, int itemType,
			EcalendarTableDataBean dataBean, BaseAdapter adapter,
			View convertView, boolean todayPage, int position) {
		switch (itemType) {
		case 0:
			if (convertView == null || noteItem == null) {
				noteItem = new NoteItem();
			}
			current = noteItem;
			break;

		// Types 1 and 8 share one CommonItem, which tells its rows apart by the bean's own fields.
		case 1:
		case 8:

			if (convertView == null || commonItem == null) {
				commonItem = new CommonItem();
			}
			current = commonItem;
			break;

		case 2:

			if (convertView == null || addDataItem == null) {
				addDataItem = new AddDataItem();
			}
			current = addDataItem;
			break;

		case 3:

			if (convertView == null || lunarItem == null) {
				lunarItem = new LunarMonthItem();
			}
			current = lunarItem;
			break;
		// Types 4 and 5 both use NowLineItem, built as the plain and the highlighted variant, and
		// each is cached separately.
		case 4:
			if (convertView == null || nowLine == null) {
				nowLine = new NowLineItem(false);
			}
			current = nowLine;
			break;

		case 5:
			if (convertView == null || nowHighlightLine == null) {
				nowHighlightLine = new NowLineItem(true);
			}
			current = nowHighlightLine;
			break;
		case 6:
			if (convertView == null || typeSixItem == null) {
				typeSixItem = new TypeSixItem();
			}
			current = typeSixItem;
			break;

		case 9:
			if (convertView == null || typeNineItem == null) {
				typeNineItem = new TypeNineItem();
			}
			current = typeNineItem;
			break;

		case 10:
			if (convertView == null || flightItem == null) {
				flightItem = new FlightItem();
			}
			current = flightItem;
			break;
		case 11:
			if (convertView == null || typeElevenItem == null) {
				typeElevenItem = new TypeElevenItem();
			}
			current = typeElevenItem;
			break;
		default:
			break;
		}
		// A recycled convertView is cast to the chosen builder's holder type, so it must come from
		// a row of the same item type.
		return current.getView(mContext, dataBean, adapter, convertView,
				todayPage, position);
	}

	public static class ViewHolder {
		TextView titleText;
		TextView timeText;
		TextView addressText;
		TextView contactText;
		TextView creatorText;
		ETNetworkImageView iconImage;
		ImageView dividerImage;

		TextView dateText;
		TextView weekText;
		TextView monthYearText;
		TextView nongliText;

		ETNetworkImageView extraImage ; 
		ETNetworkImageView pictureImage;
		TextView titleText2;
		TextView subtitleText;
		TextView dateText1;
		TextView subtitleText1;
		TextView locationText;
		TextView cinemaText;
		TextView locationText1;
		TextView priceText;
		TextView textFirst;
		TextView textSecond;
		ImageView iconLeft;
		ImageView iconOther;

		TextView noteContentText;

		RelativeLayout headerLayout;
		ImageView timelineIcon;
		ArrayList<ETNetworkImageView> imageList = new ArrayList<ETNetworkImageView>();
		ArrayList<TodoItemView> noteList = new ArrayList<TodoItemView>();
		/**
		 * These are fixed six-slot arrays whose entries start as null.
		 */
		LinearLayout[] lineViews = new LinearLayout[6];
		ETNetworkImageView[] imageViews = new ETNetworkImageView[6];
		TextView[] textViews = new TextView[6];
		ViewGroup timeContainer;
		ViewGroup todoContainer;
	}

}
