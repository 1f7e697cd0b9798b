/*
 * Mutable holder for one share on/off flag, set by its constructor.
 */
package cn.ralvitor.ecalendar.tools.share;

public class ShareFlag {
	public boolean enabled = false;

	public ShareFlag(boolean enable) {
		this.enabled = enable;
	}
}
