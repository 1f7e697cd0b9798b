package cn.ralvitor.ecalendar.sync.account;

/**
 * The authorization screen opened by ThirdPartyAuth.startBaiduAuth: OauthManagerActivity for platform 4.
 */
public class BaiduTokenActivity extends OauthManagerActivity {
	/** The listener handed to ThirdPartyAuth; kept for the request that started this screen. */
	public static org.b.a.b_2 callback;

	@Override
	protected int getDefaultType() {
		return 4;
	}
}
