/*
 * Holds the registry of event types. Each built-in type is declared as a name string, an int value
 * and an ApplicationEventType built from them, and the static block puts all 30 into one list.
 * getByValue and getByName scan that list in order and return the first match or null, which is
 * how ApplicationEvent resolves names. extendTypes appends further types at runtime and skips any
 * whose value is already present, so the value is the key that must stay unique, while names are
 * not checked.
 */
package com.obvetix.swallowtail.common.event;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用事件类型集
 */
public class ApplicationEventTypes {
    //基础事件,核心部分
    /**
     * 点击返回按钮退出APP的事件
     */
    public final static String Exit_App_Name = "Exit_App";
    /**
     * Core event values run from 1 to 8. Each must differ from every other registered value, since
     * getByValue and EventBus matching use only the value.
     */
    public final static int Exit_App_Value = 1;
    /**
     * This instance is what both getByName("Exit_App") and getByValue(1) return, because the
     * static block adds it to the list first.
     */
    public final static ApplicationEventType Exit_App = new ApplicationEventType(Exit_App_Value, Exit_App_Name);
    /**
     * 系统所有服务完成注册后发布的事件
     */
    public final static String AllServices_Register_Name = "AllServices_Register";
    /**
     * Value 2: any type passed to extendTypes with value 2 is dropped, whatever its name.
     */
    public final static int AllServices_Register_Value = 2;
    public final static ApplicationEventType AllServices_Register = new ApplicationEventType(AllServices_Register_Value, AllServices_Register_Name);
    /**
     * 返回导地址栈中的上一个页面的事件
     */
    public final static String Navigate_Back_Name = "Navigate_Back";
    /**
     * Changing either the name string or the value here changes what getByName and getByValue
     * accept from existing callers.
     */
    public final static int Navigate_Back_Value = 3;
    public final static ApplicationEventType Navigate_Back = new ApplicationEventType(Navigate_Back_Value, Navigate_Back_Name);
    /**
     * 显示软键盘
     */
    public final static String Show_Keyboard_Name = "Show_Keyboard";
    /**
     * Show_Keyboard and Hide_Keyboard (4 and 5) are separate types from Keyboard_Shown and
     * Keyboard_Hidden (6 and 7), so a subscriber for one pair receives nothing posted with the
     * other.
     */
    public final static int Show_Keyboard_Value = 4;
    public final static ApplicationEventType Show_Keyboard = new ApplicationEventType(Show_Keyboard_Value, Show_Keyboard_Name);
    /**
     * 隐藏软键盘
     */
    public final static String Hide_Keyboard_Name = "Hide_Keyboard";
    public final static int Hide_Keyboard_Value = 5;
    public final static ApplicationEventType Hide_Keyboard = new ApplicationEventType(Hide_Keyboard_Value, Hide_Keyboard_Name);
    /**
     * 已显示软键盘事件,会在软键盘已显示时发布此事件
     */
    public final static String Keyboard_Shown_Name = "Keyboard_Shown";
    public final static int Keyboard_Shown_Value = 6;
    public final static ApplicationEventType Keyboard_Shown = new ApplicationEventType(Keyboard_Shown_Value, Keyboard_Shown_Name);
    /**
     * 已隐藏软键盘事件,会在软键盘已隐藏时发布此事件
     */
    public final static String Keyboard_Hidden_Name = "Keyboard_Hidden";
    public final static int Keyboard_Hidden_Value = 7;
    public final static ApplicationEventType Keyboard_Hidden = new ApplicationEventType(Keyboard_Hidden_Value, Keyboard_Hidden_Name);
    /**
     * 请求异步方法的事件
     */
    public final static String Request_Async_Name = "Request_Async";
    /**
     * Value 8 closes the core range; the next built-in value is 10101, so 9 through 10100 are used
     * by no built-in type.
     */
    public final static int Request_Async_Value = 8;
    public final static ApplicationEventType Request_Async = new ApplicationEventType(Request_Async_Value, Request_Async_Name);

    //电话相关服务
    public final static String PhoneService_Dial_Name = "PhoneService_Dial";
    /**
     * From here on, service values are five-digit numbers grouped by hundreds: 101xx for phone,
     * media and Bluetooth, 102xx for file, 103xx for network and 104xx for vibration.
     */
    public final static int PhoneService_Dial_Value = 10101;
    public final static ApplicationEventType PhoneService_Dial = new ApplicationEventType(PhoneService_Dial_Value, PhoneService_Dial_Name);

    //多媒体服务
    public final static String MediaService_TakePhoto_Name = "MediaService_TakePhoto";
    /**
     * Media types take 10102 to 10105, directly after the phone dial value, because phone, media
     * and Bluetooth share the 101xx run.
     */
    public final static int MediaService_TakePhoto_Value = 10102;
    public final static ApplicationEventType MediaService_TakePhoto = new ApplicationEventType(MediaService_TakePhoto_Value, MediaService_TakePhoto_Name);
    public final static String MediaService_CutPhoto_Name = "MediaService_CutPhoto";
    public final static int MediaService_CutPhoto_Value = 10103;
    public final static ApplicationEventType MediaService_CutPhoto = new ApplicationEventType(MediaService_CutPhoto_Value, MediaService_CutPhoto_Name);
    public final static String MediaService_CompletePhoto_Name = "MediaService_CompletePhoto";
    public final static int MediaService_CompletePhoto_Value = 10104;
    public final static ApplicationEventType MediaService_CompletePhoto = new ApplicationEventType(MediaService_CompletePhoto_Value, MediaService_CompletePhoto_Name);
    public final static String MediaService_PreviewPhoto_Name = "MediaService_PreviewPhoto";
    public final static int MediaService_PreviewPhoto_Value = 10105;
    public final static ApplicationEventType MediaService_PreviewPhoto = new ApplicationEventType(MediaService_PreviewPhoto_Value, MediaService_PreviewPhoto_Name);

    //蓝牙相关服务
    public final static String BluetoothService_TurnOn_Name = "BluetoothService_TurnOn";
    /**
     * Bluetooth types take 10106 to 10113, which ends the 101xx run.
     */
    public final static int BluetoothService_TurnOn_Value = 10106;
    public final static ApplicationEventType BluetoothService_TurnOn = new ApplicationEventType(BluetoothService_TurnOn_Value, BluetoothService_TurnOn_Name);
    public final static String BluetoothService_TurnOff_Name = "BluetoothService_TurnOff";
    public final static int BluetoothService_TurnOff_Value = 10107;
    public final static ApplicationEventType BluetoothService_TurnOff = new ApplicationEventType(BluetoothService_TurnOff_Value, BluetoothService_TurnOff_Name);
    public final static String BluetoothService_Status_Name = "BluetoothService_Status";
    public final static int BluetoothService_Status_Value = 10108;
    public final static ApplicationEventType BluetoothService_Status = new ApplicationEventType(BluetoothService_Status_Value, BluetoothService_Status_Name);
    public final static String BluetoothService_Bond_Name = "BluetoothService_Bond";
    public final static int BluetoothService_Bond_Value = 10109;
    public final static ApplicationEventType BluetoothService_Bond = new ApplicationEventType(BluetoothService_Bond_Value, BluetoothService_Bond_Name);
    public final static String BluetoothService_Unbond_Name = "BluetoothService_Unbond";
    public final static int BluetoothService_Unbond_Value = 10110;
    public final static ApplicationEventType BluetoothService_Unbond = new ApplicationEventType(BluetoothService_Unbond_Value, BluetoothService_Unbond_Name);
    public final static String BluetoothService_StateOn_Name = "BluetoothService_StateOn";
    public final static int BluetoothService_StateOn_Value = 10111;
    public final static ApplicationEventType BluetoothService_StateOn = new ApplicationEventType(BluetoothService_StateOn_Value, BluetoothService_StateOn_Name);
    public final static String BluetoothService_StateOff_Name = "BluetoothService_StateOff";
    public final static int BluetoothService_StateOff_Value = 10112;
    public final static ApplicationEventType BluetoothService_StateOff = new ApplicationEventType(BluetoothService_StateOff_Value, BluetoothService_StateOff_Name);
    public final static String BluetoothService_DiscoveryFinish_Name = "BluetoothService_DiscoveryFinish";
    public final static int BluetoothService_DiscoveryFinish_Value = 10113;
    public final static ApplicationEventType BluetoothService_DiscoveryFinish = new ApplicationEventType(BluetoothService_DiscoveryFinish_Value, BluetoothService_DiscoveryFinish_Name);

    //文件相关服务
    public final static String FileService_AppendFile_Name = "FileService_AppendFile";
    /**
     * File types start a fresh hundred at 10201 rather than continuing from 10113.
     */
    public final static int FileService_AppendFile_Value = 10201;
    public final static ApplicationEventType FileService_AppendFile = new ApplicationEventType(FileService_AppendFile_Value, FileService_AppendFile_Name);
    public final static String FileService_WriteFile_Name = "FileService_WriteFile";
    public final static int FileService_WriteFile_Value = 10202;
    public final static ApplicationEventType FileService_WriteFile = new ApplicationEventType(FileService_WriteFile_Value, FileService_WriteFile_Name);
    public final static String FileService_ReadFile_Name = "FileService_ReadFile";
    public final static int FileService_ReadFile_Value = 10203;
    public final static ApplicationEventType FileService_ReadFile = new ApplicationEventType(FileService_ReadFile_Value, FileService_ReadFile_Name);
    public final static String FileService_RenameFile_Name = "FileService_RenameFile";
    public final static int FileService_RenameFile_Value = 10204;
    public final static ApplicationEventType FileService_RenameFile = new ApplicationEventType(FileService_RenameFile_Value, FileService_RenameFile_Name);
    public final static String FileService_DeleteFile_Name = "FileService_DeleteFile";
    public final static int FileService_DeleteFile_Value = 10205;
    public final static ApplicationEventType FileService_DeleteFile = new ApplicationEventType(FileService_DeleteFile_Value, FileService_DeleteFile_Name);

    //网络传输服务
    public final static String NetworkService_Upload_Name = "NetworkService_Upload";
    /**
     * To add a built-in type, choose an unused value and also add the instance to the static
     * block; a declared constant missing from the list is invisible to getByName and getByValue.
     */
    public final static int NetworkService_Upload_Value = 10301;
    public final static ApplicationEventType NetworkService_Upload = new ApplicationEventType(NetworkService_Upload_Value, NetworkService_Upload_Name);
    public final static String NetworkService_Download_Name = "NetworkService_Download";
    public final static int NetworkService_Download_Value = 10302;
    public final static ApplicationEventType NetworkService_Download = new ApplicationEventType(NetworkService_Download_Value, NetworkService_Download_Name);
    public final static String NetworkService_Install_Name = "NetworkService_Install";
    public final static int NetworkService_Install_Value = 10303;
    public final static ApplicationEventType NetworkService_Install = new ApplicationEventType(NetworkService_Install_Value, NetworkService_Install_Name);

    //Vibration服务
    public final static String VibrationService_Vibrate_Name = "VibrationService_Vibrate";
    /**
     * Vibration is the only 104xx type, with value 10401.
     */
    public final static int VibrationService_Vibrate_Value = 10401;
    public final static ApplicationEventType VibrationService_Vibrate = new ApplicationEventType(VibrationService_Vibrate_Value, VibrationService_Vibrate_Name);

    /**
     * Static and mutable: the list starts with the 30 built-in types and only grows, because
     * extendTypes appends and nothing here removes entries.
     */
    private static final List<ApplicationEventType> eventTypesList = new ArrayList<>();

    static {
        //基础事件
        eventTypesList.add(Exit_App);
        // List order is lookup order; since the built-in values and names are all distinct, each
        // built-in lookup still hits exactly one entry.
        eventTypesList.add(AllServices_Register);
        eventTypesList.add(Navigate_Back);
        eventTypesList.add(Show_Keyboard);
        eventTypesList.add(Hide_Keyboard);
        eventTypesList.add(Keyboard_Shown);
        eventTypesList.add(Keyboard_Hidden);
        eventTypesList.add(Request_Async);
        //电话相关服务
        eventTypesList.add(PhoneService_Dial);
        //多媒体相关服务
        eventTypesList.add(MediaService_TakePhoto);
        eventTypesList.add(MediaService_CutPhoto);
        eventTypesList.add(MediaService_CompletePhoto);
        eventTypesList.add(MediaService_PreviewPhoto);
        //蓝牙相关服务
        eventTypesList.add(BluetoothService_TurnOn);
        eventTypesList.add(BluetoothService_TurnOff);
        eventTypesList.add(BluetoothService_Status);
        eventTypesList.add(BluetoothService_Bond);
        eventTypesList.add(BluetoothService_Unbond);
        // DiscoveryFinish is added before StateOn and StateOff, out of value order. This changes
        // the list order but no lookup result, because the values and names are distinct.
        eventTypesList.add(BluetoothService_DiscoveryFinish);
        eventTypesList.add(BluetoothService_StateOn);
        eventTypesList.add(BluetoothService_StateOff);
        //文件相关服务
        eventTypesList.add(FileService_AppendFile);
        eventTypesList.add(FileService_WriteFile);
        eventTypesList.add(FileService_ReadFile);
        eventTypesList.add(FileService_RenameFile);
        eventTypesList.add(FileService_DeleteFile);
        //网络传输相关服务
        eventTypesList.add(NetworkService_Upload);
        eventTypesList.add(NetworkService_Download);
        eventTypesList.add(NetworkService_Install);
        //震动服务
        eventTypesList.add(VibrationService_Vibrate);

    }

    /**
     * A null varargs array is ignored, but a null element throws NullPointerException when its
     * value is read. New types are gathered first and appended together, so the duplicate check
     * sees only the list as it stood before the call. For example, two new types sharing value 50
     * in one call are both added, and getByValue(50) then returns the first.
     */
    public static void extendTypes(ApplicationEventType... eventTypes) {
        if (eventTypes != null) {
            List<ApplicationEventType> models = new ArrayList<>();
            for (ApplicationEventType eventType : eventTypes) {
                // Only the value decides a duplicate: passing (3, "Foo") adds nothing because
                // Navigate_Back already holds 3, and getByName("Foo") stays null.
                ApplicationEventType existModel = getByValue(eventType.value);
                if (existModel == null) {
                    models.add(eventType);
                }
            }
            eventTypesList.addAll(models);
        }
    }

    /**
     * Behaves like the varargs form, except that the list itself is not null-checked, so a null
     * list throws NullPointerException at the loop.
     */
    public static void extendTypes(List<ApplicationEventType> eventTypes) {
        List<ApplicationEventType> models = new ArrayList<>();
        for (ApplicationEventType eventType : eventTypes) {
            ApplicationEventType existModel = getByValue(eventType.value);
            if (existModel == null) {
                models.add(eventType);
            }
        }
        eventTypesList.addAll(models);
    }

    /**
     * Linear scan in list order; returns the first type with this value, or null when none has it.
     */
    public static ApplicationEventType getByValue(int value) {
        for (ApplicationEventType eventType : eventTypesList) {
            if (eventType.value == value) {
                return eventType;
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact match on the stored name. A null argument finds nothing, since
     * String.equals(null) is false, but every registered type reached by the scan must have a
     * non-null name or the scan throws.
     */
    public static ApplicationEventType getByName(String name) {
        for (ApplicationEventType eventType : eventTypesList) {
            if (eventType.name.equals(name)) {
                return eventType;
            }
        }
        return null;
    }

}
