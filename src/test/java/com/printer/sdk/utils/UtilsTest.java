/*
 * Checks the Utils helpers that turn bitmaps into printer rows, compress and dither them, lay text
 * out in rows, and move bytes to and from hex text and files. Most image tests use the 10 x 2
 * bitmap, whose black pixels sit at both ends of a row that doesn't fill its last byte, so each
 * method's handling of that partial byte shows in its output. Wide bitmaps check that images past
 * the paper width get no margin. Plain rows are framed as 0x16, byte count, data, 0x15 0x01, and
 * compressed rows as 0x18, byte count, count and value pairs, 0x15.
 */
package com.printer.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.printer.sdk.PrinterConstants;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** 10 x 2, white but for the first and last pixels of the top row */
	private Bitmap bitmap;

	@Before
	public void createBitmap() {
		bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 0, Color.BLACK);
	}

	@Test
	public void rowImagesKeepThePartialLastByte() {
		// Ten pixels round up to 2 bytes: pixel 0 is 0x80 of the first byte and pixel 9 is 0x40 of
		// the second, and the white second row gives two zeros.
		byte[] rows = { 0x16, 2, (byte) 0x80, 0x40, 0x15, 0x01, 0x16, 2, 0, 0, 0x15, 0x01 };
		assertArrayEquals(rows, Utils.originalBmpToPrintByte(bitmap, PrinterConstants.PAlign.START, 0, 128));
		assertArrayEquals(rows, Utils.bitmap2PrinterBytes(bitmap, PrinterConstants.PAlign.START, 0));
	}

	@Test
	public void wholeByteRowImagesAndAlignment() {
		// bitmap2PrinterBytesD keeps whole bytes only, 10 / 8 = 1, so pixel 9 is dropped.
		assertArrayEquals(new byte[] { 0x16, 1, (byte) 0x80, 0x15, 0x01, 0x16, 1, 0, 0x15, 0x01 },
				Utils.bitmap2PrinterBytesD(bitmap, PrinterConstants.PAlign.START, 0));
		// (384 - 10) / 2 = 187, down to 184 dots: 23 bytes of margin
		byte[] centered = Utils.bitmap2PrinterBytesD(bitmap, PrinterConstants.PAlign.CENTER, 0);
		assertEquals(24, centered[1]);
		assertEquals((byte) 0x80, centered[2 + 23]);
		// END leaves 384 - 10 = 374 dots, or 46 whole bytes, ahead of the 1 data byte, for a count
		// of 47.
		byte[] right = Utils.bitmap2PrinterBytesD(bitmap, PrinterConstants.PAlign.END, 0);
		assertEquals(1 + 374 / 8, right[1]);
		// With NONE the margin argument 13 is rounded down to 8 dots, one byte, giving a count of
		// 2.
		assertEquals(1 + 8 / 8, Utils.bitmap2PrinterBytesD(bitmap, PrinterConstants.PAlign.NONE, 13)[1]);
	}

	@Test
	public void imagesWiderThanThePaperStartAtItsLeftEdge() {
		Bitmap wide = Bitmap.createBitmap(400, 1, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.WHITE);
		wide.setPixel(1, 0, Color.BLACK);
		for (byte[] rows : new byte[][] { Utils.originalBmpToPrintByte(wide, PrinterConstants.PAlign.CENTER, 0, 128),
				Utils.bitmap2PrinterBytesD(wide, PrinterConstants.PAlign.END, 0),
				Utils.bitmap2PrinterBytes(wide, PrinterConstants.PAlign.CENTER, 0),
				Utils.convertGreyImg(wide, PrinterConstants.PAlign.END, 0, false) }) {
			// Every method starts at the left edge whatever the alignment: 50 bytes plus 4 framing
			// bytes, with pixel 1 giving 0x40.
			assertEquals(400 / 8 + 4, rows.length);
			assertEquals(400 / 8, rows[1]);
			assertEquals(0x40, rows[2]);
		}
		Bitmap wider = Bitmap.createBitmap(600, 1, Bitmap.Config.ARGB_8888);
		wider.eraseColor(Color.WHITE);
		wider.setPixel(1, 0, Color.BLACK);
		// 600 pixels give 75 bytes, compressed to the pairs (1, 0x40) and (74, 0), 4 bytes in all.
		assertArrayEquals(new byte[] { 0x18, 4, 1, 0x40, 74, 0, 0x15 },
				java.util.Arrays.copyOf(Utils.compressBitmap2PrinterBytes(wider, PrinterConstants.PAlign.CENTER, 0), 7));
	}

	@Test
	public void stylusBands() {
		// Each column is one byte with the top row in its top bit, so columns 0 and 9 give 0x80;
		// the column count 10 follows 0x1b 0x2a 0 as two bytes, low first.
		assertArrayEquals(new byte[] { 0x1b, 0x2a, 0, 10, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x80, 0x0a },
				Utils.bitmap2PrinterBytes_stylus(bitmap, 0, 0));
		Bitmap blank = Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		// A band with no black dot is sent as paper feed commands instead of column data.
		assertArrayEquals(new byte[] { 0x1b, 'J', 8, 0x1b, 'J', 8 }, Utils.bitmap2PrinterBytes_stylus(blank, 0, 0));
		// 250 columns with the 240-dot margin: a count of 250 (FA 00), and one CR LF after the band
		byte[] wide = Utils.bitmap2PrinterBytes_stylus(bitmap, 0, 240);
		assertEquals((byte) 250, wide[3]);
		assertEquals(0, wide[4]);
		// Five header bytes, 250 column bytes and the two line-end bytes.
		assertEquals(5 + 250 + 2, wide.length);
	}

	@Test
	public void compressedImages() {
		// Runs are written as count then value, so three zeros and one 0xff become 3, 0, 1, 0xff;
		// empty input gives null.
		assertArrayEquals(new byte[] { 3, 0, 1, (byte) 0xff }, Utils.compressByteData(new byte[] { 0, 0, 0, (byte) 0xff }));
		assertNull(Utils.compressByteData(new byte[0]));
		// Compression keeps whole bytes only, so each row holds one byte and pixel 9 is dropped.
		assertArrayEquals(new byte[] { 0x18, 2, 1, (byte) 0x80, 0x15, 0x01, 0x18, 2, 1, 0, 0x15, 0x01 },
				Utils.compressBitmap2PrinterBytes(bitmap, PrinterConstants.PAlign.START, 0));
		// 576 dots wide: (576 - 10) / 2 = 283, down to 280 dots: 35 bytes of margin
		assertArrayEquals(new byte[] { 0x18, 4, 35, 0, 1, (byte) 0x80 },
				java.util.Arrays.copyOf(Utils.compressBitmap2PrinterBytes(bitmap, PrinterConstants.PAlign.CENTER, 0), 6));
	}

	@Test
	public void ditheredImages() {
		// a black dot at (0, 0) meets threshold 0 and stays blank; at (9, 0) it meets 32 and prints
		assertArrayEquals(new byte[] { 0x16, 2, 0, 0x40, 0x15, 0x01, 0x16, 2, 0, 0, 0x15, 0x01 },
				Utils.convertGreyImg(bitmap, PrinterConstants.PAlign.START, 0, false));
		// Compressed, the first dithered row becomes the runs (1, 0) and (1, 0x40) and the blank
		// row becomes (2, 0), so both bytes of each row are kept.
		assertArrayEquals(new byte[] { 0x18, 4, 1, 0, 1, 0x40, 0x15, 0x01, 0x18, 2, 2, 0, 0x15, 0x01 },
				Utils.convertGreyImg(bitmap, PrinterConstants.PAlign.START, 0, true));
	}

	@Test
	public void zoomKeepsTheAspectRatio() {
		Bitmap zoomed = Utils.zoomImage(bitmap, 20);
		assertEquals(20, zoomed.getWidth());
		// Scaling the width from 10 to 20 doubles the height from 2 to 4.
		assertEquals(4, zoomed.getHeight());
	}

	@Test
	public void textLayout() {
		// A CJK character counts as two, so "a中" gives 3.
		assertEquals(3, Utils.getStringCharacterLength("a中"));
		assertEquals(2, Utils.getSubLength("ab cd ef", 4));
		assertEquals(2, Utils.getSubLength("abcdef", 3));
		assertEquals(3, Utils.getSubLength("abc", 3));

		// Each row is a pixel width paired with its text; at 12 dots a character, 8 characters
		// (96) fit in 100 but a ninth (108) would not, which leaves "ij" at 24.
		Map<Integer, String[]> rows = Utils.dealContentTL("abcdefghij", 100, 50, 1);
		assertEquals(2, rows.size());
		assertArrayEquals(new String[] { "96", "abcdefgh" }, rows.get(0));
		assertArrayEquals(new String[] { "24", "ij" }, rows.get(1));

		// At Size_32 a Chinese character takes 32 dots, so two fit in 64, and five characters make
		// three rows with one in the last.
		rows = Utils.dealContent("中文中文中", 64, 50, PrinterConstants.LableFontSize.Size_32);
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] { "64", "中文" }, rows.get(1));
		assertArrayEquals(new String[] { "32", "中" }, rows.get(2));
	}

	@Test
	public void hexText() {
		// Each byte becomes two lower-case hex digits and a space; a length of 0 gives null.
		assertEquals("0a ff ", Utils.bytesToHexString(new byte[] { 0x0a, (byte) 0xff }, 2));
		assertNull(Utils.bytesToHexString(new byte[0], 0));
		// Spaces are skipped and digits of both cases are read.
		assertArrayEquals(new byte[] { 0x1b, 0x2a }, Utils.conver16HexToByte(" 1B 2A "));
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, Utils.conver16HexToByte("0a ff "));
	}

	@Test
	public void filesAreAppendedAndReadBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "printer");
		// The true flag writes the bytes as hex text, "0a ff ", and the false flag writes them
		// raw; the second call adds to the same file instead of replacing it.
		Utils.write2File(new byte[] { 0x0a, (byte) 0xff }, dir.getPath(), "data.txt", true);
		Utils.write2File("ok".getBytes(), dir.getPath(), "data.txt", false);
		assertEquals("0a ff ok", Utils.readFromFile(new File(dir, "data.txt")));
		// A file that does not exist reads back as null.
		assertNull(Utils.readFromFile(new File(dir, "missing.txt")));
	}
}
