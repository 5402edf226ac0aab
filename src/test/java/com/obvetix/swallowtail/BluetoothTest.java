/*
 * Checks the Bluetooth and Zebra printer actions against Robolectric's shadow adapter, devices and
 * sockets. Each test starts with the permissions granted, the adapter enabled, no tracked device
 * and a started bridge. System broadcasts are sent to the app, and the effects are read from the
 * pushes to the page, from the adapter's state, or from the printer service's private connection
 * by reflection. Printing needs the printer plugin started first, since that registers the printer
 * service.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.obvetix.swallowtail.bluetooth.BluetoothService;
import com.obvetix.swallowtail.plugin.zebraprinter.ZebraBluetoothPrinterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Robolectric's Bluetooth shadows stand for the radio and the printer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Rule
    public final Page page = new Page();
    private BluetoothAdapter adapter;

    @Before
    public void open() throws Exception {
        // All three permissions are granted up front; one test later denies BLUETOOTH_ADMIN to get
        // the error reply.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The service outlives the app in this JVM: start from no tracked device, as a new process does.
        BluetoothService.getInstance().resetDevice();
        // The bridge is started only after the adapter and the service are in a known state, so
        // start sees an enabled radio.
        assertEquals(0, page.call("BaseNativeBridge", "start", "[]").getInt("code"));
    }

    /**
     * Builds a shadow device already in BOND_BONDED state; each test uses its own address, so
     * pushes from different tests never match.
     */
    private BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /**
     * Each broadcast is followed by an await that succeeds at once, giving the receivers a pass
     * before the caller goes on.
     */
    private void broadcast(Intent intent) throws Exception {
        page.activity.sendBroadcast(intent);
        page.await(() -> true);
    }

    @Test
    public void statusListsTheBondedDevices() throws Exception {
        // Status returns the adapter's enabled flag and the bonded set, each device given as
        // address, name and bond state.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded("00:11:22:33:44:01", "Printer"))));
        JSONObject status = page.call("BaseNativeBridge", "BluetoothService_Status", "[]").getJSONObject("data");
        assertTrue(status.getBoolean("enabled"));
        JSONObject device = status.getJSONArray("deviceList").getJSONObject(0);
        assertEquals("00:11:22:33:44:01", device.getString("address"));
        assertEquals("Printer", device.getString("name"));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getInt("state"));
    }

    @Test
    public void withoutAnAdapterStatusIsOffAndTurnOnAnswersAnError() throws Exception {
        // With no adapter, status still replies, with enabled false and an empty list, while
        // TurnOn answers code 1 with the not-supported text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        JSONObject status = page.call("BaseNativeBridge", "BluetoothService_Status", "[]").getJSONObject("data");
        assertFalse(status.getBoolean("enabled"));
        assertEquals(0, status.getJSONArray("deviceList").length());

        JSONObject turnOn = page.call("BaseNativeBridge", "BluetoothService_TurnOn", "[]");
        assertEquals(1, turnOn.getInt("code"));
        assertEquals(page.activity.getString(R.string.bluetooth_not_support_error), turnOn.getString("msg"));
    }

    @Test
    public void turnOnAsksTheSystemOrRestartsDiscovery() throws Exception {
        // A disabled adapter makes TurnOn ask the system through ACTION_REQUEST_ENABLE without
        // starting discovery.
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, page.call("BaseNativeBridge", "BluetoothService_TurnOn", "[]").getInt("code"));
        assertNotNull(page.nextStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertFalse(adapter.isDiscovering());

        // Once the adapter is enabled, the same action starts discovery instead.
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, page.call("BaseNativeBridge", "BluetoothService_TurnOn", "[]").getInt("code"));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void turnOffDropsTheDeviceAndDisablesTheAdapter() throws Exception {
        BluetoothDevice printer = bonded("00:11:22:33:44:02", "Printer");
        // The bond broadcast makes the service track this printer; waiting for its Bond push
        // ensures it is tracked before TurnOff.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        page.awaitPush("BluetoothService_Bond");
        adapter.startDiscovery();

        // TurnOff pushes an Unbond for the tracked device's address, cancels the running discovery
        // and disables the adapter.
        assertEquals(0, page.call("BaseNativeBridge", "BluetoothService_TurnOff", "[]").getInt("code"));
        assertEquals("00:11:22:33:44:02", page.awaitPush("BluetoothService_Unbond").getJSONObject("data").getString("address"));
        assertFalse(adapter.isDiscovering());
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void systemBroadcastsReachTheServiceAndThePage() throws Exception {
        BluetoothDevice printer = bonded("00:11:22:33:44:03", "Printer");
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        JSONObject bond = page.awaitPush("BluetoothService_Bond").getJSONObject("data");
        assertEquals("00:11:22:33:44:03", bond.getString("address"));
        // The tracked device is set asynchronously, so it is awaited before its address is read.
        page.await(() -> BluetoothService.getInstance().getBondedDevice());
        assertEquals("00:11:22:33:44:03", BluetoothService.getInstance().getBondedDevice().getAddress());

        // Setting BOND_NONE and rebroadcasting the same intent gives an Unbond push that carries
        // the new state.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        assertEquals(BluetoothDevice.BOND_NONE, page.awaitPush("BluetoothService_Unbond").getJSONObject("data").getInt("state"));

        // STATE_ON starts discovery and STATE_OFF stops it; both are awaited, since the receiver
        // acts after the broadcast returns.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        page.await(() -> adapter.isDiscovering() ? true : null);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        page.await(() -> adapter.isDiscovering() ? null : true);

        // On DISCOVERY_FINISHED the push lists the adapter's bonded devices, so the Scale set just
        // before comes first.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded("00:11:22:33:44:04", "Scale"))));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray found = page.awaitPush("BluetoothService_DiscoveryFinish").getJSONArray("data");
        assertEquals("Scale", found.getJSONObject(0).getString("name"));

        // A found device is pushed under the Bond key too; the predicate skips earlier Bond pushes
        // until one names Found.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded("00:11:22:33:44:07", "Found")));
        page.awaitPush("BluetoothService_Bond", push -> push.optJSONObject("data").optString("name").equals("Found"));
    }

    /** What the printer received: the output of the printer service's RFCOMM socket. */
    private static String printed(Object connection) throws Exception {
        // The sink is read in one call sized by available(), which returns the bytes already
        // written by the time this runs.
        InputStream sink = sink(connection);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "UTF-8");
    }

    private static InputStream sink(Object connection) throws Exception {
        // Reads the private socket field by reflection, so renaming that field in the connection
        // class breaks this helper.
        Field socket = connection.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        return shadowOf((BluetoothSocket) socket.get(connection)).getOutputStreamSink();
    }

    private static Object connection() throws Exception {
        // Reads the printer service's private connection field in the same way; the field is null
        // when no connection is held.
        Field connection = ZebraBluetoothPrinterService.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return connection.get(ZebraBluetoothPrinterService.getInstance());
    }

    /** The page starts the printer plugin, which registers the printer service. */
    private void startPrinter() throws Exception {
        assertEquals(0, page.call("ZebraBluetoothPrinterPlugin", "start", "[]").getInt("code"));
        // Registration happens asynchronously, so the service list is polled until it holds the
        // printer service.
        page.await(() -> SwallowTailApplication.getInstance().getServiceList().contains(ZebraBluetoothPrinterService.getInstance()) ? true : null);
    }

    @Test
    public void printWritesToTheBondedPrinterOverOneConnection() throws Exception {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded("00:11:22:33:44:05", "Printer"))));
        startPrinter();
        // The first print opens the connection; the second, with an explicit UTF-8 charset, must
        // reuse the same object.
        assertEquals(0, page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['^XA^FDone^XZ']").getInt("code"));
        Object connection = connection();
        assertEquals(0, page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['^XA^FDtwo^XZ', 'UTF-8']").getInt("code"));
        assertSame(connection, connection());
        // The printer sees both labels back to back, with nothing added between them.
        assertEquals("^XA^FDone^XZ^XA^FDtwo^XZ", printed(connection));
    }

    @Test
    public void printArrayWritesEachLabelThenTellsThePage() throws Exception {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded("00:11:22:33:44:06", "Printer"))));
        startPrinter();
        // The labels travel as one JSON string argument, followed by the charset and the id job1
        // under which completion is pushed.
        String labels = new JSONArray(Arrays.asList("^XA^FD1^XZ", "^XA^FD2^XZ")).toString();
        assertEquals(0, page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Async_Print_Array",
                new JSONArray(Arrays.asList(labels, "UTF-8", "job1")).toString()).getInt("code"));
        assertEquals(0, page.awaitPush("job1").getInt("code"));
        assertEquals("^XA^FD1^XZ^XA^FD2^XZ", printed(connection()));
    }

    @Test
    public void aFailedArrayWriteIsPushedToThePageAndDropsTheConnection() throws Exception {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded("00:11:22:33:44:08", "Printer"))));
        startPrinter();
        // A first print opens the connection, so there is a socket to break.
        assertEquals(0, page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['^XA^XZ']").getInt("code"));
        // The printer stops taking data while the connection still looks open.
        sink(connection()).close();
        String labels = new JSONArray(Arrays.asList("^XA^FD1^XZ")).toString();
        assertEquals(0, page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Async_Print_Array",
                new JSONArray(Arrays.asList(labels, "UTF-8", "job2")).toString()).getInt("code"));
        // The synchronous reply is still 0; the failure arrives as a push with code 1, and the
        // service clears its connection field.
        assertEquals(1, page.awaitPush("job2").getInt("code"));
        assertNull(connection());
    }

    @Test
    public void printAnswersErrorsForEmptyContentNoPrinterOrNoPermission() throws Exception {
        startPrinter();
        // Empty content is rejected before the printer lookup, since no printer is bonded in this
        // test either.
        JSONObject empty = page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['']");
        assertEquals("Printing content is empty.", empty.getString("msg"));

        JSONObject noPrinter = page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['^XA^XZ']");
        assertEquals("Cannot find bond bluetooth device.", noPrinter.getString("msg"));

        // Denying BLUETOOTH_ADMIN alone is enough to get the permission error.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        page.assertWithoutPermission(page.call("BaseNativeBridge", "ZebraBluetoothPrinterService_Print", "['^XA^XZ']"));
    }
}
