package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

/**
 * One page of map search results; isHaveNextPage is set when the page is full.
 */
public class MapPoiListBean {
	public ArrayList<MapPoiBean> list = new ArrayList<MapPoiBean>();
	public boolean isHaveNextPage = false;
}
