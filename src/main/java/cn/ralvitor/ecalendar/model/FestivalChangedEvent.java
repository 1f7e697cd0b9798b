package cn.ralvitor.ecalendar.model;

/**
 * EventBus message: the festival data or the festival region changed, so calendars redraw.
 */
public class FestivalChangedEvent {
}
