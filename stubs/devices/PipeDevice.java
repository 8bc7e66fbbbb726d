// Stand-in (a device, not rebuilt): the far end of a Bluetooth serial link, for the tests.
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the far end of a Bluetooth serial link (a device, not rebuilt). It sits on the two
 * pipes of the Robolectric BluetoothSocket that the device's RFCOMM connection hands out, reads
 * each byte the app writes and lets the device answer. The link drops when the app closes the
 * socket or when drop() is called.
 */
public abstract class PipeDevice {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket socket;
	private final ShadowBluetoothSocket shadowSocket;
	private final PipedInputStream fromApp;
	private final PipedOutputStream toApp;
	private volatile boolean dropped = false;

	protected PipeDevice(BluetoothDevice device) {
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowSocket = Shadow.extract(socket);
		fromApp = shadowSocket.getOutputStreamSink();
		toApp = shadowSocket.getInputStreamFeeder();
		Thread thread = new Thread(this::run, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		try {
			while (!dropped) {
				if (fromApp.available() > 0) {
					receive(fromApp.read());
				} else if (((Enum<?>) ReflectionHelpers.getField(shadowSocket, "state")).name().equals("CLOSED")) {
					break;
				} else {
					Thread.sleep(2);
				}
			}
			toApp.close();
		} catch (IOException | InterruptedException e) {
		}
	}

	/** One byte the app wrote. */
	protected abstract void receive(int b);

	/** Writes to the app. */
	protected synchronized void send(byte[] data) {
		try {
			toApp.write(data);
			toApp.flush();
		} catch (IOException e) {
		}
	}

	/** Makes the link fail before the app connects. */
	public void refuseConnection() throws IOException {
		socket.close();
	}

	/** The device drops the link. */
	public void drop() {
		dropped = true;
	}
}
