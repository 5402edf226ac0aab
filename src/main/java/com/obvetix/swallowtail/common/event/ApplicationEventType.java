/*
 * Immutable pairing of an integer value with a name; EventBus filters events by comparing the
 * value.
 */
package com.obvetix.swallowtail.common.event;

/**
 * 应用事件的类型
 */
public class ApplicationEventType {
    /**
     * This event type's internal value.
     */
    public final int value;
    public final String name;

    protected ApplicationEventType(int value, String name) {
        this.value = value;
        this.name = name;
    }
}
