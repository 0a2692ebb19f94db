package com.pdi.common.event;

/**
 * A piece of work queued under an event name; it runs once when that event is executed.
 */
public interface EventTask {
    void onEvent();
}
