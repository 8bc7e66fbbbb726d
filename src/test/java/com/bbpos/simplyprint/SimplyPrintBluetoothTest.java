/*
 * Drives SimplyPrintController over a Robolectric Bluetooth link to SimplyPrintDevice, a simulated
 * printer, and checks each callback it reports. Most tests call connect, which pairs the
 * controller with a fresh device and waits for the connected event, then send commands and await
 * the event text the base listener records. The device can be told to stop answering, refuse the
 * link or drop it, and to send frames and notices of its own. It records the data it prints and
 * the short frames the controller sends back, which the tests then compare with expected bytes.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import devices.SimplyPrintDevice;

@RunWith(RobolectricTestRunner.class)
public class SimplyPrintBluetoothTest extends ControllerTestBase {

	private SimplyPrintDevice printer;

	private BluetoothDevice bluetoothDevice;

	/**
	 * Assigning device as well lets dropLink in the base class end this printer after the test.
	 */
	private void connect() {
		bluetoothDevice = bluetoothDevice("SimplyPrint-01", "00:11:22:33:44:55");
		device = printer = new SimplyPrintDevice(bluetoothDevice);
		controller.connectBT(bluetoothDevice);
		await("connected SimplyPrint-01");
	}

	@Test
	public void scanReportsMatchingBondedAndFoundDevicesThenTimesOut() {
		BluetoothDevice bonded = bluetoothDevice("SimplyPrint-A", "00:11:22:33:44:01");
		BluetoothDevice other = bluetoothDevice("Headset", "00:11:22:33:44:02");
		// Of the two bonded devices, only the one whose name starts with the prefix is listed.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(bonded, other)));

		// The bonded match is reported right after discovery starts, so the first event is scan 1.
		controller.startBTScan(new String[] { "SimplyPrint" }, 5);
		await("scan 1");
		assertEquals(bonded, scanResults.get(0));

		BluetoothDevice found = bluetoothDevice("SimplyPrint-B", "00:11:22:33:44:03");
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// The headset fails the prefix, so only the found device brings a second result, listed
		// after the bonded one.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		await("scan 2");
		assertEquals(found, scanResults.get(1));

		// Moving main looper time on by the five-second timeout runs it, which stops discovery
		// before it reports.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await("scan timeout");
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void stopScanStopsDiscovery() {
		controller.startBTScan(new String[] { "SimplyPrint" }, 5);
		// Stopping removes the pending timeout, so six seconds later still no timeout event has
		// come.
		controller.stopBTScan();
		await("scan stopped");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(events.contains("scan timeout"));
	}

	@Test
	public void connectAndDisconnect() {
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
		connect();
		assertEquals(SimplyPrintController.ConnectionMode.BLUETOOTH, controller.getConnectionMode());

		// While connected, a second connect or a scan is refused with
		// INVALID_FUNCTION_IN_CURRENT_MODE.
		controller.connectBT(bluetoothDevice("SimplyPrint-02", "00:11:22:33:44:56"));
		await("error INVALID_FUNCTION_IN_CURRENT_MODE");
		controller.startBTScan(new String[] { "SimplyPrint" }, 5);
		await("error INVALID_FUNCTION_IN_CURRENT_MODE");

		controller.disconnectBT();
		await("disconnected");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
		// With no link left, a second disconnect is refused the same way.
		controller.disconnectBT();
		await("error INVALID_FUNCTION_IN_CURRENT_MODE");
	}

	@Test
	public void switchingPrintersKeepsTheNewLink() throws Exception {
		connect();
		// The first link's input stream, fetched as the controller fetches it, so it can be locked
		// below.
		InputStream oldLink = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).getInputStream();
		ShadowBluetoothDevice.reset();
		BluetoothDevice second = bluetoothDevice("SimplyPrint-02", "00:11:22:33:44:56");
		device = printer = new SimplyPrintDevice(second);
		// the old link's reader can't return until both calls are made
		synchronized (oldLink) {
			controller.disconnectBT();
			controller.connectBT(second);
		}
		// The explicit disconnect is reported once. The old reader ends only after the new
		// connect, when its link is no longer the current one, so it reports nothing.
		await("disconnected");
		await("connected SimplyPrint-02");
		controller.getDarkness();
		await("darkness 4");
		assertEquals(SimplyPrintController.ConnectionMode.BLUETOOTH, controller.getConnectionMode());
		// await took the one disconnected event; none left shows that the old link's ending stayed
		// silent and left the new link open.
		assertFalse(events.contains("disconnected"));
	}

	@Test
	public void failedConnectReportsFailToStartBt() throws Exception {
		BluetoothDevice bluetoothDevice = bluetoothDevice("SimplyPrint-01", "00:11:22:33:44:55");
		device = printer = new SimplyPrintDevice(bluetoothDevice);
		// The connect thread fails, sets the mode back to NONE and reports FAIL_TO_START_BT.
		printer.refuseConnection();
		controller.connectBT(bluetoothDevice);
		await("error FAIL_TO_START_BT");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void deviceDroppingTheLinkReportsDisconnected() {
		connect();
		// When the device ends its stream, the reader returns and the link, still the current one,
		// reports disconnected.
		printer.drop();
		await("disconnected");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void getDeviceInfoDecodesTheReply() {
		connect();
		controller.getDeviceInfo();
		await("device info");
		// Every field comes back as a string, the flags and the battery level included.
		assertEquals("012a", deviceInfo.get("productID"));
		assertEquals("1.2.3", deviceInfo.get("firmwareVersion"));
		assertEquals("0.9", deviceInfo.get("bootloaderVersion"));
		assertEquals("2.0", deviceInfo.get("hardwareVersion"));
		assertEquals("false", deviceInfo.get("isUsbConnected"));
		assertEquals("true", deviceInfo.get("isCharging"));
		assertEquals("0.484", deviceInfo.get("batteryLevel"));
	}

	@Test
	public void darknessIsReadAndSet() {
		connect();
		controller.getDarkness();
		await("darkness 4");
		// The device keeps the level it is set to, so the next read gives 6; the level 8 is
		// refused as out of range.
		controller.setDarkness(6);
		await("set darkness true");
		controller.getDarkness();
		await("darkness 6");
		controller.setDarkness(8);
		await("error INPUT_OUT_OF_RANGE");
	}

	@Test
	public void sendPrintDataSendsEveryBlock() {
		connect();
		// 2500 bytes, each its index modulo 256, so a lost, doubled or reordered block changes
		// what the device records.
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		controller.sendPrintData(data);
		// The second call comes while the first print runs and is refused as DEVICE_BUSY, so the
		// device records the data only once.
		controller.sendPrintData(data);
		await("error DEVICE_BUSY");
		await("print SUCCESS");
		assertArrayEquals(data, printer.printed.toByteArray());
	}

	@Test
	public void sendPrintDataRejectsBadInputAndNoLink() {
		controller.sendPrintData(new byte[] { 1 });
		await("error COMM_LINK_UNINITIALIZED");
		connect();
		controller.sendPrintData(null);
		await("error INPUT_INVALID Input null");
		controller.sendPrintData(new byte[0]);
		await("error INPUT_INVALID Input empty");
	}

	@Test
	public void printStatusFromTheDeviceGivesTheResult() {
		connect();
		// With paper out the print ends as NO_PAPER_OR_COVER_OPENED and nothing reaches the
		// printed buffer.
		printer.paperOut = true;
		controller.sendPrintData(new byte[] { 1, 2, 3 });
		await("print NO_PAPER_OR_COVER_OPENED");
		assertEquals(0, printer.printed.size());

		// Unasked status frames: a 0x5f frame whose last byte is 2, then a 0x5b frame, give
		// WRONG_CMD; the same pair with 3 gives OVERHEAT.
		printer.sendFrame(0x5f, new byte[] { 0x01, (byte) 0xE0, 1, 1, 2 });
		printer.sendFrame(0x5b, new byte[] { 0x00 });
		await("print WRONG_CMD");
		printer.sendFrame(0x5f, new byte[] { 0x01, (byte) 0xE0, 1, 1, 3 });
		printer.sendFrame(0x5b, new byte[] { 0x00 });
		await("print OVERHEAT");
	}

	@Test
	public void deviceNotices() {
		connect();
		// Notices from the device become callbacks: F5 and F6 give the two battery levels, F3 an
		// error TIMEOUT.
		printer.sendNotice(0x00, 0xF5);
		await("battery LOW");
		printer.sendNotice(0x00, 0xF6);
		await("battery CRITICALLY_LOW");
		printer.sendNotice(0x00, 0xF3);
		await("error TIMEOUT");
	}

	/** Waits until the SDK has handled every frame the device sent, by a last frame it ignores. */
	private void awaitFramesHandled() throws Exception {
		// F4 is ignored by the SDK. The reader handles each frame before it reads further, so once
		// the stream is drained every earlier frame has been handled.
		printer.sendNotice(0x00, 0xF4);
		// available on this stream falls to zero once the reader has taken every byte sent.
		InputStream fromDevice = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).getInputStream();
		long end = System.currentTimeMillis() + 5000;
		// Bounded at five seconds so that a stuck reader fails the later checks instead of
		// hanging.
		while (fromDevice.available() > 0 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	@Test
	public void oneCommandAwaitsItsReplyUntilANackEndsIt() throws Exception {
		connect();
		// With the device silent, the first getDarkness stays the awaited command, so the second
		// is refused as DEVICE_BUSY.
		printer.answering = false;
		controller.getDarkness();
		controller.getDarkness();
		await("error DEVICE_BUSY");
		// 0x65 is the command the darkness replies carry; a NACK for it, then one for 0x64, must
		// give exactly one CMD_NOT_AVAILABLE between them.
		printer.sendNotice(0x65, 0xF1);
		printer.sendNotice(0x64, 0xF1);
		awaitFramesHandled();
		await("error CMD_NOT_AVAILABLE");
		// await removed one; finding none left shows the pair gave no second error.
		assertFalse(events.toString().contains("CMD_NOT_AVAILABLE"));
		printer.answering = true;
		controller.getDarkness();
		await("darkness 4");
	}

	@Test
	public void resetIgnoresRepliesUntilTheNextCommand() throws Exception {
		connect();
		printer.answering = false;
		controller.sendPrintData(new byte[] { 1 });
		// The reset drops the awaited print, so the darkness reply with level 5 arriving next is
		// not reported.
		controller.resetSimplyPrintController();
		printer.sendFrame(0x65, new byte[] { 0x01, (byte) 0x80, 5 });
		awaitFramesHandled();
		printer.answering = true;
		controller.getDarkness();
		await("darkness 4");
		assertFalse(events.contains("darkness 5"));
	}

	@Test
	public void encryptedRepliesAreEchoedAndBadRepliesAcked() {
		connect();
		// A reply with 0x11 in its first byte is still reported as darkness 5.
		printer.sendFrame(0x65, new byte[] { 0x11, (byte) 0x80, 5 });
		await("darkness 5");
		printer.sendFrame(0x65, new byte[] { 0x01, (byte) 0x80 });
		long end = System.currentTimeMillis() + 5000;
		// The short frames arrive from the controller at their own pace, so the loop idles the
		// main looper until two are there or five seconds pass.
		while (printer.shortFrames.size() < 2 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The full reply is answered with f1, its command 0x65 and status 0x00; the reply that
		// lacks its level byte gets status F2.
		assertArrayEquals(new byte[] { (byte) 0xf1, 0x65, 0x00 }, printer.shortFrames.get(0));
		assertArrayEquals(new byte[] { (byte) 0xf1, 0x65, (byte) 0xF2 }, printer.shortFrames.get(1));
	}

	@Test
	public void builders() {
		Hashtable<String, Object> font = new Hashtable<String, Object>();
		font.put("width", 2);
		font.put("height", 1);
		font.put("characterFontType", 1);
		// With no link the font builder returns null and reports COMM_LINK_UNINITIALIZED.
		assertNull(controller.getSelectFontCommand(font));
		await("error COMM_LINK_UNINITIALIZED");
		connect();
		assertArrayEquals(new byte[] { 0x1d, 0x21, 0x21, 0x1b, 0x4d, 0x01 }, controller.getSelectFontCommand(font));

		assertArrayEquals(new byte[] { 0x04, 0x00, 0x00, 0x48, 0x00, (byte) 0xe9 }, controller.printText("H\u00e9", SimplyPrintController.Charset.ASCII));

		Hashtable<String, Object> image = new Hashtable<String, Object>();
		// A bitmap 385 dots wide is refused with null.
		image.put("bitmap", Bitmap.createBitmap(385, 1, Bitmap.Config.ARGB_8888));
		assertNull(controller.getBWImageCommand(image));
		Bitmap white = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		image.put("bitmap", white);
		assertArrayEquals(new byte[] { 8, 0, 8, 0x0a }, controller.getBWImageCommand(image));
		Bitmap stripes = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				// Black where x plus y is even, so row 0 packs to 0xaa and row 1 to 0x55, the
				// leftmost dot as the high bit, one byte per row after the bytes 8 and 0.
				stripes.setPixel(x, y, (x + y) % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}
		image.put("bitmap", stripes);
		assertArrayEquals(new byte[] { 8, 0, (byte) 0xaa, 0x55, (byte) 0xaa, 0x55, (byte) 0xaa, 0x55, (byte) 0xaa, 0x55, 0x0a },
				controller.getBWImageCommand(image));
		image.remove("bitmap");
		assertNull(controller.getBWImageCommand(image));
		await("error INPUT_INVALID Missing bitmap");

		image.put("bitmap", white);
		// Colour images are refused with CMD_NOT_AVAILABLE on this printer.
		assertNull(controller.getColorImageCommand(image));
		await("error CMD_NOT_AVAILABLE");
	}

	@Test
	public void barcodeErrors() {
		connect();
		Hashtable<String, Object> barcode = new Hashtable<String, Object>();
		barcode.put("barcodeDataString", "ABC");
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_INVALID Missing barcodeType");
		barcode.put("barcodeType", SimplyPrintController.BarcodeType.CODE39);
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_INVALID Missing barcodeHeightObj");
		barcode.put("barcodeHeight", 40);
		// Lower-case data and the 36-character string are both refused with null; only the missing
		// keys are awaited as errors here.
		barcode.put("barcodeDataString", "abc");
		assertNull(controller.getBarcodeCommand(barcode));
		barcode.put("barcodeDataString", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
		assertNull(controller.getBarcodeCommand(barcode));
		barcode.remove("barcodeDataString");
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_INVALID Missing barcodeData");
	}

	@Test
	public void proOnlyCommandsAreRefused() {
		connect();
		// Cutting, the buzzer and the paper check belong to the Pro model; each is refused with an
		// error, and none of them puts a short frame on the link.
		controller.cutPaper(SimplyPrintController.CutType.FULL_CUT, 0);
		await("error CMD_NOT_AVAILABLE");
		controller.ringBuzzer();
		await("error HARDWARE_NOT_SUPPORTED");
		assertFalse(controller.isPaperOut());
		await("error CMD_NOT_AVAILABLE");
		assertTrue(printer.shortFrames.isEmpty());
	}
}
