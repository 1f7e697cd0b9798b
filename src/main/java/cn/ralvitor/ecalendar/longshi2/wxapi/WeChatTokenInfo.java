/*
 * Holds the token reply's JSON fields as strings, filled by the WXEntryActivity request thread.
 */
package cn.ralvitor.ecalendar.longshi2.wxapi;

class WeChatTokenInfo {
	String accessToken;
	String expiresIn;
	String refreshToken;
	String openId;
	String scope;
}
