package cn.ralvitor.ecalendar.bus.event;

/**
 * EventBus message: new cover ads were stored in the ad database.
 */
public class CoverAdUpdateEvent {
}
