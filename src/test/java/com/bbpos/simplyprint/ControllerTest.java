/*
 * Checks SimplyPrintController's single shared instance, its argument checks, its version string,
 * its debug log and its connection mode with no link. It runs under Robolectric and reuses the
 * recording listener of ControllerTestBase.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends ControllerTestBase {

	@Test
	public void getInstanceKeepsOneControllerAndSwapsTheListener() {
		// A second listener: getInstance with a null context still returns the controller made in
		// createController. From then on errors go to this listener only, so the base's own events
		// stay empty.
		ControllerTestBase other = new ControllerTestBase() {
		};
		assertSame(controller, SimplyPrintController.getInstance(null, other));
		controller.sendPrintData(new byte[] { 1 });
		other.await("error COMM_LINK_UNINITIALIZED");
		assertTrue(events.isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void getInstanceRefusesANullListener() {
		SimplyPrintController.getInstance(context, null);
	}

	@Test(expected = IllegalArgumentException.class)
	public void getInstanceRefusesANullContextOnFirstUse() {
		// Clearing the instance makes this the first use, when a context is required.
		SimplyPrintController.instance = null;
		SimplyPrintController.getInstance(null, this);
	}

	@Test
	public void apiVersionAndDebugLog() throws Exception {
		assertEquals("2.0.0", SimplyPrintController.getApiVersion());
		SimplyPrintController.setDebugLogEnabled(true);
		// Turning the debug log on writes lines ending in the device model and the API version
		// into this file under external storage.
		File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.bbpos.simplyprint/log.txt");
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains(") " + Build.MODEL + "\n"));
		assertTrue(text, text.contains(") 2.0.0\n"));
		// A controller built afresh must not leave the version line behind: either the file is
		// gone or it no longer holds that line.
		SimplyPrintController.instance = null;
		SimplyPrintController.getInstance(context, this);
		assertFalse(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(") 2.0.0\n"));
	}

	@Test
	public void connectionModeWithNoLink() {
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());
	}
}
