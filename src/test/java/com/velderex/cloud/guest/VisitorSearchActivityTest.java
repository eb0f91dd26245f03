/*
 * Opens the visitor search screen from the main screen's title bar against a fresh cloud server,
 * seeds the record DAO directly and checks what the search shows. The first test picks a day three
 * days back in the date picker, searches records and then photos, and checks the photo table's
 * rows of six, the overlay for a photo linked to a visit and the colours of the confidence values.
 * The second runs raw SQL through the DAO and checks that the search still lists the record.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: visitor search by date. */
@RunWith(RobolectricTestRunner.class)
public class VisitorSearchActivityTest extends CloudTest {

	@Test
	public void searchListsRecordsOrPhotosOfThatDay() {
		VisitorSearchActivity activity = TestHost.openFromMain(cloud, R.id.text_search_visitor, VisitorSearchActivity.class);
		RecordDao dao = app().getRecordDao();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -3);
		// Noon keeps every seeded time, at most ten seconds later, inside the same day.
		day.set(Calendar.HOUR_OF_DAY, 12);
		VisitRecord visitor = MainActivityTest.record("张三", "19900102", day.getTime());
		visitor.setImage("/none/card.jpg");
		dao.addRecord(visitor);
		// Today's record, so a search on the earlier day must leave it out.
		dao.addRecord(MainActivityTest.record("李四", "19900102", new Date()));
		for (int i = 0; i < 7; i++) {
			VisitImage image = new VisitImage("/none/" + i + ".jpg", new Date(day.getTimeInMillis() + i * 1000));
			dao.addImage(image);
			// The last photo gets check flag 30 and the others 80: the low value is expected in
			// red, the high one in green.
			dao.updateImageCheckFlag(image.getIdx(), i == 6 ? 30 : 80);
		}
		// Ten seconds after the day's start, newer than all seven photos, so it comes first in the
		// newest-first table.
		VisitImage linked = new VisitImage("/none/linked.jpg", new Date(day.getTimeInMillis() + 10000));
		linked.setRecord(visitor.getIdx(), visitor.getCode());
		dao.addImage(linked);

		activity.findViewById(R.id.text_search_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		// Calendar months start at 0, hence the + 1; the label pads neither month nor day with a
		// zero.
		assertEquals(day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH),
				((TextView) activity.findViewById(R.id.text_search_date)).getText().toString());

		activity.findViewById(R.id.button_search).performClick();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search_result_record).getVisibility());

		((RadioButton) activity.findViewById(R.id.radio_search_type_2)).setChecked(true);
		activity.findViewById(R.id.button_search).performClick();
		TableLayout table = (TableLayout) activity.findViewById(R.id.table_search_result_image);
		// Eight photos that day at six a row give rows of 6 and 2.
		assertEquals(2, table.getChildCount());	// 8 photos, 6 a row
		TableRow first = (TableRow) table.getChildAt(0);
		assertEquals(6, first.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search_result_image).getVisibility());
		// newest first: the linked photo lays the card photo over the visitor photo
		assertTrue(((ImageView) first.getChildAt(0).findViewById(R.id.image_photo)).getDrawable() instanceof LayerDrawable);
		// Index 1 holds the newest of the seven (i == 6), whose flag was set to 30; index 2 holds
		// i == 5, flagged 80.
		TextView low = (TextView) first.getChildAt(1).findViewById(R.id.text_photo_confidence);
		assertEquals("30", low.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.red), low.getCurrentTextColor());
		TextView high = (TextView) first.getChildAt(2).findViewById(R.id.text_photo_confidence);
		assertEquals(activity.getResources().getColor(R.color.green), high.getCurrentTextColor());
	}

	@Test
	public void rawStatementsLeaveTheRecordsOpenToTheSearch() {
		VisitorSearchActivity activity = TestHost.openFromMain(cloud, R.id.text_search_visitor, VisitorSearchActivity.class);
		RecordDao dao = app().getRecordDao();
		dao.addRecord(MainActivityTest.record("李四", "19900102", new Date()));
		// Raw statements through the DAO: the delete must report success, and the query's text
		// output must contain the name framed by slashes.
		assertTrue(dao.execOther("delete from images"));
		assertTrue(dao.execQuery("select idx, name, sex, nation, card_no from records").contains("/李四/"));

		// No date is picked, so the search runs on the screen's default day and must still list
		// the one record added today.
		activity.findViewById(R.id.button_search).performClick();
		assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
	}
}
