/*
 * Tests the launch screen's registration in three cases: a serial bound on the server, a reachable
 * server that does not know the serial, and no server listening. Each test sets registerURL in the
 * options file before SplashActivity is built, then idles the main looper until the next intent or
 * an alert dialog appears. A bound serial stores the domain and the server's endpoints and goes on
 * to the main screen.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.options;
import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.velderex.cloud.utils.GuestProperties;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: start and register. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends CloudTest {

	@Test
	public void boundSerialRegistersAndGoesToMain() {
		TestHost.useCloud(cloud);
		Intent next = TestHost.splash();

		// useCloud bound domain 7 named 测试单位. Registration stores these, the app code, and four
		// endpoint URLs that cloud.url builds from their paths.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		GuestProperties props = app().getProps();
		assertEquals(7, props.getDomainId());
		assertEquals("测试单位", props.getDomainName());
		assertEquals(cloud.url("/visitor/checkValid.php"), props.getCheckValidUrl());
		assertEquals(cloud.url("/visitor/checkImage.php"), props.getCheckImageUrl());
		assertEquals(cloud.getAppCode(), props.getCheckImageAppCode());
		assertEquals(cloud.url("/visitor/uploadRecord.php"), props.getUploadRecordURL());
		assertEquals(cloud.url("/visitor/uploadImage.php"), props.getUploadImageURL());

		// closing the UDP link ends both of its threads
		int running = linkThreads();
		app().getSocketHandle().close();
		waitFor("the UDP link's threads to end", () -> linkThreads() == running - 2);
	}

	/**
	 * Counts the live threads in the whole JVM named ReaderThread or RecordSendThread.
	 */
	private static int linkThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("ReaderThread") || t.getName().equals("RecordSendThread")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void unboundSerialAsksAndExitFinishes() {
		// No bind call, so the server does not know this device's serial.
		options().edit().putString("registerURL", cloud.getRegisterUrl()).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The serial number and version appear before the dialog comes up.
		assertEquals("设备编号：" + app().getSerialNo(), ((TextView) splash.findViewById(R.id.text_serialNumber)).getText().toString());
		assertEquals("V" + app().getVersionName(), ((TextView) splash.findViewById(R.id.versionNumber)).getText().toString());

		AlertDialog dialog = waitForDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("尚未注册"));
		// The positive button leaves: the activity finishes and starts nothing next.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// 退出
		TestHost.idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void noServerAsksAndConfirmGoesOn() throws Exception {
		// Binding port 0 picks a free port, and closing it at once leaves a local port with no
		// listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		options().edit().putString("registerURL", "http://127.0.0.1:" + closed.getLocalPort() + "/visitor/register.php").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		AlertDialog dialog = waitForDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("无法连接"));
		// The negative button goes on to the main screen despite the failed connection.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// 确认
		TestHost.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static AlertDialog waitForDialog() {
		waitFor("the exit prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
