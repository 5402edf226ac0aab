/*
 * Gives every service one place to hold the Android context and activity it works with. Both stay
 * null until their setters run, so a subclass that reads them earlier, such as in its constructor,
 * sees null.
 */
package com.obvetix.swallowtail.common;

import android.app.Activity;
import android.content.Context;

/**
 * Base of every service that MainActivity registers on the event bus. The context and the
 * activity are set before afterPropertiesSet() runs.
 */
public abstract class AbstractService {
    protected Context context;
    protected Activity activity;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called once the service is set up and registered; services override it to ask for their
     * permissions.
     */
    public void afterPropertiesSet() {
    }
}
