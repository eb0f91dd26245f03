/*
 * Screen that looks up stored visits for one chosen day. The user picks a date in a date dialog
 * and a search type with two radio buttons, then presses search. The record DAO then returns
 * either visitor records, shown as list rows, or captured images, shown as a six-column photo
 * grid. The year, month and day fields are the shared state: onCreate seeds them with today, the
 * date listener overwrites them, and doSearch builds the query date from them. Each search shows
 * its own result area and hides the other one.
 */
package com.velderex.cloud.guest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.utils.ReadCard;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class VisitorSearchActivity extends Activity {

	private static final String TAG = "VisitorSearchActivity";

	private MyApplication app;
	
	private RecordDao recordDao;
	private List<HashMap<String, Object>> searchResultData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shared by list rows and photo captions to print check times as year-month-day and 24-hour
	 * hours:minutes:seconds.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Pattern "#" prints confidence with no fraction digits using half-even rounding, so 49.5
	 * shows as 50 while the colour test in createPhotoView still sees 49.5 and picks red.
	 */
	private DecimalFormat nf = new DecimalFormat("#");
	
	private ListView listView;
	private Button searchButton;
	private TextView searchDateText;
	private LinearLayout recordLayout;
	private LinearLayout imageLayout;
	private TableLayout imageTable;

	// 日期对话框ID
	private static final int DATE_DIALOG = 1;

	// 定义年、月、日的全局变量
	private int mYear;
	/**
	 * Zero-based like Calendar.MONTH; displayDate adds one only for the text, and doSearch hands
	 * it back to Calendar unchanged.
	 */
	private int mMonth;
	private int mDay;
	
	protected HashMap<String, Object> selectedUser;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView and setFeatureInt after it; requesting a
		// feature once content is set throws.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.visitor_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.search_titlebar);

		this.app = (MyApplication) getApplication();
		
		this.recordDao = this.app.getRecordDao();
		
		this.searchButton = (Button) this.findViewById(R.id.button_search);
		this.searchDateText = (TextView) this.findViewById(R.id.text_search_date);
		this.recordLayout = (LinearLayout) this.findViewById(R.id.layout_search_result_record);
		this.imageLayout = (LinearLayout) this.findViewById(R.id.layout_search_result_image);
		this.imageTable = (TableLayout) this.findViewById(R.id.table_search_result_image);

		this.listView = (ListView) this.findViewById(R.id.listView);
		// The from keys and the to view ids pair up by position, so the eleven keys and eleven ids
		// must keep the same order, and searchRecordResult must fill maps with these exact keys.
		ListAdapter adapter = new MyAdapter(
				this,
				this.searchResultData,
				R.layout.visitor_search_item,
				new String[] {"no", "name", "sex", "nation", "birthday", "cardNo", "address", "checkTime", "authority", "validDate", "status"},
				new int[] {R.id.text_visitor_no, R.id.text_visitor_name, R.id.text_visitor_sex, R.id.text_visitor_nation, R.id.text_visitor_birthday, R.id.text_visitor_card_no, R.id.text_visitor_address, R.id.text_visitor_check_time, R.id.text_visitor_authority, R.id.text_visitor_valid_date, R.id.text_visitor_status});
		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(new ItemClickListener());

		// 获取日历实例
		
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		displayDate(mYear, mMonth, mDay);

		this.initListener();
		
	}

	/**
	 * Rebuilds the backing list in place instead of replacing it, because the adapter holds this
	 * same list object; rows are numbered from 1, so three records get no values 1, 2 and 3.
	 */
	private void searchRecordResult(List<VisitRecord> records) {
		this.searchResultData.clear();
		
		int count = 0;
		for (VisitRecord record: records) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("no", ++count);
			item.put("name", record.getName());
			item.put("sex", ReadCard.showSex(record.getSex()));
			item.put("nation", record.getNation());
			item.put("birthday", record.getBirthday());
			item.put("cardNo", record.getCardNo());
			item.put("address", record.getAddress());
			item.put("authority", record.getAuthority());
			item.put("validDate", record.getValidDateStart() + " " + record.getValidDateEnd());
			item.put("checkTime", this.df.format(record.getCheckTime()));
			item.put("status", String.valueOf(record.getSendFlag()));
			this.searchResultData.add(item);
		}
		// Without notifyDataSetChanged the list keeps drawing the old rows even though the backing
		// list has changed.
		SimpleAdapter adapter = (SimpleAdapter) this.listView.getAdapter();
		adapter.notifyDataSetChanged();
		this.imageLayout.setVisibility(View.GONE);
		this.recordLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one grid cell for a captured image. If the image links to a stored record (index
	 * above zero) whose image path is non-empty, both image files are stacked in a LayerDrawable;
	 * otherwise only the captured file is decoded. A failed record lookup is printed and handled
	 * as if there were no record.
	 */
	private View createPhotoView(LayoutInflater layoutInflater, VisitImage record) {
		View view = layoutInflater.inflate(R.layout.photo_list_item, null);
		ImageView imageView = (ImageView)view.findViewById(R.id.image_photo);
		
		VisitRecord visitor = null;
		int recordIdx = record.getRecordIdx();
		if (recordIdx>0) {
			try {
				visitor = recordDao.getRecord(recordIdx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Resources r = this.getResources();
		if (visitor==null || visitor.getImage()==null || visitor.getImage().equals("")) {
			Bitmap bmp = BitmapFactory.decodeFile(record.getImage());
	        imageView.setImageBitmap(bmp);
		} else {
			Drawable[] layers = new Drawable[2];
			layers[0] = new BitmapDrawable(r, record.getImage());
			layers[1] = new BitmapDrawable(r, visitor.getImage());
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			layerDrawable.setLayerInset(0, 0, 0, 0, 0);
			// Layer 0 fills the whole bounds; layer 1 is inset 400 from the left and 300 from the
			// bottom, so the record's image sits in the upper-right area over the capture.
			layerDrawable.setLayerInset(1, 400, 0, 0, 300);
			imageView.setImageDrawable(layerDrawable);
		}
		TextView photoText = (TextView)view.findViewById(R.id.text_photo);
		photoText.setText(this.df.format(record.getCheckTime()));
		
		double confidence = record.getConfidence();
		TextView confidenceText = (TextView)view.findViewById(R.id.text_photo_confidence);
		confidenceText.setText(this.nf.format(confidence));
		// The threshold compares the unrounded value, so a displayed 50 can still be red.
		if (confidence<50) {
			confidenceText.setTextColor(r.getColor(R.color.red));
		} else {
			confidenceText.setTextColor(r.getColor(R.color.green));
		}

		TextView statusText = (TextView)view.findViewById(R.id.text_photo_status);
		statusText.setText(String.valueOf(record.getSendFlag()));
		
		return view;
	}
	
	/**
	 * Fills a table with rows of six cells. A new TableRow starts whenever count is a multiple of
	 * six, and count starts at 0, so row is set before the first cell is added. Fourteen images
	 * give rows of 6, 6 and 2. The table is emptied first so repeated searches do not append.
	 */
	private void searchImageResult(List<VisitImage> images) {
		int cols = 6; 
		int count = 0;
		TableRow row = null;
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		this.imageTable.removeAllViews();
		for (VisitImage record: images) {
			if (count%cols==0) {
				row = new TableRow(this);
				this.imageTable.addView(row);
			}
			View view = this.createPhotoView(layoutInflater, record);
			row.addView(view);
			count++;
		}
		this.recordLayout.setVisibility(View.GONE);
		this.imageLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * If neither radio button is checked, searchType stays 0 and no query runs. A DAO exception is
	 * printed before any result method runs, so the previous results stay on screen.
	 */
	private void doSearch() {
		RadioButton searchType_1 = (RadioButton) this.findViewById(R.id.radio_search_type_1);
		RadioButton searchType_2 = (RadioButton) this.findViewById(R.id.radio_search_type_2);
		
		int searchType = 0;
		if (searchType_1.isChecked()) {
			searchType = 1;
		} else if (searchType_2.isChecked()) {
			searchType = 2;
		}
		
		// Only the date fields are replaced, so the Date passed to the DAO keeps the current time
		// of day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth);
		cal.set(Calendar.DAY_OF_MONTH, mDay);
		
		try {
			if (searchType == 1) {
				List<VisitRecord> records = recordDao.searchRecord(cal.getTime(), 100);
				this.searchRecordResult(records);
			} else if (searchType == 2) {
				List<VisitImage> images = recordDao.searchImage(cal.getTime(), 18);
				this.searchImageResult(images);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tapping the date text goes through showDialog, which obtains the picker from onCreateDialog.
	 */
	private void initListener() {
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch();
			}
		});

		this.searchDateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG);
			}
		});
		
	}

	// 定义事件监听器
	private DatePickerDialog.OnDateSetListener mDateListener =
		new DatePickerDialog.OnDateSetListener() {

			// Only stores and shows the picked date; nothing is searched until the button is
			// pressed.
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				displayDate(mYear, mMonth, mDay);

			}
		};

	/**
	 * Managed dialogs are created once and then reused, so the picker's starting date comes from
	 * the fields only on first creation; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			dialog = new DatePickerDialog(this, mDateListener, mYear, mMonth,
					mDay);
		}
		return dialog;
	}

	private void displayDate(int year, int month, int day) {
		// Month index 2 shows as 3; there is no zero padding, so day 5 shows as 5.
		this.searchDateText.setText(new StringBuilder().append(year).append("-")
				.append(month + 1).append("-").append(day));
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
	
		
	}

	@Override
	@SuppressLint("NewApi")
	protected void onPause() {
		super.onPause();

		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	private final class ItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ListView listView = (ListView) parent;
			// getItemAtPosition returns the same HashMap that searchRecordResult built for that
			// row.
			HashMap<String, Object> item = (HashMap<String, Object>) listView.getItemAtPosition(position);
		}
	}

	/**
	 * getView defers to SimpleAdapter, which writes each from-key's value into the view with the
	 * matching id.
	 */
	private class MyAdapter extends SimpleAdapter{

		public MyAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			return super.getView(position, convertView, parent);//在子类中覆写getView方法,适配器返回的视图
		}
		
	}

}
