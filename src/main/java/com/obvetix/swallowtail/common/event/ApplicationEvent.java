/*
 * Wraps an application event as a fastjson JSONObject with three entries: the event type, an
 * arbitrary payload and an optional weak reference to a callback. Callers build it from a type
 * instance or from a registered type name. EventBus reads the type to route the event, then takes
 * the callback once a subscriber's result is ready.
 */
package com.obvetix.swallowtail.common.event;

import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.common.ResponseMessage;

import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;

/**
 * 事件对象
 */
public class ApplicationEvent extends JSONObject {
    /**
     * 事件类型的key
     */
    private static final String KEY_EVENT_TYPE = "eventType";
    /**
     * 包含数据的key
     */
    private static final String KEY_PAYLOAD = "payload";
    /**
     * 回调函数的key
     */
    private static final String KEY_CALLBACK = "callback";

    public ApplicationEvent(ApplicationEventType eventType) {
        super();
        setEventType(eventType);
    }

    public ApplicationEvent(String eventType) {
        super();
        // getByName returns null for an unknown name, so the event then carries a null type.
        setEventType(ApplicationEventTypes.getByName(eventType));
    }

    public ApplicationEvent(ApplicationEventType eventType, Object payload) {
        super();
        setEventType(eventType);
        setPayload(payload);
    }

    public ApplicationEvent(String eventType, Object payload) {
        super();
        setEventType(ApplicationEventTypes.getByName(eventType));
        setPayload(payload);
    }

    /**
     * 获取类型
     *
     * @return
     */
    public ApplicationEventType getEventType() {
        // The type object itself is stored in the map, so this cast holds only while the entry was
        // set through setEventType.
        return (ApplicationEventType) this.get(KEY_EVENT_TYPE);
    }

    /**
     * 设置类型
     *
     * @param eventType
     */
    public void setEventType(ApplicationEventType eventType) {
        this.put(KEY_EVENT_TYPE, eventType);
    }

    /**
     * 获取载体对象
     *
     * @return
     */
    public Object getPayload() {
        return this.get(KEY_PAYLOAD);
    }

    /**
     * 设置载体对象
     *
     * @param payload
     */
    public void setPayload(Object payload) {
        this.put(KEY_PAYLOAD, payload);
    }

    @SuppressWarnings("unchecked")
    public WeakReference<Consumer<ResponseMessage>> getCallbackAndEmpty() {
        // Removing the entry after reading it makes the callback one-shot, so a second call
        // returns null.
        WeakReference<Consumer<ResponseMessage>> callback = (WeakReference<Consumer<ResponseMessage>>) this.get(KEY_CALLBACK);
        this.remove(KEY_CALLBACK);
        return callback;
    }

    public void setCallback(WeakReference<Consumer<ResponseMessage>> callback) {
        this.put(KEY_CALLBACK, callback);
    }
}
