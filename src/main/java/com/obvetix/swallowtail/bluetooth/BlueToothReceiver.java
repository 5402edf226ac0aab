/*
 * Turns system Bluetooth broadcasts into ApplicationEvents posted on the EventBus singleton, so
 * other code reacts through subscriptions instead of its own receivers. Bond-state, adapter on/off
 * and discovery-finished broadcasts become Bond, Unbond, StateOn, StateOff and DiscoveryFinish
 * events, several of which BluetoothService handles.
 */
package com.obvetix.swallowtail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;

public class BlueToothReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // A found device is reported only when it is already bonded; a device that is found but not
    // bonded produces no event.
    if (BluetoothDevice.ACTION_FOUND.equals(action)) { //找到设备
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_Bond, device));
      }
    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {  //设备绑定状态改变
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_Bond, device));
      } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_Unbond, device));
      }
    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {  //蓝牙开关状态改变
      // The -1 default matches no state, so a broadcast without the extra is ignored, as are the
      // turning-on and turning-off states.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      if (state == BluetoothAdapter.STATE_ON) {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_StateOn));
      } else if (state == BluetoothAdapter.STATE_OFF) {
        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_StateOff));
      }
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {  //搜索结束
      // The payload is the whole set of bonded devices, not the devices seen during this scan.
      EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_DiscoveryFinish, BluetoothAdapter.getDefaultAdapter().getBondedDevices()));
    }
  }

}
