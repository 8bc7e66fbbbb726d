package com.printer.sdk;

import java.io.UnsupportedEncodingException;

/**
 * Prints text in a single-byte code page of the printer.
 */
public class CodePagePrinter {

	private PrinterInstance mPrinter;

	public CodePagePrinter(PrinterInstance mPrinter) {
		this.mPrinter = mPrinter;
	}

	/**
	 * Selects code page 16, WPC1252 (ESC t 16), and sends the text encoded as windows-1252.
	 *
	 * @return the result of the send
	 */
	public int printTextInWCP1252(String content) {
		byte[] text;
		try {
			text = content.getBytes("windows-1252");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		byte[] sendData = new byte[3 + text.length];
		sendData[0] = 0x1b;
		sendData[1] = 0x74;
		sendData[2] = 0x10;
		System.arraycopy(text, 0, sendData, 3, text.length);
		return mPrinter.sendBytesData(sendData);
	}
}
