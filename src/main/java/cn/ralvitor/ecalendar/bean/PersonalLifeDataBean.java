/*
 * Holds three counters, for posts, messages and comments, each starting at zero.
 */
package cn.ralvitor.ecalendar.bean;

public class PersonalLifeDataBean {
	public int postCount = 0;
	public int messageCount = 0;
	public int commentCount = 0;
}
