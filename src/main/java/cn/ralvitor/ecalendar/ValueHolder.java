package cn.ralvitor.ecalendar;

/**
 * An EventBus message carrying one int code. LoginTask posts 1001 when a user has logged in.
 */
public class ValueHolder {
	public int value;

	public ValueHolder(int value) {
		this.value = value;
	}
}
