package com.printer.sdk;

/**
 * Constants shared by the printer toolkit.
 */
public class PrinterConstants {

	/** printable width in dots */
	public static int paperWidth = 384;

	/** image alignment */
	public enum PAlign {
		START, CENTER, END, NONE
	}

	/** label font sizes, in dots per full-width character */
	public enum LableFontSize {
		Size_16, Size_24, Size_32, Size_48, Size_64, Size_72, Size_96
	}
}
