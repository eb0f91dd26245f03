/*
 * Wraps one stored visit record as an upload job for UploadManager. The constructor flattens the
 * visitor's identity-card details and check time into form fields and attaches the photo path as a
 * file. onSuccess sets the record's send flag in the database only when the server's JSON reply
 * has status 0.
 */
package com.velderex.cloud.obj;

import android.util.Log;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.guest.MyApplication;
import com.velderex.cloud.utils.GuestProperties;
import com.velderex.cloud.utils.UploadManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRecord implements UploadManager.UploadObject {
	private static final String TAG = "UploadRecord";
	
	private GuestProperties props;
	private int idx;
	private Map<String, String> fields = new HashMap<String, String>();
	private Map<String, String> files = new HashMap<String, String>();
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RecordDao recordDao;
	
	/**
	 * Every field is read once here. A null checkTime makes df.format fail, while other null
	 * strings are put into the map as they are.
	 */
	public UploadRecord(MyApplication app, VisitRecord record) {
		recordDao = app.getRecordDao();
		
		props = app.getProps();
		idx = record.getIdx();
		fields.put("serialNo", String.valueOf(app.getSerialNo()));
		fields.put("idx", String.valueOf(record.getIdx()));
		fields.put("code", record.getCode());
		fields.put("name", record.getName());
		fields.put("sex", String.valueOf(record.getSex()));
		fields.put("nation", record.getNation());
		fields.put("birthday", record.getBirthday());
		fields.put("address", record.getAddress());
		fields.put("cardNo", record.getCardNo());
		fields.put("authority", record.getAuthority());
		fields.put("validDateStart", record.getValidDateStart());
		fields.put("validDateEnd", record.getValidDateEnd());
		// The check time is sent as text, for example "2020-01-05 08:30:00", in the device's
		// default time zone.
		fields.put("checkTime", df.format(record.getCheckTime()));
		
		String image = record.getImage();
		// The photo goes under "image1", unlike UploadImage, which uses "photo1". An empty or null
		// path attaches nothing.
		if (image != null && !image.equals("")) {
			files.put("image1", image);
		}
	}
	
	@Override
    public String getKey() {
	    // Keys combine the class name with idx, so they do not collide with UploadImage keys for
	    // the same idx.
	    return getClass().getName() + "_" + idx;
    }

	@Override
    public String getUrl() {
	    return props.getUploadRecordURL();
    }

	@Override
    public Map<String, String> getFields() {
	    return fields;
    }

	@Override
    public Map<String, String> getFiles() {
	    return files;
    }

	@Override
    public boolean onSuccess(String result) {
		boolean success = false;
		try {
			JSONObject js = new JSONObject(result);
			int status = js.getInt("status");
			// A status other than 0, or JSON that fails to parse, leaves the send flag untouched
			// and returns false.
			if (status == 0) {
				recordDao.updateVisitSendFlag(idx);
				success = true;
			} else {
				Log.i(TAG, result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
    }

}
