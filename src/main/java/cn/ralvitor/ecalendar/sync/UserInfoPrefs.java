/*
 * Stores the signed-in user's profile through one SharedPreferences object and one editor, both
 * created at construction. Each setter writes one key and commits at once, so the value is saved
 * before the setter returns. getInstance keeps a shared instance, but the public constructor can
 * also create others over the same file.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Account profile fields kept in the private "jallalorAccountInfo" preferences file. Every getter
 * returns a default instead of null when its key is absent.
 */
public class UserInfoPrefs {

    private Context context;
    private String prefsName = "jallalorAccountInfo";
    private static UserInfoPrefs instance;
    /**
     * Read side used by every getter.
     */
    SharedPreferences prefs;
    /**
     * One editor shared by all setters. Each setter commits its own change, so edits are not
     * batched.
     */
    SharedPreferences.Editor editor;

    public UserInfoPrefs(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static UserInfoPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoPrefs(context);
        }
        return instance;
    }

    public String getLogo() {
        return prefs.getString("user_logo", "");
    }

    public void setSex(int sex) {
        editor.putInt("user_sex", sex);
        // commit writes synchronously, blocking the calling thread until the file is saved.
        editor.commit();
    }

    public void setLogo(String logo) {
        editor.putString("user_logo", logo);
        editor.commit();
    }

    public String getNick() {
        return prefs.getString("user_nick", "");
    }

    public void setEmailVerified(int emailVerified) {
        editor.putInt("user_email_verified", emailVerified);
        editor.commit();
    }

    public void setNick(String nick) {
        editor.putString("user_nick", nick);
        editor.commit();
    }

    public int getSex() {
        // Returns -1 when no sex was stored, the same default as mobile_phone_verified below.
        return prefs.getInt("user_sex", -1);
    }

    public void setIsNormal(int isNormal) {
        editor.putInt("user_is_normal", isNormal);
        editor.commit();
    }

    public void setBirth(String birth) {
        editor.putString("user_birth", birth);
        editor.commit();
    }

    public String getBirth() {
        return prefs.getString("user_birth", "");
    }

    public void setMobileVerified(int mobileVerified) {
        // Stored under "mobile_phone_verified", without the user_ prefix that the other keys use.
        editor.putInt("mobile_phone_verified", mobileVerified);
        editor.commit();
    }

    public void setEmail(String email) {
        editor.putString("user_email", email);
        editor.commit();
    }

    public String getEmail() {
        return prefs.getString("user_email", "");
    }

    public void setPhone(String phone) {
        editor.putString("user_phone", phone);
        editor.commit();
    }

    public String getPhone() {
        return prefs.getString("user_phone", "");
    }

    public void setAddress(String address) {
        editor.putString("user_address", address);
        editor.commit();
    }

    public String getAddress() {
        return prefs.getString("user_address", "");
    }

    public void setUid(String uid) {
        editor.putString("user_uid", uid);
        editor.commit();
    }

    public String getUid() {
        return prefs.getString("user_uid", "");
    }

    public void setAcctk(String acctk) {
        editor.putString("user_acctk", acctk);
        editor.commit();
    }

    public String getAcctk() {
        return prefs.getString("user_acctk", "");
    }

    public int getIsNormal() {
        // Defaults to 1, unlike the other int getters, which default to -1.
        return prefs.getInt("user_is_normal", 1);
    }

    public void clear() {
        // Removes every key in the file, including any not written by this class, and commits at
        // once.
        editor.clear();
        editor.commit();
    }

    public int getMobileVerified() {
        return prefs.getInt("mobile_phone_verified", -1);
    }
}
