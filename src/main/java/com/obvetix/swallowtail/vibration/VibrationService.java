/*
 * Lazily builds one shared instance and answers the vibrate event with a deferred Single. Once the
 * Single is subscribed, it reads the duration from the payload, drives the system vibrator and
 * yields a success message.
 */
package com.obvetix.swallowtail.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.alibaba.fastjson.JSONArray;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;

import java.util.concurrent.Callable;

/**
 * Vibrates the device for the milliseconds given as the event's first argument.
 */
public class VibrationService extends AbstractService {
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile VibrationService theInstance;

    public static VibrationService getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each building one.
        if (theInstance == null) {
            synchronized (VibrationService.class) {
                if (theInstance == null) {
                    theInstance = new VibrationService();
                }
            }
        }
        return theInstance;
    }

    private VibrationService() {}

    @Subscribe(eventType = ApplicationEventTypes.VibrationService_Vibrate_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onVibrate(final ApplicationEvent event) {
        // fromCallable defers the work until subscription, so nothing vibrates when onVibrate
        // returns; any exception thrown inside, such as from a payload that is not a JSONArray,
        // arrives as the Single's error.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                JSONArray payload = (JSONArray) event.getPayload();
                // context must already have been set through setContext before the event arrives.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A payload of [250] vibrates for 250 ms; getLongValue converts the first element
                // to a long.
                vibrator.vibrate(payload.getLongValue(0));
                return ResponseMessage.messageWithSuccess();
            }
        });
    }
}
