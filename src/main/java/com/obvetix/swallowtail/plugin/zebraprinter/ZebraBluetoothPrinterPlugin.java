/*
 * Cordova plugin that sets up the Zebra printer service when the web view loads it. initialize
 * loads the event type class so that its static block registers the two types, then posts
 * AllServices_Register with the service class. execute answers only "start", with a success
 * message, and passes other actions to CordovaPlugin.
 */
package com.obvetix.swallowtail.plugin.zebraprinter;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZebraBluetoothPrinterPlugin extends CordovaPlugin {
    private static final String TAG = "ZebraBluetoothPrinter";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d(TAG, "Initializing Plugin " + TAG + "");

        try {
            // Class.forName initializes the class, running its static block; this must precede the
            // post so the handlers' event types exist before the service registers.
            Class.forName(ZebraBluetoothPrinterEventType.class.getName());
            EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.AllServices_Register, ZebraBluetoothPrinterService.class));
        } catch (Exception e) {
            // A failure here is only logged, and the plugin still finishes initializing.
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The action name is matched ignoring case.
        if (action.equalsIgnoreCase("start")) {
            Log.d(TAG, "start");
            // The ResponseMessage goes through a fastjson string into an org.json object, the type
            // Cordova's callback takes.
            callbackContext.success(new JSONObject(JSON.toJSONString(
                    ResponseMessage.messageWithSuccess()
            )));
            return true;
        }
        // Other actions are left to CordovaPlugin's default handling.
        return super.execute(action, args, callbackContext);
    }
}
