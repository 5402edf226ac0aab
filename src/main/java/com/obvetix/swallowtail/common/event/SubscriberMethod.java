/*
 * Binds a reflected subscriber method to the event type it handles and the scheduler it runs on.
 * invoke calls the method with the event as its only argument and turns any exception, including a
 * return value that is not a Single, into Single.error.
 */
package com.obvetix.swallowtail.common.event;

import com.obvetix.swallowtail.common.ResponseMessage;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.lang.reflect.Method;

public class SubscriberMethod {
    final Method method;
    final ApplicationEventType eventType;
    final Scheduler threadMode;

    public SubscriberMethod(Method method, ApplicationEventType eventType, Scheduler threadMode) {
        this.method = method;
        this.eventType = eventType;
        this.threadMode = threadMode;
    }

    @SuppressWarnings("unchecked")
    Single<ResponseMessage> invoke(Object subscriber, ApplicationEvent event) {
        try {
            return (Single<ResponseMessage>) method.invoke(subscriber, event);
        } catch (Exception ex) {
            return Single.error(ex);
        }
    }
}
