/*
 * Stand-in for the printer maker's SDK class of this name, which no package registry serves. It
 * holds only the members ZebraBluetoothPrinterService calls and does their work over
 * android.bluetooth: an RFCOMM socket to the device on the Serial Port Profile UUID, written to
 * directly.
 */
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.obvetix.swallowtail.bluetooth.BluetoothService;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnection {
    private final String macAddress;
    private BluetoothSocket socket;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws IOException {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                .createRfcommSocketToServiceRecord(BluetoothService.SerialPortServiceClass_UUID);
        socket.connect();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public String getMACAddress() {
        return macAddress;
    }

    public void write(byte[] data) throws IOException {
        OutputStream output = socket.getOutputStream();
        output.write(data);
        output.flush();
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
