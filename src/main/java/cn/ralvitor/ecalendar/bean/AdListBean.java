/*
 * Holds a list of AdBean; Recyle frees each ad's bitmap through Rycle.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

public class AdListBean {
	public boolean hasLocalFenmian = false;
	public ArrayList<AdBean> adList = new ArrayList<AdBean>();
	
	public void Recyle(){
		for(AdBean ad:adList){
			ad.Rycle();
		}
	}

}
