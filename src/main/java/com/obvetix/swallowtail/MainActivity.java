/*
 * Hosts the web page as a Cordova activity and links it to the app's event bus. onCreate hides the
 * navigation and action bars and loads the launch URL. It then installs a layout listener that
 * tells the page when the soft keyboard appears or goes, registers this activity with the bus, and
 * asks ServiceManager to post the service-registration event. That event is handled by
 * onServiceRegister below, which creates each service, wires it to this activity and the bus, and
 * records it in the application's shared list. Activity results are turned into page messages or
 * media events, and the back key is forwarded to the page.
 */
package com.obvetix.swallowtail;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * The listener is kept so onDestroy can remove the same instance that onCreate added.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    View rootView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flags are re-applied each time focus returns, because the system clears
        // SYSTEM_UI_FLAG_HIDE_NAVIGATION after the user touches the screen.
        if (hasFocus) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // Lollipop and later get a transparent navigation bar, and KitKat gets translucent
            // bars. Older versions get neither.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // When the launch intent carries cdvStartInBackground=true, the task is sent to the back,
        // but setup below still runs in full.
        if(bundle!=null&&bundle.getBoolean("cdvStartInBackground", false)){
            moveTaskToBack(true);
        }
        // A window feature must be requested before loadUrl adds the content and before the decor
        // view is first read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // launchUrl comes from CordovaActivity. Loading it creates appView, which the later page
        // messages use.
        loadUrl(launchUrl);

        Window window = getWindow();
        View decorView = window.getDecorView();
        // This is the same system UI setup as on focus gain, applied once at start. On KitKat it
        // also adds FLAG_FULLSCREEN.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setNavigationBarColor(Color.TRANSPARENT);

            // The action bar is hidden here only on Lollipop and later. On KitKat the
            // FEATURE_NO_TITLE request above covers it.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density converts pixel differences to dp, so the keyboard threshold below does not
        // depend on screen resolution.
        final float density = metrics.density;

        rootView = window.getDecorView().findViewById(android.R.id.content).getRootView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // This value persists across layout passes, starts at 0, and holds the last computed
            // difference in dp.
            int previousHeightDiff = 0;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                //r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                // Before Lollipop the full height is the root view's height. From Lollipop on, it
                // is the display height reported by the window manager.
                int heightDiff = rootView.getRootView().getHeight();
                int realHeight = r.bottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    heightDiff = point.y;
                }

                // For example, with density 2.0, a display height of 1920 and a visible bottom of
                // 1100, the result is (1920 - 1100) / 2 = 410 dp.
                heightDiff = (int) ((heightDiff - realHeight) / density);
                // A gap of 410 dp after a previous 0 sends Keyboard_Shown with 410. A repeat of
                // 410 sends nothing. A change to 380 sends Keyboard_Shown again with 380.
                if (heightDiff > 100 && heightDiff != previousHeightDiff) { // if more than 100 dp, its probably a keyboard...
                    appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                            "Keyboard_Shown", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess(heightDiff)), true)));
                } else if (heightDiff != previousHeightDiff && (previousHeightDiff - heightDiff) > 100) {
                    appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                            "Keyboard_Hidden", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess()), true)));
                }

                // This is stored on every pass, even when no message is sent, so each comparison
                // is against the immediately preceding layout.
                previousHeightDiff = heightDiff;
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Registration must come before the next line: onServiceRegister lives on this class and
        // has to be subscribed when AllServices_Register is posted.
        EventBus.getInstance().register(this);

        ServiceManager.getInstance().registerBuiltInServices();
    }

    @Override
    public void onDestroy() {
        // This removes the listener instance added in onCreate, and unregistering stops the bus
        // from dispatching to this finished activity.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        EventBus.getInstance().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The launched activity returns the correlationId and a Serializable result. The
                // page matches the reply to its request with onCorrelatedMessage.
                case Constants.REQUEST_ASYNC:
                    String correlationId = intent.getStringExtra("correlationId");
                    Serializable result = intent.getSerializableExtra("result");
                    appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onCorrelatedMessage('%s', '%s')",
                            correlationId, Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess(result)), true)));
                    break;
                case Constants.REQUEST_TAKE_PHOTO:
                    // A taken photo starts the crop step with no payload, while a pick from the
                    // album passes the chosen image's Uri as the payload.
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.MediaService_CutPhoto));
                    break;
                case Constants.REQUEST_PICK_FROM_ALBUM:
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.MediaService_CutPhoto, intent.getData()));
                    break;
                case Constants.REQUEST_CUT_PHOTO:
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.MediaService_CompletePhoto));
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // A cancelled async request still answers the page's correlation id, using an
                // error message built from the localized "operation cancelled" string.
                case Constants.REQUEST_ASYNC:
                    String correlationId = intent.getStringExtra("correlationId");
                    appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onCorrelatedMessage('%s', '%s')",
                            correlationId, Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithError(getResources().getString(R.string.operation_cancelled))), true)));
                    break;
            }
        }

        // Results are always passed on, so Cordova plugins that started activities get their own
        // results too.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Subscribe(eventType = ApplicationEventTypes.Exit_App_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onExitApp(ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                // The callable returns success at once, and finish runs 300 ms later on the main
                // thread, so the reply is produced before the activity is torn down.
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300, TimeUnit.MILLISECONDS);

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    @Subscribe(eventType = ApplicationEventTypes.Show_Keyboard_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onShowKeyboard(ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's state rather than forcing it open.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    @Subscribe(eventType = ApplicationEventTypes.Hide_Keyboard_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onHideKeyboard(ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hiding needs a window token from the focused view. With no focused view nothing
                // is hidden, but success is still returned.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    @Subscribe(eventType = ApplicationEventTypes.AllServices_Register_Value, threadMode = ThreadMode.COMPUTATION)
    public Single<ResponseMessage> onServiceRegister(ApplicationEvent event) {
        // This is the application's synchronized list, shared by every registration pass. Services
        // added here stay visible to later passes.
        final List<AbstractService> serviceList = SwallowTailApplication.getInstance().getServiceList();

        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                Object payload = event.getPayload();
                List<AbstractService> newServiceList = new ArrayList<>();
                // The payload may be a collection of classes, as posted by ServiceManager, or a
                // single class, which is wrapped in a one-element list.
                for (Class<? extends AbstractService> serviceClass : payload instanceof Collection<?> ? (Collection<Class<? extends AbstractService>>) payload : Collections.singletonList((Class<? extends AbstractService>) payload)) {
                    // Classes that are not AbstractService subtypes are silently skipped.
                    if (AbstractService.class.isAssignableFrom(serviceClass)) {
                        boolean found = false;
                        // Duplicates are detected by exact class, so posting the same classes
                        // again creates nothing new. A subclass is not counted as already present.
                        for (AbstractService svc : serviceList) {
                            if (svc.getClass().equals(serviceClass)) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            try {
                                // Each service class must declare its own static no-argument
                                // getInstance. An inherited one is not found by getDeclaredMethod.
                                final AbstractService service = (AbstractService) serviceClass.getDeclaredMethod("getInstance").invoke(null);
                                service.setContext(SwallowTailApplication.getInstance());
                                service.setActivity(MainActivity.this);
                                EventBus.getInstance().register(service);
                                newServiceList.add(service);
                                serviceList.add(service);
                                // afterPropertiesSet runs last, after the context, activity and
                                // bus registration are in place and the service is listed.
                                service.afterPropertiesSet();
                            } catch (Exception e) {
                                // A failure, such as a missing getInstance, is logged and affects
                                // only that class. The loop continues with the rest.
                                Log.e("SwallowTailApplication", e.getMessage(), e);
                            }
                        }
                    }
                }

                // The reply lists only the services created in this pass, and is empty when all
                // were already registered.
                return ResponseMessage.messageWithSuccess(newServiceList);
            }
        });
    }

    @Subscribe(eventType = ApplicationEventTypes.Request_Async_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onRequestAsync(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                // The payload must be a fastjson object holding "correlationId" and
                // "responseMessage".
                com.alibaba.fastjson.JSONObject payload = (com.alibaba.fastjson.JSONObject) event.getPayload();
                String correlationId = payload.getString("correlationId");
                // The nested value must itself be a ResponseMessage instance, or the cast throws
                // and the Single fails.
                ResponseMessage responseMessage = (ResponseMessage) payload.getJSONObject("responseMessage");

                appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onCorrelatedMessage('%s', '%s')",
                        correlationId, Util.urlEncode(JSON.toJSONString(responseMessage), true)));

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity here. The page receives
        // Navigate_Back and decides what to do.
        appView.loadUrl(String.format("javascript:messageReceiver && messageReceiver.onMessage('%s', '%s')",
                "Navigate_Back", Util.urlEncode(JSON.toJSONString(ResponseMessage.messageWithSuccess()), true)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        }
        // Cordova hands the result on to the plugin that asked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
