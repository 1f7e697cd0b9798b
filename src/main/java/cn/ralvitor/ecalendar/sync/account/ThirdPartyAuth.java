/*
 * Manages third-party account tokens kept in per-platform SharedPreferences. It launches each
 * platform's token activity for a result, checks whether a stored token exists and has not
 * expired, and fetches or refreshes token maps. It also reads display names, clears tokens and
 * deletes a cached logo file. Token-type string keys select the platform in most methods, while
 * logoutPlatform and deleteUserLogo take numeric codes. getPlatformTokens fills tokenMap and the
 * manager fields that saveToken later relies on, and saveToken creates the Handler its worker
 * threads post to.
 */
package cn.ralvitor.ecalendar.sync.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.oauth.BaiduOAuth;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.ralvitor.ecalendar.sync.oauth.RenrenOAuth;
import cn.ralvitor.ecalendar.sync.oauth.ReminderSyncHandler;
import cn.ralvitor.ecalendar.sync.oauth.SinaAuthManager;
import cn.weather.cool.R;

import java.io.File;
import java.util.HashMap;

public class ThirdPartyAuth {
	/**
	 * Token-type keys used by saveToken, checkAuthorized, getUserName, isTokenValid and
	 * getPlatformTokens; logoutPlatform and deleteUserLogo take the codes "1001" to "1004"
	 * instead.
	 */
	public static String	sinaTokenKey		= "SINATOKEN";
	public static String	qqTokenKey			= "QQTOKEN";
	public static String	wxTokenKey			= "WXTOKEN";
	public static String	renrenTokenKey		= "RENRENTOKEN";
	public static String baiduTokenKey = "BAIDUTOKEN";
	Context context;
	/**
	 * Holds the latest saveToken callback; the worker threads there call the callback parameter
	 * directly.
	 */
	private AuthCallback listener;
	/**
	 * Assigned only in getPlatformTokens, so getPlatformTokens(sinaTokenKey) must run before
	 * saveToken with sinaTokenKey.
	 */
	SinaAuthManager sinaTokenManager;
	RenrenOAuth renrenTokenManager;
    BaiduOAuth baiduTokenManager;
	/**
	 * Created in saveToken on the calling thread, which therefore needs a Looper; onDone is posted
	 * back to that thread.
	 */
	Handler handler;
	public ThirdPartyAuth(Context context){
		this.context = context;
	}

	public interface AuthCallback{
		public void onDone();
	}

	/**
	 * Codes "1001" to "1004" read the stored logo URL from that type's preferences; any other code
	 * leaves logoUrl empty.
	 */
	public void deleteUserLogo(String logoType ,String uid){
		String logoUrl = "";
		SharedPreferences preferences = null;
		String spName;
		String key;
		if(logoType.equals("1001")){
			spName = "SinaToken";
			key = "SinaUserLogo";
			
			preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			logoUrl = preferences.getString(key, "") ;
			
		}else if(logoType.equals("1003")){
			spName = RenrenOAuth.tokenPrefsName;
			key = "Ren_user_logo";
			
			preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			logoUrl = preferences.getString(key, "") ;

		}else if(logoType.equals("1002")){
			spName = "QQTonken";
			key = "QQ_Icon";
			
			preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
			logoUrl = preferences.getString(key, "") ;
		}else if(logoType.equals("1004")){
            spName = "BaiduTonken";
            key = "Baidu_Portrait";
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            logoUrl = preferences.getString(key, "") ;
        }

		// The name is tempDir, then uid, then the URL's last path segment, then ".jpg". Example:
		// uid "42" and logoUrl ".../img/face" give tempDir + "42face.jpg"; an empty URL makes
		// lastIndexOf return -1, giving tempDir + "42.jpg".
		String fileUrl = AppConstants.tempDir+uid+logoUrl.substring(logoUrl.lastIndexOf("/")+1)+".jpg";
		File logoFile = new File(fileUrl);
		if(logoFile.exists()){
			logoFile.delete();
		}
	}

	/**
	 * The cast requires an Activity context, and the callback passes through a static field on the
	 * target activity, so a new call replaces any pending one. Request codes 1 to 4 tell the four
	 * launchers apart in onActivityResult.
	 */
	public void startBaiduAuth(String appKey, String appScret, String redirectUrl, org.b.a.b_2 callback){
		Intent intent = new Intent(context, BaiduTokenActivity.class);
		intent.putExtra("BaiduAppKey", appKey);
		intent.putExtra("BaiduAppSecret", appScret);
		intent.putExtra("REDIRECT_URI", redirectUrl);
		BaiduTokenActivity.callback = callback;
        ((Activity)context).startActivityForResult(intent, 4);
    }

	public void startRenrenAuth(String appKey,String appScret,String redirectUrl,org.b.a.b_2 callback,boolean importBirth){
		Intent intent = new Intent(context, RenRenTokenActivity.class);
		intent.putExtra("RenRenAppKey", appKey);
		intent.putExtra("RenRenAppSecret", appScret);
		intent.putExtra("REDIRECT_URI", redirectUrl);
		intent.putExtra("importBirth", importBirth);
		RenRenTokenActivity.callback = callback;
		((Activity)context).startActivityForResult(intent, 3);
	}

	/**
	 * Only sinaTokenKey and qqTokenKey start work; any other type returns without calling onDone.
	 * The remote call runs on a new thread, and onDone is posted through handler to the thread
	 * that called saveToken.
	 */
	public void saveToken(final HashMap<String,String> tokens,final String tokenType, final AuthCallback callback){
		listener = callback;
		handler = new Handler();
		if(tokenType.equals(ThirdPartyAuth.sinaTokenKey)){
			new Thread(){
				public void run(){
					sinaTokenManager.followWeiboUser(tokens);
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onDone();
							}
						});
					}
					super.run();
				};
			}.start();
		}else if(tokenType.equals(ThirdPartyAuth.qqTokenKey)){
			new Thread(){
				public void run(){
					QQOAuth.getInstance(context).addIdol(tokens);
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onDone();
							}
						});
					}
					super.run();
				};
			}.start();
		}
	}

	public void startSinaAuth(org.b.a.b_2 callback){
		Intent intent = new Intent(context, SinaTokenActivity.class);
		SinaTokenActivity.callback = callback;
		((Activity)context).startActivityForResult(intent, 1);
	}

	/**
	 * For sinaTokenKey and qqTokenKey: no stored token gives false, an unexpired one gives true,
	 * and an expired one shows a Toast on the calling thread and returns false. renrenTokenKey
	 * needs a token that isTokenValid accepts, wxTokenKey needs only a stored openid, and
	 * baiduTokenKey or unknown keys return false.
	 */
	public boolean checkAuthorized(String tokenType){
		if(tokenType.equals(ThirdPartyAuth.sinaTokenKey)){
			SharedPreferences preferences = context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			String token = preferences.getString("Sina_access_token", "");
			if(token == null || token.equals("")) {
			    return false;
			}
			if(isTokenValid(sinaTokenKey)) {
			    return true;
			}

		}else if(tokenType.equals(ThirdPartyAuth.qqTokenKey)){
			SharedPreferences preferences = context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			String token = preferences.getString("QQ_access_token", "");
			if(token == null || token.equals("")) {
                return false;
            }
			if(isTokenValid(qqTokenKey)) {
                return true;
            }

		}else{
			if(tokenType.equals(ThirdPartyAuth.renrenTokenKey)){
				SharedPreferences preferences = context.getSharedPreferences(RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE);
				String token = preferences.getString("Ren_access_token", "");
				preferences.getString("Ren_expires_in", "");
				return token != null && !token.equals("") && isTokenValid(renrenTokenKey);
			}
			if(tokenType.equals(ThirdPartyAuth.wxTokenKey)){
	            SharedPreferences preferences = context.getSharedPreferences(ReminderSyncHandler.prefsName, Context.MODE_PRIVATE);
	            preferences.getString("access_token", "");
	            if(!TextUtils.isEmpty(preferences.getString("openid", ""))) {
	                return true;
	            }
	        }
			return false;
		}
		// 令牌存在但已过期
		Toast.makeText(context, context.getString(R.string.sinaOauthErr), Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Each known key reads a display name from its own preferences; wxTokenKey and unknown keys
	 * fall back to the SyncSettings user name.
	 */
	public String getUserName(String tokenType) {
		if(tokenType.equals(sinaTokenKey))
			return context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE).getString("SinaUserName", "");
		else if(tokenType.equals(baiduTokenKey))
				return context.getSharedPreferences(BaiduOAuth.tokenPrefsName, Context.MODE_PRIVATE).getString("Baidu_Uname", "");
			else if(tokenType.equals(qqTokenKey))
					return context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE).getString("QQUserName", "");
				else if(tokenType.equals(renrenTokenKey))
						return context.getSharedPreferences(RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE).getString("Ren_user_name", "");
		
		return SyncSettings.getInstance(context).getUserName();
	}

	public void startQqAuth(org.b.a.b_2 callback){
		Intent intent = new Intent(context, QQTokenActivity.class);
		QQTokenActivity.callback = callback;
		((Activity)context).startActivityForResult(intent, 2);
	}

	/**
	 * Takes numeric codes, not token keys: "1001", "1002" and "1003" clear their stored tokens,
	 * and any other code, including "1004", does nothing.
	 */
	public void logoutPlatform(String tokenType){
		if(tokenType.equals("1001")){
			SinaAuthManager.getInstance(context).clearSavedTokens();
		}else if(tokenType.equals("1002")){
			QQOAuth.getInstance(context).clear();
		}else if(tokenType.equals("1003")){
			RenrenOAuth.getInstance(context).clearTokens();
		}
	}
	private boolean bothNotEmpty(String a,String b){
		return !TextUtils.isEmpty(a)&&!TextUtils.isEmpty(b);
	}

	/**
	 * Works in seconds: the time elapsed since the stored token time must be under expires_in
	 * minus 100. Example: token time 1000 and expires_in 3600 are valid at 4400 (3400 < 3500) but
	 * not at 4600. Missing values, or keys without a branch such as wxTokenKey, give false;
	 * non-numeric stored strings throw NumberFormatException.
	 */
	boolean isTokenValid(String tokenType){
		long currentTime = System.currentTimeMillis()/1000;
		String tokenTime = "";
		String expiresIn = "";
		boolean result = false;

		if(tokenType.equals(sinaTokenKey)){
			SharedPreferences preferences = context.getSharedPreferences("SinaToken", Context.MODE_PRIVATE);
			tokenTime = preferences.getString("SinaTokenTime", "");
			expiresIn = preferences.getString("Sina_expires_in", "");
			if(bothNotEmpty(tokenTime, expiresIn)) {
                if((currentTime - Long.parseLong(tokenTime)) < Long.parseLong(expiresIn) - 100) {
                    result = true;
                }
			}

		}else if(tokenType.equals(baiduTokenKey)){
				SharedPreferences preferences = context.getSharedPreferences(BaiduOAuth.tokenPrefsName, Context.MODE_PRIVATE);
				tokenTime = preferences.getString("BaiduTokenTime", "");
				expiresIn = preferences.getString("Baidu_expires_in", "");
				if(bothNotEmpty(tokenTime, expiresIn)){
					if((currentTime - Long.parseLong(tokenTime)) < Long.parseLong(expiresIn) - 100) {
					result = true;
					}
				}
		}else if(tokenType.equals(qqTokenKey)){
			SharedPreferences preferences = context.getSharedPreferences("QQTonken", Context.MODE_PRIVATE);
			tokenTime = preferences.getString("QQTokenTime", "");
			expiresIn= preferences.getString("QQ_expires_in", "");
			if(bothNotEmpty(tokenTime, expiresIn)) {
                if((currentTime - Long.parseLong(tokenTime)) < Long.parseLong(expiresIn) - 100) {
                    result = true;
                }
			}

		}else if(tokenType.equals(renrenTokenKey)){
			SharedPreferences preferences = context.getSharedPreferences(RenrenOAuth.tokenPrefsName, Context.MODE_PRIVATE);
			tokenTime = preferences.getString("RenTokenTime", "");
			expiresIn= preferences.getString("Ren_expires_in", "");
			if(bothNotEmpty(tokenTime, expiresIn)) {
                if((currentTime - Long.parseLong(tokenTime)) < Long.parseLong(expiresIn) - 100) {
                    result = true;
                }
			}
		}
		return result;
	}

	/**
	 * Shared across getPlatformTokens calls: a key with no branch returns the map left by the
	 * previous call, or null on the first call.
	 */
	HashMap<String,String> tokenMap = null;

	public HashMap<String,String> getPlatformTokens(String tokenType){
		if(tokenType.equals(sinaTokenKey)){
			sinaTokenManager = SinaAuthManager.getInstance(context);
			tokenMap = sinaTokenManager.getSavedTokens();
		}else if(tokenType.equals(baiduTokenKey)){
			baiduTokenManager = new BaiduOAuth(context);
			tokenMap = baiduTokenManager.getSavedTokens();
			// For baiduTokenKey and renrenTokenKey an expired token is refreshed and the map
			// re-read, so the result reflects the refresh; the other keys return their maps as
			// stored.
			if(!isTokenValid(baiduTokenKey)){
				baiduTokenManager.refreshToken();
				tokenMap = baiduTokenManager.getSavedTokens();
			}
		}else if(tokenType.equals(qqTokenKey)){
			tokenMap = QQOAuth.getInstance(context).getTokens();
		}else if(tokenType.equals(wxTokenKey)){
            tokenMap = ReminderSyncHandler.getInstance(context).getTokens();
        }else if(tokenType.equals(renrenTokenKey)){
			renrenTokenManager = RenrenOAuth.getInstance(context);
			tokenMap = renrenTokenManager.getSavedTokens();
			if(!isTokenValid(renrenTokenKey)){
				renrenTokenManager.refreshToken();
				tokenMap = renrenTokenManager.getSavedTokens();
			}
		}
		return tokenMap;
	}
	
}
