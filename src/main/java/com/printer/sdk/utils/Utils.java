/*
 * Turns Android bitmaps into printer byte streams, and adds helpers for wrapping text, hex dumps
 * and files. Most bitmap methods follow the same path. They first turn the alignment into a left
 * margin rounded down to a multiple of 8 dots. Then they reduce each pixel to one bit, pack 8
 * pixels per byte with the leftmost pixel as the high bit, and frame each row as start byte, byte
 * width, padding, data, 0x15 0x01. bitmap2PrinterBytes_stylus instead emits ESC * stripes of 8
 * rows. compressBitmap2PrinterBytes and convertGreyImg run each row through compressByteData. The
 * text-wrapping methods use isChinese to tell full-width from half-width characters.
 */
package com.printer.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.printer.sdk.PrinterConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK的支持辅助类
 * 
 */
public class Utils {

	private final static String TAG = "Utils";


	/**
	 * 描述：按灰度阈值将位图转为打印位图数据
	 *
	 * @param bmpOriginal
	 *            原始位图
	 * @param alignType
	 *            对齐方式
	 * @param left
	 *            左边留白
	 * @param level
	 *            灰度阈值，超出范围时取128
	 * @return 打印位图数据
	 */
	public static byte[] originalBmpToPrintByte(Bitmap bmpOriginal, PrinterConstants.PAlign alignType, int left, int level) {

		XLog.d(TAG, "yxz at Utils.java originalBmpToPrintByte() ----begin");

		int line=0;
		int k=0;
		int s=0;
		// Any threshold outside 0..254 falls back to 128, so 255 itself is also replaced.
		if (level < 0 || level > 255 || level == 255) {
			level = 0x80;
		}
		int picBytes = 0;   // 图片数据每点行所占字节数
		int leftBytes=0;    // 图片左边空白所占字节数
		int width=bmpOriginal.getWidth();
		int height=bmpOriginal.getHeight();

		// The alignment only decides the left margin in dots. CENTER and END measure against
		// paperWidth and clamp at 0, so an image wider than the paper gets no margin. Example with
		// a 576-dot paper and a 100-pixel image: CENTER gives 476/2 = 238, rounded down to 232,
		// which is 29 padding bytes.
		switch (alignType) {
		case START:
			left = 0;	// 图象左对齐
			break;
		case CENTER:
			left = Math.max(PrinterConstants.paperWidth-width, 0)/2;
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		case END:
			left = Math.max(PrinterConstants.paperWidth-width, 0);
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		case NONE:
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		default:
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		}
		// picBytes rounds the width up to whole bytes, and k keeps the leftover pixel count. A
		// 13-pixel row gives picBytes 2 and k 5.
		if (width%8 !=0) {
			k=width%8;
			picBytes=(width/8)+1;
		} else {
			picBytes=width/8;
		}
		XLog.d(TAG, "yxz at Utils.java originalBmpToPrintByte() 图片数据每点行有多少个字节："+picBytes);

		if ((left%8) !=0) {
			leftBytes = (left/8)+1;
		} else {
			leftBytes = left/8;
		}

		// Each row takes 1 start byte, 1 width byte, leftBytes padding, picBytes data and a 2-byte
		// trailer, so every row needs picBytes+leftBytes+4 bytes. Because left is already a
		// multiple of 8, leftBytes equals left/8.
		byte[] imgbuf=new byte[(picBytes+leftBytes+4)*height];

		byte[] data=null;
		int[] p={0,0,0,0,0,0,0,0};

		try{
			for(int i=0;i<height;i++)
			{
				data=new byte[picBytes];
				// Each pixel becomes a luminance value, and anything darker than level becomes a 1
				// (black). Example: RGB (200,100,50) gives 59.8+58.7+5.7 = 124, which is below
				// 128, so it prints.
				for(int j=0;j<width/8;j++) {
					for (int m = 0; m < 8; m++) {
						line = bmpOriginal.getPixel(m + j * 8, i);
						int r = Color.red(line);
						int g = Color.green(line);
						int b = Color.blue(line);
						int grey = (int) (0.299 * r + 0.587 * g + 0.114 * b);
						b = g = r = grey;
						if (r < level) p[m] = 1;
						else p[m] = 0;
					}
					// p[0] is the leftmost pixel and lands in bit 7, so a row that starts with
					// black and then has seven white pixels gives 0x80.
					int value = (p[0] << 7) | (p[1] << 6) | (p[2] << 5) | (p[3] << 4) | (p[4] << 3) | (p[5] << 2) | (p[6] << 1) | p[7];
					data[j] = (byte)value;
				}
				// The last k pixels (x = width-k .. width-1) fill bits 7 down to 8-k, and the
				// unused low bits stay 0. With k = 5, bits 2..0 are 0. ss is rebuilt on every
				// pass, so it holds all k bits after the last one.
				if (k>0) {
					// 行末不足8点的部分补0
					for (int m = k; m < 8; m++) {
						p[m] = 0;
					}
					int ss=0;
					for(int m=0;m<k;m++){
						line=bmpOriginal.getPixel(width-(k-m), i);
						int r = Color.red(line);
						int g = Color.green(line);
						int b = Color.blue(line);
						int grey = (int)(0.299 * r + 0.587 * g + 0.114 * b);
						b=g=r=grey;
						if (r < level) p[m] = 1;
						else p[m] = 0;
						ss = (p[0] << 7) | (p[1] << 6) | (p[2] << 5) | (p[3] << 4) | (p[4] << 3) | (p[5] << 2) | (p[6] << 1) | p[7];
					}
					data[picBytes-1] = (byte)ss;
				}
				// s always points at the last byte written. The first row writes at index 0 with
				// no increment, and every later byte pre-increments, so the rows follow one
				// another with no gaps.
				if(i != 0){
					s++;
					imgbuf[s]=(byte)0x16;
				}
				else{
					imgbuf[s]=(byte)0x16;
				}
				s++;
				imgbuf[s]=(byte)(picBytes+leftBytes); // 字节宽度
				// Blank margin bytes come before the pixel data, and the width byte already counts
				// them.
				for(int j=0;j<(left/8);j++){
					s++;
					imgbuf[s]=0x00;
				}
				for(int n=0;n<picBytes;n++){
					s++;
					imgbuf[s]=data[n];
				}

				s++;
				imgbuf[s]=(byte)0x15;
				s++;
				imgbuf[s]=(byte)0x01;
			}
		}
		catch(Exception e){
			// Any exception, such as getPixel on an out-of-range coordinate, is only logged, and
			// the buffer filled so far is returned.
			Log.e(TAG,e.toString());
		}

		XLog.d(TAG, "yxz at Utils.java originalBmpToPrintByte() ----end");

		return imgbuf;
	}



	/**
	 * bitmap 转换成打印机可以处理的数据
	 * 
	 * @param bitmap
	 *            ：位图
	 * @param alignType
	 *            ：对齐方式
	 * @param left
	 *            : 图片左边留白
	 * @return 返回数据
	 */
	public static byte[] bitmap2PrinterBytesD(Bitmap bitmap, PrinterConstants.PAlign alignType,
			int left) {
		switch (alignType) {
		case START:
			left = 0;
			break;
		case CENTER:
			left = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0) / 2;
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		case END:
			left = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0);
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		case NONE:
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		default:
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Only whole 8-pixel groups are encoded here. Up to 7 columns at the right edge are left
		// out, and the width byte, buffer size and bitbuf all use width/8.
		byte[] imgbuf = new byte[(width / 8 + left / 8 + 4) * height];

		byte[] bitbuf = new byte[(width / 8)];
		int[] p = { 0, 0, 0, 0, 0, 0, 0, 0 };
		int s = 0;

		int line = 0;
		int k = 0;
		System.out.println("+++++++++++++++ Total Bytes: "
				+ ((width / 8 + 4) * height));
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < (width / 8); j++) {
				for (int m = 0; m < 8; m++) {
					line = bitmap.getPixel(m + j * 8, i);

					// Only pixels that are exactly opaque white (0xffffffff) stay blank. Any other
					// colour, including a transparent pixel, prints as a dot.
					if (line == 0xffffffff)
						p[m] = 0;
					else
						p[m] = 1;
				}
				k = (p[0] * 128) + (p[1] * 64) + (p[2] * 32) + (p[3] * 16)
						+ (p[4] * 8) + (p[5] * 4) + (p[6] * 2) + (p[7] * 1);
				bitbuf[j] = (byte) k;
			}
			if (i != 0) {
				s++;
				imgbuf[s] = 0x16;
			} else
				imgbuf[s] = 0x16;
			s++;
			imgbuf[s] = (byte) ((width / 8) + (left / 8)); // 字节宽度
			for (int j = 0; j < (left / 8); j++) {
				s++;
				imgbuf[s] = 0x00;
			}
			for (int n = 0; n < (width / 8); n++) {
				s++;
				imgbuf[s] = bitbuf[n];
			}
			s++;
			imgbuf[s] = (byte) 0x15;
			s++;
			imgbuf[s] = (byte) 0x01;
		}

		return imgbuf;
	}

	/**
	 * bitmap 转换成打印机可以处理的数据
	 * 
	 * @param bitmap
	 *            ：位图
	 * @param alignType
	 *            ：对齐方式
	 * @param left
	 *            ： 左边距
	 * @return ：打印机对应位图数据
	 */
	public static byte[] bitmap2PrinterBytes(Bitmap bitmap, PrinterConstants.PAlign alignType,
			int left) {
		switch (alignType) {
		case START:
			left = 0;
			break;
		case CENTER:
			left = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0) / 2;
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		case END:
			left = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0);
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		case NONE:
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		default:
			if (left % 8 != 0) {
				left = (left / 8) * 8; // 8的倍数对齐
			}
			break;
		}

		int wBytes = 0;
		int leftBytes = 0;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int s = 0;
		// Unlike bitmap2PrinterBytesD, this rounds the width up, so the columns at the right edge
		// are kept in an extra byte.
		if (bitmap.getWidth() % 8 != 0) {
			wBytes = (width / 8) + 1;
		} else {
			wBytes = (width / 8);
		}
		XLog.i(TAG, "wBytes " + wBytes);

		if ((left % 8) != 0) {
			leftBytes = (left / 8) + 1;
		} else
			leftBytes = (left / 8);

		int k = bitmap.getWidth() % 8;

		byte[] imgbuf = new byte[(wBytes + leftBytes + 4) * height];

		byte[] linebuf = null;
		int[] p = { 0, 0, 0, 0, 0, 0, 0, 0 };

		int line = 0;
		XLog.i(TAG,
				"+++++++++++++++ Total Bytes: " + imgbuf.length);
		for (int i = 0; i < height; i++) {
			linebuf = new byte[(wBytes)];
			for (int j = 0; j < (width / 8); j++) {
				for (int m = 0; m < 8; m++) {
					line = bitmap.getPixel(m + j * 8, i);
					if (line == 0xffffffff)
						p[m] = 0;
					else {
						p[m] = 1;

					}
				}
				int value = (p[0] * 128) + (p[1] * 64) + (p[2] * 32) + (p[3] * 16)
						+ (p[4] * 8) + (p[5] * 4) + (p[6] * 2) + (p[7] * 1);
				linebuf[j] = (byte) value;
			}
			if (k > 0) {

				int tmp = 0;
				for (int m = 0; m < k; m++) {
					// Tail pixel m sets bit 7-m unless it is pure white. With width 13 (k = 5),
					// pixels 8..12 can add 128, 64, 32, 16 and 8, and the low 3 bits stay 0.
					tmp += ((bitmap.getPixel((bitmap.getWidth() - k + m), i) == 0xffffffff) ? 0
							: Math.pow(2, (7 - m)));
				}
				linebuf[wBytes - 1] = (byte) tmp;
			}

			if (i != 0) {
				s++;
				imgbuf[s] = (byte) 0x16;
			} else
				imgbuf[s] = 0x16;
			s++;
			imgbuf[s] = (byte) (wBytes + leftBytes); // 字节宽度
			for (int j = 0; j < (left / 8); j++) {
				s++;
				imgbuf[s] = 0x00;
			}
			for (int n = 0; n < (wBytes); n++) {
				s++;
				imgbuf[s] = linebuf[n];
			}
			s++;
			imgbuf[s] = (byte) 0x15;
			s++;
			imgbuf[s] = (byte) 0x01;
		}

		return imgbuf;
	}

	/**
	 * bitmap 转换成打印机可以处理的数据（ESC * 位图命令）
	 * 
	 * @param bitmap
	 *            ：位图
	 * @param multiple
	 *            : ESC * 命令的模式参数
	 * @param left
	 *            : 左边距（留边）
	 * @return ：打印机对应位图数据
	 */
	public static byte[] bitmap2PrinterBytes_stylus(Bitmap bitmap, int multiple, int left) {
		// width includes the margin, so the ESC * column count covers left blank columns plus
		// every bitmap column.
		int height = bitmap.getHeight();
		int width = bitmap.getWidth() + left;
		int maxWidth = 240;
		int a, b;
		int i, j, m, n, k, s;
		byte[] imgBuf;
		boolean need_0a = false;
		// A printed stripe takes 5 header bytes plus width columns, plus 0x0A when the width is
		// under 240. A blank stripe takes only 3 bytes. The wide case also reserves 2 bytes for
		// the CR LF at the end, and the result is trimmed later.
		if (width < maxWidth) {
			imgBuf = new byte[(height / 8 + 1) * (width + 6)];
			need_0a = true;
		} else
			imgBuf = new byte[(height / 8 + 1) * (width + 5) + 2];

		byte[] tmpBuf = new byte[(width + 5)];
		int[] p = { 0, 0, 0, 0, 0, 0, 0, 0 };
		int tmpIndex = 0;
		s = 0;
		boolean allZERO = true;
		// Each pass covers 8 pixel rows. There are height/8+1 passes, so when the height is a
		// multiple of 8 the last pass holds only rows past the bottom and is treated as blank.
		for (i = 0; i < (height / 8 + 1); i++) {
			tmpIndex = 0;
			tmpBuf[tmpIndex] = 0x1B;
			tmpBuf[++tmpIndex] = 0x2A;
			tmpBuf[++tmpIndex] = (byte) multiple;
			// The column count is split into low and high bytes. Example: 300 columns give a = 44
			// and b = 1.
			a = width % 256;
			b = width / 256;
			tmpBuf[++tmpIndex] = (byte) a;
			tmpBuf[++tmpIndex] = (byte) b;
			allZERO = true;
			for (j = 0; j < width; j++) {
				for (m = 0; m < 8; m++) {
					// Columns inside the margin and rows below the bitmap count as white.
					// Otherwise only pure white pixels are blank.
					if ((i * 8 + m) < height && j >= left) {
						k = bitmap.getPixel(j - left, i * 8 + m);

						if (k == 0xffffffff)
							p[m] = 0;
						else
							p[m] = 1;
					} else {
						p[m] = 0;
					}

				}

				// Within a column byte, the top row of the stripe is bit 7. This packs vertically,
				// unlike the row-based methods, which pack horizontally.
				k = (p[0] * 128) + (p[1] * 64) + (p[2] * 32) + (p[3] * 16) + (p[4] * 8) + (p[5] * 4) + (p[6] * 2) + (p[7] * 1);
				if (k != 0) {
					allZERO = false;
				}
				tmpBuf[++tmpIndex] = (byte) k;
			}
			// A stripe with any dot is copied over, header included. A blank stripe is replaced by
			// ESC J 8, which only feeds 8 dots and sends no columns.
			if (!allZERO) {
				for (n = 0; n < tmpIndex + 1; n++) {
					if (n == 0 && s == 0) {
						imgBuf[s] = tmpBuf[n];
					} else {
						s++;
						imgBuf[s] = tmpBuf[n];
					}
				}
				// Narrow images end each stripe with a line feed. Wide images get CR LF only once,
				// after the last stripe.
				if (need_0a) {
					s++;
					imgBuf[s] = 0x0A;
				}
			} else {
				// 空行只走纸8点
				if (s == 0) {
					imgBuf[s] = (byte) 0x1B;
				} else {
					s++;
					imgBuf[s] = (byte) 0x1B;
				}
				s++;
				imgBuf[s] = 'J';
				s++;
				imgBuf[s] = (byte) 8;
			}

		}
		if (!need_0a) {
			s++;
			imgBuf[s] = 0x0D;
			s++;
			imgBuf[s] = 0x0A;
		}
		// The buffer is sized for the worst case, so it is copied to exactly s+1 bytes. s is the
		// index of the last byte written.
		byte[] realBuf = new byte[s + 1];
		for (int k1 = 0; k1 < (s + 1); k1++) {
			realBuf[k1] = imgBuf[k1];
		}
		return realBuf;
	}

	/**
	 * 转换并压缩图片位图数据
	 * 
	 * @param bitmap
	 *            ：原始位图数据
	 * @param alignType
	 *            ：图片对齐方式
	 * @param left
	 *            : 图片左方留空距离
	 * @return ：打印机对应压缩图形数据
	 */
	public static byte[] compressBitmap2PrinterBytes(Bitmap bitmap, PrinterConstants.PAlign alignType,//图片对齐方式
			int left) {											//图片左方留空距离
		// Here the paper width for CENTER and END is fixed at 576 dots rather than
		// PrinterConstants.paperWidth.
		switch (alignType) {
		case START:
			left = 0;
			break;
		case CENTER:
			left = Math.max(576 - bitmap.getWidth(), 0) / 2;	//最大值576，计算左边空白
			if (left % 8 != 0) {
				left = (left / 8) * 8; 			//8的倍数对齐
			}
			break;
		case END:
			left = Math.max(576 - bitmap.getWidth(), 0);  	//最大值576，计算左边空白
			if (left % 8 != 0) {
				left = (left / 8) * 8; 			//8的倍数对齐
			}
			break;
		case NONE:
			if (left % 8 != 0) {
				left = (left / 8) * 8; 			//8的倍数对齐
			}
			break;
		default:
			if (left % 8 != 0) {
				left = (left / 8) * 8; 			// 8的倍数对齐
			}
			break;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Compressed rows have no fixed size, so they are built in a 10 MiB scratch buffer and
		// copied out at the end using count.
		byte[] imgbuf = new byte[1024 * 1024 * 10];

		byte[] bitbuf = new byte[(width / 8)];
		int[] p = { 0, 0, 0, 0, 0, 0, 0, 0 };
		int s = 0;
		int line = 0;
		int count = 0;
		int k = 0;
		byte[] lineData;
		byte[] lineData1 = null;
		byte[] compressedLineBytes = null;
		System.out.println("+++++++++++++++ Total Bytes: "
				+ ((width / 8 + 4) * height));
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < (width / 8); j++) {
				for (int m = 0; m < 8; m++) {
					line = bitmap.getPixel(m + j * 8, i);

					if (line == 0xffffffff)
						p[m] = 0;
					else
						p[m] = 1;
				}
				k = (p[0] * 128) + (p[1] * 64) + (p[2] * 32) + (p[3] * 16)
						+ (p[4] * 8) + (p[5] * 4) + (p[6] * 2) + (p[7] * 1);
				bitbuf[j] = (byte) k;
			}

			// The padded row is built in a 1024-byte scratch array, so left/8 plus width/8 has to
			// fit in 1024. It is then cut to its real length so that only real bytes are
			// compressed.
			lineData = new byte[1024];

			for (int j = 0; j < (left / 8); j++) {
				lineData[j] = 0x00;
			}
			System.arraycopy(bitbuf, 0, lineData, (left / 8), bitbuf.length);

			lineData1 = new byte[(left / 8) + bitbuf.length];
			System.arraycopy(lineData, 0, lineData1, 0,
					((left / 8) + bitbuf.length));

			// The row holds run-length pairs, and the byte after 0x18 gives the pair length, not
			// the pixel width.
			compressedLineBytes = compressByteData(lineData1); // 压缩每一行图像数据
			if (i != 0) {
				s++;
				imgbuf[s] = (byte) 0x18;
			} else {
				imgbuf[s] = (byte) 0x18;
			}
			// count grows by exactly the bytes written (start, length, pairs, trailer), so after
			// the loop it equals s+1.
			count++; // 起始标识
			s++;
			imgbuf[s] = (byte) (compressedLineBytes.length); // 字节宽度
			count++;
			for (int n = 0; n < (compressedLineBytes.length); n++) {
				s++;
				imgbuf[s] = compressedLineBytes[n];
			}
			count += (compressedLineBytes.length);
			XLog.i("sprt", "长度:" + (compressedLineBytes.length));
			s++;
			imgbuf[s] = (byte) 0x15;
			s++;
			imgbuf[s] = (byte) 0x01;
			count += 2; // 数据长度增加2 个字节标识
		}
		XLog.i("sprt", "count:" + count);
		byte[] imgBuf2 = new byte[count];
		System.arraycopy(imgbuf, 0, imgBuf2, 0, count);
		XLog.v("imgbuf", "数据长度:" + (imgBuf2.length));
		// The whole output is also logged as a hex dump.
		String dataString = bytesToHexString(imgBuf2, (imgBuf2.length));
		XLog.v("imgbuf", dataString);
		return imgBuf2;
	}

	/**
	 * 打印数据压缩算法（行程编码，输出为“重复个数, 数据”字节对）
	 * 
	 * @param buffer
	 *            待压缩的数据
	 * @return 压缩后的数据，输入为空时返回null
	 */
	public static byte[] compressByteData(byte[] buffer) {
		// Null or empty input gives null, and callers then read its length.
		if (buffer == null || buffer.length == 0) {
			return null;
		}
		int number; // 重复个数
		byte temp = -1; // 对比数据
		int tempIndex = 0;
		// Each input byte adds at most 2 output bytes, so inputs of up to 384 bytes always fit in
		// 768.
		byte[] tempData = new byte[768];
		number = 0;
		// Example {0,0,0,5,5}: the counter reaches 3 for the zeros. The change at i = 3 writes
		// (3,0) and restarts at 1. The last index writes (2,5). Output {3,0,2,5}.
		for (int i = 0; i < buffer.length; i++) {
			if (i == 0) {
				temp = buffer[0];
			}
			if (temp != buffer[i]) { // 如果不相等

				tempData[tempIndex++] = (byte) number;
				tempData[tempIndex++] = buffer[i - 1];
				number = 1; // 重新计数
				temp = buffer[i]; // 更新数据
			} else {
				number++; // 计算器累加
			}
			// The last run is written only when the final element is reached, whether or not that
			// element began a new run.
			if (i == buffer.length - 1) { // 是否为行末
				tempData[tempIndex++] = (byte) number;
				tempData[tempIndex++] = buffer[buffer.length - 1];
			}
		}
		byte[] compressedData = new byte[tempIndex];
		System.arraycopy(tempData, 0, compressedData, 0, tempIndex);
		return compressedData;
	}

	/**
	 * 把内存数组数据转为十六进制字符串
	 * 
	 * @param src
	 *            待显示的数据
	 * @param datalength
	 *            数据的长度
	 * @return 以空格分隔的十六进制字符串，数据为空时返回null
	 */
	public static String bytesToHexString(byte[] src, int datalength) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null or zero-length input gives null. datalength must not be larger than src.length.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < datalength; i++) {
			// The mask removes sign extension, so the byte -1 prints as "ff" and not "ffffffff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Single digits get a leading 0, so {0x0A, (byte)0xFF} becomes "0a ff ", with a
			// trailing space.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv).append(" ");
		}
		return stringBuilder.toString();
	}

	// 得到字符串字节长度（一个汉字的宽度为两个字节，一个字母或数字宽度为一个字节）
	public static int getStringCharacterLength(String s) {
		// Characters with a code above 256 count as 2, and all others as 1, so "ab中" gives 4.
		int sumLength = 0;
		for (int j = 0; j < s.length(); j++) {
			// 大于一个字节的长度
			if (s.charAt(j) > 256) {
				sumLength += 2;
			} else {
				sumLength += 1;
			}
		}
		return sumLength;
	}

	// 返回在给定宽度内可截取的字符位置，优先在空格处断开
	public static int getSubLength(String s, int width) {
		// Widths are added as in getStringCharacterLength. When the sum first goes over width, the
		// result is the last space before index j-1, or else j-1.
		int sumLength = 0;
		for (int j = 0; j < s.length(); j++) {
			// 大于一个字节的长度
			if (s.charAt(j) > 256) {
				sumLength += 2;
			} else {
				sumLength += 1;
			}
			// Example "hello world" with width 7: at j = 7 the sum is 8. The last space in "hello
			// " is at 5, so 5 is returned. "abcdefgh" with width 3 has no space and returns 2.
			if (sumLength > width) {
				int index = s.substring(0, j - 1).lastIndexOf(" ");
				if (index != -1) {
					return index;
				} else {
					// The result is never 0 when j is 1. width must be at least the first
					// character's width, because j = 0 would call substring(0, -1).
					return (j - 1 == 0) ? 1 : j - 1;
				}
			}
		}
		return s.length();
	}

	/**
	 * 获取每行文本（TL）
	 * 
	 * @param str
	 *            需处理的文本
	 * @param areaWidth
	 *            文本显示宽度
	 * @param areaHeight
	 *            文本显示高度
	 * @param xMultiplication
	 *            字体宽度倍数
	 * @return 行号到（行宽, 行文本）的映射
	 */
	public static Map<Integer, String[]> dealContentTL(String str, int areaWidth, int areaHeight, int xMultiplication) {
		XLog.i("sp", "areaWidth:" + areaWidth + "  areaHeight:" + areaHeight);
		XLog.i("test1", "str:" + str);
		int rowNum = 0; // 当前为第几行
		// 目前的X轴坐标点，判断当前的点该打印还是该转行
		int curentXWidth = 0;
		// 下一个字占用的X轴宽度
		int nextXwidth = 0;
		// 汉字宽度点数
		int XdotNumber = 0;

		// A full-width character is 24 dots times the multiplier, and any value outside 1..4 is
		// treated as 1. Half-width characters take half of that.
		switch (xMultiplication) {
		case 1:
			XdotNumber = 24;
			break;
		case 2:
			XdotNumber = 48;
			break;
		case 3:
			XdotNumber = 72;
			break;
		case 4:
			XdotNumber = 96;
			break;
		default:
			XdotNumber = 24;
		}

		// 打印数组下标计数
		int count = 0;
		Map<Integer, String[]> rowMap = new HashMap<Integer, String[]>();
		char[] testArrays = str.toCharArray();
		int length = testArrays.length;

		// The wrap is greedy. Each row gets as many characters as fit in areaWidth. areaHeight is
		// only logged and does not limit the number of rows.
		for (int i = 0; i < length; i++) {
			if (isChinese(testArrays[i])) {
				// 汉字宽度为倍数
				curentXWidth += XdotNumber;
			} else {
				curentXWidth += (XdotNumber / 2);
			}
			if (i <= length - 2
					&& isChinese(testArrays[i + 1]))
				nextXwidth = XdotNumber;
			else
				nextXwidth = (XdotNumber / 2);
			// A row closes when the current width fits but the next character would not. Example:
			// areaWidth 100 with 12-dot Latin characters closes after 8 characters at 96 dots,
			// since 96 + 12 = 108.
			if ((curentXWidth <= areaWidth)
					&& ((curentXWidth + nextXwidth) > areaWidth)) {
				XLog.i("sprt", "curentXWidth:" + curentXWidth + "areawidth:" + areaWidth);

				String rowStr = str.substring(count, i + 1);
				rowMap.put(rowNum++, new String[] { String.valueOf(curentXWidth), rowStr });
				count = i + 1;
				// Resetting to 0 keeps the final-row check below from adding a row that has just
				// been closed on the last character.
				curentXWidth = 0;
			}
			// Whatever text remains becomes the last row. Once curentXWidth goes over areaWidth,
			// neither condition can fire again, so the rest of the text gives no rows.
			if ((i == testArrays.length - 1) && curentXWidth > 0
					&& (curentXWidth <= areaWidth)) {
				String rowStr = str.substring(count);
				rowMap.put(rowNum++, new String[] { String.valueOf(curentXWidth), rowStr });
			}
		}
		return rowMap;
	}

	/**
	 * 获取每行文本(完整版)
	 * 
	 * @param str
	 *            需处理的文本
	 * @param areaWidth
	 *            文本显示宽度
	 * @param areaHeight
	 *            文本显示高度
	 * @param fontSize
	 *            字体大小
	 * @return 行号到（行宽, 行文本）的映射
	 */
	public static Map<Integer, String[]> dealContent(String str, int areaWidth,
			int areaHeight, PrinterConstants.LableFontSize fontSize) {
		XLog.i("sp", "areaWidth:" + areaWidth + "  areaHeight:" + areaHeight);
		XLog.i("test1", "str:" + str);
		
		// 当前为第几行
		int rowNum = 0;
		// 目前的X轴坐标点，判断当前的点该打印还是该转行
		int curentXWidth = 0;
		// 下一个字占用的X轴宽度
		int nextXwidth = 0;
		// 汉字宽度点数
		int XdotNumber = 0;

		// Same greedy wrap as dealContentTL, but the full-width dot count comes straight from the
		// font size, and any other size is treated as 24.
		switch (fontSize) {
		case Size_16:
			XdotNumber = 16;
			break;
		case Size_24:
			XdotNumber = 24;
			break;
		case Size_32:
			XdotNumber = 32;
			break;
		case Size_48:
			XdotNumber = 48;
			break;
		case Size_64:
			XdotNumber = 64;
			break;
		case Size_72:
			XdotNumber = 72;
			break;
		case Size_96:
			XdotNumber = 96;
			break;

		default:
			XdotNumber = 24;
		}

		// 打印数组下标计数
		int count = 0;
		Map<Integer, String[]> rowMap = new HashMap<Integer, String[]>();
		char[] testArrays = str.toCharArray();
		int length = testArrays.length;

		for (int i = 0; i < length; i++) {
			if (isChinese(testArrays[i])) {
				// 汉字宽度为倍数
				curentXWidth += XdotNumber;
			} else {
				curentXWidth += (XdotNumber / 2);
			}
			if (i <= length - 2
					&& isChinese(testArrays[i + 1]))
				nextXwidth = XdotNumber;
			else
				nextXwidth = (XdotNumber / 2);
			if ((curentXWidth <= areaWidth)
					&& ((curentXWidth + nextXwidth) > areaWidth)) {
				XLog.i("sprt", "curentXWidth:" + curentXWidth + "areawidth:" + areaWidth);

				String rowStr = str.substring(count, i + 1);
				rowMap.put(rowNum++, new String[] { String.valueOf(curentXWidth), rowStr });
				count = i + 1;
				curentXWidth = 0;
			}
			if ((i == testArrays.length - 1) && curentXWidth > 0
					&& (curentXWidth <= areaWidth)) {
				String rowStr = str.substring(count);
				rowMap.put(rowNum++, new String[] { String.valueOf(curentXWidth), rowStr });
			}
		}
		return rowMap;
	}

	/**
	 * @Description 计算字符串显示宽度
	 * @param str
	 *            文本
	 * @param fontSize
	 *            汉字宽度点数
	 * @return 字符串宽度
	 */
	private static int calcStringWidth(String str, int fontSize) {
		// Full-width characters count fontSize dots and all others count fontSize/2. With fontSize
		// 24, "a中" gives 12 + 24 = 36.
		char[] testArrays = str.toCharArray();

		int textWidth = 0;
		for (int i = 0; i < testArrays.length; i++) {
			if (isChinese(testArrays[i])) {
				textWidth += fontSize;
			} else {
				textWidth += (fontSize / 2);
			}
		}
		return textWidth;
	}
	
	/**
	 * 
	* @Title: isChinese
	* @Description: 判断是否为中文（全角）字符
	*/
	private static boolean isChinese(char a) {
		// Chinese ideographs, CJK and general punctuation, and the whole half-width/full-width
		// forms block all count as full width.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(a);
		if (ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				&& ub != Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				&& ub != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				&& ub != Character.UnicodeBlock.GENERAL_PUNCTUATION
				&& ub != Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				&& ub != Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
			return false;
		}
		return true;
	}
	
	/**
	 * 将图片按8x8 Bayer抖动转为打印位图数据，可选压缩
	 * 
	 * @param img
	 *            原始图片
	 * @param alignType
	 *            对齐方式
	 * @param left
	 *            左边留白
	 * @param isCompressed
	 *            是否压缩
	 * @return 打印位图数据
	 */
	public static byte[] convertGreyImg(Bitmap img,PrinterConstants.PAlign alignType,int left,boolean isCompressed) {

		switch (alignType) {
		case START:
			left = 0;
			break;
		case CENTER:
			left = Math.max(PrinterConstants.paperWidth-img.getWidth(), 0)/2;
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		case END:
			left = Math.max(PrinterConstants.paperWidth-img.getWidth(), 0);
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		case NONE:
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		default:
			if (left % 8 != 0) {
				left = (left/8)*8; // 8的倍数对齐
			}
			break;
		}
		XLog.i("fdh", "paperWidth"+PrinterConstants.paperWidth);
		XLog.i("fdh", "wid:"+img.getWidth()+"---"+"hei:"+img.getHeight());
		XLog.i("fdh", "left:"+left);
		
		int width = img.getWidth();
		int height = img.getHeight();

		final int[][] BayerPattern =
		{
		        {  0, 32,  8, 40,  2, 34, 10, 42 },   /* 8x8 Bayer ordered dithering  */
		        { 48, 16, 56, 24, 50, 18, 58, 26 },   /* pattern.  Each input pixel   */
		        { 12, 44,  4, 36, 14, 46,  6, 38 },   /* is scaled to the 0..63 range */
		        { 60, 28, 52, 20, 62, 30, 54, 22 },   /* before looking in this table */
		        {  3, 35, 11, 43,  1, 33,  9, 41 },   /* to determine the action.     */
		        { 51, 19, 59, 27, 49, 17, 57, 25 },
		        { 15, 47,  7, 39, 13, 45,  5, 37 },
		        { 63, 31, 55, 23, 61, 29, 53, 21 } };

		// Rows are rounded up to whole bytes, so a 13-pixel width takes 2 bytes, with unused low
		// bits left 0.
		int bytesPerLine = (width + 7) / 8;
		
		int[] pixels = new int[width*height];
		
		img.getPixels(pixels, 0, width, 0, 0, width, height);
		
		byte[][] bitmap = new byte[height][bytesPerLine];
		
		int i,j;
		for(i=0; i<height; i++) {
			for(j=0; j<bytesPerLine; j++) {
				bitmap[i][j] = 0;
			}
		}

		int pixel,l,m,n;
		int blue,green,red;
		int gsize;
		// 图像灰度转化处理，采用常用的加权平均法
		for (m = 0 ;m< height; m++) {
			for (n = 0 ;n < width; n++) {
				pixel= pixels[n +  width * m];
				red   = (pixel & 0x00FF0000 ) >> 16; // 取高两位
				green = (pixel & 0x0000FF00 ) >> 8; // 取中两位
				blue  = pixel & 0x000000FF;          // 取低两位
				gsize = (int) (0.30 * red + 0.59 * green + 0.11 * blue);
				// The grey value 0..255 is shifted down to 0..63 and compared with the 8x8
				// threshold at (row%8, col%8). Example: grey 100 gives 25, which is black at (0,1)
				// with threshold 32 but white at (0,4) with threshold 2. At (0,0) the threshold is
				// 0, so that dot is never black.
				if((gsize>>2) < BayerPattern[m % 8][n %8]) {
					// Pixel n goes to byte n/8, bit 7-n%8. Column 10 sets bit 5 (0x20) of byte 1.
					bitmap[m][n/8] |= 1 << (7-n%8);
					pixels[n+width*m] = gsize;
				}
			}
		}

		int startIdx;
		int size;
		byte[] startData = new byte[2];
		startData[0] = 0x16;
		byte[] endData   = new byte[]{0x15, 0x01};

		// Uncompressed rows all have the same size, bytesPerLine + 4 + left/8. Compressed rows can
		// grow, so the buffer reserves twice that per row.
		if(!isCompressed) {
			startIdx = 0x16;
			size = bytesPerLine + 4 + left / 8;
		} else {
			startIdx = 0x18;
			startData[0] = 0x18;
			size = (bytesPerLine + 4 + left / 8)*2;
		}

		int mcount = 0;
		byte[] lineData = new byte[size * height];
		// Each row is built in a 1024-byte scratch array, so the padding plus bytesPerLine plus 4
		// must stay within 1024.
		for (l = 0; l < bitmap.length; l++) {
			int count = 0;
			byte[] tempData = new byte[1024];

			//1,数据开始标记
			tempData[count++] = (byte)startIdx;
			//2,每行字节长度
			tempData[count++] = (byte)(bytesPerLine + left / 8);

			//3, 设置每行开始留空的字节数，为8的倍数
			for(j=0; j<left/8; j++) {
				tempData[count++] = 0x00;
			}

			//4,把每行的图形数据编入tempData
			for (j = 0; j < bytesPerLine; j++) {
				tempData[count++] = bitmap[l][j];
			}

			//5,数据结束标记
			tempData[count++] = (byte)0x15;//21
			tempData[count++] = 0x01;

			if(isCompressed) {
				// In compressed mode the 2-byte header and the 0x15 0x01 trailer are stripped, so
				// only the padding and pixel bytes are run-length encoded. The frame is then
				// rebuilt with 0x18 and the compressed length.
				byte[] lineValueData = new byte[count - 4];
				System.arraycopy(tempData, 2, lineValueData, 0, count - 4);
				// 压缩每一行数据， 然后添加到lineData中
				byte[] compressByteData = compressByteData(lineValueData);

				startData[1] = (byte)(compressByteData.length);
				System.arraycopy(startData,0,lineData,mcount,2);
				mcount += 2;
				count = compressByteData.length;
				System.arraycopy(compressByteData,0,lineData,mcount,count);
				mcount += count;
				System.arraycopy(endData,0,lineData,mcount,2);
				mcount = mcount+2;
			} else {
				// Uncompressed, count equals size, so every row is copied whole to offset size*l.
				System.arraycopy(tempData, 0, lineData,size*l,size);
			}
		}
		// In compressed mode, mcount is the number of bytes actually written, and only those are
		// returned.
		if(isCompressed) {
			XLog.i("fdh", "压缩前大小："+(bytesPerLine + 4 + left / 8)*height);
			byte[] result =  new byte[mcount];
			System.arraycopy(lineData,0,result,0,mcount);
			XLog.i("fdh", "压缩后大小："+mcount+"------相差："+((bytesPerLine + 4 + left / 8)*height - mcount)+"压缩率："+((bytesPerLine + 4 + left / 8)*height - mcount)*100/((bytesPerLine + 4 + left / 8)*height)+"%");
			return result;
		} else {
			XLog.i("fdh", "原始大小:"+lineData.length);
			return lineData;
		}

	}

	/**
	 * 按宽度等比缩放图片
	 *
	 * @param bgimage
	 *            原始图片
	 * @param newWidth
	 *            需要转换的宽度
	 * @return 缩放后的图片
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽度缩放率
		float scaleWidth = ((float) (newWidth / bgimage.getWidth()));
		// 缩放图片动作，宽高使用同一缩放率
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}


	/**
	 * 追加记录数据到文件中
	 * 
	 * @param recvData
	 *            数据
	 * @param filePath
	 *            路径
	 * @param fileName
	 *            文件名
	 * @param isHexdata
	 *            true 为十六进制字符串，false为 二进制文件
	 */
	public static void write2File(byte[] recvData, String filePath,
			String fileName, boolean isHexdata) {
		byte[] data = null;
		// If external storage is not mounted, nothing is written and the method returns quietly.
		String sdState = Environment.getExternalStorageState();
		if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
			XLog.w("sprt", "没有SD卡！");
			return;
		}
		File path = new File(filePath);
		// 判断文件路径是否存在
		if (!path.exists()) {
			XLog.d("sprt", "creating the path:" + filePath);
			// mkdir creates only the last directory level. The method carries on even if creation
			// fails.
			path.mkdir();
		}
		File file = new File(filePath, fileName);
		if (!file.exists()) {
			XLog.d("sprt", "creating the file:" + fileName);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// In hex mode the file gets the GBK bytes of the spaced hex text. Otherwise the raw bytes
		// are written.
		String hexString = bytesToHexString(recvData, recvData.length);
		if (isHexdata) {
			try {
				data = hexString.getBytes("gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			data = recvData;
		}

		FileOutputStream fos = null;
		try {
			// The stream opens in append mode, so repeated calls add to the same file.
			fos = new FileOutputStream(file, true);
			fos.write(data);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 以GBK编码读取文件内容
	 * 
	 * @param f
	 *            文件
	 * @return 文件内容，失败时返回null
	 */
	public static String readFromFile(File f) {
		FileInputStream input = null;
		int count = 0;
		byte[] bytes = null;
		String content = null;
		try {
			input = new FileInputStream(f);
			// available() is taken as the file size, and a single read fills the array.
			count = input.available();
			if (count > 0) {
				bytes = new byte[count];
				input.read(bytes);
			}
			// For an empty file, bytes stays null. This constructor then throws, and the generic
			// catch leaves content null.
			content = new String(bytes, "gbk");
			return content;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

	/**
	 * 16进制字符串转换成byte数组
	 * 
	 * @param hex16Str
	 *            带空格的16进制字符串
	 * @return 转换后的byte数组
	 */
	public static byte[] conver16HexToByte(String hex16Str) {
		// Spaces are removed and the text is uppercased before pairing, so "0a ff" becomes "0AFF"
		// and then {0x0A, (byte)0xFF}. An odd final character is ignored.
		String string = hex16Str.trim().replace(" ", "").toUpperCase();
		char[] _chars = string.toCharArray();
		byte[] _byte = new byte[_chars.length / 2];
		byte _byteT = 0;
		String _strHex = "0123456789ABCDEF";
		for (int p = 0; p < _byte.length; p++) {
			// The first character of each pair gives the high nibble through its index in the
			// digit table, and the second gives the low nibble.
			_byteT = (byte) (_strHex.indexOf(_chars[p * 2]) << 4 | _strHex
					.indexOf(_chars[p * 2 + 1]));
			_byte[p] = _byteT;
		}
		return _byte;
	}

}
