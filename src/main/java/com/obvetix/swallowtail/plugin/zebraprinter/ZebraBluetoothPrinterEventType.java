/*
 * Defines the two Zebra printer event types, each as an int value, a name and an instance built
 * from them, and adds both to ApplicationEventTypes in a static block, so they are registered as
 * soon as the class is loaded. The int values are what @Subscribe refers to, since annotation
 * attributes must be compile-time constants.
 */
package com.obvetix.swallowtail.plugin.zebraprinter;

import com.obvetix.swallowtail.common.event.ApplicationEventType;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;

public class ZebraBluetoothPrinterEventType extends ApplicationEventType {
    /**
     * Package-private, so only this package creates these types.
     */
    ZebraBluetoothPrinterEventType(int value, String name) {
        super(value, name);
    }

    public static final int ZebraBluetoothPrinterService_Print_Value = 20001;
    public static final String ZebraBluetoothPrinterService_Print_Name = "ZebraBluetoothPrinterService_Print";
    public static final ZebraBluetoothPrinterEventType ZebraBluetoothPrinterService_Print = new ZebraBluetoothPrinterEventType(
            ZebraBluetoothPrinterService_Print_Value,
            ZebraBluetoothPrinterService_Print_Name
    );

    public static final int ZebraBluetoothPrinterService_Async_Print_Array_Value = 20002;
    public static final String ZebraBluetoothPrinterService_Async_Print_Array_Name = "ZebraBluetoothPrinterService_Async_Print_Array";
    public static final ZebraBluetoothPrinterEventType ZebraBluetoothPrinterService_Async_Print_Array = new ZebraBluetoothPrinterEventType(
            ZebraBluetoothPrinterService_Async_Print_Array_Value,
            ZebraBluetoothPrinterService_Async_Print_Array_Name
    );

    static {
        // Static initializers run in text order, so both instances already exist when they are
        // added here.
        ApplicationEventTypes.extendTypes(ZebraBluetoothPrinterService_Print);
        ApplicationEventTypes.extendTypes(ZebraBluetoothPrinterService_Async_Print_Array);
    }
}
