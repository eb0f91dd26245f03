/*
 * Attaches a card reader over USB through UsbReaderPlug and then detaches it. Each step must add
 * exactly one log entry under the USBBroadcastReceiver tag, naming the device. The looper is idled
 * after each step so the broadcast is handled before the logs are read.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velderex.cloud.stubs.CardReaderDevice;
import com.velderex.cloud.stubs.UsbReaderPlug;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 11: the manifest's USB receiver logs a USB device attached and pulled out. */
@RunWith(RobolectricTestRunner.class)
public class USBBroadcastReceiverTest {

	@Test
	public void attachAndDetachAreLogged() {
		UsbReaderPlug plug = UsbReaderPlug.attach(app(), new CardReaderDevice());
		TestHost.idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("USBBroadcastReceiver");
		// The log list grows with each event: one entry after the attach, two after the detach, so
		// the detach entry is at index 1.
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg.contains(UsbReaderPlug.DEVICE_NAME));
		plug.detach();
		TestHost.idle();
		logs = ShadowLog.getLogsForTag("USBBroadcastReceiver");
		assertEquals(2, logs.size());
		assertTrue(logs.get(1).msg.contains(UsbReaderPlug.DEVICE_NAME));
	}
}
