/*
 * Sends a visit record to a server for validation, and compares the record's image with a visit
 * image through one of two remote services, then reports each outcome to the registered
 * ResultListener. Every check runs its HTTP call in an AsyncTask background thread and parses the
 * reply in onPostExecute, so listener callbacks arrive on the UI thread. The settings object taken
 * from the application at construction supplies the URLs, the app code and the choice of
 * comparison service. A failed request or unparseable reply becomes STATUS_SERVER_ERROR instead of
 * an exception for the caller.
 */
package com.velderex.cloud.guest;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.velderex.cloud.obj.UploadRecord;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.utils.GuestProperties;
import com.velderex.cloud.utils.HttpClientUtils;
import com.velderex.cloud.utils.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证，比对实体
 */
public class CheckValidHandle {

    /**
     * Status codes passed to the listener for image checks: -2 when there is no usable reply, -1
     * when the comparison service reports its own error, and 0 or 1 for a score above or not above
     * LIMIT. checkResult passes the server's own status through unchanged.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_SERVER_ERROR = -2;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;

    private static final String TAG = "CheckValidHandle";

    /**
     * Threshold on the returned confidence. The comparison is strict, so a score of exactly 40
     * counts as STATUS_FAILURE while 40.5 counts as STATUS_SUCCESS.
     */
    private static final int LIMIT = 40;

    private MyApplication app;
    private GuestProperties props;
    /**
     * Read when each task finishes, not when it starts, so a listener set before the reply arrives
     * still receives it; while it is null, results are dropped.
     */
    private ResultListener listener;

    public CheckValidHandle(MyApplication app) {
        this.app = app;
        this.props = app.getProps();
    }

    /**
     * The post fields come from an UploadRecord built from the app and the record. The reply
     * counts only when it is OK and its body parses with an integer status and a string msg. A
     * missing key or bad JSON turns into STATUS_SERVER_ERROR, even if status was already read.
     */
    public void checkValid(final VisitRecord record) {

        (new AsyncTask<Void, Void, HttpResult>() {

            @Override
            protected HttpResult doInBackground(Void... params) {
                UploadRecord upload = new UploadRecord(app, record);
                return HttpClientUtils.doPost(props.getCheckValidUrl(), upload.getFields());
            }

            @Override
            protected void onPostExecute(HttpResult httpResult) {
                int status;
                String msg;
                if (httpResult != null && httpResult.isOK()) {
                    String content = httpResult.getContents();
                    Log.i(TAG, content);

                    try {
                        JSONObject obj = new JSONObject(content);
                        status = obj.getInt("status");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = STATUS_SERVER_ERROR;
                        msg = "服务器访问失败";
                    }
                } else {
                    Log.w(TAG, "check valid failure");
                    status = STATUS_SERVER_ERROR;
                    msg = "服务器访问失败";
                }

                if (listener != null) {
                    listener.checkResult(record.getIdx(), status, msg);
                }
            }

        }).execute();
    }

    /**
     * Picks the comparison service from the configured type: 0 sends both images as base64 text in
     * a JSON body, and any other value posts the two file paths through HttpClientUtils.
     */
    public void checkValidImage(final VisitRecord record, final VisitImage image) {
        if (props.getCheckImageType() == 0) {
            checkImageAliyun(record, image);
        } else {
            checkImageOther(record, image);
        }
    }

    private void checkImageAliyun(final VisitRecord record, final VisitImage image) {
        (new AsyncTask<Void, Void, HttpResult>() {

            @Override
            protected HttpResult doInBackground(Void... params) {

                String url = props.getCheckImageUrl();
                Log.i(TAG, "url = " + url);

                String appcode = props.getCheckImageAppCode();
                Map<String, String> headers = new HashMap<String, String>();
                // The app code goes in the Authorization header with an APPCODE prefix, and the
                // body is declared as UTF-8 JSON.
                headers.put("Authorization", "APPCODE " + appcode);
                headers.put("Content-Type", "application/json; charset=UTF-8");

                HttpResult result = null;

                try {

                    JSONObject obj = new JSONObject();
                    obj.put("type", 1);

                    // Base64 output is ASCII, so reading the bytes as UTF-8 gives the encoded text
                    // unchanged. content_1 holds the record's image and content_2 holds the visit
                    // image.
                    byte[] content1 = base64(record.getImage());
                    String c1 = new String(content1, "UTF-8");
                    obj.put("content_1", c1);

                    byte[] content2 = base64(image.getImage());
                    String c2 = new String(content2, "UTF-8");
                    obj.put("content_2", c2);

                    String bodys = obj.toString();
                    result = HttpClientUtils.doPost(url, headers, bodys.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(HttpResult httpResult) {
                // confidence stays -1 unless the service returns a score, so listeners see -1 with
                // every error status.
                double confidence = -1;
                String msg;
                int status;
                if (httpResult != null && httpResult.isOK()) {
                    String content = httpResult.getContents();
                    try {
                        JSONObject obj = new JSONObject(content);
                        // errno 0 means a score was produced; any other value is passed on as
                        // STATUS_ERROR with the service's err_msg text.
                        int errno = obj.getInt("errno");
                        if (errno == 0) {
                            confidence = obj.getDouble("confidence");
                            msg = "confidence = " + confidence;
                            Log.i(TAG, msg);
                            if (confidence > LIMIT) {
                                status = STATUS_SUCCESS;
                            } else {
                                status = STATUS_FAILURE;
                            }
                        } else {
                            status = STATUS_ERROR;
                            msg = obj.getString("err_msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = STATUS_SERVER_ERROR;
                        msg = "服务器访问失败";
                    }
                } else {
                    Log.i(TAG, "check image failure");
                    status = STATUS_SERVER_ERROR;
                    msg = "服务器访问失败";
                }

                Log.i(TAG, "record " + record.getIdx() + " status = " + status + " msg = " + msg);

                if (listener != null) {
                    listener.checkImageResult(record.getIdx(), image.getIdx(), status, confidence, msg);
                }
            }

        }).execute();
    }

    private void checkImageOther(final VisitRecord record, final VisitImage image) {

        (new AsyncTask<Void, Void, HttpResult>() {

            @Override
            protected HttpResult doInBackground(Void... voids) {

                HttpResult result = null;

                String url = props.getCheckImageUrl();
                Log.i(TAG, "url = " + url);

                try {
                    Map<String, String> fields = new HashMap<String, String>();
                    // The app's serial number goes as a form field, next to the two file entries
                    // keyed image1 and photo1.
                    fields.put("serialNo", String.valueOf(app.getSerialNo()));
                    Map<String, String> files = new HashMap<String, String>();
                    files.put("image1", record.getImage());
                    files.put("photo1", image.getImage());
                    result = HttpClientUtils.doPost(url, fields, files);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(HttpResult httpResult) {
                double confidence = -1;
                String msg;
                int status;
                if (httpResult != null && httpResult.isOK()) {
                    String content = httpResult.getContents();
                    try {
                        JSONObject obj = new JSONObject(content);
                        // This service signals success with status 0 instead of errno, and its
                        // error text is under msg; apart from that, the outcome mapping matches
                        // checkImageAliyun.
                        int resultStatus = obj.getInt("status");
                        if (resultStatus == 0) {
                            confidence = obj.getDouble("confidence");
                            msg = "confidence = " + confidence;
                            Log.i(TAG, msg);
                            if (confidence > LIMIT) {
                                status = STATUS_SUCCESS;
                            } else {
                                status = STATUS_FAILURE;
                            }
                        } else {
                            status = STATUS_ERROR;
                            msg = obj.getString("msg");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = STATUS_SERVER_ERROR;
                        msg = "服务器访问失败";
                    }
                } else {
                    Log.i(TAG, "check image failure");
                    status = STATUS_SERVER_ERROR;
                    msg = "服务器访问失败";
                }

                Log.i(TAG, "record " + record.getIdx() + " status = " + status + " msg = " + msg);

                if (listener != null) {
                    listener.checkImageResult(record.getIdx(), image.getIdx(), status, confidence, msg);
                }
            }

        }).execute();
    }
    /**
     * Reads the whole file at fileName into memory in 4 KB chunks until read returns -1, then
     * returns the base64 encoding as bytes. Both streams are closed in finally, and a missing or
     * unreadable file throws IOException to the caller.
     */
    private byte[] base64(String fileName) throws IOException {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            File file = new File(fileName);
            in = new FileInputStream(file);
            // Presizing the buffer to the file length avoids regrowing it while reading.
            out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[4096];
            int len = in.read(buffer);
            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            return Base64.encode(out.toByteArray(), Base64.DEFAULT);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void checkResult(int recordIdx, int status, String msg);

        void checkImageResult(int recordIdx, int imageIdx, int status, double confidence, String msg);
    }
}
