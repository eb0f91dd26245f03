/*
 * Tests the about screen's upgrade and download against this test's server. setUp points the JVM's
 * http.proxyHost and http.proxyPort properties at the server's port, so the app's HTTP requests
 * reach it. tearDown clears both properties because they are JVM-wide and would otherwise reach
 * later tests.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;


import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: about screen and app update; the update URL is fixed in the code, so the JVM's proxy leads it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends CloudTest {

	@Before
	public void setUp() throws Exception {
		proxy(cloud.getPort());
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void upgradeDownloadsAndInstallsTheNewVersion() throws Exception {
		// 200,000 random bytes from seed 1, the same on every run, later compared byte for byte
		// with the downloaded file.
		byte[] apk = new byte[200000];
		new Random(1).nextBytes(apk);
		// sameVersionNeedsNoUpdate treats code 1 as current, so code 2 counts as newer here.
		cloud.setVersion(2, "1.1", apk);
		SplashActivity about = about();
		assertEquals(View.VISIBLE, about.findViewById(R.id.layout_app_upgrade).getVisibility());

		about.findViewById(R.id.button_app_upgrade).performClick();
		// The notice must name the new version. Its positive button starts the download.
		waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("1.1"));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The next dialog other than the notice is the download dialog, which holds the progress
		// bar.
		waitFor("the download dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != notice);
		ProgressBar progress = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);

		// The install intent is started only once the download ends, so progress must read 100 by
		// then.
		waitFor("the install", () -> shadowOf(about).peekNextStartedActivity() != null);
		assertEquals(100, progress.getProgress());
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file at the intent's path must hold exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void sameVersionNeedsNoUpdate() {
		cloud.setVersion(1, "1.0", new byte[10]);
		about().findViewById(R.id.button_app_upgrade).performClick();
		waitFor("the toast", () -> "已经是最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadWithServerDownFails() throws Exception {
		// Redirects the proxy to a port that was just closed, replacing setUp's setting, so the
		// download's connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		about().findViewById(R.id.button_app_download).performClick();
		waitFor("the toast", () -> "文件下载失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The title text on the main screen opens the about screen. */
	private SplashActivity about() {
		return TestHost.openFromMain(cloud, R.id.text_header_title, SplashActivity.class);
	}

	/**
	 * These properties apply to plain HTTP connections opened after they are set.
	 */
	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
}
