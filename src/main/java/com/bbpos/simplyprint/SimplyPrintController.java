/*
 * Drives two kinds of receipt printer from an Android app through one process-wide controller that
 * tracks a connection mode, a device type and an IDLE/BUSY state. Devices of type SIMPLYPRINTPRO
 * go through the PrinterInstance library over Bluetooth or USB. The other type goes through
 * BluetoothController with framed commands, whose replies come back through handleResponse and
 * onCommandResult. Public builder methods turn text, fonts, bitmaps and barcodes into byte arrays
 * that the app passes to sendPrintData; on the framed path this first sends a position command and
 * later streams the data in 1000-byte blocks. Results and failures reach the app as listener
 * callbacks posted to the main handler.
 */
package com.bbpos.simplyprint;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.printer.sdk.LanguagesHK;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Controller for the SimplyPrint and SimplyPrintPro printers, connected over Bluetooth or USB.
 */
public class SimplyPrintController {
	
	
	
	/* --- CONSTANTS --- */
	
	/** defined common error */
	public static enum Error {
		/**
		 * Error codes passed to onError. notifyError also returns the state to IDLE for
		 * COMM_LINK_UNINITIALIZED, UNKNOWN, COMM_ERROR, FAIL_TO_START_BT and TIMEOUT, but not for
		 * the others.
		 */
		UNKNOWN,
		CMD_NOT_AVAILABLE,
		TIMEOUT, 
		DEVICE_BUSY,
		INPUT_OUT_OF_RANGE,
		INPUT_INVALID,
		FAIL_TO_START_BT,
		COMM_LINK_UNINITIALIZED,
		INVALID_FUNCTION_IN_CURRENT_MODE,
		COMM_ERROR,
		HARDWARE_NOT_SUPPORTED,
		USB_NOT_SUPPORTED,
		FAIL_TO_START_USB,
		USB_DEVICE_PERMISSION_DENIED,
		USB_DEVICE_NOT_FOUND, 
		BLUETOOTH_PERMISSION_DENIED,
		BLUETOOTH_LOCATION_PERMISSION_DENIED
	}
	
	/** independent callbacks of battery voltage level */
	public static enum BatteryStatus {
		/**
		 * Raised by handleResponse: sub-command 0xF5 reports LOW and 0xF6 reports CRITICALLY_LOW.
		 */
		LOW,
		CRITICALLY_LOW
	}
	
	/** indicate print job execution status */
	public static enum PrinterResult {
		/** The last printing is done successfully. */
		SUCCESS,
		/** The last printing is failed because no paper or the cover is open */
		NO_PAPER_OR_COVER_OPENED,
		/** The last printing is failed due to command not able */
		WRONG_CMD,
		/** The last printing is failed because the printer is overheating. */
		OVERHEAT
	}
	
	/** Currently supported barcode types in this SDK. */
	public static enum BarcodeType {
		/**
		 * getBarcodeCommand accepts all four types for SIMPLYPRINTPRO; the framed device type
		 * builds only CODE39 and CODE128.
		 */
		CODE39,
		CODE128,
		CODE93,
		/** applied on the SimplyPrintPro only */
		QR
	}

	/** Specify the connection mode used by printer. */
	public static enum ConnectionMode {
		/** No connection mode */
		NONE,
		/** Bluetooth connection */
		BLUETOOTH,
		/** USB connection */
		USB
	}
	
	/** Specify the connection mode currently used by printer. */
	protected static enum ConnectionModeInternal {
		/** No connection mode */
		NONE,
		/** Bluetooth v2 connection */
		BLUETOOTH_2,
		/** Bluetooth v4 connection */
		BLUETOOTH_4,
		/** USB connection */
		USB
	}
	
	/** align type of printing of a bitmap */
	public static enum AlignType {
		/** align left */
		LEFT,
		/** align center */
		CENTER,
		/** align right */
		RIGHT,
		/** align left with padding applied on the SimplyPrintPro only */
		LEFT_WITH_PADDING
	};

	/** Specify the location of printed barcode's numbers. */
	public static enum BarcodeNoteLocation {
		/** No humans readable characters printed */
		NONE,
		/** Printed above the bar codes */
		ABOVE,
		/** Printed below the bar harcodes */
		BELOW,
		/** Printed above and below the bar codes */
		ABOVE_AND_BELOW
	}
	
	/**
	 * Gate for the public request methods. sendPrintData, getDeviceInfo, the darkness calls and
	 * the SIMPLYPRINTPRO-only calls refuse with DEVICE_BUSY while the state is BUSY. The notify
	 * methods for results, connects, disconnects and some errors put it back to IDLE.
	 */
	protected static enum State {
		/** Not perform anything. */
		IDLE,
		/** Performing a certain operation and cannot perform next action */ 
		BUSY
	}
	
	/** The error correction capability of the QR Code. */
	public static enum QRCodeErrorCorrectionLevel {
		/** 7% */
		L,
		/** 15% */
		M,
		/** 25% */
		Q,
		/** 30% */
		H
	}
	
	/** Cutter types */
	public static enum CutType {
		/** The cutter fully cuts the paper. */
		FULL_CUT,
		/** The cutter partially cuts the paper. */
		PARTIAL_CUT,
		/** Feed paper then full cut paper. */
		FEED_AND_FULL_CUT,
		/** Feed paper then partial cut paper. */
		FEED_AND_PARTIAL_CUT
	}
	
	/** charset */
	public enum Charset {
		/**
		 * Chooses how printText encodes text for SIMPLYPRINTPRO. CHINESE and JAPANESE share one
		 * command prefix, KOREAN has its own, and ASCII falls into the default branch. Other
		 * device types ignore the charset.
		 */
		ASCII,
		CHINESE,
		JAPANESE,
		KOREAN,
	}
	
	/**
	 * disconnectBT passes NotifyOnBTv2Disconnected to BluetoothController.disconnect.
	 */
	protected enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnError,
	}
	
	/** Interface for receiving events. */
	public interface SimplyPrintControllerListener {
		/**
		 * Receives the devices gathered by the Bluetooth scan. Like every callback in this
		 * interface, it is called from a runnable posted to mainHandler.
		 */
		public void onBTReturnScanResults(List<BluetoothDevice> foundDevices);
		public void onBTConnected(BluetoothDevice bluetoothDevice);
		public void onBTDisconnected();
		public void onBTScanStopped();
		public void onBTScanTimeout();
		public void onUsbConnected();
		public void onUsbDisconnected();
		/**
		 * For SIMPLYPRINTPRO the table holds productID, firmwareVersion and hardwareVersion, read
		 * synchronously in getDeviceInfo.
		 */
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoTable);
		/**
		 * Carries printerResult as it was when notifyPrintResult was called. On the SIMPLYPRINTPRO
		 * path, NO_PAPER_OR_COVER_OPENED arrives here rather than through onError.
		 */
		public void onReturnPrintResult(PrinterResult printerResult);
		public void onReturnGetDarknessResult(int darkness);
		public void onReturnSetDarknessResult(boolean isSuccess);
		public void onBatteryLow(BatteryStatus batteryStatus);
		public void onError(Error errorState, String errorMessage);
	}

	/**
	 * While true, handleResponse and onCommandResult drop every reply. resetSimplyPrintController
	 * sets it, and sendCommand clears it when an EncodedBarcode is sent.
	 */
	private boolean resetPending = false;
	/**
	 * Whole payload of the current framed print job, which sendNextBlock splits into 1000-byte
	 * blocks. currentBlock counts blocks already sent and blockCount is the total; both stay -1
	 * until startPrintData sets them.
	 */
	protected byte[] printData = null;
    protected int currentBlock = -1;
    protected int blockCount = -1;
    
	/**
	 * The singleton built by getInstance; its constructor also hands itself to
	 * FrameBuilder.controller.
	 */
	protected static SimplyPrintController instance;
	private static final String TAG = SimplyPrintController.class.getName();
	private Context context;
	private PrinterInstance printerInstance;

	protected static byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Set by handleResponse when a reply carries sub-command 0xF0 or 0xF2. Cleared at the start of
	 * every handleResponse call and whenever an EncodedBarcode is sent.
	 */
	protected boolean ackReceived = false;

	
	/* --- OTHERS --- */
	// logging is disabled
	private void log(String logString) {
	}
	/**
	 * Static ResponseHandler created in the constructor. It is reset before each print block and
	 * before the framed device-info request, and every command result passes through it in
	 * onCommandResult.
	 */
	private static ResponseHandler commandQueue;
	/**
	 * Receives connection events for PrinterInstance, which is given this handler in connectBT and
	 * startUsb; bluetoothReceiver also posts to it. Codes 101 to 104 act only in BLUETOOTH_2 or
	 * USB mode. The handler is created during construction, so it runs on the looper of the thread
	 * that first called getInstance.
	 */
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each branch checks the current mode first, so a message arriving after the mode has
			// returned to NONE does nothing.
			switch (msg.what) {
			// 101 marks a successful open. For BLUETOOTH_2 the app is told and an ACL-disconnect
			// receiver is registered so a lost link is noticed. For USB the app is only notified.
			case 101:
				log("[handleMessage] Connect.SUCCESS");
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					notifyBTConnected(bluetoothDevice);
					// set filter
					bluetoothFilter = new IntentFilter();

					// notifications
					bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
					
					// register the receiver with the filter (otherwise the
					// receiver has no purpose)
					context.registerReceiver(bluetoothReceiver, bluetoothFilter);
					// Records the registration so the close branch unregisters only when a
					// registration exists, and only once.
					receiverRegistered = true;
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					notifyUsbConnected();
				}
				break;
			// 102 is a failed open. The mode goes back to NONE so a new connectBT or startUsb is
			// accepted, and onError reports FAIL_TO_START_BT or FAIL_TO_START_USB.
			case 102:
				log("[handleMessage] Connect.FAILED");
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyError(Error.FAIL_TO_START_BT, "Connect failed (500)");
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyError(Error.FAIL_TO_START_USB, "Connect failed (508)");
				}
				break;
			// 103 is a closed connection; bluetoothReceiver posts it after closing a dropped link.
			// The receiver is unregistered before notifyBTDisconnected clears the tracked device,
			// so it cannot fire for a device that is no longer tracked.
			case 103:
				log("[handleMessage] Connect.CLOSED");
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					if (receiverRegistered) {
						log("[handleMessage] Connect.CLOSED. unregisterReceiver");
						context.unregisterReceiver(bluetoothReceiver);
						receiverRegistered = false;
					}
					log("[handleMessage] Connect.CLOSED. onBTv2Disconnected");
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyBTDisconnected();
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					log("[handleMessage] Connect.CLOSED. onUsbDisconnected");
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyUsbDisconnected();
				}
				break;
			// 104 means no device could be opened; it is handled like 102 with its own message
			// text.
			case 104:
				log("[handleMessage] Connect.NODEVICE");
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyError(Error.FAIL_TO_START_BT, "Connect no device (501)");
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					setConnectionMode(ConnectionModeInternal.NONE);
					notifyError(Error.FAIL_TO_START_USB, "Connect no device (509)");
				}
				break;
			// Codes -3 to 0 only reach log, whose body is empty, so they have no effect.
			case -3:
				log("");
				break;
			case -2:
				log("");
				break;
			case -1:
				log("");
				break;
			case 0:
				log("");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Created with no looper argument during construction, so it posts to the looper of the thread
	 * that built the controller. Every listener callback and sendPendingData run there.
	 */
	private Handler mainHandler = new Handler();
	
	// Singleton
	
	/**
	 * Obtain the SimplyPrintController instance.
	 * 
	 * @param context
	 * @param controllerListener
	 * @throws IllegalArgumentException
	 */
	public static SimplyPrintController getInstance(Context context, SimplyPrintControllerListener controllerListener) {
		Logger.writeVerboseLog("[SimplyPrintController] [getInstance] context : " + context + ", listener : " + controllerListener);
		// The listener is checked on every call; the context matters only on the first call, when
		// the instance is built.
		if (controllerListener == null) {
			throw new IllegalArgumentException("SimplyPrintControllerListener cannot be null");
		}
		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new SimplyPrintController(context, controllerListener);
		}
		else {
			// Later calls replace the static listener but keep the original context, so callbacks
			// go to the newest listener.
			listener = controllerListener;
		}
		return instance;
	}

	/**
	 * Builds the singleton. It clears log files, registers itself with FrameBuilder, and creates
	 * the ResponseHandler and BluetoothController that carry framed commands. It starts IDLE with
	 * no connection.
	 */
	protected SimplyPrintController(Context context, SimplyPrintControllerListener controllerListener) {
		Logger.writeVerboseLog("[SimplyPrintController] [SimplyPrintController]");
		this.context = context;
		listener = controllerListener;
		
		Logger.clearLogFiles();
		
		FrameBuilder.controller = this;
		
		commandQueue = new ResponseHandler(this);
		bluetoothController = new BluetoothController(context, this);

		setState(State.IDLE);
		setConnectionMode(ConnectionModeInternal.NONE);
	}

	/**
	 * Enable or disable the debug log information.
	 * @param shouldOutput
	 */
	public static void setDebugLogEnabled(boolean shouldOutput) {
		Logger.writeVerboseLog("[SimplyPrintController] [setDebugLogEnabled] isEnabled : " + shouldOutput);
		// Logger.setup receives the current instance, which is still null if this runs before
		// getInstance.
		Logger.setup(shouldOutput, instance);
	}
	
	// Common codes
	
	/** The current state of the reader */
	private State state;
	
	private static SimplyPrintControllerListener listener;

	protected void setState(State state) {
		this.state = state;
	}
	
	protected State getState() {
		return state;
	}

	
	// Bluetooth
	
	private static BluetoothController bluetoothController;
	
	/**
	 * connectBT and startUsb set BLUETOOTH_2 or USB before the link is open. The failure, close
	 * and disconnect paths reset it to NONE, and getConnectionMode maps both Bluetooth values to
	 * BLUETOOTH.
	 */
	private ConnectionModeInternal connectionMode;
	
	protected void setConnectionMode(ConnectionModeInternal connectionMode) {
		this.connectionMode = connectionMode;
	}
	
	protected ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}
		
	/**
	 * Static, so it tracks the registration made through the shared context for the life of the
	 * process.
	 */
	private static boolean receiverRegistered = false;
	private String lastMessage = "";

	private IntentFilter bluetoothFilter;

	/**
	 * Registered only after a BLUETOOTH_2 open succeeds. On an ACL disconnect for the tracked
	 * device, it closes the PrinterInstance connection and posts 103, so the normal close branch
	 * clears the mode and notifies the app. The equals check ignores disconnects of other devices.
	 */
	protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		 
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        log("[BroadcastReceiver] [onReceive] [myReceiver]");
	        
	        String action = intent.getAction();
	        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        
	        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
	        	if (device != null) {
	        		if (printerInstance != null) {
		        		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
		        			if (device.equals(bluetoothDevice)) {
		        				if (printerInstance != null) {
			        				log("[BroadcastReceiver] [onReceive] [myReceiver] closeConnection");
			        				printerInstance.closeConnection();
			        			}
		        				if (messageHandler != null) {
			        				log("[BroadcastReceiver] [onReceive] [myReceiver] obtainMessage Connect.CLOSED");
		        					messageHandler.obtainMessage(103).sendToTarget();
		        				}
		        			}
		        		}
	        		}
	        	}
	        }
	    }
	};

	
	// USB
	
	private BluetoothDevice bluetoothDevice = null;
	/**
	 * The USB device picked in startUsb; usbReceiver compares the device in a permission reply
	 * with it before opening.
	 */
	private UsbDevice usbDevice = null;
	
	protected static enum DeviceType {
		SIMPLYPRINT,
		SIMPLYPRINTPRO
	}
	
	/**
	 * Selects the PrinterInstance path (SIMPLYPRINTPRO) or the framed BluetoothController path in
	 * almost every public method. It defaults to SIMPLYPRINT and is put back to that by the
	 * Bluetooth and USB disconnect notifications.
	 */
	protected DeviceType deviceType = DeviceType.SIMPLYPRINT;

	/**
	 * Print data that sendPrintData holds on the framed path after sending the position command,
	 * until sendPendingData starts it.
	 */
	private byte[] pendingData = null;
	
	/**
	 * Handles USB permission replies and attach/detach broadcasts. It is registered only in
	 * startUsb, and only when permission still has to be requested.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	log("[BroadcastReceiver] [onReceive] [mUsbReceiver] action : " + action);

            if ("com.android.usb.USB_PERMISSION".equals(action)) {
                // Locks the receiver object itself, since `this` inside the anonymous class is the
                // receiver, not the controller.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Opens only when permission was granted for the same device startUsb picked.
                    // The outcome of the open is reported through messageHandler, which
                    // PrinterInstance was given.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && usbDevice.equals(device)) {
                        boolean openResult = printerInstance.openConnection();
                        
                        log("[BroadcastReceiver] [onReceive] [mUsbReceiver] openResult : " + openResult);
                    } 
                    else {
                    	// On refusal the receiver is removed and 102 is posted, so the failed-open
                    	// branch resets the mode to NONE and reports FAIL_TO_START_USB.
                    	context.unregisterReceiver(usbReceiver);
                    	messageHandler.obtainMessage(102).sendToTarget();
                        log("[BroadcastReceiver] [onReceive] [mUsbReceiver] Permission denied for device " + device);
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            	
            	// Reacts only to the vendor/product ID pair that startUsb searches for, and closes
            	// only an active SIMPLYPRINTPRO USB session.
            	if (device.getVendorId() == 1155 && device.getProductId() == 22304) {
            		context.unregisterReceiver(usbReceiver);
            		
            		if (connectionMode == ConnectionModeInternal.USB && deviceType == DeviceType.SIMPLYPRINTPRO) {
            			printerInstance.closeConnection();
            		}
            	}
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            	// Attachment is only logged; reconnecting needs another startUsb call.
            	UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            	
            	log("[BroadcastReceiver] [onReceive] [mUsbReceiver] ACTION_USB_DEVICE_ATTACHED. VID : " + device.getVendorId() + ", PID : " + device.getProductId());
            }
        }
    };
	
	
	
	/**
	 * Routes a framed command to BluetoothController in either Bluetooth mode. Any other mode
	 * raises COMM_LINK_UNINITIALIZED and returns true, so callers that treat false as busy do not
	 * also raise DEVICE_BUSY.
	 */
	protected boolean sendCommand(Command command) {
		// Sending an EncodedBarcode starts a new exchange: it ends a pending reset and clears the
		// previous acknowledgement.
		if (command instanceof EncodedBarcode) {
			resetPending = false;
			ackReceived = false; 
		}
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			return bluetoothController.sendCommand(command);
		}
		else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}

	/**
	 * Frames a command with sub-command 0x00. sendAckCommand uses 0xF2, one of the two values
	 * handleResponse treats as an acknowledgement.
	 */
	protected void sendSimpleCommand(byte commandId) {
		sendCommand(new FrameCommand(commandId, (byte)0x00));
	}

	protected void sendAckCommand(byte commandId) {
		sendCommand(new FrameCommand(commandId, (byte)0xF2));
	}
	
	/**
	 * Dispatches a reply by sub-command. 0xF0 and 0xF2 acknowledge; 0xF1 reports CMD_NOT_AVAILABLE
	 * only when it matches the command BluetoothController has in flight; 0xF3 reports TIMEOUT;
	 * 0xF4 is ignored; 0xF5 and 0xF6 raise battery warnings. Anything else goes to
	 * BluetoothController. Nothing happens while a reset is pending.
	 */
	protected void handleResponse(FrameCommand command) {
		ackReceived = false;
		if (!resetPending) {
			if (command.getSubCommand() == (byte)0xF0 || command.getSubCommand() == (byte)0xF2) {
				ackReceived = true;
				
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.onAckReceived();
				}
			}
			else if (command.getSubCommand() == (byte)0xF1) {
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					// A rejection for a command other than the one in flight is dropped, so a late
					// reply cannot fail the current request.
					if (bluetoothController.getCurrentCommand() == command.getCommand()) {
						notifyError(Error.CMD_NOT_AVAILABLE, "");
						
						bluetoothController.handleResponse(command);
					}
				}
			}
			else if (command.getSubCommand() == (byte)0xF3) {
				notifyError(Error.TIMEOUT, "");
				
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.handleResponse(command);
				}
			}
			else if (command.getSubCommand() == (byte)0xF4) {
			}
			else if (command.getSubCommand() == (byte)0xF5) {
				notifyBatteryLow(BatteryStatus.LOW);
				
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.handleResponse(command);
				}
			}
			else if (command.getSubCommand() == (byte)0xF6) {
				notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
				
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.handleResponse(command);
				}
			}
			else {
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.handleResponse(command);
				}
			}
		}
	}

	/**
	 * Sends the next slice of printData as an EncodedBarcode with command 0x5E. The payload is
	 * modelCode, 0x11, 0xE0, block count, 1-based block number, block length high byte then low
	 * byte, then the data. Raises UNKNOWN if there is no job or every block has been sent.
	 */
	protected void sendNextBlock() {
		if (printData == null) {
			notifyError(Error.UNKNOWN, "");
		}
		else if (currentBlock >= blockCount) {
			notifyError(Error.UNKNOWN, "");
		}
		else {
			// The last block takes whatever is left. For 2500 bytes blockCount is 3, and with
			// currentBlock 2 the size is min(1000, 2500 - 2000) = 500.
			int blockSize = Math.min(1000, printData.length - (currentBlock * 1000));
			byte[] block = new byte[blockSize];
			System.arraycopy(printData, currentBlock * 1000, block, 0, blockSize);
			// Incremented before the header is written, so the frame carries a 1-based number: the
			// first block goes out as 1 of 3.
			currentBlock++;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(modelCode);
            baos.write((byte)0x11);
            baos.write((byte)0xE0);
            baos.write(blockCount);
            baos.write(currentBlock);
            // Length goes big-endian: 500 is written as 0x01, 0xF4.
            baos.write((block.length >> 8) & 0xFF);
            baos.write(block.length & 0xFF);
            baos.write(block, 0, block.length);
            
			commandQueue.reset();
			if (!sendCommand(new EncodedBarcode((byte)0x5E, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Finishes the in-flight Bluetooth command when the reply belongs to a different command than
	 * the queue last saw, or carries sub-command 0x00. The reply then goes to the ResponseHandler.
	 * Ignored entirely while a reset is pending.
	 */
	protected void onCommandResult(EncodedBarcode command) {
		if (!resetPending) {
			if (commandQueue.getLastCommand() != command.getCommand() || command.getSubCommand() == (byte)0x00) {
				if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
					bluetoothController.finishCommand();
				}
			}
			commandQueue.handleMessage(command);
		}
	}
	
	/**
	 * Logs and posts an empty runnable; the listener has no matching callback.
	 */
	protected void notifyBTv2Detected() {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTv2Detected]");
		mainHandler.post(new Runnable() {
            public void run() {     
            }
        });
	}
	
	/**
	 * Like the other notify methods, this logs on the caller's thread and calls the listener from
	 * a runnable on mainHandler, so listener code runs on that thread whichever thread raised the
	 * event.
	 */
	protected void notifyBTScanResults(final List<BluetoothDevice> foundDevices) {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTReturnScanResults] (2) foundDevices : " + SimplyPrintHelper.devicesToString(foundDevices));
		mainHandler.post(new Runnable() {
            public void run() {
                listener.onBTReturnScanResults(foundDevices);
            }
        });
	}
	
	/**
	 * Marks IDLE before posting, so the app can issue requests from inside onBTConnected.
	 */
	protected void notifyBTConnected(final BluetoothDevice bluetoothDevice) {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {     
                listener.onBTConnected(bluetoothDevice);
            }
        });
	}

	/**
	 * Clears everything tied to the link (mode, device type, tracked device) before the callback,
	 * so connectBT or startUsb is accepted from inside onBTDisconnected.
	 */
	protected void notifyBTDisconnected() {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTDisconnected] (2)");
		setState(State.IDLE);
		setConnectionMode(ConnectionModeInternal.NONE);
		deviceType = DeviceType.SIMPLYPRINT;
		bluetoothDevice = null;
		mainHandler.post(new Runnable() {
            public void run() {     
                listener.onBTDisconnected();
            }
        });
	}

	protected void notifyBTScanStopped() {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTScanStopped]");
		mainHandler.post(new Runnable() {
            public void run() {     
                listener.onBTScanStopped();
            }
        });
	}

	protected void notifyBTScanTimeout() {
		Logger.writeVerboseLog("[SimplyPrintController] [onBTScanTimeout]");
		mainHandler.post(new Runnable() {
            public void run() { 
                listener.onBTScanTimeout();
            }
        });
	}
	
	/**
	 * Returns to IDLE without calling the listener; the posted runnable is empty.
	 */
	protected void notifyIdle() {
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {     
            }
        });
	}
	
	protected void notifyUsbConnected() {
		Logger.writeVerboseLog("[SimplyPrintController] [onUsbConnected]");
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {
                listener.onUsbConnected();
            }
        });
	}

	/**
	 * Same reset as notifyBTDisconnected, except that usbDevice is kept.
	 */
	protected void notifyUsbDisconnected() {
		Logger.writeVerboseLog("[SimplyPrintController] [onUsbDisconnected]");
		setState(State.IDLE);
		setConnectionMode(ConnectionModeInternal.NONE);
		deviceType = DeviceType.SIMPLYPRINT;
		mainHandler.post(new Runnable() {
            public void run() {     
                listener.onUsbDisconnected();
            }
        });
	}

	/**
	 * Posts the start of the held print job to the main thread and drops the data afterwards, so a
	 * second call finds nothing to send.
	 */
	protected void sendPendingData(final int deviceFamilyCode, final boolean isNewLogic) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
        		if (pendingData != null && pendingData.length > 0) {
        			startPrintData(pendingData);
        			pendingData = null;
        		}
			}
		});
	}

	protected void notifyDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		Logger.writeVerboseLog("[SimplyPrintController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
		mainHandler.post(new Runnable() {
            public void run() {     
				listener.onReturnDeviceInfo(deviceInfoTable);
            }
        });
	}
	
	/**
	 * Last print outcome read by notifyPrintResult; it starts as WRONG_CMD. setPrinterResult
	 * changes it only when its posted runnable runs, while sendPrintData assigns it directly
	 * before notifying.
	 */
	private PrinterResult printerResult = PrinterResult.WRONG_CMD;
	protected void setPrinterResult(final PrinterResult printerResult) {
		mainHandler.post(new Runnable() {
            public void run() {
        		SimplyPrintController.this.printerResult = printerResult;
            }
        });
	}

	protected void notifyDarknessResult(final int darkness) {
		Logger.writeVerboseLog("[SimplyPrintController] [onReturnGetDarknessResult] value : " + darkness);
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {     
				listener.onReturnGetDarknessResult(darkness);
            }
        });
	}

	protected void notifySetDarknessResult(final boolean isSuccess) {
		Logger.writeVerboseLog("[SimplyPrintController] [onReturnSetDarknessResult] isSuccess : " + isSuccess);
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {     
				listener.onReturnSetDarknessResult(isSuccess);
            }
        });
	}

	/**
	 * Reads printerResult at call time, not when the callback runs, and sets IDLE so the next
	 * print is accepted.
	 */
	protected void notifyPrintResult() {
		Logger.writeVerboseLog("[SimplyPrintController] [onReturnPrintResult] printerResult : " + printerResult);
		setState(State.IDLE);
		mainHandler.post(new Runnable() {
            public void run() {     
				listener.onReturnPrintResult(printerResult);
            }
        });
	}

	/**
	 * Battery warnings leave the state untouched, so a job in progress stays BUSY.
	 */
	protected void notifyBatteryLow(final BatteryStatus batteryStatus) {
		Logger.writeVerboseLog("[SimplyPrintController] [onBatteryLow] batteryStatus : " + batteryStatus);
		mainHandler.post(new Runnable() {
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
	}

	protected void notifyEmpty() {
		mainHandler.post(new Runnable() {
            public void run() {
            }
        });
	}
	
	/**
	 * Setting IDLE for link, unknown, Bluetooth-start and timeout errors unblocks requests after a
	 * failed exchange. Input, busy and mode errors leave the state as it was, so a running job
	 * stays BUSY.
	 */
	protected void notifyError(final Error error, final String message) {
		Logger.writeVerboseLog("[SimplyPrintController] [onError] error : " + error + ", errorMessage : " + message);
		if (error == Error.COMM_LINK_UNINITIALIZED || 
				error == Error.UNKNOWN || 
				error == Error.COMM_ERROR ||
				error == Error.FAIL_TO_START_BT || 
				error == Error.TIMEOUT) {
			setState(State.IDLE);
		}
		mainHandler.post(new Runnable() {
            public void run() {
                listener.onError(error, message);
            }
        });
	}
	
	protected void notifyText(final String text) {
		mainHandler.post(new Runnable() {
            public void run() {
            }
        });
	}
	
	
	// Model
		
	private static byte modelCode = 0;
	
	/**
	 * Picks modelCode from Build.MODEL once, when the class loads. Three lists of model names give
	 * 0x01, 0x02 or 0x03, and any other model gives 0x00. The value becomes the first byte of
	 * every framed payload built in this class.
	 */
	static
	{
	    if (Build.MODEL.equalsIgnoreCase("") || 
			Build.MODEL.equalsIgnoreCase("droid2") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("DROIDX") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("milestone") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("DROID Pro") ||
	        Build.MODEL.equalsIgnoreCase("DROID X2") ||
	        Build.MODEL.equalsIgnoreCase("Motorola Electrify")
	        ) 
	    {
	        modelCode = 0x01;
	    }
	    else if (
	        Build.MODEL.equalsIgnoreCase("") || 
	        Build.MODEL.equalsIgnoreCase("") || 
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("vivo S3") || 
	        Build.MODEL.equalsIgnoreCase("") || 
	        Build.MODEL.equalsIgnoreCase("GHONG W100") || 
	        Build.MODEL.equalsIgnoreCase("Lenovo A65") || 
	        Build.MODEL.equalsIgnoreCase("Lenovo A366t") || 
	        Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
	        Build.MODEL.equalsIgnoreCase("Lenovo A500") || 
	        Build.MODEL.equalsIgnoreCase("") ||
	        Build.MODEL.equalsIgnoreCase("") || 
	        Build.MODEL.equalsIgnoreCase("") || 
	        Build.MODEL.equalsIgnoreCase("")
	        ) 
	    {
	        modelCode = 0x02;
	    }
	    else if (
	        Build.MODEL.equalsIgnoreCase("")
	        ) 
	    {
	        modelCode = 0x03;
	    }
	    else{
	        modelCode = 0x00;
	    }
	}
	
	
	
	// Public APIs
	
	/**
	 * Get API version. 
	 * 
	 * @return String containing API Version.
	 */
	public static String getApiVersion() {
		String apiVersion = "2.0.0";
		Logger.writeVerboseLog("[SimplyPrintController] [getApiVersion] " + apiVersion);
		return apiVersion;
	}
	
	/**
	 * Retrieves the current connection mode.
	 * @return - If {@link ConnectionMode#NONE} is returned, 
	 * 					no connection has yet been established; 
	 * 				- If {@link ConnectionMode#BLUETOOTH} is returned,
	 * 					the SimplyPrint BlueTooth device is in use; 
	 * 				- If {@link ConnectionMode#USB} is returned,
	 * 					the SimplyPrint USB device is in use
	 */
	public ConnectionMode getConnectionMode() {
		// Both Bluetooth variants report BLUETOOTH. The final else returns NONE even if the field
		// was never set.
		Logger.writeVerboseLog("[SimplyPrintController] [getApiVersion]");
		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			return ConnectionMode.BLUETOOTH;
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			return ConnectionMode.BLUETOOTH;
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			return ConnectionMode.USB;
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			return ConnectionMode.NONE;
		}
		else {
			return ConnectionMode.NONE;
		}
	}

	/**
	 * Start BT scan.
	 *
	 * @param deviceNamePrefix
	 * @param timeout
	 * @see SimplyPrintControllerListener#onBTReturnScanResults(List)
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void startBTScan(String[] deviceNamePrefix, int timeout) {
		Logger.writeVerboseLog("[SimplyPrintController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefix) + ", timeout : " + timeout);
		// Scanning starts only from NONE; in BLUETOOTH_2 or USB mode the request is refused with
		// INVALID_FUNCTION_IN_CURRENT_MODE.
		if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			bluetoothController.startScan(deviceNamePrefix, timeout);
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Stop BT scan.
	 *
	 * @see SimplyPrintControllerListener#onBTScanStopped()
	 */
	public void stopBTScan() {
		Logger.writeVerboseLog("[SimplyPrintController] [stopBTScan]");
		// Stops the scan and posts onBTScanStopped straight away, without waiting for
		// BluetoothController to report.
		bluetoothController.stopScan();
		notifyBTScanStopped();
	}
	
	/**
	 * Connect the BT device.
	 *
	 * @param bluetoothDevice
	 * @see SimplyPrintControllerListener#onBTConnected(BluetoothDevice)
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.writeVerboseLog("[SimplyPrintController] [connectBT] bluetoothDevice : " + bluetoothDevice);
		// Allowed only from NONE. The mode is set to BLUETOOTH_2 before opening because the
		// handler's open-result branches act only in that mode.
		if (getConnectionModeInternal()  == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			boolean deviceFound = false;
			// A device whose name contains "simplyprintpro" in any letter case is driven through
			// PrinterInstance. The scan is stopped first, and the device is tracked so
			// bluetoothReceiver can match its disconnect.
			if (bluetoothDevice.getName().toLowerCase().contains("SimplyPrintPro".toLowerCase())) {
				deviceFound = true;
				deviceType = DeviceType.SIMPLYPRINTPRO;
				bluetoothController.stopScan();
				printerInstance = PrinterInstance.getPrinterInstance(bluetoothDevice, messageHandler);
				this.bluetoothDevice = bluetoothDevice;
				
				boolean openResult = printerInstance.openConnection();
				
				log("[connectBT] openResult : " + openResult);
			}
			// Any other name goes to BluetoothController as the framed device type.
			if (!deviceFound) {
				deviceType = DeviceType.SIMPLYPRINT;
				bluetoothController.connect(bluetoothDevice);
			}
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}
	
	/**
	 * Disconnect the BT device.
	 *
	 * @see SimplyPrintControllerListener#onBTDisconnected()
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void disconnectBT() {
		Logger.writeVerboseLog("[SimplyPrintController] [connectBT] disconnectBT");
		// A SIMPLYPRINTPRO link is closed through PrinterInstance, and the mode is left for the
		// handler's close branch to reset. The framed link is disconnected and set to NONE right
		// here.
		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			if (deviceType == DeviceType.SIMPLYPRINTPRO) {
				printerInstance.closeConnection();
			}
			else {
				bluetoothController.disconnect(NotifyID.NotifyOnBTv2Disconnected);
				setConnectionMode(ConnectionModeInternal.NONE);
			}
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
		else {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Start USB
	 *
	 * @see SimplyPrintControllerListener#onUsbConnected()
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void startUsb() {
		Logger.writeVerboseLog("[SimplyPrintController] [startUsb]");
		// Needs API level 15 or later and the USB host feature; otherwise USB_NOT_SUPPORTED is
		// reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
				// USB is used only for SIMPLYPRINTPRO, so the type is set before searching.
				setConnectionMode(ConnectionModeInternal.USB);
				deviceType = DeviceType.SIMPLYPRINTPRO;
				
				UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		        
		        boolean deviceFound = false;
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		        
		        // Walks the attached devices looking for vendor ID 1155 with product ID 22304,
		        // stopping at the first match.
		        while (deviceIterator.hasNext()) {
		        	usbDevice = deviceIterator.next();
		        	
		        	int vendorId = usbDevice.getVendorId();
		        	int productId = usbDevice.getProductId();
		        	
		        	log("[startUsb] vendorId : " + vendorId + ", productId : " + productId);
		        	
		        	if (vendorId == 1155 && productId == 22304) {
		        		deviceFound = true;
		        		break;
		        	}
		        }
		        
		        // With no match, the state, mode and device type set above are rolled back and
		        // FAIL_TO_START_USB is reported.
		        if (!deviceFound) {
		        	setState(State.IDLE);
					setConnectionMode(ConnectionModeInternal.NONE);
					deviceType = DeviceType.SIMPLYPRINT;
					notifyError(Error.FAIL_TO_START_USB, "Device not found");
		        }
		        else {
		        	printerInstance = PrinterInstance.getPrinterInstance(context, usbDevice, messageHandler);
		        	
		        	// If permission is already held, the connection opens at once. Otherwise the
		        	// receiver is registered for the permission reply and attach/detach, and
		        	// usbReceiver finishes the open.
		        	if (usbManager.hasPermission(usbDevice)) {
					    boolean openResult = printerInstance.openConnection();
					    
					    log("[startUsb] openResult : " + openResult);
					}
					else {
						// The broadcast PendingIntent carries the same action the receiver filters
						// on, which is how the permission reply reaches usbReceiver.
						PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.usb.USB_PERMISSION"), 0);
					    IntentFilter filter = new IntentFilter("com.android.usb.USB_PERMISSION");
					    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					    context.registerReceiver(usbReceiver, filter);
					    usbManager.requestPermission(usbDevice, permissionIntent);
					}
		        }
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
		}
		else {
			notifyError(Error.USB_NOT_SUPPORTED, "");
		}
	}
	
	/**
	 * Stop USB.
	 *
	 * @see SimplyPrintControllerListener#onUsbDisconnected()
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public void stopUsb() {
		Logger.writeVerboseLog("[SimplyPrintController] [stopUsb]");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			// Only SIMPLYPRINTPRO USB sessions are closed here; the handler's close branch then
			// clears the mode.
			if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
				if (deviceType ==  DeviceType.SIMPLYPRINTPRO) {
					printerInstance.closeConnection();
				}
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
			else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
		}
		else {
			notifyError(Error.USB_NOT_SUPPORTED, "");
		}
	}
	
	/**
	 * Start Print data
	 *
	 * @param data
	 */
	public void sendPrintData(final byte[] data) {
		Logger.writeVerboseLog("[SimplyPrintController] [sendPrintData] data : " + SimplyPrintHelper.bytesToHex(data));
		log("[sendPrintData] data : " + SimplyPrintHelper.bytesToHex(data));
		
		// Refuses without a link or while a job runs, then rejects null and empty data. The state
		// becomes BUSY only after these checks pass.
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (getState() == State.BUSY) {
			notifyError(Error.DEVICE_BUSY, "");
		}
		else {
			if (data == null) {
				notifyError(Error.INPUT_INVALID, "Input null");
				return;
			}
			else if (data.length == 0) {
				notifyError(Error.INPUT_INVALID, "Input empty");
				return;
			}
			
			// The SIMPLYPRINTPRO path runs on a new thread because the status and printing calls
			// wait on the printer. The state stays BUSY until notifyPrintResult or notifyError
			// resets it.
			if (deviceType == DeviceType.SIMPLYPRINTPRO) {
				setState(State.BUSY);
				new Thread(new Runnable() {
					@Override
					public void run() {
						
						// Status before printing: 0 continues, -1 reports COMM_ERROR, -3 reports
						// UNKNOWN, and -2 or -4 end the job with NO_PAPER_OR_COVER_OPENED as the
						// print result.
						int currentStatus = printerInstance.getCurrentStatus();
						
						log("[sendPrintData] currentStatus : " + currentStatus);
						
						if(currentStatus == 0){
							// ready to print
						}
						else if(currentStatus == -1){
							notifyError(Error.COMM_ERROR, "Communication error (502)");
							return;
						}
						else if(currentStatus == -2){
							printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
							notifyPrintResult();
							return;
						}
						else if(currentStatus == -3){
							notifyError(Error.UNKNOWN, "Unknown error (503");
							return;
						}
						else if(currentStatus == -4) {
							printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
							notifyPrintResult();
							return;
						}
						
						// The same two command bytes go ahead of the caller's data on every print.
						printerInstance.sendBytesData(new byte[] { 0x1B, 0x40 });
						printerInstance.sendBytesData(data);
												
						// Waits for printing to finish with 15000 as the limit. 0 is success, -3
						// and -4 map to NO_PAPER_OR_COVER_OPENED, -1 to UNKNOWN, and -5 to -7 to
						// COMM_ERROR, each with its own message code.
						int ret = printerInstance.getPrintingStatus(15000);

						log("[sendPrintData] ret : " + ret);
						
						if (ret == 0) {
							printerResult = PrinterResult.SUCCESS;
							notifyPrintResult();
						}
						else if (ret == -1) {
							notifyError(Error.UNKNOWN, "Unknown (504)");
						}
						else if (ret == -3) {
							printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
							notifyPrintResult();
						}
						else if (ret == -4) {
							printerResult = PrinterResult.NO_PAPER_OR_COVER_OPENED;
							notifyPrintResult();
						}
						else if (ret == -5) {
							notifyError(Error.COMM_ERROR, "Communication error (505)");
						}
						else if (ret == -6) {
							notifyError(Error.COMM_ERROR, "Communication error (506)");
						}
						else if (ret == -7) {
							notifyError(Error.COMM_ERROR, "Communication error (507)");
						}
					}
				}).start();
			}
			else {
				// The framed path first sends a position of (30, 30) with anchor 0x01 and holds
				// the data; sendPendingData later starts the block transfer.
				setState(State.BUSY);
				sendPositionCommand(0x01, 30, 30);
				pendingData = data;
			}
		}
	}
	
	/**
	 * Starts the block transfer for the framed type; nothing happens for SIMPLYPRINTPRO.
	 * blockCount is the ceiling of length/1000, so 1000 bytes make 1 block and 1001 bytes make 2.
	 */
	protected void startPrintData(byte[] data) {
		if (deviceType == DeviceType.SIMPLYPRINTPRO) {
		}
		else {
			if (data == null || data.length == 0) {
				notifyError(Error.INPUT_INVALID, "");
			}
			else {
				printData = data;
				currentBlock = 0;
				blockCount = (int)Math.ceil((double)printData.length / 1000);
				sendNextBlock();
			}
		}
	}
	
	/**
	 * Build the select font command data from the character font type, width, height, bold and underline settings.
	 * 
	 * @param inputData
	 * @return generated select font command data on success. If error occurs, null will be returned.<br>
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public byte[] getSelectFontCommand(Hashtable<String, Object> inputData) {
		Logger.writeVerboseLog("[SimplyPrintController] [getSelectFontCommand] data : " + inputData);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return null;
		}
		else {
			try {
				boolean isUnicode = false;
				int characterFontType = 0; // 0 or 1
				int width = 0; // 0~7
				int height = 0; // 0~7
				int bold = 0; // 0: off, 1: on
				int underline = 0; // 0: off, 1: on
				
				// Each option is read only if its key is present; missing keys keep the defaults
				// above.
				if (inputData.containsKey("isUnicode")) {
					isUnicode = SimplyPrintHelper.toBoolean(inputData.get("isUnicode"));
				}

				if (inputData.containsKey("characterFontType")) {
					characterFontType = SimplyPrintHelper.toInt(inputData.get("characterFontType"));
				}
				
				if (inputData.containsKey("width")) {
					width = SimplyPrintHelper.toInt(inputData.get("width"));
				}
				
				if (inputData.containsKey("height")) {
					height = SimplyPrintHelper.toInt(inputData.get("height"));
				}
				
				if (inputData.containsKey("bold")) {
					bold = SimplyPrintHelper.toInt(inputData.get("bold"));
				}
				
				if (inputData.containsKey("underline")) {
					underline = SimplyPrintHelper.toInt(inputData.get("underline"));
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				byte n = (byte) 0x00; // b3: bold; b7: underline
				n = (byte) (n | (bold == 0 || bold == 1 ? (bold << 3) : 0));
				n = (byte) (n | (underline == 0 || underline == 1 ? (underline << 7) : 0));
				// Font types other than 0 or 1 fall back to 0.
				characterFontType = characterFontType == 0 || characterFontType == 1 ? characterFontType : 0;
				baos.write(new byte[] {});
				
				// Width and height share one size byte, and any value outside 0 to 7 becomes 0.
				// For example, width 2 and height 1 give (2 << 4) | 1 = 0x21.
				byte s = (byte) 0x00; // b4-b7: width; b0-b3: height;
				width = width < 0 || width > 7 ? 0 : width;
				s = (byte) (s | (width << 4));
				height = height < 0 | height > 7 ? 0 : height;
				s = (byte) (s | (height));
				baos.write(new byte[] { 0x1d, 0x21, s });
				
				if (deviceType == DeviceType.SIMPLYPRINTPRO) {
				}
				else {
					// The framed type gets a font-select command after the size command unless
					// Unicode was requested; SIMPLYPRINTPRO gets only the size command.
					if (isUnicode) {
						baos.write(new byte[] {});
					}
					else {
						baos.write(new byte[] { 0x1b, 0x4d, (byte) characterFontType });
					}
				}
				return baos.toByteArray();
			} 
			catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * Build the print data for a line of text.
	 *
	 * @param data
	 * @param charset
	 */
	public byte[] printText(String data, Charset charset) {
		Logger.writeVerboseLog("[SimplyPrintController] [printText] content : " + data + ", charset : " + charset);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return null;
		}
		else {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// SIMPLYPRINTPRO text is encoded per charset and wrapped in fixed command bytes.
				// CHINESE/JAPANESE and KOREAN differ only in the third byte of their opening
				// sequence, 0x00 or 0x02. The default branch sends all its command bytes before
				// the text.
				if (deviceType == DeviceType.SIMPLYPRINTPRO) {
					try {
						byte[] tmpBytes;
						if (charset == Charset.CHINESE || charset == Charset.JAPANESE) {
							tmpBytes = data.getBytes("");
							
							baos.write(0x1C);
							baos.write(0x43);
							baos.write(0x00);
							baos.write(tmpBytes);
							baos.write(0x1C);
							baos.write(0x2E);
						}
						else if (charset == Charset.KOREAN) {
							tmpBytes = data.getBytes("");
							
							baos.write(0x1C);
							baos.write(0x43);
							baos.write(0x02);
							baos.write(tmpBytes);
							baos.write(0x1C);
							baos.write(0x2E);
						}
						else {
							tmpBytes = data.getBytes("");
							
							baos.write(0x1C);
							baos.write(0x2E);
							baos.write(0x1B);
							baos.write(0x74);
							baos.write(0x10);
							baos.write(tmpBytes);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					// The framed type gets the length-prefixed two-bytes-per-character form from
					// encodeText.
					byte[] formatData = encodeText(data);
					baos.write(formatData);
				}
				return baos.toByteArray();
			} 
			catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * generating black-and-white image data.
	 *
	 * Option support setting image position in Simply Print Pro model
	 * 
	 * @param inputData
	 * @return generated image commands data on success. If error occurs, null will be returned.<br>
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public byte[] getBWImageCommand(Hashtable<String, Object> inputData) {
		Logger.writeVerboseLog("[SimplyPrintController] [getBWImageCommand] input : " + inputData);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return null;
		}
		else {
			Bitmap bitmap = null;
			// A missing bitmap reports INPUT_INVALID and falls through to the final null return.
			if (!inputData.containsKey("bitmap")) {
				notifyError(Error.INPUT_INVALID, "Missing bitmap");
			}
			else {
				try {
					// A value of another class fails the cast here and is reported as a wrong
					// bitmap.
					bitmap = (Bitmap)inputData.get("bitmap");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "Wrong bitmap");
					return null;
				}
				
				if (deviceType == DeviceType.SIMPLYPRINTPRO) {
					int width, height, shiftBit;
					AlignType alignType;
					int contentWidth = 0;
					
					if (inputData.containsKey("alignType")) {
						try {
							alignType = (AlignType) inputData.get("alignType");
						} catch (Exception ex) {
							alignType = AlignType.LEFT;
						}
					}
					else {
						alignType = AlignType.LEFT;
					}
					
					// A negative padding becomes 150. Padding is required only for
					// LEFT_WITH_PADDING, which is the only alignment that uses it as the left
					// offset.
					if (inputData.containsKey("padding")) {
						contentWidth = SimplyPrintHelper.toInt(inputData.get("padding"));
						if (contentWidth < 0) {
							contentWidth = 150;
						}
					}
					else {
						if (alignType == AlignType.LEFT_WITH_PADDING) {
							notifyError(Error.INPUT_INVALID, "Missing padding");
							return null;
						}
					}
					
					// The left offset in dots is rounded down to a multiple of 8 so it can be sent
					// as whole zero bytes. With a paper width of 384 and a 200-dot bitmap, CENTER
					// gives 92, rounded to 88 (11 bytes), and RIGHT gives 184, already a multiple
					// of 8. A bitmap wider than the paper gets offset 0.
					switch (alignType) {
					case LEFT:
						shiftBit = 0;
						break;
					case CENTER:
						shiftBit = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0) / 2;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					case RIGHT:
						shiftBit = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0);
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					case LEFT_WITH_PADDING:
						shiftBit = contentWidth;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					default:
						shiftBit = contentWidth;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					}
					
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					
					byte[] PRINTER_COMMAND_END = new byte[] { 0x15, 0x01 };
					byte[] PRINTER_COMMAND_ITEM = new byte[] { 0x16 };
					
					// Each row takes one item byte, one count byte, the offset bytes, width/8
					// image bytes and two end bytes, i.e. width/8 + shiftBit/8 + 4 bytes.
					byte[] result = new byte[(width / 8 + shiftBit / 8 + 4) * height];
					byte[] hexBuffer = new byte[width / 8];
					int[] bipolar = new int[8];
			
					// index points at the last byte written
					int index = 0;
					for (int i = 0; i < height; i++) {
						// Only whole groups of eight columns are encoded, so a 203-dot-wide bitmap
						// yields 25 bytes per row and its last 3 columns are left out. Only pixels
						// exactly equal to Color.WHITE stay blank; any other colour, including
						// light grey, prints black.
						for (int k = 0; k < width / 8; k++) {
							for (int j = 0; j < 8; j++) {
								if (bitmap.getPixel(k * 8 + j, i) == Color.WHITE) {
									bipolar[j] = 0;
								} else {
									bipolar[j] = 1;
								}
							}
							// Packs the eight flags most significant bit first: black, six whites,
							// then black gives 0x81.
							hexBuffer[k] = (byte) (bipolar[0] * 128 + bipolar[1]
									* 64 + bipolar[2] * 32 + bipolar[3] * 16
									+ bipolar[4] * 8 + bipolar[5] * 4
									+ bipolar[6] * 2 + bipolar[7]);
						}
			
						// index marks the last byte written, so only the very first byte is stored
						// at index 0 directly and every later write pre-increments. This keeps the
						// rows contiguous.
						if (i != 0) {
							result[++index] = PRINTER_COMMAND_ITEM[0];
						} else {
							result[index] = PRINTER_COMMAND_ITEM[0];
						}
						// Count byte for the row: offset bytes plus image bytes, e.g. 11 + 25 =
						// 36.
						result[++index] = (byte) (width / 8 + shiftBit / 8);
						for (int j = 0; j < (shiftBit / 8); j++) {
							result[++index] = 0x00;
						}
						for (int j = 0; j < (width / 8); j++) {
							result[++index] = hexBuffer[j];
						}
						result[++index] = PRINTER_COMMAND_END[0];
						result[++index] = PRINTER_COMMAND_END[1];
					}
					return result; 
				}
				else {
					// The framed type gets its raster from convertBitmapToRaster, with 150 as the
					// threshold on the colour average.
					int depth = 150;
					return convertBitmapToRaster(bitmap, depth);
				}
			}
		}
		return null;
	}
	
	/**
	 * generating colored image data.
	 *
	 * Option support setting image position in Simply Print Pro model
	 * 
	 * @param inputData
	 * @return generated image commands data on success. If error occurs, null will be returned.<br>
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public byte[] getColorImageCommand(Hashtable<String, Object> inputData) {
		Logger.writeVerboseLog("[SimplyPrintController] [getColorImageCommand] input : " + inputData);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return null;
		}
		else {
			Bitmap bitmap = null;
			if (!inputData.containsKey("bitmap")) {
				notifyError(Error.INPUT_INVALID, "Missing bitmap");
			}
			else {
				try {
					bitmap = (Bitmap)inputData.get("bitmap");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "Wrong bitmap");
					return null;
				}
				
				if (deviceType == DeviceType.SIMPLYPRINTPRO) {
					int width, height, shiftBit;
					AlignType alignType;
					int contentWidth = 0;
					
					if (inputData.containsKey("alignType")) {
						try {
							alignType = (AlignType) inputData.get("alignType");
						} catch (Exception ex) {
							alignType = AlignType.LEFT;
						}
					}
					else {
						alignType = AlignType.LEFT;
					}
					
					if (inputData.containsKey("padding")) {
						contentWidth = SimplyPrintHelper.toInt(inputData.get("padding"));
						if (contentWidth < 0) {
							contentWidth = 150;
						}
					}
					else {
						if (alignType == AlignType.LEFT_WITH_PADDING) {
							notifyError(Error.INPUT_INVALID, "Missing padding");
							return null;
						}
					}
					
					switch (alignType) {
					case LEFT:
						shiftBit = 0;
						break;
					case CENTER:
						shiftBit = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0) / 2;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					case RIGHT:
						shiftBit = Math.max(PrinterConstants.paperWidth - bitmap.getWidth(), 0);
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					case LEFT_WITH_PADDING:
						shiftBit = contentWidth;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					default:
						shiftBit = contentWidth;
						if (shiftBit % 8 != 0) {
							shiftBit = shiftBit / 8 * 8;
						}
						break;
					}
					
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					
					int value = 0x00;
					int[] pixels = new int [width * height];
					int lineData = 0;
					
					byte[][] ditheringArray = {};
					
					// Row length rounds up to whole bytes: 200 dots give 25 bytes and 201 give 26,
					// so the partial column group is kept here, unlike on the black-and-white
					// path.
					lineData = (width + 7) / 8;
					
					bitmap.getPixels (pixels, 0, width, 0, 0, width, height);
					
					byte[][] blackData = new byte [height][lineData];
					
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < lineData; x++) {
							blackData [y][x] = 0x00;
						}
					}
					
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							value = pixels [width * y + x];
							
							int value_red 	= (value & 0x00FF0000) >> 16;
							int value_green = (value & 0x0000FF00) >> 8;
							int value_blue 	= (value & 0x000000FF);
							
							// The weights 0.3, 0.59 and 0.11 turn a pixel into a luminance from 0
							// to 255; pure white gives 255.
							value = (int)(value_red * 0.3 + value_green * 0.59 + value_blue * 0.11); 

							// Dithering: the luminance divided by four (0 to 63) is compared with
							// the matrix entry at the pixel's position modulo 8, and the pixel
							// prints black when it is smaller. Luminance 100 gives 25, so that
							// pixel is black wherever the entry exceeds 25.
							if (((value >> 2) < ditheringArray [y % 8] [x % 8])){
								blackData [y][x / 8] |= 0x01 << (7 - (x % 8));
								
								pixels [width * y + x] = value;  
							}
						}
					}
					
					
					byte[] PRINTER_COMMAND_END = new byte[] { 0x15, 0x01 };
					byte[] PRINTER_COMMAND_ITEM = new byte[] { 0x16 };
					
					// Same row layout as the black-and-white path: item byte, count byte, offset
					// zeros, image bytes and two end bytes.
					int dataLineSize = lineData + 4 + shiftBit / 8; 
										
					byte[] binData = new byte [dataLineSize * height];
					// Each row is assembled from index 0 in this scratch buffer, and its first
					// dataLineSize bytes are then copied into the row's slot in binData.
					byte[] blackLineData = new byte [1024];
					
					
					int index = 0;
				
					for(int i = 0; i < blackData.length; i++) {
						index = 0;
						blackLineData [index++] = PRINTER_COMMAND_ITEM [0];
						blackLineData [index++] = (byte) (lineData + (shiftBit / 8));
						
						for(int j = 0; j < (shiftBit / 8); j++) {
							blackLineData [index++] = 0;
						}
						
						for(int j = 0; j < lineData; j++) {
							blackLineData [index++] = blackData [i][j]; 
						}
						
						blackLineData [index++] = PRINTER_COMMAND_END [0];
						blackLineData [index++] = PRINTER_COMMAND_END [1];
						
						System.arraycopy (blackLineData, 0, binData, dataLineSize * i, dataLineSize);

					}
					return binData; 
				}
				else {
					// Colour images are offered only for SIMPLYPRINTPRO.
					notifyError(Error.CMD_NOT_AVAILABLE, "");
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * generating barcode printer command data.
	 * Extended options supported for Simply Print Pro model
	 * 
	 * @param inputData
	 * @return generated barcode printer commands data on success. If error occurs, null will be returned.<br>
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public byte[] getBarcodeCommand(Hashtable<String, Object> inputData) {
		Logger.writeVerboseLog("[SimplyPrintController] [getBarcodeCommand] input : " + inputData);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return null;
		}
		else {
			// All options are read up front; which ones are used depends on the device type and
			// the barcode type.
			Object barcodeDataObject = inputData.get("barcodeDataString");
			Object barcodeHeightObject = inputData.get("barcodeHeight");
			Object barcodeTypeObject = inputData.get("barcodeType");
			Object barcodeWidthObject = inputData.get("barcodeWidth");
			Object barcodeNoteLocationObject = inputData.get("barcodeNoteLocation");
			Object qrCodeErrorCorrectionLevelObject = inputData.get("qrCodeErrorCorrectionLevel");
			Object qrCodeMagnificationObject = inputData.get("qrCodeMagnification");
			Object qrCodeGraphicVersionNumberObject = inputData.get("qrCodeGraphicVersionNumber");
			
			BarcodeType barcodeType = null;
			String barcodeData = "";
			
			if (barcodeTypeObject == null) {
				notifyError(Error.INPUT_INVALID, "Missing barcodeType");
				return null;
			}
			else {
				// A value of another class fails the cast and is reported as a wrong barcodeType;
				// the data string gets the same check below.
				try {
					barcodeType = (BarcodeType)barcodeTypeObject;
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "Wrong barcodeType");
					return null;
				}
			}
			
			if (barcodeDataObject == null) {
				notifyError(Error.INPUT_INVALID, "Missing barcodeData");
				return null;
			}
			else {
				try {
					barcodeData = (String)barcodeDataObject;
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "Wrong barcodeData");
					return null;
				}
			}
			
			// An empty data string is reported and falls through to the final null return.
			if (barcodeData.equalsIgnoreCase("")) {
				notifyError(Error.INPUT_INVALID, "Wrong barcodeData");
			}
			else {
				
				if (deviceType == DeviceType.SIMPLYPRINTPRO) {
					// Linear defaults are height 162, module width 2 and note location 0. Each is
					// replaced only when supplied, and a supplied value must lie in 1 to 255, 2 to
					// 6 and 0 to 3 respectively.
					int barcodeHeight = 162;
					int barcodeModuleWidth = 2;
					int barcodeNoteLocation = 0;
					int barcodeVersion = 1;
					int qrCodeErrorLevel = 0x40;
					int qrMagnification = 1;
					
					if (barcodeType == BarcodeType.CODE39 || barcodeType == BarcodeType.CODE93 || barcodeType == BarcodeType.CODE128) {
						if (barcodeWidthObject != null) {
							barcodeModuleWidth = SimplyPrintHelper.toInt(barcodeWidthObject);
							if (barcodeModuleWidth < 2) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeWidth");
								return null;
							}
							else if (barcodeModuleWidth > 6) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeWidth");
								return null;
							}
						}
							
						if (barcodeHeightObject != null) {
							barcodeHeight = SimplyPrintHelper.toInt(barcodeHeightObject);
							
							if (barcodeHeight < 1) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeHeight");
								return null;
							}
							else if (barcodeHeight  > 255) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeHeight");
								return null;
							}
						}
						
						if(barcodeNoteLocationObject!=null){
							// Only a BarcodeNoteLocation value is used, with its number taken from
							// SimplyPrintHelper.toInt; anything else keeps the default 0.
							if (barcodeNoteLocationObject instanceof BarcodeNoteLocation) {
								barcodeNoteLocation = SimplyPrintHelper.toInt(barcodeNoteLocationObject);
								
								if (barcodeNoteLocation < 0) {
									notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeNoteLocation");
									return null;
								}
								else if (barcodeNoteLocation > 3) {
									notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong barcodeNoteLocation");
									return null;
								}
							}
						}
						
						BarcodeSimplyPrintPro barcode = new BarcodeSimplyPrintPro(SimplyPrintHelper.barcodeTypeCode(barcodeType), barcodeModuleWidth, barcodeHeight, barcodeNoteLocation, barcodeData);
						return barcode.getBarcodeData();
					}
					else if (barcodeType == BarcodeType.QR) {
						// For QR, the version (1 to 30), an error correction level of type
						// QRCodeErrorCorrectionLevel, and the magnification (1 to 6) are all
						// required. The defaults above are overwritten whenever a QR code is
						// built.
						if (qrCodeGraphicVersionNumberObject != null) {
							barcodeVersion = SimplyPrintHelper.toInt(qrCodeGraphicVersionNumberObject);
							if (barcodeVersion < 1) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong qrCodeGraphicVersionNumber. The range is from 1 to 30");
								return null;
							}
							else if (barcodeVersion > 30) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong qrCodeGraphicVersionNumber. The range is from 1 to 30");
								return null;
							}
						}
						else {
							notifyError(Error.INPUT_INVALID, "Missing qrCodeGraphicVersionNumber");
							return null;
						}
						
						if (qrCodeErrorCorrectionLevelObject == null) {
							notifyError(Error.INPUT_INVALID, "Missing qrCodeErrorCorrectionLevel");
							return null;
						}
						else if (qrCodeErrorCorrectionLevelObject instanceof QRCodeErrorCorrectionLevel) {
							qrCodeErrorLevel = SimplyPrintHelper.toInt(qrCodeErrorCorrectionLevelObject);
						}
						else {
							notifyError(Error.INPUT_INVALID, "Wrong qrCodeErrorCorrectionLevel");
							return null;
						}
						
						if (qrCodeMagnificationObject != null) {
							qrMagnification = SimplyPrintHelper.toInt(qrCodeMagnificationObject);
							if (qrMagnification < 1) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong qrCodeMagnification. The range is from 1 to 6");
								return null;
							}
							else if (qrMagnification > 6) {
								notifyError(Error.INPUT_OUT_OF_RANGE, "Wrong qrCodeMagnification. The range is from 1 to 6");
								return null;
							}
						}
						else {
							notifyError(Error.INPUT_INVALID, "Missing qrCodeMagnification");
							return null;
						}
						
						// The QR call reuses the argument positions of the linear constructor for
						// version, error level and magnification.
						BarcodeSimplyPrintPro qrBarcode = new BarcodeSimplyPrintPro(SimplyPrintHelper.barcodeTypeCode(barcodeType),  barcodeVersion, qrCodeErrorLevel, qrMagnification, barcodeData);
						return qrBarcode.getBarcodeData();
					}
				}
				else {
					// The framed type requires a height, and a negative height becomes 0.
					int barcodeHeight = 0;
					
					if(barcodeHeightObject!=null){
						barcodeHeight = SimplyPrintHelper.toInt(barcodeHeightObject);
						
						if (barcodeHeight < 0) {
							barcodeHeight = 0;
						}
					}
					else {
						notifyError(Error.INPUT_INVALID, "Missing barcodeHeightObj");
						return null;
					}

					Hashtable<String, String> barcodeDataHashtable = new Hashtable<String, String>();
					barcodeDataHashtable.put("barcodeDataString", barcodeData);
					barcodeDataHashtable.put("barcodeHeight", Integer.toString(barcodeHeight));
					// Only CODE39 and CODE128 get a type code. For any other type the key is
					// absent, and buildBarcodeCommand returns null.
					if (barcodeType == BarcodeType.CODE39) {
						barcodeDataHashtable.put("barcodeType", "39");
					}
					else if (barcodeType == BarcodeType.CODE128) {
						barcodeDataHashtable.put("barcodeType", "128");
					}
					
					return buildBarcodeCommand(barcodeDataHashtable);
				}
			}
		}
		return null;
	}
	
	/**
	 * Send head motor to perform cut action. 
	 * This is applied to SimplyPrintPro model only and is not supported in SimplyPrint model currently.
	 * 
	 * @param cutType
	 * @param feedLength
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void cutPaper(CutType cutType, int feedLength) {
		Logger.writeVerboseLog("[SimplyPrintController] [getBarcodeCommand] cutPaper : " + cutType + "" + feedLength);
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (deviceType == DeviceType.SIMPLYPRINTPRO) {
			if (getState() == State.BUSY) {
				notifyError(Error.DEVICE_BUSY, "");
			}
			else {
				printerInstance.cutPaper(SimplyPrintHelper.toInt(cutType), feedLength);
			}
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Ring the buzzer.
	 * This is applied to SimplyPrintPro model only and is not supported in SimplyPrint model currently.
	 * 
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void ringBuzzer() {
		Logger.writeVerboseLog("[SimplyPrintController] [ringBuzzer]");
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (deviceType == DeviceType.SIMPLYPRINTPRO) {
			if (getState() == State.BUSY) {
				notifyError(Error.DEVICE_BUSY, "");
			}
			else {
				printerInstance.ringBuzzer(10);
			}
		}
		else {
			notifyError(Error.HARDWARE_NOT_SUPPORTED, "");
		}
	}
	
	/**
	 * Check whether the paper is out.
	 * 
	 * This is applied to SimplyPrintPro model only and is not supported in SimplyPrint model currently.
	 * 
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public boolean isPaperOut() {
		Logger.writeVerboseLog("[SimplyPrintController] [isPaperOut]");
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		else if (deviceType == DeviceType.SIMPLYPRINTPRO) {
			if (getState() == State.BUSY) {
				notifyError(Error.DEVICE_BUSY, "");
				return false;
			}
			else {
				// The answer comes back as a return value instead of through the listener. Every
				// refusal also returns false, so onError is the only way to tell a refusal from
				// paper being present.
				return printerInstance.isPaperOut();
			}
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
			return false;
		}
	}
	
	/**
	 * Request the current darkness level from the printer; the result arrives in onReturnGetDarknessResult.<br>
	 * This is applied to SimplyPrint model only. SimplyPrintPro is not supported.
	 * 
	 * @see SimplyPrintControllerListener#onReturnGetDarknessResult(int)
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void getDarkness() {
		Logger.writeVerboseLog("[SimplyPrintController] [getDarkness]");
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (deviceType == DeviceType.SIMPLYPRINTPRO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
		else {
			if (getState() == State.BUSY) {
				notifyError(Error.DEVICE_BUSY, "");
			}
			else {
				// Framed payload of modelCode, 0x11, 0x00 with command 0x64; the value arrives
				// later through notifyDarknessResult.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(modelCode);
	            baos.write((byte)0x11);
	            baos.write((byte)0x00);
				if (!sendCommand(new EncodedBarcode((byte)0x64, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Set the darkness level (0 ~ 7) of the printer; the result arrives in onReturnSetDarknessResult.<br>
	 * This is applied to SimplyPrint model only. SimplyPrintPro is not supported.
	 * 
	 * @param level
	 * @see SimplyPrintControllerListener#onReturnSetDarknessResult(boolean)
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void setDarkness(int level) {
		Logger.writeVerboseLog("[SimplyPrintController] [setDarkness]");
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (deviceType == DeviceType.SIMPLYPRINTPRO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
		else {
			if (getState() == State.BUSY) {
				notifyError(Error.DEVICE_BUSY, "");
			}
			else if (level < 0 || level > 7) {
				notifyError(Error.INPUT_OUT_OF_RANGE, "");
			}
			else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(modelCode);
	            baos.write((byte)0x11);
	            baos.write((byte)0x80);
	            baos.write((byte)level);
				if (!sendCommand(new EncodedBarcode((byte)0x62, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	
	/**
	 * Retrieve basic device information from the reader.
	 * 
	 * @see SimplyPrintControllerListener#onReturnDeviceInfo(Hashtable)
	 * @see SimplyPrintControllerListener#onError(Error, String)
	 */
	public void getDeviceInfo() {
		Logger.writeVerboseLog("[SimplyPrintController] [getDeviceInfo]");
		log("[getDeviceInfo]");
		
		if (getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_2 && 
				getConnectionModeInternal() != ConnectionModeInternal.BLUETOOTH_4 &&
					getConnectionModeInternal() != ConnectionModeInternal.USB) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "");
		}
		else if (getState() == State.BUSY) {
			notifyError(Error.DEVICE_BUSY, "");
		}
		else {
			// SIMPLYPRINTPRO information is read synchronously through LanguagesHK and reported at
			// once under productID, firmwareVersion and hardwareVersion.
			if (deviceType == DeviceType.SIMPLYPRINTPRO) {
				Hashtable<String, String> deviceInfoDataHashtable = new Hashtable<String, String>();
				LanguagesHK hkClass = new LanguagesHK();
				deviceInfoDataHashtable.put("productID", hkClass.getPrinterModel(printerInstance).replace("", ""));
				deviceInfoDataHashtable.put("firmwareVersion", hkClass.getPrinterVersion(printerInstance).replace("", ""));
				deviceInfoDataHashtable.put("hardwareVersion", hkClass.getHardWareRevision(printerInstance).replace("", ""));
				
				notifyDeviceInfo(deviceInfoDataHashtable);
			}
			else {
				// The framed request clears the ResponseHandler first and sends command 0x08; the
				// answer arrives through notifyDeviceInfo.
				commandQueue.reset();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(modelCode);
	            baos.write((byte)0x11);
	            baos.write((byte)0x00);
				if (!sendCommand(new EncodedBarcode((byte)0x08, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}
	
	/**
	 * Set the print position, each coordinate in the range 0 ~ 65535.
	 * Applied to the SimplyPrint model only; does nothing on SimplyPrintPro.
	 * 
	 * @param anchorPoint
	 * @param movingX
	 * @param movingY
	 */
	protected void sendPositionCommand(int anchorPoint, int movingX, int movingY) {
		if (deviceType == DeviceType.SIMPLYPRINTPRO) {
		}
		else {
			// Both coordinates must fit in 16 bits. Each is written high byte first, so 30 becomes
			// 0x00 0x1E and 300 becomes 0x01 0x2C. The anchor keeps only its low byte.
			if (movingX < 0 || movingX > 65535 || movingY < 0 || movingY > 65535) {
				notifyError(Error.INPUT_OUT_OF_RANGE, "");
			}
			else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(modelCode);
				baos.write((byte)0x11);
				baos.write((byte)0xe0);
				baos.write((byte)(anchorPoint&0xff));
				baos.write((byte)((movingX>>8)&0xff));
				baos.write((byte)(movingX&0xff));
				baos.write((byte)((movingY>>8)&0xff));
				baos.write((byte)(movingY&0xff));
				if (!sendCommand(new EncodedBarcode((byte)0x52, baos.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}
	
	// Encodes the bitmap both run-length and as 8-row bit columns; returns the shorter result
	protected byte[] convertBitmapToRaster(Bitmap bitmap, int depth)
	{
	    String SEND_B = "";
	    
	    // Bitmaps wider than 384 dots return null.
	    if(bitmap.getWidth() > 384)
	    {
	        return null;
	    }
	    
	    int bmpWidth = bitmap.getWidth();
	    int bmpHeight = bitmap.getHeight();   
	    
	    ByteArrayOutputStream image = new ByteArrayOutputStream();
	    
	    // Create a temporary black/white array of the entire image
	    byte [] bwBitmap = new byte[bmpWidth*bmpHeight];//1-bit
	    // lastPixel and runLength drive the run-length pass. lastPixel restarts at white on every
	    // row, so a row that begins with a black pixel first writes a zero-length white run.
	    int lastPixel = 0, runLength = 0;
	    
	    for(int i = 0; i < bmpHeight; i++)
	    {    
	        lastPixel = 0;
	        // Every row starts with the bytes from SEND_B, then the width, low byte first: 300 is
	        // written as 0x2C 0x01.
	        byte[] buffer = FrameBuilder.fromHex(SEND_B);
	        image.write(buffer, 0, buffer.length);
	        image.write((byte)(bitmap.getWidth()));
	        image.write((byte)(bitmap.getWidth() >> 8));
	        for(int j = 0; j < bitmap.getWidth(); j++)
	        {
	            int pixel = bitmap.getPixel(j, i);
	            int alpha = (pixel >> 24) & 0xFF;
	            int red = (pixel >> 16) & 0xFF;
	            int green = (pixel >> 8) & 0xFF;
	            int blue = (pixel >> 0) & 0xFF;
	            int avg = (red + green + blue)/3;
	            // Pixels with alpha below 50 count as white whatever their colour. Opaque pixels
	            // print black when the plain average of red, green and blue is below depth.
	            if(alpha < 50)
	            {
	                bwBitmap[j + (i * bitmap.getWidth())] = 0x00;
	                if(lastPixel == 0)
	                {
	                    // A run longer than 255 is split by writing 0xFF and a zero-length run of
	                    // the other colour, then counting on. 300 white pixels become 0xFF, 0x00,
	                    // 0x2D.
	                    if(++runLength > 255){
	                        image.write(0xFF);
	                        image.write(0x00);
	                        runLength -= 255;
	                    }
	                } else {
	                    // A colour change writes the finished run and starts the new one at 1.
	                    lastPixel = 0;
	                    image.write((byte)runLength);
	                    runLength = 0;
	                    runLength++;
	                }
	            } else if(avg < depth)
	            {
	                bwBitmap[j + (i * bitmap.getWidth())] = 0x01;
	                if(lastPixel == 1){
	                    if(++runLength > 255){
	                        image.write(0xFF);
	                        image.write(0x00);
	                        runLength -= 255;
	                    }                
	                } else {
	                    lastPixel = 1;
	                    image.write((byte)runLength);
	                    runLength = 0;
	                    runLength++;
	                }                   
	            } else {
	                bwBitmap[j + (i * bitmap.getWidth())] = 0x00;
	                if(lastPixel == 0){
	                    if(++runLength > 255){
	                        image.write(0xFF);
	                        image.write(0x00);
	                        runLength -= 255;
	                    }                   
	                } else {
	                    lastPixel = 0;
	                    image.write((byte)runLength);
	                    runLength = 0;
	                    runLength++;
	                }
	            }
	        }
	        // The row end flushes the open run and writes 0x0A. Three white then two black pixels
	        // give 0x03, 0x02, 0x0A after the header.
	        if(runLength > 0){
	            image.write((byte)runLength);
	            runLength = 0;
	        }
	        image.write(0x0A);
	    }
	    
	    byte[] image1bit = image.toByteArray();
	    
	    // pack the black/white pixels column-wise, 8 rows per byte
	    byte[] image8bit = new byte[bitmap.getWidth() * (int)Math.ceil((double)bitmap.getHeight() / 8)];
	    // Column-major packing: the byte for column j in band i holds rows 8i to 8i+7, with row 8i
	    // in bit 7. Rows past the bottom stay 0, so a 10-row bitmap has 2 bands, with 6 empty bits
	    // per column in the second.
	    for(int j = 0; j < bitmap.getWidth(); j++)
	    {
	        for(int i = 0; i < (int)Math.ceil((double)bitmap.getHeight() / 8); i++)
	        {
	            for(int k = 0; k < 8; k++)
	            {
	                if(((i * 8) + k) < bitmap.getHeight()){
	                    image8bit[j + (i * bitmap.getWidth())] |= bwBitmap[j + (((i * 8) + k) * bitmap.getWidth())] << (7 - k);
	                }
	            }
	        }
	    }
	    // The stream is reused for the second encoding after the first result has been copied out.
	    image.reset();
	    
	    // one line per 8-row band
	    for(int i = 0; i < image8bit.length / bitmap.getWidth(); i++)
	    {
	        // Each band gets the same header, the width low byte first, one byte per column and
	        // 0x0A.
	        byte[] buffer = FrameBuilder.fromHex(SEND_B);
	        image.write(buffer, 0, buffer.length);
	        image.write((byte)(bitmap.getWidth()));
	        image.write((byte)(bitmap.getWidth() >> 8));
	        
	        // get row
	        byte[] rowBuffer = new byte[bitmap.getWidth()];
	        System.arraycopy(image8bit, (i * bitmap.getWidth()), rowBuffer, 0, rowBuffer.length);
	        // send row
	        image.write(rowBuffer, 0, rowBuffer.length);
	        
	        image.write(0x0A);
	    }    
	    
	    byte[] image8bitstream = image.toByteArray();
	    // The shorter encoding is returned, and a tie picks the band form. For a mostly white
	    // 384-by-16 image, the run-length form is far smaller than the band form's 2 × (header + 2
	    // + 384 + 1) bytes.
	    return image1bit.length < image8bitstream.length ? image1bit : image8bitstream;
	}	
	
	protected byte[] encodeText(String plainText) {
		
		String escapedText = StringEscapeUtils.escapeJava(plainText);
		String byteData = "";

		char c;
		int i = 0;
		while (i < escapedText.length()) {
			String hex = "";
			
			// The check needs a following character, so a trailing backslash is encoded as an
			// ordinary character.
			if (i + 1 < escapedText.length() && escapedText.charAt(i) == '\\' && escapedText.charAt(i + 1) == 'u') {
				hex = escapedText.substring(i + 2, i + 6);
				byteData += hex;
				i += 6;
			} else {
				c = (char) (escapedText.charAt(i) & 0xFF);
				hex = SimplyPrintHelper.byteToHex((byte)c);
				if (hex.length() == 2) {
					hex = "00" + hex;
				}
				byteData += hex;
				i++;
			}
		}

		// length counts bytes, half the hex digits: two characters give 8 digits and length 4.
		int length = byteData.length()/2;
		String lengthString = "";
		lengthString += SimplyPrintHelper.byteToHex((byte)(length&0xff));
		lengthString += SimplyPrintHelper.byteToHex((byte)((length>>8)&0xff));		
		byteData = "" + lengthString + byteData;
		return SimplyPrintHelper.hexToBytes(byteData);
	}
	
	/**
	 * Reset the SimplyPrintController instance.
	 */
	public void resetSimplyPrintController() {
		Logger.writeVerboseLog("[SimplyPrintController] [resetSimplyPrintController]");
		// Replies are ignored until the next EncodedBarcode is sent. The state is forced to IDLE
		// so new requests are accepted, and in BLUETOOTH_2 the command BluetoothController has in
		// flight is finished.
		resetPending = true;
		setState(State.IDLE);
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			bluetoothController.finishCommand();
		}
	}
	
	
	/* Barcode Functions */
	protected static byte[] buildBarcodeCommand(Hashtable<String, String> inputData) {
		String barcodeData = inputData.get("barcodeDataString");
		String barcodeHeight = inputData.get("barcodeHeight");
		String barcodeType = inputData.get("barcodeType");
		// All three keys must be present, the data non-empty and the height a valid integer;
		// otherwise the result is null.
		if ((barcodeData != null) && (barcodeHeight != null) && (barcodeType != null)) {
			if (barcodeData.equals(""))
				return null;
			int height = 0;
			try {
				height = Integer.parseInt(barcodeHeight);
			} catch (Exception e) {
				return null;
			}
			String sData = "";
			// CODE39: each character's pattern from BarcodeTables is followed by one "0" gap bit,
			// and a character missing from the table returns null.
			if (barcodeType.equals("39")) {
				// generate bits
				String bData = "";
				for (int i = 0; i < barcodeData.length(); i++) {
					char c = barcodeData.charAt(i);
					if (!BarcodeTables.CODE39_INDEX.containsKey(c))
						return null;
					int index = BarcodeTables.CODE39_INDEX.get(c);
					String bits = BarcodeTables.CODE39_PATTERNS[index];
					bData += bits + "0";
				}
				bData += "";
				// The bit string must fit the 384-dot width before it is widened.
				if (bData.length() > 384)
					return null; // too wide to print
				return buildBarcodeBytes(bData, height);
			}
			else if (barcodeType.equals("128")) {
				String bData = "";
				// The CODE128 checksum starts at 104 and adds each character's table index times
				// its 1-based position, modulo 103. Indices 1 and 2 give (104 + 1 + 4) % 103 = 6,
				// so pattern 6 is appended.
				int checksum = 104; // initial value
				for (int i = 0; i < barcodeData.length(); i++) {
					char c = barcodeData.charAt(i);
					if (!BarcodeTables.ASCII_INDEX.containsKey(c))
						return null;
					int index = BarcodeTables.ASCII_INDEX.get(c);
					String bits = BarcodeTables.CODE128_PATTERNS[index];
					bData += bits;					
					checksum += (index * (i+1));
				}
				checksum %= 103;
				bData = bData + BarcodeTables.CODE128_PATTERNS[checksum];
				bData += "";
				if (bData.length() > 384)
					return null; // too wide to print
				return buildBarcodeBytes(bData, height);
			}
			else {
				return null;				
			}
		}
		return null;
	}
	

	/**
	 * Widens each bar bit by one integer factor to fill up to 384 dots and pads to whole bytes. It
	 * then writes a header, the height, the width low byte first, and the bits eight per byte,
	 * most significant first. For example, 100 bits widen by 3 to 300, pad to 304, give width
	 * bytes 0x30 0x01 and 38 data bytes.
	 */
	private static byte[] buildBarcodeBytes(String bData, int height) {
		String img = "";
		// widen each column so the pattern fills up to 384 dots
		int mult = 384/bData.length();
		for (int i = 0; i < bData.length(); i++) {
			for (int j = 0; j < mult; j++) {
				img += bData.charAt(i);
			}
		}
		String bwData = img;
		while(bwData.length() % 8 != 0) {
			bwData += "0";
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(FrameBuilder.fromHex(""), 0, 3);
		baos.write(height); // image height
		baos.write((byte)bwData.length());
		baos.write((byte)(bwData.length() >> 8));
		// generate bitmap
		for (int i = 0; i < bwData.length(); i+=8) {
			// Each eight-character slice of '0' and '1' parses as a binary number: "10000001"
			// becomes 0x81.
			baos.write(Integer.parseInt(bwData.substring(i, i+8), 2));
		}
		return baos.toByteArray();
		
	}
}
