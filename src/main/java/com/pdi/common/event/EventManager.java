package com.pdi.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named event bus. Tasks are queued per event name and run once, in the order they were added,
 * when the event is executed. A task may queue a new task for the same event; it waits for the
 * next execution.
 */
public final class EventManager {
    private static final Map<String, List<EventTask>> tasks = new HashMap<>();

    private EventManager() {
    }

    public static void addEventTask(String event, EventTask task) {
        if (event == null || task == null) {
            return;
        }
        synchronized (tasks) {
            List<EventTask> list = tasks.get(event);
            if (list == null) {
                list = new ArrayList<>();
                tasks.put(event, list);
            }
            list.add(task);
        }
    }

    public static void clearEvent(String event) {
        synchronized (tasks) {
            tasks.remove(event);
        }
    }

    public static void executeEvent(String event) {
        List<EventTask> list;
        synchronized (tasks) {
            list = tasks.remove(event);
        }
        if (list == null) {
            return;
        }
        for (EventTask task : list) {
            task.onEvent();
        }
    }
}
