/*
 * Checks what the main screen shows. In the first test, records and photos are written straight
 * into RecordDao before MainActivity is built from the intent the splash starts next, so the lists
 * show them once the activity is set up. The second test builds MainActivity directly with no
 * splash and no bound serial, and expects a disconnected status and failure toasts.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CloudTest {

	@Test
	public void showsTodaysVisitsPhotosAndStatus() {
		// Sets the register URL and binds this device's serial, so the splash's registration
		// succeeds.
		TestHost.useCloud(cloud);
		Intent main = TestHost.splash();
		RecordDao dao = app().getRecordDao();
		long now = System.currentTimeMillis();
		// Two records fall today, a minute ago and now, and one three days back. Only the two from
		// today are expected in the list. The birthdays come in two formats, 8 digits and dashed.
		dao.addRecord(record("张三", "19900102", new Date(now - 60000)));
		dao.addRecord(record("李四", "1985-11-30", new Date(now)));
		// 3 * 24 * 3600 * 1000 = 259,200,000 ms, three days.
		dao.addRecord(record("王五", "19700101", new Date(now - 3L * 24 * 3600 * 1000)));
		for (int i = 0; i < 5; i++) {
			// Five photos, each one millisecond older than the one before.
			dao.addImage(new VisitImage("/none/" + i + ".jpg", new Date(now - i)));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.listView_visitor);
		assertEquals(2, list.getAdapter().getCount());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());	// 5 photos in rows of 4
		TextView network = (TextView) activity.findViewById(R.id.text_network_status);
		assertEquals("已连接", network.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.green), network.getCurrentTextColor());

		// Item 1 is 张三, so the list runs newest first: 李四 (now) at 0 and 张三 (a minute earlier) at
		// 1. "19900102" splits into year 1990 and day 02.
		shadowOf(list).performItemClick(1);
		assertEquals("张三", text(activity, R.id.text_name));
		assertEquals("1990", text(activity, R.id.text_birthday_year));
		assertEquals("02", text(activity, R.id.text_birthday_day));
		// The dashed birthday "1985-11-30" must also be split, giving month 11.
		shadowOf(list).performItemClick(0);
		assertEquals("11", text(activity, R.id.text_birthday_month));

		// This tap swaps the visitor list for the photo list.
		activity.findViewById(R.id.text_to_photo_list).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_photo_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_visitor_list).getVisibility());
	}

	@Test
	public void withoutUnitReaderAndCameraAreNotStarted() {
		// Only the register URL is set. No serial is bound and the splash is skipped, so the
		// status must read not connected, in red.
		TestHost.options().edit().putString("registerURL", cloud.getRegisterUrl()).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		TextView network = (TextView) activity.findViewById(R.id.text_network_status);
		assertEquals("未连接", network.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.red), network.getCurrentTextColor());

		// The app was not started through the splash, so the card reader and camera are not set up
		// and both buttons report a failure toast.
		activity.findViewById(R.id.btn_read_card).performClick();
		assertEquals("读卡失败，读卡器未初始化", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_save_camera).performClick();
		assertEquals("拍照失败，摄像头未初始化", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * All records share one ID number. Only the name, birthday and time vary.
	 */
	static VisitRecord record(String name, String birthday, Date time) {
		VisitRecord r = new VisitRecord("11010519491231002X", name, time);
		r.setSex(1);
		r.setNation("汉");
		r.setBirthday(birthday);
		return r;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
