/*
 * Carries a changed device name, type or identifier; posted to EventBus when no listener is set.
 */
package com.selvonix.ace8android.communication;

public class DataChangeEvent {

    public enum DataEvent {
        NAME,
        TYPE,
        IDENTIFIER
    };

    public final DataEvent dataEvent;
    public final Object data;

    public DataChangeEvent(DataEvent dataEvent, Object data) {
        this.dataEvent = dataEvent;
        this.data = data;
    }
}
