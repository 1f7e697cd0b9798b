/*
 * Pairs a category id with a title, a check flag and a drawable resource picked from the id by
 * getIconResIdByCatId.
 */
package cn.ralvitor.ecalendar.bean;

import cn.weather.cool.R;

public class NoticeCategoryBean {

	public int catId = -1;
	/**
	 * Icon kept by the no-argument constructor; the two-argument constructor replaces it with the
	 * mapped one.
	 */
	public int iconResId = R.drawable.icon;;
	public String title = "未知";
	public boolean isCheck = false;
	public NoticeCategoryBean() {
		super();
	}

	public NoticeCategoryBean(int catId, String title) {
		super();
		this.catId = catId;
		this.title = title;
		iconResId = getIconResIdByCatId(catId);
	}

	/**
	 * Maps a category id to a drawable. Ids in either case list get R.drawable.blank, and any
	 * other id, such as 42, keeps R.drawable.ic_type_def.
	 */
	public static int getIconResIdByCatId(int catId) {
		int resId=R.drawable.ic_type_def;
		switch (catId) {
		case -11:
		case -12:
		case -13:
		case -14:
		case 5001:
		case 5002:
		case 5003:
		case 5004:
		case 5005:
		case 5006:
		case 5007:
		case 5008:
		case 5009:
		case 5010:
		case 5011:
		case 5012:
		case 5014:
		case 5015:
		case 5016:
		case 5017:
		case 5018:
		case 5019:
		case 1003:
		case 1004:
		case 1005:
			resId = R.drawable.blank;
			break;
		case -2:
		case 0:
		case 1000:
		case 4001:
			resId = R.drawable.blank;
			break;
		}
		
		return resId;
	}
}
