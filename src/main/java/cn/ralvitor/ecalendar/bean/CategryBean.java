/*
 * Data for one home-page item: display name, icon resource, data type, category name, and
 * promotion link, image and size. getCacheKey is inherited and returns "-1".
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

import cn.weather.cool.R;

/**
 * 底层主页的Bean
 *
 */
public class CategryBean extends BaseBean{
	public String str_name = "";
	public int iconResouorceId = R.drawable.blank;
	public int dataType = 1;
	public boolean isShowFenlei = false;
	// 收藏 分类
	public String str_fenleiName = "";

	//推广
	public String webUrl = "";
	public String imgUrl = "";
	public Bitmap imgBitmap = null;

	public int imgWidth;
	public int imgHeight;
	public String str_subtitle = "";

	public long adid = 0;

}
