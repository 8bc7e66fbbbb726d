// Stand-in (a device, not rebuilt): a SimplyPrint printer on the far end of the Bluetooth link.
package devices;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a SimplyPrint printer (a device, not rebuilt). It reads the SDK's frames (0xaa,
 * body, 0xbb; 0xaa, 0xbb and 0xcc escaped by 0xcc; the body's last byte the XOR of the rest) and
 * answers as the device does, with sub-command 0x00: a short ack (0xf1, command, 0xF0) to each
 * command, then 0x08 gives 0x09 device info, 0x52 gives 0x59, each 0x5E block gives 0x5f and
 * after the last block, or one it can't print, 0x5b, 0x64 gives 0x65 and 0x62 gives 0x63.
 */
public class SimplyPrintDevice extends PipeDevice {

	public volatile boolean usbConnected = false;
	public volatile boolean charging = true;
	public volatile int batteryReading = 0x0800;
	public volatile String bootloaderVersion = "0.9";
	public volatile String firmwareVersion = "1.2.3";
	public volatile String hardwareVersion = "2.0";
	public volatile byte[] productId = { 0x01, 0x2a };
	public volatile int darkness = 4;
	public volatile boolean paperOut = false;
	/** when cleared, it takes commands and neither acks nor answers them */
	public volatile boolean answering = true;

	/** the print data of the blocks it printed */
	public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/** the short frames it received (0xf1, command, sub-command) */
	public final List<byte[]> shortFrames = Collections.synchronizedList(new ArrayList<byte[]>());

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean inFrame = false;
	private boolean escaped = false;

	public SimplyPrintDevice(BluetoothDevice device) {
		super(device);
	}

	@Override
	protected void receive(int b) {
		if (b == 0xaa && !escaped) {
			frame.reset();
			inFrame = true;
		} else if (inFrame && b == 0xcc && !escaped) {
			escaped = true;
		} else if (inFrame && b == 0xbb && !escaped) {
			inFrame = false;
			onFrame(frame.toByteArray());
		} else if (inFrame) {
			frame.write(b);
			escaped = false;
		}
	}

	private void onFrame(byte[] data) {
		byte[] body = Arrays.copyOf(data, data.length - 1);
		if (xor(body) != data[data.length - 1]) {
			return;
		}
		if (body[0] == (byte) 0xf1) {
			shortFrames.add(body);
			return;
		}
		int command = body[0] & 0xff;
		if (!answering) {
			return;
		}
		byte[] payload = Arrays.copyOfRange(body, 4, body.length);
		sendNotice(command, 0xF0);
		switch (command) {
		case 0x08:
			sendFrame(0x09, deviceInfo());
			break;
		case 0x52:
			sendFrame(0x59, new byte[] { 0x01, (byte) 0xC0, 0x01, 0x00 });
			break;
		case 0x5E:
			int blockCount = payload[3] & 0xff;
			int block = payload[4] & 0xff;
			if (paperOut) {
				sendFrame(0x5f, new byte[] { 0x01, (byte) 0xE0, (byte) blockCount, (byte) block, 0x01 });
				sendFrame(0x5b, new byte[] { 0x00 });
				break;
			}
			synchronized (printed) {
				printed.write(payload, 7, payload.length - 7);
			}
			sendFrame(0x5f, new byte[] { 0x01, (byte) 0xE0, (byte) blockCount, (byte) block, 0x00 });
			if (block == blockCount) {
				sendFrame(0x5b, new byte[] { 0x00 });
			}
			break;
		case 0x64:
			sendFrame(0x65, new byte[] { 0x01, (byte) 0x80, (byte) darkness });
			break;
		case 0x62:
			darkness = payload[3];
			sendFrame(0x63, new byte[] { 0x01, (byte) 0x80, 0x00 });
			break;
		default:
			break;
		}
	}

	private byte[] deviceInfo() {
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write(0x01);
		info.write(0xFE);
		info.write(usbConnected ? 1 : 0);
		info.write(charging ? 1 : 0);
		info.write(batteryReading >> 8);
		info.write(batteryReading);
		for (byte[] field : new byte[][] { bootloaderVersion.getBytes(), firmwareVersion.getBytes(), hardwareVersion.getBytes(), productId }) {
			info.write(field.length);
			info.write(field, 0, field.length);
		}
		return info.toByteArray();
	}

	/** Sends a short frame: a notice such as 0xF5, 0xF6, 0xF1 or 0xF3, or an ack. */
	public void sendNotice(int command, int subCommand) {
		send(frame(new byte[] { (byte) 0xf1, (byte) command, (byte) subCommand }));
	}

	/** Sends a reply frame with sub-command 0x00. */
	public void sendFrame(int command, byte[] payload) {
		byte[] body = new byte[4 + payload.length];
		body[0] = (byte) command;
		body[2] = (byte) (payload.length >> 8);
		body[3] = (byte) payload.length;
		System.arraycopy(payload, 0, body, 4, payload.length);
		send(frame(body));
	}

	private static byte[] frame(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xaa);
		byte[] withChecksum = Arrays.copyOf(body, body.length + 1);
		withChecksum[body.length] = xor(body);
		for (byte b : withChecksum) {
			if (b == (byte) 0xaa || b == (byte) 0xbb || b == (byte) 0xcc) {
				out.write(0xcc);
			}
			out.write(b);
		}
		out.write(0xbb);
		return out.toByteArray();
	}

	private static byte xor(byte[] data) {
		byte sum = 0;
		for (byte b : data) {
			sum ^= b;
		}
		return sum;
	}
}
