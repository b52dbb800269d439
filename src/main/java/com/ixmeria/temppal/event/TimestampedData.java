/*
 * Holds a long timestamp and an untyped payload, both set once in the constructor and exposed
 * through getters.
 */
package com.ixmeria.temppal.event;

public class TimestampedData {

    private long timestamp;
    private Object data;
    private String label = "";

    public TimestampedData(long timestamp, Object data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getData() {
        return data;
    }
}
