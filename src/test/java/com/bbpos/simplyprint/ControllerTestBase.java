/*
 * Each test gets a fresh controller through getInstance, with the static instance cleared first so
 * that no state crosses from one test to the next. Every listener callback appends a short text to
 * events, and some also keep their argument for later checks; await then takes the first event
 * that matches. After each test the simulated device is dropped and whichever link the controller
 * reports is closed, then the main looper runs so that pending callbacks are delivered.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import devices.PipeDevice;

/**
 * Creates the controller as an app does, records its callbacks and waits for them while idling
 * the main looper.
 */
public abstract class ControllerTestBase implements SimplyPrintController.SimplyPrintControllerListener {

	protected Context context;
	protected SimplyPrintController controller;
	/**
	 * Callbacks may arrive while the test thread scans this list, so the list is synchronized, and
	 * await also holds its lock while it looks and removes.
	 */
	protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Written in a callback and read by the test thread after await.
	 */
	protected volatile List<BluetoothDevice> scanResults;
	protected volatile Hashtable<String, String> deviceInfo;
	/**
	 * Set by subclasses to their simulated printer, so dropLink can end it.
	 */
	protected PipeDevice device;

	@Before
	public void createController() {
		context = RuntimeEnvironment.getApplication();
		// Without this, getInstance would return the previous test's controller, which still holds
		// that test's listener.
		SimplyPrintController.instance = null;
		controller = SimplyPrintController.getInstance(context, this);
	}

	@After
	public void dropLink() {
		if (device != null) {
			device.drop();
		}
		// Closes by the mode the controller reports, since disconnectBT with no Bluetooth link is
		// reported as INVALID_FUNCTION_IN_CURRENT_MODE.
		if (controller.getConnectionMode() == SimplyPrintController.ConnectionMode.BLUETOOTH) {
			controller.disconnectBT();
		} else if (controller.getConnectionMode() == SimplyPrintController.ConnectionMode.USB) {
			controller.stopUsb();
		}
		// Delivers whatever closing posted to the main looper before the next test builds its
		// controller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected BluetoothDevice bluetoothDevice(String name, String address) {
		// The name is set on the shadow because scans match devices by name prefix.
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(bluetoothDevice).setName(name);
		return bluetoothDevice;
	}

	/** Waits up to ten seconds for a callback that starts with the text given. */
	protected String await(String prefix) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs the callbacks posted to the main looper; callbacks from other threads
			// can land in events at any time.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (events) {
				for (String event : events) {
					if (event.startsWith(prefix)) {
						// Removing the match makes a later await for the same prefix need a new
						// callback, and returning at once keeps the removal from disturbing the
						// loop.
						events.remove(event);
						return event;
					}
				}
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		// fail throws, so the null return below it is never reached.
		fail("no " + prefix + " in " + events);
		return null;
	}

	@Override
	public void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
		scanResults = foundDevices;
		// The event carries the list size, so await for scan 2 waits for a second match.
		events.add("scan " + foundDevices.size());
	}

	@Override
	public void onBTConnected(BluetoothDevice bluetoothDevice) {
		events.add("connected " + bluetoothDevice.getName());
	}

	@Override
	public void onBTDisconnected() {
		events.add("disconnected");
	}

	@Override
	public void onBTScanStopped() {
		events.add("scan stopped");
	}

	@Override
	public void onBTScanTimeout() {
		events.add("scan timeout");
	}

	@Override
	public void onUsbConnected() {
		events.add("usb connected");
	}

	@Override
	public void onUsbDisconnected() {
		events.add("usb disconnected");
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable) {
		deviceInfo = deviceInfoTable;
		events.add("device info");
	}

	@Override
	public void onReturnPrintResult(SimplyPrintController.PrinterResult printerResult) {
		events.add("print " + printerResult);
	}

	@Override
	public void onReturnGetDarknessResult(int darkness) {
		events.add("darkness " + darkness);
	}

	@Override
	public void onReturnSetDarknessResult(boolean isSuccess) {
		events.add("set darkness " + isSuccess);
	}

	@Override
	public void onBatteryLow(SimplyPrintController.BatteryStatus batteryStatus) {
		events.add("battery " + batteryStatus);
	}

	@Override
	public void onError(SimplyPrintController.Error errorState, String errorMessage) {
		events.add("error " + errorState + " " + errorMessage);
	}
}
