package com.pdi.common.exception;

import java.util.Map;

/**
 * Reported (to crash reporting) for an action that could not be run.
 */
public class InvalidActionException extends Exception {
    public InvalidActionException(String message) {
        super(message);
    }

    public InvalidActionException(String message, Exception cause) {
        super(message, cause);
    }

    public InvalidActionException(Map<String, Object> action) {
        super(String.valueOf(action));
    }
}
