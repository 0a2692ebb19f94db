/*
 * Gathers message strings in one static concurrent FIFO queue, which enqueue only appends to.
 */
package app.datepicker;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MessageQueue {
    private static final Queue messages = new ConcurrentLinkedQueue();

    public static void enqueue(String message) {
        messages.add(message);
    }
}
