/*
 * Exposes the running Application through a static instance set in onCreate, where it also
 * initializes Constants and Fresco. It owns the synchronized service list that MainActivity's
 * registration handler reads and appends to. getInstance returns null until onCreate has run.
 */
package com.obvetix.swallowtail;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SwallowTailApplication extends Application {
    private static SwallowTailApplication instance;
    private List<AbstractService> serviceList;

    public static SwallowTailApplication getInstance() {
        return instance;
    }

    public SwallowTailApplication() {
        // The list is synchronized because registration runs on a computation thread while other
        // threads may read it.
        serviceList = Collections.synchronizedList(new ArrayList<AbstractService>());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        Constants.initialize(this);
        Fresco.initialize(this);
    }

    public List<AbstractService> getServiceList() {
        return serviceList;
    }
}
