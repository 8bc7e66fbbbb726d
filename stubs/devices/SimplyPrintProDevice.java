// Stand-in (a device, not rebuilt): a SimplyPrintPro printer on the far end of the Bluetooth link.
package devices;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for a SimplyPrintPro printer on Bluetooth (a device, not rebuilt). It answers DLE EOT 2
 * (real-time status), DLE EOT 4 (paper sensor) and GS r 1 (paper status) from its paper and cover
 * state, answers GS I n with '_' and its model (n = 'C'), version ('A'), firmware (0x81) or
 * hardware (0x82) text, and keeps all else it receives.
 */
public class SimplyPrintProDevice extends PipeDevice {

	public volatile boolean paperOut = false;
	public volatile boolean coverOpen = false;
	/** when set, it answers no request */
	public volatile boolean silent = false;
	public volatile String model = "SimplyPrintPro";
	public volatile String version = "V2.1";
	public volatile String firmware = "FW-1.08";
	public volatile String hardware = "HW-3";

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public SimplyPrintProDevice(BluetoothDevice device) {
		super(device);
	}

	/** what it received, but for the requests it answered */
	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	@Override
	protected void receive(int b) {
		byte[] all;
		synchronized (received) {
			received.write(b);
			all = received.toByteArray();
		}
		if (all.length < 3) {
			return;
		}
		byte[] request = Arrays.copyOfRange(all, all.length - 3, all.length);
		byte[] answer = answer(request);
		if (answer == null) {
			return;
		}
		synchronized (received) {
			received.reset();
			received.write(all, 0, all.length - 3);
		}
		if (!silent) {
			send(answer);
		}
	}

	private byte[] answer(byte[] request) {
		int paperEnd = paperOut ? 1 : 0;
		int cover = coverOpen ? 1 : 0;
		if (request[0] == 0x10 && request[1] == 0x04 && request[2] == 0x02) {
			return new byte[] { (byte) (0x12 | paperEnd * 0x20 | cover * 0x04) };
		}
		if (request[0] == 0x10 && request[1] == 0x04 && request[2] == 0x04) {
			return new byte[] { (byte) (0x12 | paperEnd * 0x60) };
		}
		if (request[0] == 0x1d && request[1] == 0x72 && request[2] == 0x01) {
			return new byte[] { (byte) (paperEnd * 0x0c) };
		}
		if (request[0] == 0x1d && request[1] == 0x49) {
			switch (request[2]) {
			case 0x43:
				return ("_" + model).getBytes();
			case 0x41:
				return ("_" + version).getBytes();
			case (byte) 0x81:
				return ("_" + firmware).getBytes();
			case (byte) 0x82:
				return ("_" + hardware).getBytes();
			default:
				return null;
			}
		}
		return null;
	}
}
