/*
 * Singleton service that prints to a bonded Zebra printer over Bluetooth, with one handler for a
 * single text and one for an array of labels. Both handlers check the BLUETOOTH_ADMIN permission,
 * take the device from BluetoothService, drop a connection whose bond, link or MAC address no
 * longer matches, open a new BluetoothConnection if needed, and write bytes encoded in the
 * requested charset. onPrint writes and returns the outcome directly. onPrintArray only opens the
 * connection and schedules the writes on Schedulers.single(), posting their outcome later as a
 * Request_Async event when a correlationId is given. Any failure closes and clears the shared
 * connection and calls BluetoothService.resetDevice().
 */
package com.obvetix.swallowtail.plugin.zebraprinter;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.R;
import com.obvetix.swallowtail.bluetooth.BluetoothService;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;
import com.zebra.sdk.comm.BluetoothConnection;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class ZebraBluetoothPrinterService extends AbstractService {
    private static final String TAG = "ZebraBLUPrinterService";
    /**
     * volatile so that other threads see a fully built instance under double-checked locking.
     */
    private static volatile ZebraBluetoothPrinterService theInstance;

    public static ZebraBluetoothPrinterService getInstance() {
        if (theInstance == null) {
            synchronized (BluetoothService.class) {
                // Rechecked under the lock so two threads cannot each create an instance.
                if (theInstance == null) {
                    theInstance = new ZebraBluetoothPrinterService();
                }
            }
        }
        return theInstance;
    }

    private ZebraBluetoothPrinterService() {}

    @Override
    public void afterPropertiesSet() {
        // Asks at setup, so the user is prompted before the first print.
        requestBluetoothPermissionIfNecessary();
    }

    void requestBluetoothPermissionIfNecessary() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            // The request code identifies this request's answer when the activity receives it.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                    Constants.REQUEST_BLUE_ADMIN_PERMISSION);
        }
    }

    /**
     * Returns success when BLUETOOTH_ADMIN is granted, otherwise an error with the localized
     * no-permission text.
     */
    ResponseMessage checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            return ResponseMessage.messageWithSuccess();
        } else {
            return ResponseMessage.messageWithError(
                    context.getResources().getString(R.string.operation_without_permission)
            );
        }
    }

    /**
     * Shared by both print handlers. It is closed and cleared whenever the bond, address or a
     * write fails, so the next call reconnects. The handlers and the array's writes all run on the
     * one single thread, so they use it in turn.
     */
    BluetoothConnection connection;

    @Subscribe(
            eventType = ZebraBluetoothPrinterEventType.ZebraBluetoothPrinterService_Print_Value,
            threadMode = ThreadMode.SINGLE
    )
    public Single<ResponseMessage> onPrint(ApplicationEvent event) {
        // The callable runs only when the returned Single is subscribed.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                ResponseMessage responseMessage = checkBluetoothPermission();
                if (responseMessage.hasError()) {
                    return responseMessage;
                }

                JSONArray payload = (JSONArray) event.getPayload();
                String content = payload.getString(0);
                // A null or empty text is rejected before any Bluetooth work.
                if (content == null || content.length() <= 0) {
                    return ResponseMessage.messageWithError("Printing content is empty.");
                }

                // UTF-8 unless index 1 names a charset; an unknown name makes getBytes throw
                // inside the try below, which drops the connection and returns the error.
                String charset = "UTF-8";
                if (payload.size() > 1) {
                    charset = payload.getString(1);
                }

                // Connect to the bonded Bluetooth device by its MAC address.
                BluetoothDevice device = BluetoothService.getInstance().getBondedDevice();
                // A device that is known but no longer bonded has its connection dropped and the
                // device reset; if the second lookup finds none, the call ends with the no-device
                // error.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    BluetoothService.getInstance().resetDevice();
                    device =  BluetoothService.getInstance().getBondedDevice();
                }
                if (device != null) {
                    // An existing connection is kept only while it is connected to the same MAC
                    // address, compared ignoring case.
                    if (connection != null &&
                            (!connection.isConnected() ||
                    !connection.getMACAddress().equalsIgnoreCase(device.getAddress()))) {
                        connection.close();
                        connection = null;
                    }
                    try {
                        if (connection == null) {
                            // Opening can fail, for example when the printer is off; the catch
                            // below then clears the connection.
                            connection = new BluetoothConnection(device.getAddress());
                            connection.open();
                        }

                        connection.write(content.getBytes(charset));

                        return ResponseMessage.messageWithSuccess();
                    } catch (Exception e) {
                        // Resetting the device and clearing the connection make the next call look
                        // up the device and connect afresh.
                        BluetoothService.getInstance().resetDevice();
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                        return ResponseMessage.messageWithError(e.getMessage());
                    }
                }
                // Reached only when no bonded device was found.
                return ResponseMessage.messageWithError("Cannot find bond bluetooth device.");
            }
        });
    }

    @Subscribe(
            eventType = ZebraBluetoothPrinterEventType.ZebraBluetoothPrinterService_Async_Print_Array_Value,
            threadMode = ThreadMode.SINGLE
    )
    public Single<ResponseMessage> onPrintArray(ApplicationEvent event) {
        // The callable runs only when the returned Single is subscribed.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                ResponseMessage responseMessage = checkBluetoothPermission();
                if (responseMessage.hasError()) {
                    return responseMessage;
                }

                // Resolve Input Parameters.
                JSONArray payload = (JSONArray) event.getPayload();
                // Index 0 holds a JSON array as text; unparsable content throws from parseArray,
                // while a null or empty array is rejected here.
                JSONArray labelContentArray = JSON.parseArray(payload.getString(0));
                if (labelContentArray == null || labelContentArray.size() <= 0) {
                    return ResponseMessage.messageWithError("Printing content is empty.");
                }

                // Connect to the bonded Bluetooth device by its MAC address.
                BluetoothDevice device = BluetoothService.getInstance().getBondedDevice();
                // The bond and address checks are the same as in onPrint.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    BluetoothService.getInstance().resetDevice();
                    device =  BluetoothService.getInstance().getBondedDevice();
                }
                if (device != null) {
                    if (connection != null &&
                            (!connection.isConnected() ||
                                    !connection.getMACAddress().equalsIgnoreCase(device.getAddress()))) {
                        connection.close();
                        connection = null;
                    }
                    try {
                        if (connection == null) {
                            connection = new BluetoothConnection(device.getAddress());
                            connection.open();
                        }

                        // Labels are written on the single thread once this handler is done, so
                        // the success returned below only means the connection was opened.
                        Schedulers.single().scheduleDirect(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Index 1 is the charset and index 2 an optional
                                        // correlationId used to report how the write ended.
                                        String correlationId = null;
                                        if (payload.size() > 2) {
                                            correlationId = payload.getString(2);
                                        }

                                        try {
                                            // Inside the try, so an unknown charset name is
                                            // reported through the catch below.
                                            String charset = "UTF-8";
                                            if (payload.size() > 1) {
                                                charset = payload.getString(1);
                                            }

                                            // Elements are taken as strings; a non-string element
                                            // throws here and is handled by the catch. Writing
                                            // stops at the first failure, after any earlier labels
                                            // were already sent.
                                            for (String content : (Iterable<String>) (Iterable) labelContentArray) {
                                                connection.write(content.getBytes(charset));
                                            }

                                            // Success is posted only when a correlationId was
                                            // given, and so is a write failure below.
                                            if (!TextUtils.isEmpty(correlationId)) {
                                                EventBus.getInstance()
                                                        .post(new ApplicationEvent(
                                                                ApplicationEventTypes.Request_Async,
                                                                new JSONObject()
                                                                        .fluentPut("correlationId", correlationId)
                                                                        .fluentPut("responseMessage",
                                                                                ResponseMessage.messageWithSuccess()
                                                                        )
                                                        ));
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, e.getMessage());
                                            // As in the handlers, a failure drops the connection.
                                            BluetoothService.getInstance().resetDevice();
                                            // Close is wrapped in its own try so that a failing
                                            // close still lets the error event below be posted.
                                            try {
                                                if (connection != null) {
                                                    connection.close();
                                                }
                                            } catch (Exception ce) {
                                                Log.e(TAG, ce.getMessage());
                                            }
                                            // Cleared even when close failed, so the next call
                                            // reconnects.
                                            connection = null;
                                            if (!TextUtils.isEmpty(correlationId)) {
                                                EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async, new JSONObject().fluentPut("correlationId", correlationId).fluentPut("responseMessage", ResponseMessage.messageWithError(e.getMessage()))));
                                            }
                                        }
                                    }
                                }
                        );

                        return ResponseMessage.messageWithSuccess();
                    } catch (Exception e) {
                        // Reached when opening the connection fails; the writes were never
                        // scheduled.
                        BluetoothService.getInstance().resetDevice();
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                        return ResponseMessage.messageWithError(e.getMessage());
                    }
                }
                return ResponseMessage.messageWithError("Cannot find bond bluetooth device.");
            }
        });
    }
}
