/*
 * A link in a handler chain: setNext stores the following handler, and handle processes a message.
 */
package cn.ralvitor.ecalendar.event;

public interface EventHandler {

    void setNext(EventHandler next);

    void handle(EventMessage message);
}
