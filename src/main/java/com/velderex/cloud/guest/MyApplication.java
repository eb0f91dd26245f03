/*
 * Holds the device serial number, the app version and the shared service objects (record DAO,
 * socket handle, SOAP client, upload manager) that activities fetch through getters. onCreate
 * loads preferences into props and derives the serial number. initData must then be called to
 * build the services, register with the server, and queue unsent records and images for upload.
 * Registration repeats on a Timer and reports each result to an optional NetworkListener.
 * confirmExit turns initData's result code into a dialog before starting MainActivity.
 */
package com.velderex.cloud.guest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.obj.UploadImage;
import com.velderex.cloud.obj.UploadRecord;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.GuestProperties;
import com.velderex.cloud.utils.HttpClientUtils;
import com.velderex.cloud.utils.HttpResult;
import com.velderex.cloud.utils.LogCatHelper;
import com.velderex.cloud.utils.SoapClient;
import com.velderex.cloud.utils.UploadManager;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application implements Constants {
	
	private static final String TAG = "MyApplication";
	/**
	 * Negative result codes returned by initData and mapped to messages in confirmExit; 0 or above
	 * means success.
	 */
	private static final int ERR_SERVICE = -1;
	private static final int ERR_NOT_CONNECT = -2;
	private static final int ERR_NOT_BIND = -3;
	private static final int ERR_SERVER_ERROR = -4;
	
	public static final String LOGS_PATH = "velderex/logs/guest";

	/**
	 * Formats the install and update times sent by the public updateExtInfo.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * One timer shared by initRegister and initSyncData; each call schedules another repeating
	 * task on it.
	 */
	private Timer timer = new Timer();
	/**
	 * Last known sync outcome. initRegister sets it true on success, initSyncData and its task
	 * overwrite it, and setNetworkListener reads it to report the starting state.
	 */
	private boolean syncDataResult = false;
	
	private RecordDao recordDao;
	private SocketHandle socketHandle;
	private SoapClient soapClient;
	private UploadManager uploadManager;
	private GuestProperties props;
	
	/**
	 * Guards initService, so the services are built only once.
	 */
	private boolean inited;
	private NetworkListener networkListener = null;
	private LogCatHelper log;
	
	/**
	 * Stays 0 until derived; any value of 0 or below makes initSerialNo try again.
	 */
	private int serialNo;
    private String versionName;
    private int versionCode;
    
    /**
	 * 获得无线网卡的 mac 地址
	 * 
	 * @return mac 地址
	 */
	public String getWifiMacAddress() {
		return getMacAddress("wlan0");
	}

	/**
	 * 获得 ethernet 的 mac 地址
	 * 
	 * @return mac 地址
	 */
	public String getEthMacAddress() {
		return getMacAddress("eth0");
	}

	/**
	 * Hex-formats the interface's hardware address as colon-separated pairs, e.g. bytes 02 00 00
	 * 00 00 00 give "02:00:00:00:00:00"; returns null when no interface has that name or it
	 * reports no hardware address.
	 */
	private String getMacAddress(String name) {
		String address = null;

		try {
			NetworkInterface netInterface = NetworkInterface.getByName(name);
			if (netInterface != null) {
				byte[] buf = netInterface.getHardwareAddress();
				if (buf == null) {
					return address;
				}
				// 格式化为十六进制
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < buf.length; i++) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", buf[i]));
				}
				if (sb != null) {
					address = sb.toString();
					return address;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}

		return address;
	}

	public GuestProperties getProps() {
		return props;
	}
	
	/**
	 * Runs only while serialNo is not positive. It first takes the stored value from props, and
	 * only if that is also not positive derives one from a MAC address. The package version fields
	 * are read in the same branch. If getPackageInfo throws, the exception propagates to onCreate
	 * and both version fields stay unset.
	 */
	private void initSerialNo() throws Exception {
    	if (serialNo<=0) {
    		serialNo = props.getSerialNo();
    		if (serialNo<=0) {
    			String macAddress = getWifiMacAddress();  
            	if (macAddress != null) {
            		// Both the dash and the colon forms of the placeholder are checked, although
            		// getMacAddress only produces the colon form.
            		if (macAddress.equals("02-00-00-00-00-00") || macAddress.equals("02:00:00:00:00:00")) {
            			macAddress = getEthMacAddress(); 
            		}
            		// Math.abs of the MAC string's hashCode. With no Wi-Fi address, or only the
            		// placeholder and no ethernet address, serialNo stays 0 and nothing is saved,
            		// so the next start tries again.
            		if (macAddress != null) {
            			serialNo = Math.abs(macAddress.hashCode());
            			props.setSerialNo(serialNo);
            		}
            	}
    		}
            PackageInfo pi=getPackageManager().getPackageInfo("com.velderex.cloud.guest", 0);  
            versionName = pi.versionName;  
            versionCode = pi.versionCode;  
    	}
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		// props must exist before initSerialNo, which reads and saves the serial number through
		// it.
		props = new GuestProperties(getSharedPreferences(OPTIONS_FILE, MODE_PRIVATE));
		try {
			// A failure is only printed, so serialNo may stay 0 and the version fields may stay
			// null.
			initSerialNo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetDebug();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "onTerminate");
	}
	
	public int getSerialNo() {
		return serialNo;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Returns false without contacting the server for a null or empty map. Otherwise it returns
	 * true only when the response's result equals RESULT_SUCCESS. Any exception, including a
	 * missing result or msg key, is printed and yields false.
	 */
	private boolean updateExtInfo(Map<String, String> extInfos) {
		boolean ret = false;
		if (extInfos==null || extInfos.size()==0) {
			return ret;
		}
		try {
			JSONObject resultObj = soapClient.updateExtInfo(String.valueOf(serialNo), extInfos);
			if (RESULT_SUCCESS.equals(resultObj.get("result"))) {
				ret = true;
			}else {
				String msg = resultObj.getString("msg");
				Log.i(TAG, "listenRecord error " + msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns ERR_SERVICE without registering if building the services fails. Otherwise it returns
	 * initRegister's code, and whatever that code is, it queues the records and images returned by
	 * the two search calls for re-upload. The two queueing steps are wrapped separately, so a
	 * failure in one does not skip the other.
	 */
	public int initData() {
		try {
			initService();
		} catch (Exception e2) {
			e2.printStackTrace();
			return ERR_SERVICE;
		}
		
		int ret = initRegister();
		
		try {
			List<VisitRecord> recordList = recordDao.searchUnsendRecord(7);
			for (VisitRecord record : recordList) {
				uploadManager.addLosenQueue(new UploadRecord(this, record));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			List<VisitImage> imageList = recordDao.searchUnsendImage(7);
			for (VisitImage image : imageList) {
				uploadManager.addLosenQueue(new UploadImage(this, image));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * POSTs serialNo and model to the stored register URL. It returns 0 when the HTTP result is OK
	 * and status is 0 or above, after saving the domain id and name. It returns ERR_NOT_BIND for a
	 * negative status and ERR_NOT_CONNECT when the HTTP result is not OK. A body that is not JSON,
	 * or that lacks status, domainId or domainName, throws to the caller.
	 */
	private int doRegister() throws Exception {
		int ret = 0;
		
		String registerUrl = props.getRegisterUrl();
		Map<String, String> params = new HashMap<String, String>();
		params.put("serialNo", String.valueOf(serialNo));
		params.put("model", getModel());
		HttpResult httpResult = HttpClientUtils.doPost(registerUrl, params);
		if (httpResult.isOK()) {
			String resultStr = httpResult.getContents();
			Log.i(TAG, resultStr);
			JSONObject resultObj = new JSONObject(resultStr);
			int status = resultObj.getInt("status");
			if (status>=0) {
				int domainId = resultObj.getInt("domainId");
				String domainName = resultObj.getString("domainName");
				Log.i(TAG, "domainId = " + domainId);
				Log.i(TAG, "domainName = " + domainName);
				props.setDomainId(domainId);
				props.setDomainName(domainName);
				
				// Optional keys are saved only when present, so values from an earlier
				// registration remain when the server omits them.
				if (resultObj.has("checkValidURL")) {
					String checkValidURL = resultObj.getString("checkValidURL");
					props.setCheckValidUrl(checkValidURL);
				}
				if (resultObj.has("checkImageType")) {
					int checkImageType = resultObj.getInt("checkImageType");
					Log.i(TAG, "checkImageType = " + checkImageType);
					props.setCheckImageType(checkImageType);
				}
				if (resultObj.has("checkImageURL")) {
					String checkImageURL = resultObj.getString("checkImageURL");
					Log.i(TAG, "checkImageURL = " + checkImageURL);
					props.setCheckImageUrl(checkImageURL);
				}
				if (resultObj.has("checkImageAppCode")) {
					String checkImageAppCode = resultObj.getString("checkImageAppCode");
					props.setCheckImageAppCode(checkImageAppCode);
				}
				if (resultObj.has("uploadRecordURL")) {
					String uploadRecordURL = resultObj.getString("uploadRecordURL");
					props.setUploadRecordURL(uploadRecordURL);
				}
				if (resultObj.has("uploadImageURL")) {
					String uploadImageURL = resultObj.getString("uploadImageURL");
					props.setUploadImageURL(uploadImageURL);
				}
			}else {
				ret = ERR_NOT_BIND;
			}
		}else {
			ret = ERR_NOT_CONNECT;
		}
		
		return ret;
	}
	
	/**
	 * ERR_NOT_BIND returns at once and schedules nothing. Connect failures and exceptions
	 * (ERR_SERVER_ERROR) still schedule the repeating retry task. For example, after
	 * ERR_NOT_CONNECT with syncDataResult still false, the first retry runs after 30000 ms and
	 * later ones every RSYNC_DATA_PERIOD.
	 */
	private int initRegister() {
		int ret = ERR_NOT_BIND;
		
		try {
			ret = doRegister();
			if (ret==ERR_NOT_BIND) {
				return ret;
			}
			if (ret>=0) {
				syncDataResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = ERR_SERVER_ERROR;
		}
		
		long reUpdate = 30000;
		if (syncDataResult) {
			reUpdate = RSYNC_DATA_PERIOD;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "auto rsync data.");
					int ret = doRegister();
					if (ret>=0) {
						Log.i(TAG, "update success");
					}else {
						Log.i(TAG, "update failure");
					}
					// The task reports each attempt only to the listener and never updates
					// syncDataResult.
					if (null!=networkListener) {
						if (ret>=0) {
							networkListener.connected();
						}else {
							networkListener.disconnected();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, reUpdate, RSYNC_DATA_PERIOD);
		
		return ret;
	}
	
	/**
	 * Follows the same scheduling as initRegister but syncs through updateLocalData. It returns
	 * ERR_NOT_BIND, scheduling nothing, when the first sync returns false. If the first sync
	 * throws, syncDataResult keeps its earlier value, the task is still scheduled and 0 is
	 * returned.
	 */
	private int initSyncData() {
		try {
			syncDataResult = updateLocalData();
			if (!syncDataResult) {
				return ERR_NOT_BIND;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		long reUpdate = 30000;
		if (syncDataResult) {
			reUpdate = RSYNC_DATA_PERIOD;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "auto rsync data.");
					syncDataResult = updateLocalData();
					if (syncDataResult) {
						Log.i(TAG, "update success");
					}else {
						Log.i(TAG, "update failure");
					}
					if (null!=networkListener) {
						if (syncDataResult) {
							networkListener.connected();
						}else {
							networkListener.disconnected();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, reUpdate, RSYNC_DATA_PERIOD);
		
		return 0;
	}
	
	/**
	 * Collects the model, SDK level, release, formatted install and update times and the package
	 * version, then sends them through the private overload. The outcome is discarded and errors
	 * are only printed.
	 */
	public void updateExtInfo() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo("com.velderex.cloud.guest", 0);  
			Map<String, String> extInfos = new HashMap<String, String>();
			extInfos.put("type", "GUEST");
			extInfos.put("model", getModel());
			extInfos.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
			extInfos.put("release", Build.VERSION.RELEASE);
			extInfos.put("firstInstallTime", dateFormat.format(new Date(pi.firstInstallTime)));
			extInfos.put("lastUpdateTime", dateFormat.format(new Date(pi.lastUpdateTime)));
			extInfos.put("packageName", pi.packageName);
			extInfos.put("versionCode", String.valueOf(pi.versionCode));
			extInfos.put("versionName", pi.versionName);
			updateExtInfo(extInfos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If any constructor or socketHandle.init throws, inited stays false and the next initData
	 * rebuilds every service.
	 */
	private void initService() throws Exception {
		if (!inited) {
			recordDao = new RecordDao(this);
			socketHandle = new SocketHandle(this);
			socketHandle.init();
			soapClient = new SoapClient();
			uploadManager = new UploadManager();
			inited = true;
		}
	}

	public boolean updateLocalData() throws Exception {
		return updateUserData();
	}

	/**
	 * Asks for changes since the stored sync time. On success it saves the domain fields and adds
	 * each user and grade row to recordDao. It stores the new syncTime last, so a failure partway
	 * through keeps the old time and the next sync requests the same range again.
	 */
	private boolean updateUserData() throws Exception {
		String lastSyncTime = props.getSyncTime();
		JSONObject resultObj = soapClient.syncDatas(String.valueOf(serialNo), lastSyncTime);
		if (RESULT_SUCCESS.equals(resultObj.get("result"))) {
			String domainId = resultObj.getString("domainId");
			if (null!=domainId)
			props.setDomainId(Integer.parseInt(domainId));
			String domainName = resultObj.getString("domainName");
			if (null!=domainName)
			props.setDomainName(domainName);
			String domainType = resultObj.getString("domainType");
			if (null!=domainType)
			props.setDomainType(domainType);
			String uploadURL = resultObj.getString("uploadURL");
			if (null!=uploadURL)
			props.setUploadUrl(uploadURL);
			JSONArray jsonData = resultObj.getJSONArray("users");
			for (int i = 0; i < jsonData.length(); i++) {
				recordDao.addUser(jsonData.getJSONObject(i));
			}
			jsonData = resultObj.getJSONArray("grades");
			for (int i = 0; i < jsonData.length(); i++) {
				recordDao.addGrade(jsonData.getJSONObject(i));
			}
			String syncTime = resultObj.getString("syncTime");
			if (null!=syncTime)
			props.setSyncTime(syncTime);
			return true;
		}else {
			Log.i(TAG, resultObj.getString("msg"));
			return false;
		}
	}
	
	/**
	 * A non-success result logs msg and returns an empty array rather than null.
	 */
	public JSONArray getBorrowRecords(int userId) throws Exception {
		JSONArray ret = null;
		JSONObject resultObj = soapClient.getBorrowRecords(String.valueOf(serialNo), userId);
		if (RESULT_SUCCESS.equals(resultObj.get("result"))) {
			ret = resultObj.getJSONArray("data");
		}else {
			Log.i(TAG, resultObj.getString("msg"));
			ret = new JSONArray();
		}
		return ret;
	}
	
	/**
	 * Behaves like getBorrowRecords but filters by searchType; a failure also returns an empty
	 * array.
	 */
	public JSONArray searchBorrowRecords(int searchType) throws Exception {
		JSONArray ret = null;
		JSONObject resultObj = soapClient.searchBorrowRecords(String.valueOf(serialNo), searchType);
		if (RESULT_SUCCESS.equals(resultObj.get("result"))) {
			ret = resultObj.getJSONArray("data");
		}else {
			Log.i(TAG, resultObj.getString("msg"));
			ret = new JSONArray();
		}
		return ret;
	}

	public RecordDao getRecordDao() {
		return recordDao;
	}

	public SocketHandle getSocketHandle() {
		return socketHandle;
	}

	public SoapClient getSoapClient() {
		return soapClient;
	}
	
	public UploadManager getUploadManager() {
		return uploadManager;
	}

	public boolean isInited() {
		return inited;
	}

	/**
	 * Directory under external storage, created if absent; e.g. "logs" gives
	 * <external>/velderex/logs.
	 */
	public File getSavePath(String dataPath) {
		String storagePath = Environment.getExternalStorageDirectory().getPath();
		File saveDir = new File(storagePath, "velderex/"+dataPath);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		return saveDir;
	}
	
	/**
	 * Code 0 goes straight to MainActivity. Any other code shows a dialog: 确认 continues to
	 * MainActivity and 退出 finishes the activity. For example, -2 offers offline use, and a code
	 * not listed in the switch shows an empty message.
	 */
	public void confirmExit(final Activity act, int ret) {
		if (ret==0) {
			startMainActivity(act);
		}else {
			String rmsg = "";
			switch (ret) {
			case ERR_SERVICE:
				rmsg = "本地服务初始化失败，是否继续使用爱上学访客管理系统？";
				break;
			case ERR_NOT_CONNECT:
				rmsg = "无法连接漫索云服务，是否离线使用爱上学访客管理系统？";
				break;
			case ERR_NOT_BIND:
				rmsg = "本序列号：" + serialNo + "尚未注册到云服务，是否继续使用爱上学访客管理系统？";
				break;
			case ERR_SERVER_ERROR:
				rmsg = "爱上学云服务错误，是否继续使用爱上学访客管理系统？";
				break;
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
	         alertDialog.setMessage(rmsg);
	         alertDialog.setTitle("退出提示");
	         alertDialog.setNegativeButton("确认", new AlertDialog.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	                 dialog.dismiss();
	                 startMainActivity(act);
	             }
	         });
	         alertDialog.setPositiveButton("退出", new AlertDialog.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	            	 dialog.dismiss();
	            	 act.finish();
	             }
	         });
	         alertDialog.create().show();
		}
	}
	
	/**
	 * Does nothing when the caller is already MainActivity, so the dialog there just closes.
	 * Otherwise it starts MainActivity and finishes the caller.
	 */
	private void startMainActivity(Activity act) {
		if (!(act instanceof MainActivity)) {
			Intent intent=new Intent();     
			intent.setClass(act, MainActivity.class);
			act.startActivity(intent);
        	act.finish();
		}
	}
	
	public String getModel() {
		return Build.MODEL;
	}
	
	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	public boolean checkNetwork() {
        ConnectivityManager cm = 
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                              activeNetwork.isConnected();
        return isConnected;
	}
	
	/**
	 * Called by the initRegister and initSyncData timer tasks after each attempt.
	 */
	public interface NetworkListener {
        public void connected();
        public void disconnected();
    }
	
	/**
	 * Calls back at once with the current syncDataResult, so the UI gets a state before the next
	 * timer run. The listener must not be null.
	 */
	public void setNetworkListener(NetworkListener networkListener) {
		this.networkListener = networkListener;
		if (syncDataResult) {
			networkListener.connected();
		}else {
			networkListener.disconnected();
		}
	}

	/**
	 * Starts the logcat helper, writing under LOGS_PATH, when debug is on and none is running.
	 * When debug is off it stops the helper and drops it. The switch is the local flag set on the
	 * next line.
	 */
	public void resetDebug() {
		boolean debug = false;
		if (debug && log==null) {
			log = LogCatHelper.getInstance(this, LOGS_PATH);
			log.startService();
		}else if (!debug && log!=null){
			log.stopService();
			log = null;
		}
	}

}
