/*
 * Runs LanguagesHK against a PrinterInstance opened over Bluetooth to a SimplyPrintProDevice. It
 * checks the bytes each language path sends, the error codes for bad arguments, the text the info
 * queries return, and the static byte and hex helpers. Each test gets a fresh connection in
 * connect() and closes it in close().
 */
package com.printer.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.SimplyPrintProDevice;

@RunWith(RobolectricTestRunner.class)
public class LanguagesHKTest {

	private SimplyPrintProDevice device;
	private PrinterInstance printer;
	private final LanguagesHK languages = new LanguagesHK();

	@Before
	public void connect() {
		BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		device = new SimplyPrintProDevice(bluetoothDevice);
		// The device is built first so the link has a far end; the handler runs on the main
		// looper, which close() drains.
		printer = PrinterInstance.getPrinterInstance(bluetoothDevice, new Handler(Looper.getMainLooper()));
		assertTrue(printer.openConnection());
	}

	@After
	public void close() {
		printer.closeConnection();
		// Idling the main looper runs the messages the closing connection posted, so none spill
		// into the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertReceived(byte[] expected) {
		long end = System.currentTimeMillis() + 5000;
		while (!Arrays.equals(expected, device.received()) && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertArrayEquals(expected, device.received());
	}

	@Test
	public void printInTheThreeLanguages() {
		assertEquals(7, languages.print(printer, 0, "中文"));
		assertEquals(5, languages.print(printer, 1, "한"));
		assertEquals(7, languages.print(printer, 2, "caf\u00e9"));
		// Language 0 sends 0x1c 0x43 0x00 and then two bytes per Chinese character, language 1
		// sends 0x1c 0x43 0x02 and two bytes for the Korean syllable, and language 2 sends five
		// setup bytes and one byte per character, with é as 0xe9.
		assertReceived(new byte[] { 0x1c, 0x43, 0x00, (byte) 0xd6, (byte) 0xd0, (byte) 0xce, (byte) 0xc4, 0x1c, 0x43, 0x02, (byte) 0xc7, (byte) 0xd1,
				0x1c, 0x2e, 0x1b, 0x74, 0x10, 'c', 'a', 'f', (byte) 0xe9 });
	}

	@Test
	public void printRefusesBadArguments() {
		// -101 stands for a null printer or empty text, and -102 for a language index outside 0 to
		// 2; none of these calls sends a byte.
		assertEquals(-101, languages.print(null, 0, "x"));
		assertEquals(-101, languages.print(printer, 0, ""));
		assertEquals(-102, languages.print(printer, 3, "x"));
		assertEquals(0, device.received().length);
	}

	@Test
	public void queriesReturnTheTextAfterTheUnderscore() {
		assertEquals("SimplyPrintPro", languages.getPrinterModel(printer));
		assertEquals("V2.1", languages.getPrinterVersion(printer));
		assertEquals("FW-1.08", languages.getFirmWareVersion(printer));
		assertEquals("HW-3", languages.getHardWareRevision(printer));
		assertNull(languages.getPrinterModel(null));
	}

	@Test
	public void byteConversions() {
		// int2bytes is big-endian, and bytes2int reads four bytes and gives 0 for the 3-byte
		// input.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, LanguagesHK.int2bytes(0x12345678));
		assertEquals(255, LanguagesHK.bytes2int(new byte[] { 0, 0, 0, (byte) 0xff }));
		assertEquals(0, LanguagesHK.bytes2int(new byte[] { 1, 2, 3 }));
		// string2Unicode writes two bytes per char with the high byte first, so 'A' becomes 0x00
		// 0x41.
		assertArrayEquals(new byte[] { 0x4e, 0x2d, 0x65, (byte) 0x87 }, languages.string2Unicode("中文"));
		assertArrayEquals(new byte[] { 0x00, 0x41, 0x03, (byte) 0xa9 }, languages.string2Unicode("A\u03a9"));
		assertArrayEquals(new byte[] { 0x0a, 0x1b }, languages.hexStringToBytes("0a1B"));
		// Hex digits of either case are read in pairs; the odd last digit of "ABC" is dropped, and
		// empty text gives null.
		assertArrayEquals(new byte[] { (byte) 0xab }, languages.hexStringToBytes("ABC"));
		assertNull(languages.hexStringToBytes(""));
	}
}
