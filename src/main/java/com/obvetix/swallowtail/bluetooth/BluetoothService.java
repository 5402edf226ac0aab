/*
 * Keeps one process-wide record of the current Bluetooth device and its socket, and changes it in
 * response to EventBus events. Each handler returns a Single built with fromCallable, so its work
 * runs only when the caller subscribes, on the IO thread mode its annotation names. TurnOn either
 * asks the user to enable the adapter or starts discovery; once BlueToothReceiver reports
 * STATE_ON, the StateOn handler starts discovery. Bond and Unbond replace or clear the stored
 * device, while stop and startDiscovery drop it, with any open socket, through resetDevice.
 */
package com.obvetix.swallowtail.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.R;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BluetoothService extends AbstractService {

  /**
   * The well-known Serial Port Profile service UUID, short form 0x1101 on the Bluetooth base UUID.
   */
  public static final UUID SerialPortServiceClass_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * volatile is what makes the double-checked locking in getInstance work: without it another
   * thread could see the reference before the constructor has finished.
   */
  private static volatile BluetoothService theInstance = null;

  public static BluetoothService getInstance() {

    if (theInstance == null) {
      synchronized (BluetoothService.class) {
        if (theInstance == null) {
          theInstance = new BluetoothService();
        }
      }
    }

    return theInstance;
  }

  /**
   * The current device, set by a Bond event or lazily by getBondedDevice, and cleared by Unbond
   * and resetDevice.
   */
  private BluetoothDevice bondedDevice;

  /**
   * Closed and set to null on each device change (Bond, Unbond, resetDevice); errors from close
   * are only logged.
   */
  private BluetoothSocket bluetoothSocket;
  private BluetoothService(){}

  public boolean isBluetoothSupported() {

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    return bluetoothAdapter != null;
  }

  /**
   * Lazily takes the first entry of the bonded set whose state is BOND_BONDED and caches it;
   * returns null when none matches, and the cached value holds until a Bond, Unbond or reset
   * replaces it.
   */
  public BluetoothDevice getBondedDevice() {

    if (bondedDevice == null) {
      Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
      for (BluetoothDevice device : devices) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
          bondedDevice = device;
          break;
        }
      }
    }

    return bondedDevice;
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_TurnOff_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothTurnOff(final ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        // Stopping first clears the device and socket while the adapter is still on. The STATE_OFF
        // broadcast that disable() leads to comes back through BlueToothReceiver as a StateOff
        // event and runs stop again; with both fields already null that only cancels discovery
        // once more.
        BluetoothService.this.stop();
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
          BluetoothAdapter.getDefaultAdapter().disable();
        }
        return ResponseMessage.messageWithSuccess();
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_Bond_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothBond(final ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        BluetoothDevice device = (BluetoothDevice) event.getPayload();
        if (device != null) {
          // A null payload leaves the stored device and socket as they are. The old socket belongs
          // to the previous device, so it is closed before the swap, and a failing close is logged
          // so the swap still happens.
          try {
            if (BluetoothService.this.bluetoothSocket != null) {
              BluetoothService.this.bluetoothSocket.close();
            }
          } catch (Exception e) {
            Log.e("onBluetoothBond", e.getMessage(), e);
          }

          BluetoothService.this.bluetoothSocket = null;
          BluetoothService.this.bondedDevice = device;
        }

        return ResponseMessage.messageWithSuccess();
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_Unbond_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothUnbond(final ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        BluetoothDevice device = (BluetoothDevice) event.getPayload();

        // The stored device is cleared whatever device the payload names, as long as the payload
        // is not null.
        if (device != null) {
          try {
            if (BluetoothService.this.bluetoothSocket != null) {
              BluetoothService.this.bluetoothSocket.close();
            }
          } catch (Exception e) {
            Log.e("onBluetoothUnbond", e.getMessage(), e);
          }
          BluetoothService.this.bluetoothSocket = null;
          BluetoothService.this.bondedDevice = null;
        }

        return ResponseMessage.messageWithSuccess();
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_TurnOn_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothTurnOn(final ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        if (BluetoothService.this.isBluetoothSupported()) {

          // When the adapter is off, only the system prompt is shown and success returns at once;
          // discovery starts later through the StateOn event if the user turns Bluetooth on.
          // activity comes from AbstractService.
          if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            BluetoothService.this.activity.startActivity(intent);
          } else {
            BluetoothService.this.startDiscovery();
          }
          return ResponseMessage.messageWithSuccess();
        } else {
          // Missing Bluetooth hardware is the only case that gives an error result, with a
          // localized message.
          return ResponseMessage.messageWithError(BluetoothService.this.context.getResources()
            .getString(R.string.bluetooth_not_support_error));
        }
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_Status_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothStatus(final ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        // Without an adapter the result is enabled false with an empty deviceList; otherwise each
        // bonded device adds an entry with its address, name and numeric bond state.
        boolean enabled = false;
        JSONArray deviceList = new JSONArray();
        if (BluetoothService.this.isBluetoothSupported()) {

          enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

          Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
          for (BluetoothDevice device : devices) {

            JSONObject item = new JSONObject();
            item.fluentPut("address", device.getAddress()).fluentPut("name", device.getName())
              .fluentPut("state", device.getBondState());
            deviceList.add(item);
          }
        }

        return ResponseMessage.messageWithSuccess(new JSONObject().fluentPut("enabled", enabled).fluentPut("deviceList", deviceList));
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_StateOn_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothStateOn(ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        // Reached when BlueToothReceiver sees the adapter reach STATE_ON.
        BluetoothService.this.startDiscovery();
        return ResponseMessage.messageWithSuccess();
      }
    });
  }

  @Subscribe(eventType = ApplicationEventTypes.BluetoothService_StateOff_Value, threadMode = ThreadMode.IO)
  public Single<ResponseMessage> onBluetoothStateOff(ApplicationEvent event) {
    return Single.fromCallable(new Callable<ResponseMessage>() {
      @Override
      public ResponseMessage call() throws Exception {

        BluetoothService.this.stop();
        return ResponseMessage.messageWithSuccess();
      }
    });
  }

  private void stop() {

    // The device is dropped before the scan is cancelled; this is shared by TurnOff and StateOff.
    this.resetDevice();
    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
  }

  private void startDiscovery() {

    // resetDevice runs first so the old device is dropped before a new scan; cancelDiscovery ends
    // any scan already running so a fresh one begins.
    this.resetDevice();
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    bluetoothAdapter.cancelDiscovery();
    bluetoothAdapter.startDiscovery();
  }

  public void resetDevice() {

    if (this.bondedDevice != null) {
      // An Unbond event carrying the old device is posted before the field is cleared, so
      // subscribers learn of the loss even if closing the socket then fails.
      EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.BluetoothService_Unbond, this.bondedDevice));
      this.bondedDevice = null;
    }
    try {
      if (this.bluetoothSocket != null) {
        this.bluetoothSocket.close();
      }
    } catch (Exception e) {
      Log.e("resetDevice", e.getMessage(), e);
    }

    this.bluetoothSocket = null;
  }
}
