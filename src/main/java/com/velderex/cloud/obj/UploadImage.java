/*
 * Wraps one stored visitor photo as an upload job for UploadManager. The constructor copies the
 * photo's ids, check time and linked visit record into form fields, and its path into the files
 * map. onSuccess marks the photo as sent once the server answers with status 0.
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

public class UploadImage implements UploadManager.UploadObject {
	private static final String TAG = "UploadRecord";
	
	private GuestProperties props;
	private int idx;
	private Map<String, String> fields = new HashMap<String, String>();
	private Map<String, String> files = new HashMap<String, String>();
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RecordDao recordDao;
	
	public UploadImage(MyApplication app, VisitImage record) {
		recordDao = app.getRecordDao();
		
		props = app.getProps();
		idx = record.getIdx();
		fields.put("serialNo", String.valueOf(app.getSerialNo()));
		fields.put("idx", String.valueOf(record.getIdx()));
		fields.put("code", record.getCode());
		fields.put("checkTime", df.format(record.getCheckTime()));
		fields.put("recordIdx", String.valueOf(record.getRecordIdx()));
		fields.put("recordCode", record.getRecordCode());
		
		String image = record.getImage();
		// A null or empty path leaves files empty, so getFiles returns an empty map.
		if (image != null && !image.equals("")) {
			files.put("photo1", image);
		}
	}
	
	@Override
    public String getKey() {
	    // Example: idx 42 gives "com.velderex.cloud.obj.UploadImage_42", so an image job and a
	    // record job with the same idx still get different keys.
	    return getClass().getName() + "_" + idx;
    }

	@Override
    public String getUrl() {
	    return props.getUploadImageURL();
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
			// Only status 0 sets the image send flag. Any other status is logged with the raw
			// response and returns false. Unparsable JSON or a missing "status" key is caught and
			// also returns false.
			if (status == 0) {
				recordDao.updateImageSendFlag(idx);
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
