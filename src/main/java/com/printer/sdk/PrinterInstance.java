package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link to an ESC/POS printer over Bluetooth (RFCOMM) or USB (bulk endpoints). The handler is
 * told 101 when the link opens, 102 when it fails, 103 when it closes and 104 when there is no
 * device.
 */
public class PrinterInstance {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice bluetoothDevice;
	private Context context;
	private UsbDevice usbDevice;
	private Handler handler;

	private BluetoothSocket socket;
	private OutputStream outputStream;
	// what a Bluetooth printer has sent and read() has not taken yet
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean linkLost;

	private UsbDeviceConnection usbConnection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;

	public static PrinterInstance getPrinterInstance(BluetoothDevice bluetoothDevice, Handler handler) {
		PrinterInstance printer = new PrinterInstance();
		printer.bluetoothDevice = bluetoothDevice;
		printer.handler = handler;
		return printer;
	}

	public static PrinterInstance getPrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {
		PrinterInstance printer = new PrinterInstance();
		printer.context = context;
		printer.usbDevice = usbDevice;
		printer.handler = handler;
		return printer;
	}

	/**
	 * Opens the link and tells the handler the result.
	 *
	 * @return whether the link opened
	 */
	public boolean openConnection() {
		if (bluetoothDevice == null && usbDevice == null) {
			handler.obtainMessage(104).sendToTarget();
			return false;
		}
		boolean opened = bluetoothDevice != null ? openBluetooth() : openUsb();
		handler.obtainMessage(opened ? 101 : 102).sendToTarget();
		return opened;
	}

	private boolean openBluetooth() {
		try {
			socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			outputStream = socket.getOutputStream();
			final InputStream inputStream = socket.getInputStream();
			linkLost = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[256];
					try {
						int count;
						while ((count = inputStream.read(buffer)) != -1) {
							synchronized (received) {
								received.write(buffer, 0, count);
							}
						}
					} catch (IOException e) {
					}
					linkLost = true;
				}
			}).start();
			return true;
		} catch (IOException e) {
			closeConnection(false);
			return false;
		}
	}

	private boolean openUsb() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		usbConnection = usbManager.openDevice(usbDevice);
		if (usbConnection == null || usbDevice.getInterfaceCount() == 0) {
			closeConnection(false);
			return false;
		}
		usbInterface = usbDevice.getInterface(0);
		usbConnection.claimInterface(usbInterface, true);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					endpointOut = endpoint;
				} else {
					endpointIn = endpoint;
				}
			}
		}
		if (endpointOut == null || endpointIn == null) {
			closeConnection(false);
			return false;
		}
		return true;
	}

	/**
	 * Closes the link and tells the handler 103.
	 */
	public void closeConnection() {
		closeConnection(true);
	}

	private void closeConnection(boolean notify) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		outputStream = null;
		if (usbConnection != null) {
			if (usbInterface != null) {
				usbConnection.releaseInterface(usbInterface);
			}
			usbConnection.close();
		}
		usbConnection = null;
		usbInterface = null;
		endpointOut = endpointIn = null;
		if (notify) {
			handler.obtainMessage(103).sendToTarget();
		}
	}

	/**
	 * @return the count of bytes written, negative when they can't be written
	 */
	public int sendBytesData(byte[] data) {
		if (usbConnection != null) {
			return usbConnection.bulkTransfer(endpointOut, data, data.length, 3000);
		}
		if (outputStream == null) {
			return -1;
		}
		try {
			outputStream.write(data);
			outputStream.flush();
			return data.length;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Takes what the printer has sent, without blocking.
	 *
	 * @return the count of bytes read, 0 when nothing waits, negative when the link is gone
	 */
	public int read(byte[] buffer) {
		if (usbConnection != null) {
			return Math.max(0, usbConnection.bulkTransfer(endpointIn, buffer, buffer.length, 100));
		}
		synchronized (received) {
			byte[] data = received.toByteArray();
			if (data.length == 0) {
				return socket == null || linkLost ? -1 : 0;
			}
			int count = Math.min(data.length, buffer.length);
			System.arraycopy(data, 0, buffer, 0, count);
			received.reset();
			received.write(data, count, data.length - count);
			return count;
		}
	}

	/**
	 * Sends a request and waits for the printer's one-byte answer.
	 *
	 * @return the answer 0..255, -1 when none came in time, -2 when the link failed
	 */
	private int query(byte[] request, int timeoutMs) {
		if (request != null && sendBytesData(request) < 0) {
			return -2;
		}
		byte[] answer = new byte[1];
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			int count = read(answer);
			if (count != 0) {
				return count > 0 ? answer[0] & 0xff : -2;
			}
			if (System.currentTimeMillis() >= end) {
				return -1;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/**
	 * Real-time status (DLE EOT 2).
	 *
	 * @return 0 ready, -2 paper end, -4 cover open, -3 another error, -1 no answer or no link
	 */
	public int getCurrentStatus() {
		int status = query(new byte[] { 0x10, 0x04, 0x02 }, 1000);
		if (status < 0) {
			return -1;
		}
		if ((status & 0x20) != 0) {
			return -2;
		}
		if ((status & 0x04) != 0) {
			return -4;
		}
		if ((status & 0x40) != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * Asks for the paper status (GS r 1), which the printer answers once it has worked through
	 * what came before, then for the real-time status.
	 *
	 * @return 0 printed, -3 paper end, -4 cover open, -5 the request can't be written, -6 no
	 *         answer in time, -7 the link failed while waiting, -1 anything else
	 */
	public int getPrintingStatus(int timeoutMs) {
		if (sendBytesData(new byte[] { 0x1d, 0x72, 0x01 }) < 0) {
			return -5;
		}
		int paper = query(null, timeoutMs);
		if (paper == -1) {
			return -6;
		}
		if (paper < 0) {
			return -7;
		}
		if ((paper & 0x0c) != 0) {
			return -3;
		}
		switch (getCurrentStatus()) {
		case 0:
			return 0;
		case -2:
			return -3;
		case -4:
			return -4;
		default:
			return -1;
		}
	}

	/**
	 * @return true when the paper sensor (DLE EOT 4) reports paper end
	 */
	public boolean isPaperOut() {
		int status = query(new byte[] { 0x10, 0x04, 0x04 }, 1000);
		return status >= 0 && (status & 0x60) != 0;
	}

	/**
	 * GS V m, with the feed length as n for the cut types 'A' and 'B'.
	 */
	public void cutPaper(int cutType, int feedLength) {
		if (cutType == 'A' || cutType == 'B') {
			sendBytesData(new byte[] { 0x1d, 0x56, (byte) cutType, (byte) feedLength });
		} else {
			sendBytesData(new byte[] { 0x1d, 0x56, (byte) cutType });
		}
	}

	/**
	 * ESC B n t: rings once for the given time.
	 */
	public void ringBuzzer(int time) {
		sendBytesData(new byte[] { 0x1b, 0x42, 0x01, (byte) time });
	}
}
