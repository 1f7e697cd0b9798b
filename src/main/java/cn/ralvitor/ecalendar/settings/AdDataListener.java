/*
 * Callback through which the more-settings view hands over its loaded ad beans.
 */
package cn.ralvitor.ecalendar.settings;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;

import java.util.ArrayList;

interface AdDataListener {
	public void onAdsLoaded(ArrayList<AdDex24Bean> list);
}
