package cn.ralvitor.ecalendar.sync.account;

/**
 * The authorization screen opened by ThirdPartyAuth.startSinaAuth: OauthManagerActivity for platform 1.
 */
public class SinaTokenActivity extends OauthManagerActivity {
	/** The listener handed to ThirdPartyAuth; kept for the request that started this screen. */
	public static org.b.a.b_2 callback;

	@Override
	protected int getDefaultType() {
		return 1;
	}
}
