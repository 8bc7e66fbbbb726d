/*
 * Decodes responses from the device and turns them into controller callbacks. handleMessage picks
 * a branch by command byte, parses the payload and calls recordLast before notifying, except in
 * the 0x59 branch when no print result is present; recordLast stores the command and payload and
 * sends a simple command back when the payload's flag is set. Command bytes matching no branch are
 * ignored. The method is synchronized, so one response is handled at a time per instance.
 */
package com.bbpos.simplyprint;

import java.util.Hashtable;

class ResponseHandler {
	
	protected static final byte[] tag = new byte[] {(byte) 0xc4, (byte) 0x1d, (byte) 0x45, (byte) 0x71};
	
	private SimplyPrintController controller;
	private byte lastCommand;
	private byte[] lastData;
	
	protected ResponseHandler(SimplyPrintController controller) {
		this.controller = controller;
	}
	
	protected synchronized void handleMessage(EncodedBarcode barcode) {
		byte command = barcode.getCommand();
		try {
			if (command == (byte) 0x09) {
				String productID = "";
				String firmwareVersion = "";
				String bootloaderVersion = "";
				String hardwareVersion = "";
				String usbSelected = "";
				String isCharging = "";
				String batteryLevel = "";
				
				byte[] payload = barcode.getPayload();
				// Every branch reads the payload the same way: the high nibble of byte 0 is a
				// flag, the low nibble counts the tag bytes that follow, and fields start after
				// them. Only the first tag byte is tested, from bit 0x80 downwards, and each set
				// bit means its field is present, in that order. With tags 0xc0, a USB byte and
				// then a charging byte are read.
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				int index = 1 + responseTagCount;
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				int dataLength;
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x80) != 0) {
					usbSelected = (payload[index] == 1) + "";
					index += 1;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x40) != 0) {
					isCharging = (payload[index] == 1) + "";
					index += 1;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x20) != 0) {
					dataLength = 2;
					byte[] data = new byte[dataLength];
					System.arraycopy(payload, index, data, 0, data.length);
					// The two bytes are read big-endian and scaled; raw 0x0800 (2048) gives about
					// 484.47, which rounds to 484 and is stored as "0.484".
					double value = (double) Integer.parseInt(FrameBuilder.toHex(data), 16) / 47 * 69 / 5 * 3.3 / 4.096;
					batteryLevel = "" + ((double) Math.round(value) / 1000);
					index += dataLength;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x10) != 0) {
					// The length byte is read as a signed Java byte, so a value above 0x7f gives a
					// negative size and the branch falls to the catch; a payload shorter than the
					// stated length also throws there.
					dataLength = payload[index];
					index += 1;
					byte[] data = new byte[dataLength];
					System.arraycopy(payload, index, data, 0, data.length);
					// Decoded with the platform default charset.
					bootloaderVersion = new String(data);
					index += dataLength;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x08) != 0) {
					dataLength = payload[index];
					index += 1;
					byte[] data = new byte[dataLength];
					System.arraycopy(payload, index, data, 0, data.length);
					firmwareVersion = new String(data);
					index += dataLength;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x04) != 0) {
					dataLength = payload[index];
					index += 1;
					byte[] data = new byte[dataLength];
					System.arraycopy(payload, index, data, 0, data.length);
					hardwareVersion = new String(data);
					index += dataLength;
				}
				
				if (responseTags.length >= 1 && (responseTags[0] & 0x02) != 0) {
					dataLength = payload[index];
					index += 1;
					byte[] data = new byte[dataLength];
					System.arraycopy(payload, index, data, 0, data.length);
					// The product ID is kept as lowercase hex rather than decoded as text.
					productID = FrameBuilder.toHex(data);
					index += dataLength;
				}
				
				// Every key is always put, with an empty string for any field whose tag bit was
				// clear.
				Hashtable<String, String> decodeData = new Hashtable<String, String>();
				decodeData.put("productID", productID);
				decodeData.put("firmwareVersion", firmwareVersion);
				decodeData.put("bootloaderVersion", bootloaderVersion);
				decodeData.put("hardwareVersion", hardwareVersion);
				decodeData.put("isUsbConnected", "" + usbSelected);
				decodeData.put("isCharging", "" + isCharging);
				decodeData.put("batteryLevel", batteryLevel);
				
				recordLast(barcode, encrypted);
				controller.notifyDeviceInfo(decodeData);

			} else if (command == (byte) 0x5f) {
				byte[] payload = barcode.getPayload();
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				int index = 1 + responseTagCount;
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				
				int sentBlkNum = -1;
				if (responseTags.length >= 1 && (responseTags[0] & 0x80) != 0) {
					sentBlkNum = payload[index] & 0xff;
					index += 1;
				}
				int ackBlkNum = -1;
				if (responseTags.length >= 1 && (responseTags[0] & 0x40) != 0) {
					ackBlkNum = payload[index] & 0xff;
					index += 1;
				}
				byte status = -1;
				if (responseTags.length >= 1 && (responseTags[0] & 0x20) != 0) {
					status = payload[index];
					index += 1;
				}
				
				recordLast(barcode, encrypted);
				
				// Status 0 means either more blocks or done: sent 3 with acknowledged 2 asks for
				// the next block, while equal numbers, including both -1 when neither tag bit is
				// set, report SUCCESS. A status of -1 (tag bit clear) or any value other than 0 to
				// 3 sets no result.
				if (status == 0) {
					if (sentBlkNum != ackBlkNum) {
						controller.sendNextBlock();
					} else {
						controller.setPrinterResult(SimplyPrintController.PrinterResult.SUCCESS);
					}
				} else if (status == 1) {
					controller.setPrinterResult(SimplyPrintController.PrinterResult.NO_PAPER_OR_COVER_OPENED);
				} else if (status == 2) {
					controller.setPrinterResult(SimplyPrintController.PrinterResult.WRONG_CMD);
				} else if (status == 3) {
					controller.setPrinterResult(SimplyPrintController.PrinterResult.OVERHEAT);
				}

			} else if (command == (byte) 0x59) {
				byte[] payload = barcode.getPayload();
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				int index = 1 + responseTagCount;
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				
				int printResult = -1;
				if (responseTags.length >= 1 && (responseTags[0] & 0x80) != 0) {
					printResult = payload[index] & 0xff;
					index += 1;
				}
				boolean moreBlock = false;
				if (responseTags.length >= 1 && (responseTags[0] & 0x40) != 0) {
					moreBlock = payload[index] != (byte) 0x00;
					index += 1;
				}
				
				// The result is passed minus one, so a byte of 1 becomes 0; without a result the
				// message is not recorded and only an ack for this command is sent.
				if (printResult >= 0) {
					recordLast(barcode, encrypted);
					controller.sendPendingData(printResult - 1, moreBlock);
				} else {
					controller.sendAckCommand(command);
				}

			} else if (command == (byte) 0x5b) {
				byte[] payload = barcode.getPayload();
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				
				recordLast(barcode, encrypted);
				controller.notifyPrintResult();

			} else if (command == (byte) 0x63) {
				byte[] payload = barcode.getPayload();
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				int index = 1 + responseTagCount;
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				
				boolean success = false;
				if (responseTags.length >= 1 && (responseTags[0] & 0x80) != 0) {
					// Success means a zero byte; if the tag bit is clear it stays false.
					success = payload[index] == (byte) 0x00;
					index += 1;
				}
				
				recordLast(barcode, encrypted);
				controller.notifySetDarknessResult(success);

			} else if (command == (byte) 0x65) {
				byte[] payload = barcode.getPayload();
				boolean encrypted = (payload[0] & 0xf0) != 0;
				int responseTagCount = payload[0] & 0x0f;
				byte[] responseTags = new byte[responseTagCount];
				int index = 1 + responseTagCount;
				System.arraycopy(payload, 1, responseTags, 0, responseTags.length);
				
				// Stays -1 when the tag bit is clear, so the callback can tell a missing value
				// from a real darkness of 0 to 255.
				int printDarkness = -1;
				if (responseTags.length >= 1 && (responseTags[0] & 0x80) != 0) {
					printDarkness = payload[index] & 0xff;
					index += 1;
				}
				
				recordLast(barcode, encrypted);
				controller.notifyDarknessResult(printDarkness);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			controller.sendAckCommand(command);
		}
	}
	
	/**
	 * Clears the remembered response; 0x00 is not one of the command bytes handleMessage acts on.
	 */
	protected void reset() {
		lastCommand = 0x00;
		lastData = null;
	}
	
	protected byte getLastCommand() {
		return lastCommand;
	}
	
	/**
	 * ack receives the payload's high-nibble flag, so only flagged responses get the simple
	 * command echoed back.
	 */
	private void recordLast(EncodedBarcode barcode, boolean ack) {
		lastCommand = barcode.getCommand();
		lastData = barcode.getPayload();
		if (ack) {
			controller.sendSimpleCommand(lastCommand);
		}
	}
	
}
