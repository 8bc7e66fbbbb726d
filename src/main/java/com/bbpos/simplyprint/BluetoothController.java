package com.bbpos.simplyprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth link to a SimplyPrint printer: scans for it, connects over RFCOMM, writes command
 * frames and hands the device's frames to the controller.
 */
class BluetoothController {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context;
	private SimplyPrintController controller;
	private Handler handler = new Handler(Looper.getMainLooper());

	private String[] deviceNamePrefix;
	private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	private boolean scanReceiverRegistered = false;

	private BluetoothSocket socket;
	private OutputStream outputStream;
	/** the link that connect started last, until it ends; a link acts only while it is this one */
	private Object link;
	/** the command that awaits the device's reply */
	private EncodedBarcode currentCommand;

	protected BluetoothController(Context context, SimplyPrintController controller) {
		this.context = context;
		this.controller = controller;
	}

	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (addIfMatching(device)) {
				controller.notifyBTScanResults(new ArrayList<BluetoothDevice>(foundDevices));
			}
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
			controller.notifyBTScanTimeout();
		}
	};

	private boolean addIfMatching(BluetoothDevice device) {
		if (device == null || device.getName() == null || foundDevices.contains(device)) {
			return false;
		}
		for (String prefix : deviceNamePrefix) {
			if (device.getName().startsWith(prefix)) {
				foundDevices.add(device);
				return true;
			}
		}
		return false;
	}

	protected void startScan(String[] deviceNamePrefix, int timeout) {
		stopScan();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			controller.notifyError(SimplyPrintController.Error.FAIL_TO_START_BT, "Bluetooth not available");
			return;
		}
		this.deviceNamePrefix = deviceNamePrefix;
		foundDevices.clear();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			addIfMatching(device);
		}
		context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		scanReceiverRegistered = true;
		if (!adapter.startDiscovery()) {
			stopScan();
			controller.notifyError(SimplyPrintController.Error.FAIL_TO_START_BT, "Fail to start discovery");
			return;
		}
		if (!foundDevices.isEmpty()) {
			controller.notifyBTScanResults(new ArrayList<BluetoothDevice>(foundDevices));
		}
		handler.postDelayed(scanTimeout, timeout * 1000L);
	}

	protected void stopScan() {
		handler.removeCallbacks(scanTimeout);
		if (scanReceiverRegistered) {
			context.unregisterReceiver(scanReceiver);
			scanReceiverRegistered = false;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	/**
	 * Connects off the main thread, which then goes on as the reader of the device's frames. A
	 * link that disconnect has ended, or that a later connect has replaced, reports nothing more.
	 */
	protected void connect(final BluetoothDevice device) {
		final Object thisLink = new Object();
		synchronized (this) {
			link = thisLink;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream;
				try {
					BluetoothSocket linkSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					synchronized (BluetoothController.this) {
						if (link != thisLink) {
							linkSocket.close();
							return;
						}
						socket = linkSocket;
					}
					linkSocket.connect();
					inputStream = linkSocket.getInputStream();
					OutputStream linkOutputStream = linkSocket.getOutputStream();
					synchronized (BluetoothController.this) {
						if (link != thisLink) {
							return;
						}
						outputStream = linkOutputStream;
						controller.notifyBTConnected(device);
					}
				} catch (IOException e) {
					if (end(thisLink)) {
						controller.setConnectionMode(SimplyPrintController.ConnectionModeInternal.NONE);
						controller.notifyError(SimplyPrintController.Error.FAIL_TO_START_BT, "Connect failed");
					}
					return;
				}
				readFrames(inputStream);
				if (end(thisLink)) {
					controller.notifyBTDisconnected();
				}
			}
		}).start();
	}

	protected void disconnect(SimplyPrintController.NotifyID notifyID) {
		end(link);
		if (notifyID == SimplyPrintController.NotifyID.NotifyOnBTv2Disconnected) {
			controller.notifyBTDisconnected();
		}
	}

	/**
	 * Closes the link if it is still the current one.
	 *
	 * @return true when it was, false when it had ended already
	 */
	private synchronized boolean end(Object thisLink) {
		if (link != thisLink) {
			return false;
		}
		link = null;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		outputStream = null;
		finishCommand();
		return true;
	}

	/**
	 * Writes the command's frame. Only one EncodedBarcode awaits its reply at a time.
	 *
	 * @return true when written, false when another command awaits its reply or the link fails
	 */
	protected boolean sendCommand(Command command) {
		boolean awaitsReply = command instanceof EncodedBarcode;
		if (awaitsReply) {
			synchronized (this) {
				if (currentCommand != null) {
					return false;
				}
				currentCommand = (EncodedBarcode) command;
			}
		}
		OutputStream out = outputStream;
		if (out != null) {
			try {
				synchronized (out) {
					out.write(command.toFrame());
					out.flush();
				}
				return true;
			} catch (IOException e) {
			}
		}
		if (awaitsReply) {
			finishCommand();
		}
		return false;
	}

	protected synchronized byte getCurrentCommand() {
		return currentCommand == null ? 0 : currentCommand.getCommand();
	}

	protected synchronized void finishCommand() {
		currentCommand = null;
	}

	/**
	 * The device took the command; it awaits its reply all the same.
	 */
	protected void onAckReceived() {
	}

	/**
	 * A NACK (F1) or a device timeout (F3) ends the awaited command.
	 */
	protected void handleResponse(FrameCommand command) {
		if (command.getSubCommand() == (byte) 0xF1 || command.getSubCommand() == (byte) 0xF3) {
			finishCommand();
		}
	}

	/**
	 * Reads frames (0xaa, body, 0xbb, with 0xcc before an escaped byte) until the link ends.
	 */
	private void readFrames(InputStream inputStream) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean inFrame = false;
		boolean escaped = false;
		try {
			int b;
			while ((b = inputStream.read()) != -1) {
				if (b == 0xaa && !escaped) {
					body.reset();
					inFrame = true;
				} else if (inFrame && b == 0xcc && !escaped) {
					escaped = true;
				} else if (inFrame && b == 0xbb && !escaped) {
					inFrame = false;
					handleFrame(body.toByteArray());
				} else if (inFrame) {
					body.write(b);
					escaped = false;
				}
			}
		} catch (IOException e) {
		}
	}

	private void handleFrame(byte[] frame) {
		if (frame.length < 4) {
			return;
		}
		byte[] body = Arrays.copyOf(frame, frame.length - 1);
		if (Checksum.checksum(body) != frame[frame.length - 1]) {
			return;
		}
		if (body[0] == (byte) 0xf1) {
			controller.handleResponse(new FrameCommand(body[1], body[2]));
		} else if (body.length >= 4) {
			int length = ((body[2] & 0xff) << 8) | (body[3] & 0xff);
			byte[] payload = Arrays.copyOfRange(body, 4, Math.min(body.length, 4 + length));
			controller.onCommandResult(new EncodedBarcode(body[0], body[1], payload));
		}
	}
}
