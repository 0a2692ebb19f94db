/*
 * Checks EventManager's one-shot task queues, keyed by event name. Tasks run in the order they
 * were added and are removed once their event fires. They ignore firings of other names and can be
 * dropped with clearEvent before their event fires.
 */
package com.pdi.common.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventManagerTest {
    @Test
    public void queuedTasksRunOnceInOrderWhenTheirEventFires() {
        List<String> log = new ArrayList<>();
        EventManager.addEventTask("TestPageAvailable", () -> log.add("first"));
        EventManager.addEventTask("TestPageAvailable", () -> log.add("second"));
        EventManager.addEventTask("OtherEvent", () -> log.add("other"));

        EventManager.executeEvent("TestPageAvailable");
        // The second firing finds the queue empty, so each task appears once.
        EventManager.executeEvent("TestPageAvailable");

        assertEquals(List.of("first", "second"), log);
        // Drops the task that never fired, so it does not reach other tests through the static
        // queue.
        EventManager.clearEvent("OtherEvent");
    }

    @Test
    public void aTaskQueuedWhileItsEventRunsWaitsForTheNextFiring() {
        // The pattern of a poller that re-registers itself for the next error event.
        List<String> log = new ArrayList<>();
        EventManager.addEventTask("PollError", new EventTask() {
            @Override
            public void onEvent() {
                log.add("poll");
                // Added while its event is running, this task waits for the next firing, as the
                // first assertion below shows.
                EventManager.addEventTask("PollError", () -> log.add("poll again"));
            }
        });

        EventManager.executeEvent("PollError");
        assertEquals(List.of("poll"), log);
        EventManager.executeEvent("PollError");
        assertEquals(List.of("poll", "poll again"), log);
    }

    @Test
    public void clearedEventRunsNothing() {
        List<String> log = new ArrayList<>();
        EventManager.addEventTask("EligibilityVerified", () -> log.add("verified"));
        EventManager.clearEvent("EligibilityVerified");
        EventManager.executeEvent("EligibilityVerified");
        assertEquals(List.of(), log);
    }
}
