/*
 * Holds one contact's details together with its selection state in a list. bean2json writes only
 * the name, the id fields, the icon, and the single phone and email strings. It leaves out the
 * birthday, status, bitmap, phone and email lists, and the selection flags.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;


import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来保存联系人信息的
 * 
 */
public class ContactBean {
	public String uid = "";
	public String name = "";
	public String birthday = "";
	public String contactId = "";// 手机对于联系人的唯一id
	public String icon = "";
	public String phone = "";
	public String email = "";
	public int status = -1;
	
	//--自定义的联系人分组字段
	public Bitmap bitmap = null;
	public ArrayList<String> phoneList = new ArrayList<String>();
	public ArrayList<String> emailList = new ArrayList<String>();
	public boolean isSelected = false;
	public boolean isEnable = true;
	/**
	 * Stays null until a caller assigns it.
	 */
	public boolean[] childSelected;
	//--

	public JSONObject bean2json() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", name);
			jsonObject.put("contactId", contactId);
			jsonObject.put("icon", icon);
			jsonObject.put("phone", phone);
			jsonObject.put("email", email);
			jsonObject.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		return "ContactBean [name=" + name + ", contactId=" + contactId
				+ ", phone=" + phone + ", email=" + email + ", isSelected="
				+ isSelected + "]";
	}
}
