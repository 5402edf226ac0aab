/*
 * Publishes ApplicationEvents through one serialized PublishProcessor held by a lazily created
 * singleton and routes each event to annotated subscriber methods. register asks
 * SubscriberMethodFinder for the methods of the subscriber's class. For each method not yet
 * recorded, it builds a pipeline that filters by event type value, moves to the computation
 * scheduler, calls the method on its declared scheduler and hands the result or error to the
 * callback carried by the event. The resulting Disposables sit in a static map keyed by class and
 * method, which unregister empties.
 */
package com.obvetix.swallowtail.common.event;

import android.util.Log;

import com.obvetix.swallowtail.common.ResponseMessage;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件总线.
 * 实现事件的发布和订阅
 */
public class EventBus {
    private static final String TAG = "EventBus";
    private final FlowableProcessor<ApplicationEvent> flowableProcessor;
    /**
     * Keyed by subscriber class, not by instance. A second instance of an already registered class
     * adds no pipeline, so its events still go to the first instance's methods, and unregistering
     * either instance disposes the class's whole entry.
     */
    private static Map<Class<?>, Map<Method, Disposable>> disposableMap = new HashMap<>();

    /**
     * volatile, so the double-checked getInstance below never hands out a reference to a partly
     * constructed bus.
     */
    private static volatile EventBus instance;
    private final SubscriberMethodFinder subscriberMethodFinder;

    private EventBus() {
        //toSerialized使flowableProcessor的发布是线程安全的
        flowableProcessor = PublishProcessor.<ApplicationEvent>create().toSerialized();
        subscriberMethodFinder = new SubscriberMethodFinder();
    }

    //双重加锁getInstance！
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * The subscriber must be non-null, because getClass is called on it. Registering the same
     * class twice is harmless, since addSubscriber skips methods already in the map.
     */
    public void register(Object subscriber) {
        Class<?> subscriberClass = subscriber.getClass();
        List<SubscriberMethod> subscriberMethods = subscriberMethodFinder.findSubscriberMethods(subscriberClass);
        for (SubscriberMethod subscriberMethod : subscriberMethods) {
            addSubscriber(subscriber, subscriberMethod);
        }
    }

    private void addSubscriber(final Object subscriber, final SubscriberMethod subscriberMethod) {
        Class<?> subscribedClass = subscriber.getClass();
        final ApplicationEventType eventType = subscriberMethod.eventType;

        Map<Method, Disposable> disposables = disposableMap.get(subscribedClass);
        if (disposables == null) {
            disposables = new HashMap<>();
            disposableMap.put(subscribedClass, disposables);
        }
        if (!disposables.containsKey(subscriberMethod.method)) {
            //根据EventType筛选出订阅方法关心的事件
            Disposable newDisposable = flowableProcessor.filter(new Predicate<ApplicationEvent>() {
                @Override
                public boolean test(ApplicationEvent event) throws Exception {
                    // Matching is on the integer value, so any ApplicationEventType instance with
                    // the same value counts as the same type.
                    return eventType.value == event.getEventType().value;
                }
            }).observeOn(Schedulers.computation())
                    .switchMapSingle(new Function<ApplicationEvent, Single<ResponseMessage>>() {
                        // switchMapSingle keeps only the latest inner Single. If a matching event
                        // arrives while the previous Single is still pending, that Single is
                        // disposed and its callback never runs.
                        @Override
                        public Single<ResponseMessage> apply(final ApplicationEvent event) throws Exception {
                            //订阅方法在其注解声明的线程上执行,结果或错误都交给事件携带的回调
                            return subscriberMethod.invoke(subscriber, event).subscribeOn(subscriberMethod.threadMode)
                                    .doOnSuccess(new Consumer<ResponseMessage>() {
                                        @Override
                                        public void accept(ResponseMessage result) throws Exception {

                                            // Taking and removing the callback means that when
                                            // several subscriber methods handle the same event,
                                            // only the first to finish gets the callback; the
                                            // later ones find null.
                                            WeakReference<Consumer<ResponseMessage>> callbackWeakRef = event.getCallbackAndEmpty();

                                            if (callbackWeakRef != null) {
                                                Consumer<ResponseMessage> callback = callbackWeakRef.get();
                                                if (callback != null) {
                                                    try {
                                                        callback.accept(result);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.getMessage(), ex);
                                                    }
                                                }

                                            }
                                        }
                                    })
                                    .onErrorReturn(new Function<Throwable, ResponseMessage>() {
                                        @Override
                                        public ResponseMessage apply(Throwable throwable) throws Exception {
                                            // Turning errors into a result keeps the inner Single
                                            // from failing, so a subscriber's exception never
                                            // terminates the long-lived outer pipeline.
                                            ResponseMessage result = ResponseMessage.messageWithError(throwable.getMessage());

                                            WeakReference<Consumer<ResponseMessage>> callbackWeakRef = event.getCallbackAndEmpty();

                                            if (callbackWeakRef != null) {
                                                Consumer<ResponseMessage> callback = callbackWeakRef.get();
                                                if (callback != null) {
                                                    try {
                                                        callback.accept(result);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.getMessage(), ex);
                                                    }
                                                }

                                            }

                                            return result;
                                        }
                                    });
                        }
                    }).subscribe();
            //同一个类的同一个订阅方法,只需要订阅一次
            disposables.put(subscriberMethod.method, newDisposable);
        }
    }

    /**
     * With no subscribed pipeline, the event is silently dropped.
     */
    public void post(ApplicationEvent event) {
        if (flowableProcessor.hasSubscribers()) {
            flowableProcessor.onNext(event);
        }
    }

    public void post(ApplicationEvent event, Consumer<ResponseMessage> callback) {
        if (flowableProcessor.hasSubscribers()) {
            // Only a weak reference is stored, so the caller must keep its own strong reference to
            // the callback until the result arrives, or the callback may be collected and skipped.
            // When nothing is subscribed, the callback is never invoked.
            event.setCallback(new WeakReference<Consumer<ResponseMessage>>(callback));
            flowableProcessor.onNext(event);
        }
    }

    public void unregister(Object subscriber) {
        Class<?> subscribedClass = subscriber.getClass();

        Map<Method, Disposable> disposables = disposableMap.get(subscribedClass);
        if (disposables != null) {
            for (Disposable disposable : disposables.values()) {
                try {
                    disposable.dispose();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }
        // Removing the entry lets a later register of the same class build fresh pipelines.
        disposableMap.remove(subscribedClass);
    }
}
