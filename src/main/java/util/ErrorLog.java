package util;

import app.datepicker.MessageQueue;

/**
 * Reports content errors, such as an unknown element type, to the shared message queue.
 */
public final class ErrorLog {

    private ErrorLog() {
    }

    public static void report(String message) {
        MessageQueue.enqueue(message);
    }
}
