package cn.ralvitor.ecalendar.tools.life;

/**
 * Told when the user picks an action on a card's menu; LifeAdHeaderCard reports "close this ad"
 * with the ad's tag.
 */
public interface ReplyCallback {
	void onReply(int id, String tag);
}
