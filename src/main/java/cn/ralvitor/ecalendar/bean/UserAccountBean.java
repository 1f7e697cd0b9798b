/*
 * Carries a user's profile and converts it both ways with JSON. stringToBean fills the fields from
 * a response whose "data" member holds the profile. beanToString builds an update payload that
 * holds only the fields whose is_*_changed flag is set on this bean. Neither method clears those
 * flags.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.weather.cool.R;


import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountBean extends BaseBean {
	
	public int userTypeIcon = R.drawable.icon;
	public String userTypeId;
	public String status = "";
	public String user_uid = "";
	public String user_acctk = "";
	public int user_sex = -1;
	public String user_birth = "";
	public String user_logo = "";
	public String user_nick = "";
	public String user_email = "";
	public String user_phone = "";
	public String user_address = "";
	public int user_isnormal = 1;
	
	public int user_email_verified = -1;
	public int mobile_phone_verified = -1;
	
	public Bitmap user_icon_bitmap = null;
	public boolean is_sex_changed = false;
	public boolean is_birth_changed = false;
	public boolean is_logo_changed = false;
	public boolean is_nick_changed = false;
	public boolean is_email_changed = false;
	public boolean is_phone_changed = false;
	public boolean is_address_changed = false;
	public boolean sth_changed = false;
	
	public UserAccountBean() {
	}

	/**
	 * Which keys are written depends on this bean's change flags, but their values come from
	 * the account argument, which must be non-null whenever any flag is set.
	 */
	public String beanToString(UserAccountBean account) {
		JSONObject json = new JSONObject();
		try {
			if(is_nick_changed){
				json.put("nk_name", account.user_nick);
			}
			// Phone and email are sent only when non-empty, so a set change flag with an empty
			// value adds no key.
			if(is_phone_changed &&!TextUtils.isEmpty(account.user_phone)){
				json.put("mobile_phone", account.user_phone);			
			}
			if(is_email_changed &&!TextUtils.isEmpty(account.user_email)){
				json.put("email", account.user_email);
			}
			if(is_sex_changed){
				json.put("sex", account.user_sex);
			}
			if(is_logo_changed){
				json.put("avatar", account.user_logo);
			}
			if(is_birth_changed){
				json.put("birth", account.user_birth);
				// is_normal is taken from this bean, not from account, and is sent only
				// together with birth.
				json.put("is_normal", user_isnormal);
			}
			if(is_address_changed)
				json.put("addr", account.user_address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public UserAccountBean stringToBean(String str, String acctk) {
		try {
			JSONObject json = new JSONObject(str);
			// The token is stored only after the outer JSON parses; a parse failure leaves it and
			// every other field unchanged.
			this.user_acctk = acctk;
			// optString returns a nested object as its JSON text, so "data" can be an object or a
			// string holding one; both are parsed on the next lines.
			String data = json.optString("data");
			if(!TextUtils.isEmpty(data)){
				json = new JSONObject(data);
				this.user_uid = json.optString("uid");
				this.user_phone = json.optString("mobile_phone");
				// Missing numeric keys read as 0, not as the field defaults: a reply without "sex"
				// sets user_sex to 0 instead of -1, and one without "is_normal" sets user_isnormal
				// to 0.
				this.user_sex = json.optInt("sex");
				this.user_email = json.optString("email");
				this.user_nick = json.optString("nk_name");
				this.user_email_verified = json.optInt("email_verified");
				this.mobile_phone_verified = json.optInt("mobile_phone_verified");
				this.user_logo = json.optString("avatar");
				this.user_birth = json.optString("birth");
				this.user_address = json.optString("addr");
				this.user_isnormal = json.optInt("is_normal");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
}
