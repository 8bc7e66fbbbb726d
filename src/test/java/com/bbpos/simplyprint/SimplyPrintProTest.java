/*
 * Drives SimplyPrintController against a SimplyPrintProDevice on the far end of a Robolectric
 * Bluetooth link, and against a shadowed USB manager, checking the events it reports, its
 * connection mode and the exact bytes it sends. Each test sets up its device before calling the
 * controller, then blocks on await until the matching event text appears. Bluetooth tests read
 * what the printer got through printer.received(), while the USB test reads the shadow
 * connection's outgoing buffer. The builder and barcode tests check the returned command arrays
 * byte by byte, and for bad input they expect a null result plus an error event.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import devices.SimplyPrintProDevice;

@RunWith(RobolectricTestRunner.class)
public class SimplyPrintProTest extends ControllerTestBase {

	/**
	 * Same object as the inherited device field, typed so tests can set paperOut, coverOpen and
	 * silent and read received().
	 */
	private SimplyPrintProDevice printer;
	private BluetoothDevice bluetoothDevice;

	private void connect() {
		bluetoothDevice = bluetoothDevice("SimplyPrintPro-01", "00:11:22:33:44:66");
		// The printer is built before connectBT so the device end of the link exists when the
		// controller connects; the chained assignment keeps the inherited field and this one
		// pointing at one object.
		device = printer = new SimplyPrintProDevice(bluetoothDevice);
		controller.connectBT(bluetoothDevice);
		await("connected SimplyPrintPro-01");
	}

	/** waits until the printer has received the bytes given, after what it had */
	private void awaitReceived(byte[] expected) {
		// Polls for up to 5000 ms and stops as soon as the bytes match; if they never do, the
		// final assert reports the mismatch.
		long end = System.currentTimeMillis() + 5000;
		while (!Arrays.equals(expected, printer.received()) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertArrayEquals(expected, printer.received());
	}

	private UsbManager usbManager() {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	private UsbDevice addUsbDevice(int productId, boolean hasPermission) {
		// One interface with an OUT endpoint (0x01) and an IN endpoint (0x81), each bulk with
		// 64-byte packets, under a single configuration; vendor 1155 and the given product id
		// decide whether the controller picks the device.
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, productId, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// With hasPermission false the controller has to ask for permission, which
		// usbPermissionIsAskedByBroadcast answers with its own broadcast.
		shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, hasPermission);
		return usbDevice;
	}

	@Test
	public void connectAndDisconnectOverBluetooth() {
		connect();
		assertEquals(SimplyPrintController.ConnectionMode.BLUETOOTH, controller.getConnectionMode());
		controller.disconnectBT();
		await("disconnected");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void aclDisconnectedBroadcastReportsDisconnected() {
		connect();
		// The system ACL broadcast ends the link here instead of disconnectBT, so the disconnected
		// event must come from the controller's broadcast handling.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice));
		await("disconnected");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
		// Passes only if no second disconnected event is still in events after await returns, so
		// the drop is reported once.
		assertFalse(events.contains("disconnected"));
	}

	@Test
	public void failedConnectReportsFailToStartBt() throws Exception {
		bluetoothDevice = bluetoothDevice("SimplyPrintPro-01", "00:11:22:33:44:66");
		device = printer = new SimplyPrintProDevice(bluetoothDevice);
		// Closing the socket before connecting makes the attempt fail, which the controller
		// reports as error 500 while leaving the mode at NONE.
		printer.refuseConnection();
		controller.connectBT(bluetoothDevice);
		await("error FAIL_TO_START_BT Connect failed (500)");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void usbStartsAndStops() throws Exception {
		// Product id 22304 is one the controller accepts; usbErrors uses 1 to get Device not
		// found.
		addUsbDevice(22304, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		controller.startUsb();
		await("usb connected");
		assertEquals(SimplyPrintController.ConnectionMode.USB, controller.getConnectionMode());
		// Bluetooth scanning is refused while the controller is in USB mode.
		controller.startBTScan(new String[] { "SimplyPrint" }, 5);
		await("error INVALID_FUNCTION_IN_CURRENT_MODE");
		// No event carries USB output, so the test reaches the printer instance's private
		// UsbDeviceConnection by reflection and reads the three bytes the cut wrote to its shadow.
		UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "printerInstance"), "usbConnection");
		controller.cutPaper(SimplyPrintController.CutType.PARTIAL_CUT, 0);
		byte[] sent = new byte[3];
		shadowOf(connection).readOutgoingData(sent);
		// PARTIAL_CUT with feed 0 comes out as 0x1d 0x56 '1' with no feed byte, whereas
		// FEED_AND_FULL_CUT with 5 in cutBuzzerAndPaperSensor adds 'A' and 5.
		assertArrayEquals(new byte[] { 0x1d, 0x56, '1' }, sent);
		controller.stopUsb();
		await("usb disconnected");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}

	@Test
	public void usbErrors() {
		addUsbDevice(1, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		controller.startUsb();
		await("error FAIL_TO_START_USB Device not found");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
		// stopUsb with no USB session open is an error rather than a no-op.
		controller.stopUsb();
		await("error INVALID_FUNCTION_IN_CURRENT_MODE");

		// With the USB host feature off, startUsb fails before it looks for any device.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		controller.startUsb();
		await("error USB_NOT_SUPPORTED");
	}

	@Test
	public void usbPermissionIsAskedByBroadcast() {
		UsbDevice usbDevice = addUsbDevice(22304, false);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		controller.startUsb();
		// The device lacks permission, so startUsb waits for this broadcast; a denial ends in
		// error 508, and the retry below is granted and connects.
		context.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		await("error FAIL_TO_START_USB Connect failed (508)");

		controller.startUsb();
		context.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		await("usb connected");
	}

	@Test
	public void sendPrintDataPrints() {
		connect();
		controller.sendPrintData(new byte[] { 'h', 'i', '\n' });
		await("print SUCCESS");
		// The controller puts 0x1b 0x40 ahead of the data, so three data bytes arrive as five.
		assertArrayEquals(new byte[] { 0x1b, 0x40, 'h', 'i', '\n' }, printer.received());
	}

	@Test
	public void sendPrintDataReportsPrinterState() {
		connect();
		// Paper out and cover open both map to the same NO_PAPER_OR_COVER_OPENED result.
		printer.paperOut = true;
		controller.sendPrintData(new byte[] { 'a' });
		await("print NO_PAPER_OR_COVER_OPENED");
		printer.paperOut = false;
		printer.coverOpen = true;
		controller.sendPrintData(new byte[] { 'a' });
		await("print NO_PAPER_OR_COVER_OPENED");
		// With silent set the printer gives no reply, which surfaces as error 502.
		printer.silent = true;
		controller.sendPrintData(new byte[] { 'a' });
		await("error COMM_ERROR Communication error (502)");
		// No byte reached the printer in any of the three cases, so the controller checks printer
		// state before sending print data.
		assertEquals(0, printer.received().length);
	}

	@Test
	public void getDeviceInfoAsksThePrinter() {
		connect();
		controller.getDeviceInfo();
		await("device info");
		assertEquals("SimplyPrintPro", deviceInfo.get("productID"));
		assertEquals("V2.1", deviceInfo.get("firmwareVersion"));
		assertEquals("HW-3", deviceInfo.get("hardwareVersion"));
	}

	@Test
	public void cutBuzzerAndPaperSensor() {
		connect();
		controller.cutPaper(SimplyPrintController.CutType.FEED_AND_FULL_CUT, 5);
		controller.ringBuzzer();
		// Both commands land in one stream in call order: the cut with feed 5, then the buzzer
		// bytes; the whole buffer is compared, so any extra byte fails.
		awaitReceived(new byte[] { 0x1d, 0x56, 'A', 5, 0x1b, 0x42, 1, 10 });
		assertFalse(controller.isPaperOut());
		printer.paperOut = true;
		// There is no await between setting the flag and the call, so isPaperOut must return the
		// printer's current state within the call.
		assertTrue(controller.isPaperOut());
		controller.getDarkness();
		// Darkness is not available on this model and gives CMD_NOT_AVAILABLE.
		await("error CMD_NOT_AVAILABLE");
	}

	@Test
	public void builders() {
		connect();
		Hashtable<String, Object> font = new Hashtable<String, Object>();
		font.put("width", 1);
		font.put("height", 2);
		// Width 1 goes in the high nibble and height 2 in the low one: (1 << 4) | 2 = 0x12.
		assertArrayEquals(new byte[] { 0x1d, 0x21, 0x12 }, controller.getSelectFontCommand(font));

		Bitmap bitmap = Bitmap.createBitmap(16, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		Hashtable<String, Object> image = new Hashtable<String, Object>();
		image.put("bitmap", bitmap);
		image.put("alignType", SimplyPrintController.AlignType.CENTER);
		// 16 pixels need 2 bytes; centring leaves 184 dots, or 23 bytes, of blank margin, so the
		// count is 2 + 23 = 25 and the byte after the margin is 0x80 for the black first pixel.
		byte[] centered = controller.getBWImageCommand(image);
		assertEquals(0x16, centered[0]);
		assertEquals(2 + 184 / 8, centered[1]);
		assertEquals((byte) 0x80, centered[2 + 184 / 8]);
		assertArrayEquals(new byte[] { 0x15, 0x01 }, Arrays.copyOfRange(centered, centered.length - 2, centered.length));
		image.put("alignType", SimplyPrintController.AlignType.LEFT_WITH_PADDING);
		// LEFT_WITH_PADDING needs a padding entry; without one the builder returns null and
		// reports INPUT_INVALID.
		assertNull(controller.getBWImageCommand(image));
		await("error INPUT_INVALID Missing padding");
		image.put("padding", 12);
		// Padding 12 is rounded down to 8 dots, one zero byte, then the 2 image bytes give a count
		// of 3.
		assertArrayEquals(new byte[] { 0x16, 3, 0, (byte) 0x80, 0, 0x15, 0x01 }, controller.getBWImageCommand(image));
		assertNull(controller.getColorImageCommand(new Hashtable<String, Object>()));
		await("error INPUT_INVALID Missing bitmap");
		// wider than the paper: no margin
		Bitmap wide = Bitmap.createBitmap(400, 1, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.WHITE);
		image.put("bitmap", wide);
		// 400 pixels exceed the paper, so no margin is added whatever the alignment: 50 data bytes
		// plus two leading and two trailing bytes make 54.
		image.put("alignType", SimplyPrintController.AlignType.RIGHT);
		byte[] wideRow = controller.getBWImageCommand(image);
		assertEquals(400 / 8 + 4, wideRow.length);
		assertEquals(400 / 8, wideRow[1]);
	}

	@Test
	public void barcodes() {
		connect();
		Hashtable<String, Object> barcode = new Hashtable<String, Object>();
		barcode.put("barcodeType", SimplyPrintController.BarcodeType.CODE93);
		barcode.put("barcodeDataString", "AB1");
		barcode.put("barcodeHeight", 80);
		barcode.put("barcodeWidth", 3);
		barcode.put("barcodeNoteLocation", SimplyPrintController.BarcodeNoteLocation.BELOW);
		// The expected bytes set width 3, height 80 and note location BELOW as 2, then type CODE93
		// as 72, the data length 3 and the data.
		assertArrayEquals(new byte[] { 0x1d, 0x77, 3, 0x1d, 0x68, 80, 0x1d, 0x48, 2, 0x1d, 0x6b, 72, 3, 'A', 'B', '1' },
				controller.getBarcodeCommand(barcode));
		barcode.put("barcodeWidth", 7);
		// Width 7 and height 256 are each rejected with null and an INPUT_OUT_OF_RANGE event
		// naming the field.
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_OUT_OF_RANGE Wrong barcodeWidth");
		barcode.put("barcodeWidth", 3);
		barcode.put("barcodeHeight", 256);
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_OUT_OF_RANGE Wrong barcodeHeight");

		barcode.put("barcodeType", SimplyPrintController.BarcodeType.QR);
		barcode.put("qrCodeGraphicVersionNumber", 3);
		barcode.put("qrCodeMagnification", 4);
		// For QR, version and magnification are not enough; the error correction level is required
		// too.
		assertNull(controller.getBarcodeCommand(barcode));
		await("error INPUT_INVALID Missing qrCodeErrorCorrectionLevel");
		barcode.put("qrCodeErrorCorrectionLevel", SimplyPrintController.QRCodeErrorCorrectionLevel.M);
		// After version 3 come level 'M', magnification 4, the data length as two bytes with the
		// low byte first (3, 0), and then the data; the barcode width and height entries still in
		// the table don't appear.
		assertArrayEquals(new byte[] { 0x1d, 0x5a, 2, 0x1b, 0x5a, 3, 'M', 4, 3, 0, 'A', 'B', '1' }, controller.getBarcodeCommand(barcode));
		barcode.put("qrCodeMagnification", 7);
		assertNull(controller.getBarcodeCommand(barcode));
		// QR magnification runs from 1 to 6, so 7 is refused.
		await("error INPUT_OUT_OF_RANGE Wrong qrCodeMagnification. The range is from 1 to 6");
	}
}
