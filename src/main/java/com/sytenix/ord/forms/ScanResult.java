package com.sytenix.ord.forms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answer of a scan call made by the handheld page's script: result, message and the values added
 * (barcode, Num_, descSpec...), printed as JSON by JsonPage.
 */
public class ScanResult {
    /**
     * False until it is set.
     */
    private boolean result;
    private String message = "";
    /**
     * A LinkedHashMap keeps the values in the order added, so the JSON lists them that way. Adding
     * a key again replaces its value in place.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    public boolean getResult() {
        return result;
    }

    public ScanResult setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ScanResult setMessage(String message) {
        // Null becomes "", so the message is always a string.
        this.message = message == null ? "" : message;
        return this;
    }

    public ScanResult add(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
