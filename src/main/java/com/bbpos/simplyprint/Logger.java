/*
 * Static logging helpers that write timestamped lines to the Android debug log and append them to
 * log.txt in a fixed directory on external storage. writeLog is gated by loggingEnabled, and
 * writeVerboseLog by the verbose flag that setup sets, so verbose lines appear only after setup is
 * called with true. Both append to the same file and reopen it on every call, and clearLogFiles
 * deletes the files in that directory.
 */
package com.bbpos.simplyprint;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger {

    private static boolean loggingEnabled = true;
	private static final String TAG = Logger.class.getName();
	private static boolean verbose = false;
	private static String logFileName = "";
	private static SimplyPrintController controller = null;
    protected static final byte[] key = new byte[] {0x75, (byte) 0x84, 0x7c, (byte) 0x88}; 
	
	public static void clearLogFiles() {
		if (!loggingEnabled)
			return;
		
		String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
		try {
			File baseDirFile = new File(baseDirectory);
			// listFiles returns null when the directory does not exist, and the exception from
			// iterating it is swallowed by the empty catch, so the call then does nothing;
			// File.delete also leaves any non-empty subdirectory in place.
			File[] files = baseDirFile.listFiles();
			for (File file : files) {
				file.delete();
			}
		} catch (Exception e) {
			
		}
	}
	
	protected static void setup(boolean verboseAllow, SimplyPrintController controller) {
		Logger.controller = controller;
		if (verboseAllow) {
			Calendar c = Calendar.getInstance();
	        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	        String timeStamp = df.format(c.getTime());
	        logFileName = "EncryptedLog-" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE + "-" + timeStamp + ".txt";
		}
		verbose = verboseAllow;
		
		// The device details go through writeLog, so they reach log.txt only while loggingEnabled
		// is true, not merely because verbose is on.
		if (verbose) {
			Logger.writeLog(android.os.Build.MANUFACTURER);
			Logger.writeLog(android.os.Build.MODEL);
			Logger.writeLog(android.os.Build.VERSION.RELEASE);
			Logger.writeLog(SimplyPrintController.getApiVersion());
		}
	}
	
	/**
	 * Appends a timestamped line to log.txt while logging is enabled.
	 */
	protected static void writeLog(String logText) {
		if (!loggingEnabled)
			return;
		
		Log.d("testing", logText);
		
		Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = df.format(c.getTime());
        
        // Each entry becomes one line: the timestamp to the second in parentheses, a space, the
        // text, then a newline.
        logText = "(" + timeStamp + ") " + logText + "\n";
        String fileName = "log.txt";
        String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
		try {
			File baseDirFile = new File(baseDirectory);
			if (!baseDirFile.isDirectory()) {
				baseDirFile.mkdirs();
			}
			// The true argument opens the file in append mode so earlier entries are kept; the
			// finally closes the stream even if writing fails, and any error is only printed.
			FileOutputStream outputStream = new FileOutputStream(baseDirectory + fileName, true);
			try {
				outputStream.write(logText.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static void writeVerboseLog(String logText) {
		if (controller != null) {
		}
		
		// Unlike writeLog this ignores loggingEnabled, stamps milliseconds, and drops write errors
		// silently.
		if (!verbose)
			return;
		
		Log.d(TAG, logText);
		
		Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timeStamp = df.format(c.getTime());
        
        logText = "(" + timeStamp + ") " + logText + "\n";
        String fileName = "log.txt";
		String baseDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
		try {
			File baseDirFile = new File(baseDirectory);
			if (!baseDirFile.isDirectory()) {
				baseDirFile.mkdirs();
			}
			FileOutputStream outputStream = new FileOutputStream(baseDirectory + fileName, true);
			try {
				outputStream.write(logText.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (Exception e) {
		}
	}
	
}
