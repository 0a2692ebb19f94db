package com.pdi.common.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of an HTTP request description: holds the request headers.
 */
public abstract class BaseHttpRequest {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
