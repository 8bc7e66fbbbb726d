/*
 * Encodes outgoing commands into byte frames and converts bytes to and from hex text. buildFrame
 * and buildShortFrame each assemble a header, append the result of Checksum.checksum, then
 * byte-stuff everything between 0xaa and 0xbb markers, and log the unstuffed bytes to Logger and
 * to the shared controller. A static initializer, run once when the class loads, sizes two
 * zero-filled padding arrays from the device model and fills two alternating byte patterns. The
 * controller field has to be assigned before any frame is built, since both builders call it.
 */
package com.bbpos.simplyprint;

import java.io.ByteArrayOutputStream;

class FrameBuilder {
	
	protected static final byte[] magic = new byte[] {(byte) 0x2a, (byte) 0xd4, (byte) 0xcb, (byte) 0xf9};
	private static final byte[] paddingA;
	private static final byte[] paddingB;
	private static byte[] patternA;
	private static byte[] patternB;
	
	static {
		ByteArrayOutputStream padding = new ByteArrayOutputStream();
		int paddingACount = 16, paddingBCount = 16;
		// The chain is tested top to bottom and stops at the first match, so the exact-name models
		// win over the substring checks below them, and the manufacturer-wide Samsung case only
		// applies to Samsung devices not listed above it. A model matching nothing keeps 16 for
		// both counts.
		if (android.os.Build.MODEL.equalsIgnoreCase("Q10")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo P700i")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("5860E")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A798t")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A690")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("TOOKY T85")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("L39H")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("C6902")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("C6903")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("C6906")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("T-Mobile G2")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("GHONG W100")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A65")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("GT-S7508")) {
			paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("8150")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo K860")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("R801")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("P-07C")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SCH-I400")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-M910")) {
			paddingBCount = 100;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("GT-N7005")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("LG-P769")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-M830")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-M950")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A366t")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A520")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("Lenovo A500")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("MT620")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SM-N750")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SM-N9000")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SM-N9002")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SM-N9005")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SM-N9009")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("GT-I9500")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("GT-I9502")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("GT-I9505")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("GT-I9506")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("GT-I9508")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SHV-E300")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SGH-I337")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SGH-I537")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SGH-M919")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SGH-N045")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SCH-R970")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SCH-I545")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SCH-I959")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SC-04E")) {
			paddingBCount = 25;
		} else if (android.os.Build.MODEL.toUpperCase().contains("SPH-L720")) {
			paddingBCount = 25;
		} else if (android.os.Build.MANUFACTURER.toUpperCase().contains("SAMSUNG")) {	// default for the rest Samsung
			paddingBCount = 25;
			
		} else if (android.os.Build.MODEL.equalsIgnoreCase("M9")) {
			paddingACount = paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("R821T")) {
			paddingACount = paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("HTC One")) {
			paddingACount = paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("HTC 802d")) {
			paddingACount = paddingBCount = 50;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("SGH-T769")) {
			paddingACount = 25;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("HTC 603e")) {
			paddingACount = 50;
		}
		// Each padding array is just the chosen count of zero bytes; the shared stream is reset
		// between arrays so none carries bytes from the one before.
		for (int i = 0; i < paddingACount; i++) {
			padding.write(0x00);
		}
		paddingA = padding.toByteArray();
		padding.reset();
		for (int i = 0; i < paddingBCount; i++) {
			padding.write(0x00);
		}
		paddingB = padding.toByteArray();
		padding.reset();
		
		int midH = 5;
		int midL = 0xfa;
		int midCount = 14;
		// midCount/2 is 7 and each pass writes two bytes, so patternA is 14 bytes of midH followed
		// by 14 bytes of midL, 28 bytes in total; patternB is the same with the halves swapped.
		for (int i = 0; i < midCount/2; i++) {
			padding.write(midH);
			padding.write(midH);
		}
		for (int i = 0; i < midCount/2; i++) {
			padding.write(midL);
			padding.write(midL);
		}
		patternA = padding.toByteArray();
		padding.reset();
		for (int i = 0; i < midCount/2; i++) {
			padding.write(midL);
			padding.write(midL);
		}
		for (int i = 0; i < midCount/2; i++) {
			padding.write(midH);
			padding.write(midH);
		}
		patternB = padding.toByteArray();
		padding.reset();
	}
	
	/**
	 * Both builders call notifyText on this, so while it is null any frame building throws.
	 */
	protected static SimplyPrintController controller;
	
	/**
	 * Build command frame, with preamble and postfix
	 * @param command 1-byte command
	 * @param subCommand 1-byte sub command
	 * @param payload payload (could be null)
	 * @return byte array with the frame
	 */
	protected static byte[] buildFrame(byte command, byte subCommand, byte[] payload) {
		// Sets the top bit of the sub-command in the long frame only, e.g. 0x05 becomes 0x85 and
		// 0x85 stays 0x85; buildShortFrame sends the sub-command unchanged.
		subCommand |= (byte) 0x80;
		ByteArrayOutputStream frameStream = new ByteArrayOutputStream();
		frameStream.write(command);
		frameStream.write(subCommand);
		// Payload length as two big-endian bytes, zero for a null payload; a 300-byte payload
		// gives 0x01 0x2c. A length above 65535 keeps only its low 16 bits here while the whole
		// payload is still written.
		frameStream.write((byte) ((payload == null ? 0 : payload.length) >> 8 & 0xff));
		frameStream.write((byte) ((payload == null ? 0 : payload.length) & 0xff));
		if (payload != null)
			frameStream.write(payload, 0, payload.length);
		// The same header and payload are written a second time into their own stream, which feeds
		// the checksum and the log copy.
		ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
		inputStream.write(command);
		inputStream.write(subCommand);
		inputStream.write((byte) ((payload == null ? 0 : payload.length) >> 8 & 0xff));
		inputStream.write((byte) ((payload == null ? 0 : payload.length) & 0xff));
		if (payload != null)
			inputStream.write(payload, 0, payload.length);
		frameStream.write(Checksum.checksum(inputStream.toByteArray()));
		
		ByteArrayOutputStream logStream = new ByteArrayOutputStream();
		logStream.write(inputStream.toByteArray(), 0, inputStream.size());
		logStream.write(Checksum.checksum(inputStream.toByteArray()));
		
		// Byte stuffing: the frame opens with 0xaa and closes with 0xbb, and any inner 0xaa, 0xbb
		// or 0xcc is preceded by 0xcc so the markers stay unique. For example, inner bytes 01 aa
		// 02 go out as aa 01 cc aa 02 bb.
		byte[] frame = frameStream.toByteArray();
		frameStream.reset();
		frameStream.write((byte) 0xaa);
		for (int i = 0; i < frame.length; i++) {
			if (frame[i] == (byte) 0xaa || frame[i] == (byte) 0xbb || frame[i] == (byte) 0xcc) {
				frameStream.write((byte) 0xcc);
			}
			frameStream.write(frame[i]);
		}
		frameStream.write((byte) 0xbb);
		// The logged text is the frame before stuffing and without the 0xaa and 0xbb markers.
		Logger.writeLog("out: " + FrameBuilder.toHex(logStream.toByteArray()));
		controller.notifyText("out: " + FrameBuilder.toHex(logStream.toByteArray()));
		
		return frameStream.toByteArray();
	}
	
	/**
	 * Build short command frame, with preamble and postfix
	 * @param command 1-byte command
	 * @param subCommand 1-byte sub command
	 * @return byte array with the command frame
	 */
	protected static byte[] buildShortFrame(byte command, byte subCommand) {
		// The short frame has a fixed 0xf1 lead byte and no length field; the checksum covers
		// 0xf1, the command and the sub-command.
		ByteArrayOutputStream frameStream = new ByteArrayOutputStream();
		frameStream.write((byte) 0xf1);
		frameStream.write(command);
		frameStream.write(subCommand);
		ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
		inputStream.write((byte) 0xf1);
		inputStream.write(command);
		inputStream.write(subCommand);
		frameStream.write(Checksum.checksum(inputStream.toByteArray()));
		
		ByteArrayOutputStream logStream = new ByteArrayOutputStream();
		logStream.write(inputStream.toByteArray(), 0, inputStream.size());
		logStream.write(Checksum.checksum(inputStream.toByteArray()));
		
		// Stuffed and bracketed exactly as in buildFrame.
		byte[] frame = frameStream.toByteArray();
		frameStream.reset();
		frameStream.write((byte) 0xaa);
		for (int i = 0; i < frame.length; i++) {
			if (frame[i] == (byte) 0xaa || frame[i] == (byte) 0xbb || frame[i] == (byte) 0xcc) {
				frameStream.write((byte) 0xcc);
			}
			frameStream.write(frame[i]);
		}
		frameStream.write((byte) 0xbb);
		Logger.writeLog("out: " + FrameBuilder.toHex(logStream.toByteArray()));
		controller.notifyText("out: " + FrameBuilder.toHex(logStream.toByteArray()));
		
		return frameStream.toByteArray();
	}
	
	protected static String toHex(byte[] input) {
		if (input == null)
			return "null";
		String hex = "";
		for (int i = 0; i < input.length; i++) {
			// Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
			// 0x0a becomes 0x10a, "10a", then "0a". The & 0xff first turns negative bytes into 0
			// to 255. Output is lowercase with no separators, and an empty array gives an empty
			// string.
			hex += Integer.toString( ( input[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return hex;
	}
	
	/**
	 * Reads two hex characters at a time into one byte; null is treated as empty, a trailing odd
	 * character is ignored so "abc" yields the single byte 0xab, and a non-hex pair throws
	 * NumberFormatException.
	 */
	protected static byte[] fromHex(String hex) {
		if (hex == null)
			hex = "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String pair = hex.substring(i, i + 2);
			int n = Integer.parseInt(pair, 16);
			bos.write(n);
		}
		return bos.toByteArray();
	}
	
	
	
}
