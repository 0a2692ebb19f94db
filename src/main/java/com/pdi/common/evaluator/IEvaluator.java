package com.pdi.common.evaluator;

import java.util.Map;

/**
 * Expands "|~ ... ~|" templates and evaluates conditions, optionally against extra data.
 */
public interface IEvaluator {
    String evaluate(String expression);

    boolean evaluateToBool(String expression);

    String evaluate(String expression, Map<String, Object> data);

    boolean evaluateToBool(String expression, Map<String, Object> data);
}
