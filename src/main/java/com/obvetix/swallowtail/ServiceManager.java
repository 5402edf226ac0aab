/*
 * Gives one shared entry point for starting the built-in services. getInstance creates the
 * instance lazily with double-checked locking on the volatile field. registerBuiltInServices does
 * not create any services itself: it posts one AllServices_Register event listing six service
 * classes, and whatever subscriber handles that event (MainActivity.onServiceRegister here)
 * instantiates them.
 */
package com.obvetix.swallowtail;

import com.obvetix.swallowtail.bluetooth.BluetoothService;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.file.FileService;
import com.obvetix.swallowtail.media.MediaService;
import com.obvetix.swallowtail.network.NetworkService;
import com.obvetix.swallowtail.phone.PhoneService;
import com.obvetix.swallowtail.vibration.VibrationService;

import java.util.Arrays;

public class ServiceManager {
    private volatile static ServiceManager theInstance = null;
    
    public static ServiceManager getInstance() {
        if (theInstance == null) {
            synchronized (ServiceManager.class) {
                if (theInstance == null) {
                    theInstance = new ServiceManager();
                }
            }
        }
        return theInstance;
    }
    
    private ServiceManager() {}
    
    public void registerBuiltInServices() {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.AllServices_Register,
                Arrays.asList(BluetoothService.class, FileService.class, MediaService.class, NetworkService.class, PhoneService.class, VibrationService.class)));
    }
}
