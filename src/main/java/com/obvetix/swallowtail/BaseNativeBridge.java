package com.obvetix.swallowtail;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseNativeBridge extends CordovaPlugin {

    private static final String TAG = "BaseNativeBridge";

    @Override
    public Uri remapUri(Uri uri) {
        if (uri.getScheme().equals("app") && uri.getAuthority().equals(Util.getPackageInfo().packageName)) {
            List<String> pathSegments = uri.getPathSegments();
            // The first path segment names a folder under tempRoot. The remaining segments are
            // joined with the platform separator to form the path inside that folder.
            String id = pathSegments.get(0);
            File folder = new File(Constants.tempRoot, id);
            File file = new File(folder, Util.join(pathSegments.subList(1, pathSegments.size()), File.separator));
            // The check is made against tempRoot itself, not the id folder. A path whose resolved
            // form leaves tempRoot, such as one built from ".." segments, falls through to
            // super.remapUri.
            if (isWithin(new File(Constants.tempRoot, ""), file)) {
                return Uri.fromFile(file);
            }
        }

        return super.remapUri(uri);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator on
     * the prefix keeps a sibling such as /data/tmpX from counting as inside /data/tmp. It also
     * makes base itself count as outside, since "/data/tmp" does not start with "/data/tmp/".
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside, so the caller
            // falls back to the default mapping.
            return false;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Registration makes the @Subscribe methods below receive their event types.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        // The bus keys subscriptions by class, so a later instance (a new activity's) subscribes
        // only once this one has left.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equalsIgnoreCase("start")) {
            Log.d(TAG, "start");

            // The reply is built with fastjson and then re-parsed into an org.json object, because
            // Cordova's success takes the org.json type.
            callbackContext.success(new JSONObject(JSON.toJSONString(ResponseMessage.messageWithSuccess())));

            return true;
        }

        // getByName returns null for an unknown name, so unknown actions skip the bus and go to
        // the base plugin.
        if (ApplicationEventTypes.getByName(action) != null) {
            // The Cordova args are re-serialized to text and parsed with fastjson, so handlers
            // receive a fastjson JSONArray as the payload.
            ApplicationEvent event = new ApplicationEvent(action, com.alibaba.fastjson.JSONArray.parseArray(args.toString()));
            ResponseCallback callback = new ResponseCallback(callbackContext);
            // The bus holds the callback weakly; the event, alive while it is handled, holds it.
            event.put("responseCallback", callback);
            // execute returns true without waiting. The page's answer is sent later, when the bus
            // passes the handler's result to callback.accept.
            EventBus.getInstance().post(event, callback);
            return true;
        }

        return super.execute(action, args, callbackContext);
    }

    /**
     * This runs on the main thread because loadUrl on a WebView must be called there. The payload
     * must be a BluetoothDevice. With a null payload nothing reaches the page, but the handler
     * still reports success.
     */
    @Subscribe(eventType = ApplicationEventTypes.BluetoothService_Bond_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onBluetoothBond(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                BluetoothDevice device = (BluetoothDevice) event.getPayload();
                if (device != null) {
                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject()
                            .fluentPut("address", device.getAddress())
                            .fluentPut("name", device.getName())
                            .fluentPut("state", device.getBondState());

                    // The messageReceiver && guard keeps the call harmless if the page has not
                    // defined a receiver yet. The page gets the event name and URL-encoded JSON
                    // carrying address, name and the integer bond state.
                    webView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                            "BluetoothService_Bond", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess(jsonObject)), true)));
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * Mirrors onBluetoothBond, differing only in the event it handles and the message name it
     * sends to the page.
     */
    @Subscribe(eventType = ApplicationEventTypes.BluetoothService_Unbond_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onBluetoothUnbond(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                BluetoothDevice device = (BluetoothDevice) event.getPayload();
                if (device != null) {
                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject()
                            .fluentPut("address", device.getAddress())
                            .fluentPut("name", device.getName())
                            .fluentPut("state", device.getBondState());

                    webView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                            "BluetoothService_Unbond", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess(jsonObject)), true)));
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * The payload is a set of devices, each turned into the same address/name/state object. An
     * empty set still sends an empty array, while a null payload sends nothing.
     */
    @Subscribe(eventType = ApplicationEventTypes.BluetoothService_DiscoveryFinish_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onBluetoothDiscoveryFinish(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                Object payload = event.getPayload();
                if (payload != null) {
                    // The cast is unchecked. A payload that is not a Set throws inside the
                    // callable, so the returned Single fails instead of emitting success.
                    Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>) payload;
                    com.alibaba.fastjson.JSONArray deviceList = new com.alibaba.fastjson.JSONArray();
                    for (BluetoothDevice device : pairedDevices) {
                        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject()
                                .fluentPut("address", device.getAddress())
                                .fluentPut("name", device.getName())
                                .fluentPut("state", device.getBondState());

                        deviceList.add(jsonObject);
                    }

                    webView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                            "BluetoothService_DiscoveryFinish", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess(deviceList)), true)));
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * Holds the page's callback until the handler's result arrives.
     */
    class ResponseCallback implements Consumer<ResponseMessage> {

        /**
         * This is the Cordova callback of the single execute call that created this object.
         */
        CallbackContext callbackContext;

        public ResponseCallback(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void accept(ResponseMessage responseMessage) throws Exception {
            // The handler's ResponseMessage is converted to JSON text and then to an org.json
            // object, which is the form CallbackContext.success accepts.
            callbackContext.success(new JSONObject(JSON.toJSONString(responseMessage)));
        }
    }
}
