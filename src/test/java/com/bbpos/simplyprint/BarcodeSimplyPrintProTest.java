/*
 * Checks the byte packets that BarcodeSimplyPrintPro builds for a barcode: a plain type, the
 * length-prefixed types 72 and 73, and the extended packet of type 102. Each test compares a whole
 * packet, or its content past a fixed header, with bytes written out by hand, so any change to a
 * packet's layout shows up here.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class BarcodeSimplyPrintProTest {

	/**
	 * Drops the header so a test can compare the type byte and what follows; the tests pass 11,
	 * which covers GS w, GS h and GS H with their arguments plus the two bytes of GS k, as the
	 * first test's packet shows.
	 */
	private static byte[] content(byte[] packet, int header) {
		return Arrays.copyOfRange(packet, header, packet.length);
	}

	@Test
	public void plainPacketWithDefaultsForOutOfRangeSettings() {
		// The out-of-range settings come back as width 2, height 0xa2 and GS H 0; the type-4
		// content ends with a closing zero byte rather than a length.
		assertArrayEquals(new byte[] { 0x1d, 0x77, 2, 0x1d, 0x68, (byte) 0xa2, 0x1d, 0x48, 0, 0x1d, 0x6b, 4, 'A', '1', 0 },
				new BarcodeSimplyPrintPro((byte) 4, 9, 0, 5, "A1").getBarcodeData());
		BarcodeSimplyPrintPro unknownCharset = new BarcodeSimplyPrintPro((byte) 4);
		// An encoding Java does not know leaves the packet null instead of throwing.
		unknownCharset.setBarcodeContent("A1", "no-such-charset");
		assertNull(unknownCharset.getBarcodeData());
	}

	@Test
	public void code93AddsTheLengthByte() {
		// Type 72 puts a length byte, 3 for XYZ, after the type and no closing zero.
		assertArrayEquals(new byte[] { 72, 3, 'X', 'Y', 'Z' }, content(new BarcodeSimplyPrintPro((byte) 72, 2, 50, 0, "XYZ").getBarcodeData(), 11));
	}

	@Test
	public void code128SwitchesCodeSetsAndPacksDigits() {
		// Two letters become the code-set switch 0x7b 0x42 and the letters, so the length byte is
		// 4.
		assertArrayEquals(new byte[] { 73, 4, 0x7b, 0x42, 'A', 'B' }, content(new BarcodeSimplyPrintPro((byte) 73, 2, 50, 0, "AB").getBarcodeData(), 11));
		// nine digits in a row go to code C two at a time, the odd last one back to code B
		assertArrayEquals(new byte[] { 73, 9, 0x7b, 0x43, 12, 34, 56, 78, 0x7b, 0x42, '9' },
				content(new BarcodeSimplyPrintPro((byte) 73, 2, 50, 0, "123456789").getBarcodeData(), 11));
		// eight digits stay in code B
		assertArrayEquals(new byte[] { 73, 10, 0x7b, 0x42, '1', '2', '3', '4', '5', '6', '7', '8' },
				content(new BarcodeSimplyPrintPro((byte) 73, 2, 50, 0, "12345678").getBarcodeData(), 11));
		// a control character goes to code A
		assertArrayEquals(new byte[] { 73, 6, 0x7b, 0x41, 0x09, 0x7b, 0x42, 'A' },
				content(new BarcodeSimplyPrintPro((byte) 73, 2, 50, 0, "\tA").getBarcodeData(), 11));
	}

	@Test
	public void qrBuildsTheExtendedPacket() {
		// Type 102 has no GS w or GS h header: GS Z 2, then ESC Z with the settings 5, 'H' and 3,
		// and the text length 2 as low byte then high byte before the text.
		assertArrayEquals(new byte[] { 0x1d, 0x5a, 2, 0x1b, 0x5a, 5, 'H', 3, 2, 0, 'h', 'i' },
				new BarcodeSimplyPrintPro((byte) 102, 5, 'H', 3, "hi").getBarcodeData());
	}
}
