package cn.ralvitor.ecalendar.model;

/**
 * EventBus message: the community feed lists should reload.
 */
public class RefreshEvent {
}
