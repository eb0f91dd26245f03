package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.text;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.velderex.cloud.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (see README): the cloud stand-in serves the register URL, Robolectric starts
 * SplashActivity with the stand-in USB ID card reader and back camera attached, and what the main screen then shows is
 * printed, before and after a card read and a photo. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudServer cloud = new CloudServer().start();
		try {
			MainActivity main = CameraTest.start(cloud, 0);	// USB card reader and back camera attached
			CameraTest.surface(main, true);
			System.out.println("== " + app().getString(R.string.app_name) + " V" + app().getVersionName()
					+ "  单位：" + app().getProps().getDomainName() + "  设备编号：" + app().getSerialNo());
			print(main);
			CardReadTest.readCard(main);
			System.out.println("读卡：" + text(main, R.id.text_name) + " " + text(main, R.id.text_sex) + " "
					+ text(main, R.id.text_nation) + " " + text(main, R.id.text_card_no));
			CameraTest.takePhoto(main);
			print(main);
		} finally {
			cloud.stop();
		}
	}

	private static void print(MainActivity main) {
		System.out.println("读卡器：" + text(main, R.id.text_card_receiver) + "  摄像头：" + text(main, R.id.text_camera_status)
				+ "  网络：" + text(main, R.id.text_network_status) + "  今日访客："
				+ ((ListView) main.findViewById(R.id.listView_visitor)).getAdapter().getCount() + "  照片页："
				+ ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
	}
}
