/*
 * Singleton service that places a phone call when a dial event arrives, guarded by the CALL_PHONE
 * permission. afterPropertiesSet asks for the permission if it is not yet granted, and onDial
 * checks it again when it runs, returning the error message if it is still missing. The handler
 * reads a reset flag and a number from a JSONArray payload, and returns success whether or not a
 * call was started.
 */
package com.obvetix.swallowtail.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.R;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public class PhoneService extends AbstractService {
    /**
     * volatile so that other threads see a fully built instance under double-checked locking.
     */
    private static volatile PhoneService theInstance;

    public static PhoneService getInstance() {
        if (theInstance == null) {
            synchronized (PhoneService.class) {
                // Rechecked under the lock so two threads cannot each create an instance.
                if (theInstance == null) {
                    theInstance = new PhoneService();
                }
            }
        }
        return theInstance;
    }

    private PhoneService() {}

    @Override
    public void afterPropertiesSet() {
        // Asks at setup, so the user is prompted before the first dial.
        requestPhonePermissionIfNecessary();
    }

    void requestPhonePermissionIfNecessary() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CALL_PHONE},
                    Constants.REQUEST_CALL_PHONE_PERMISSION);
        }
    }

    /**
     * Returns success when CALL_PHONE is granted, otherwise an error with the localized
     * no-permission text.
     */
    ResponseMessage checkPhonePermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            return ResponseMessage.messageWithSuccess();
        } else {
            return ResponseMessage.messageWithError(
                    context.getResources().getString(R.string.operation_without_permission)
            );
        }
    }

    @Subscribe(
            eventType = ApplicationEventTypes.PhoneService_Dial_Value,
            threadMode = ThreadMode.MAIN
    )
    public Single<ResponseMessage> onDial(ApplicationEvent event) {
        // The callable runs only when the returned Single is subscribed, so the permission is
        // checked at that moment.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                ResponseMessage responseMessage = checkPhonePermission();
                if (responseMessage.hasError()) {
                    return responseMessage;
                }

                JSONArray payload = (JSONArray) event.getPayload();
                payload.getString(0);
                boolean resetFlag = false;
                String recipient = null;
                // Index 1 is an options object and index 2 the number; a one-element payload
                // leaves resetFlag false and recipient null, so no call is made.
                if (payload.size() > 1) {
                    JSONObject options = payload.getJSONObject(1);
                    // getBooleanValue gives false when the key is absent.
                    resetFlag = options.getBooleanValue("resetFlag");
                }
                if (payload.size() > 2) {
                    recipient = payload.getString(2);
                }
                // Example: a reset flag of true with number 123 starts no call but still returns
                // success.
                if (!resetFlag && !TextUtils.isEmpty(recipient)) {
                    // ACTION_CALL dials at once without a confirming dialer screen, which is why
                    // CALL_PHONE is required.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + recipient));
                    activity.startActivity(intent);
                }
                return ResponseMessage.messageWithSuccess();
            }
        });
    }
}
