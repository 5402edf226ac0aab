/*
 * Turns a subscriber class into the list of handlers the event bus dispatches to. Each annotated
 * method is paired with its resolved event type and with the RxJava scheduler that its thread mode
 * names, so the bus can later invoke it on that scheduler.
 */
package com.obvetix.swallowtail.common.event;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找订阅方法.
 * Each public method annotated with @Subscribe whose event type is registered becomes one
 * SubscriberMethod.
 */
class SubscriberMethodFinder {

    List<SubscriberMethod> findSubscriberMethods(Class<?> subscriberClass) {
        List<SubscriberMethod> subscriberMethods = new ArrayList<>();
        // getMethods() returns public methods only, inherited ones included, so a private or
        // protected @Subscribe method is never found here.
        for (Method method : subscriberClass.getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null) {
                ApplicationEventType eventType = ApplicationEventTypes.getByValue(subscribe.eventType());
                // An unresolved event type value raises no error; the method is just left out, so
                // a class where nothing resolves yields an empty list.
                if (eventType != null) {
                    subscriberMethods.add(new SubscriberMethod(method, eventType, getScheduler(subscribe.threadMode())));
                }
            }
        }
        return subscriberMethods;
    }

    /**
     * Maps each ThreadMode to the matching RxJava scheduler; for example IO gives Schedulers.io().
     */
    private static Scheduler getScheduler(ThreadMode threadMode) {
        switch (threadMode) {
            case SINGLE:
                return Schedulers.single();
            case COMPUTATION:
                return Schedulers.computation();
            case IO:
                return Schedulers.io();
            case TRAMPOLINE:
                return Schedulers.trampoline();
            case NEW_THREAD:
                return Schedulers.newThread();
            // MAIN, and any mode not listed in the cases above, falls through to the Android
            // main-thread scheduler.
            default:
                return AndroidSchedulers.mainThread();
        }
    }
}
