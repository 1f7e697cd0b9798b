package cn.ralvitor.ecalendar.model;

/**
 * EventBus message: a community post changed. action 1 means its counters changed (the fields
 * below hold the new values), action 2 means it was deleted.
 */
public class ThreadEvent {
	public int action;
	public int threadId;
	public int isLike;
	public int isUnlike;
	public int likeCount;
	public int unlikeCount;
	public int commentCount;
}
