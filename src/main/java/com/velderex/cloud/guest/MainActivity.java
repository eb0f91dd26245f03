/*
 * Main registration screen: it reads identity cards through the configured reader, takes visitor
 * photos with the configured camera, stores both through the record DAO and shows them in a
 * visitor list and a photo pager. Reader, camera, network and verification listeners do not touch
 * views. Each one packs its data into a Message Bundle and posts it to the handler, which updates
 * status labels, lists and result icons on the main looper. The fields lastRecord and lastImage
 * tie the pieces together. They drop repeat card reads, link a photo to the most recent card,
 * decide what checkImage verifies, and let late verification results that no longer match the
 * current record be ignored.
 */
package com.velderex.cloud.guest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.obj.UploadImage;
import com.velderex.cloud.obj.UploadRecord;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.utils.BaseCameraHandle;
import com.velderex.cloud.utils.CameraHandle;
import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.GuestProperties;
import com.velderex.cloud.utils.ID100Receiver;
import com.velderex.cloud.utils.ID300Receiver;
import com.velderex.cloud.utils.IDReceiver;
import com.velderex.cloud.utils.ReadCard;
import com.velderex.cloud.utils.SpeechHandle;
import com.velderex.cloud.utils.USBCameraHandle;
import com.velderex.cloud.utils.UploadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Constants so the CAMERA_TYPE_* and ID_RECEIVER_* values can be used unqualified in
 * initCamera and initIDReceiver.
 */
public class MainActivity extends Activity implements Constants {
	
	private static final String TAG = "MainActivity";
    
    /**
     * Handler message codes, chained so they take the distinct values 1 to 7; a new code should
     * continue the chain so it cannot collide with an existing case.
     */
    private static final int MSG_CARD_RECEIVER = 1;
    private static final int MSG_CARD_RECEIVER_ERROR = MSG_CARD_RECEIVER + 1;
    private static final int MSG_CARD_RECEIVER_STATUS = MSG_CARD_RECEIVER_ERROR + 1;
    private static final int MSG_CAMERA_STATUS = MSG_CARD_RECEIVER_STATUS + 1;
    private static final int MSG_NETWORK_STATUS = MSG_CAMERA_STATUS + 1;
    private static final int MSG_CHECK_VALID_RESULT = MSG_NETWORK_STATUS + 1;
    private static final int MSG_CHECK_IMAGE_RESULT = MSG_CHECK_VALID_RESULT + 1;
    
    /**
     * Settings read in onCreate and saveRecord to choose devices and to switch auto upload and
     * number verification on or off.
     */
    private GuestProperties props;
    private MyApplication app;
    private TextView headerOptionsText;	// 设置
    private TextView headerSearchText;	// 查询
    private TextView headerTitleText;
    private TextView cardReceiverStatusText;
    private TextView cameraStatusText;
    private TextView networkStatusText;
    private Button readCardButton;
    private Button saveCameraButton;
    private Button checkImageButton;
    private LinearLayout photoListLayout;
    private LinearLayout visitorListLayout;
    private ListView visitorListView;
    /**
     * Backing list handed to the SimpleAdapter in initVisitorListView; refreshVisitorList clears
     * and refills this same instance, so it must never be reassigned or the adapter would keep
     * showing the old list.
     */
    private List<HashMap<String, Object>> visitorListData = new ArrayList<HashMap<String, Object>>();
    /**
     * Most recent saved card record. It drives the 10-minute repeat check in saveRecord, the
     * 2-minute photo link in saveImage, checkImage, and the filtering of verification results;
     * showCard sets it to null when a record with another idx is shown.
     */
    private VisitRecord lastRecord;
    /**
     * Latest photo. It is reset to null on every saved card, so checkImage asks for a new photo
     * after each new card.
     */
    private VisitImage lastImage;
    
    private IDReceiver idReceiver;
    private CameraHandle cameraHandle;
    private SpeechHandle speechHandle;
    private RecordDao recordDao;
    private UploadManager uploadManager;
    private CheckValidHandle checkValidHandle;
    
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pattern "#" prints confidence with no decimals, so a confidence of 87.6 is shown as "88".
     */
    private DecimalFormat nf = new DecimalFormat("#");
    /**
     * Names the per-day folder under guest/visitors where card portraits are written.
     */
    private DateFormat savedDateFormat = new SimpleDateFormat("yyyyMMdd");
    private ViewPager viewPager;  //对应的viewPager
	/**
	 * Page views for the photo pager, created in initPhotoListView; MyPagerAdapter reads its page
	 * count and views from here.
	 */
	private PhotoViews mImageViews;	///图像视图集
	
	/**
	 * Created during activity construction, so it is bound to the main looper and every case below
	 * may touch views. Each case reads the Bundle keys its sender wrote, so a key renamed on one
	 * side must be renamed on the other.
	 */
	private Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            
            Bundle data = msg.getData();
            switch (msg.what) {
            // A new card was saved: show its fields, then reload the list from the DAO so the new
            // row appears; the reload also switches the screen to the visitor list.
            case MSG_CARD_RECEIVER:
            	VisitRecord record = (VisitRecord)data.getSerializable("record");
            	showCard(record);
				refreshVisitorList();
            	break;
            case MSG_CARD_RECEIVER_ERROR:
            	// Only the card, no-card and reader error codes are shown and spoken; any other
            	// result code is dropped without feedback.
            	int result = data.getInt("result");
            	switch (result) {
            	case ReadCard.ERR_CARD:
            	case ReadCard.ERR_NO_CARD:
            		String errorMsg = "读卡失败，请将身份证放到读卡器上";
            		Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            		speechHandle.speak(errorMsg);
            		break;
            	case ReadCard.ERR_READER:
            		errorMsg = "读卡失败，请检查读卡器";
            		Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            		speechHandle.speak(errorMsg);
            		break;
            	}
            	break;
            case MSG_CARD_RECEIVER_STATUS:
            	// Missing key defaults to false, so a malformed message shows the reader as not
            	// connected; the read button is only enabled while it is connected.
            	if (data.getBoolean("connected", false)) {
            		cardReceiverStatusText.setTextColor(getResources().getColor(R.color.green));
            		cardReceiverStatusText.setText("已连接");
            		readCardButton.setEnabled(true);
            	} else {
            		cardReceiverStatusText.setTextColor(getResources().getColor(R.color.red));
            		cardReceiverStatusText.setText("未连接");
            		readCardButton.setEnabled(false);
            	}
            	break;
            case MSG_CAMERA_STATUS:
            	// The photo button follows the camera connection the same way the read button
            	// follows the reader.
            	if (data.getBoolean("connected", false)) {
            		cameraStatusText.setTextColor(getResources().getColor(R.color.green));
            		cameraStatusText.setText("已连接");
            		saveCameraButton.setEnabled(true);
            	} else {
            		cameraStatusText.setTextColor(getResources().getColor(R.color.red));
            		cameraStatusText.setText("未连接");
            		saveCameraButton.setEnabled(false);
            	}
            	break;
            case MSG_NETWORK_STATUS:
            	if (data.getBoolean("connected", false)) {
            		networkStatusText.setTextColor(getResources().getColor(R.color.green));
            		networkStatusText.setText("已连接");
            	} else {
            		networkStatusText.setTextColor(getResources().getColor(R.color.red));
            		networkStatusText.setText("未连接");
            	}
            	break;
            case MSG_CHECK_VALID_RESULT:
            	int idx = data.getInt("idx");
            	int status = data.getInt("status");
            	String resultMsg = data.getString("msg");
            	// The filter that drops results for records other than lastRecord is in
            	// showCheckResult, not here.
            	showCheckResult(idx, status, resultMsg);
            	break;
            case MSG_CHECK_IMAGE_RESULT:
            	int recordIdx = data.getInt("recordIdx");
            	int imageIdx = data.getInt("imageIdx");
            	status = data.getInt("status");
            	double confidence = data.getDouble("confidence");
            	resultMsg = data.getString("msg");
            	showCheckImageResult(recordIdx, imageIdx, status, confidence, resultMsg);
            	break;
            }
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView and setFeatureInt after it, or the
        // custom title bar cannot be installed.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_titlebar);
        
        app = (MyApplication)getApplication();
        props = app.getProps();
        recordDao = app.getRecordDao();
        uploadManager = app.getUploadManager();
        // The verification handle has no result listener yet; initListener attaches it, after
        // which its results reach the handler.
        checkValidHandle = new CheckValidHandle(app);
        
        speechHandle = new SpeechHandle();
        speechHandle.init(this);
        
        headerOptionsText = (TextView)findViewById(R.id.text_header_options);
        headerSearchText = (TextView)findViewById(R.id.text_search_visitor);
        headerTitleText = (TextView)findViewById(R.id.text_header_title);
        cardReceiverStatusText = (TextView)findViewById(R.id.text_card_receiver);
        cameraStatusText = (TextView)findViewById(R.id.text_camera_status);
        networkStatusText = (TextView)findViewById(R.id.text_network_status);
        readCardButton = (Button)findViewById(R.id.btn_read_card);
        saveCameraButton = (Button)findViewById(R.id.btn_save_camera);
        checkImageButton = (Button)findViewById(R.id.btn_check_image);
        visitorListView = (ListView)findViewById(R.id.listView_visitor);
        visitorListLayout = (LinearLayout)findViewById(R.id.layout_visitor_list);
        photoListLayout = (LinearLayout)findViewById(R.id.layout_photo_list);
        
        // Logs the name of each attached USB device at startup; the list and text gathered here
        // are not used further in this method.
        UsbManager usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        StringBuilder buf = new StringBuilder();
        buf.append("start device list ... \r\n");
        for (UsbDevice device : usbManager.getDeviceList().values()) {
        	devices.add(device);
        	Log.i(TAG, "device " + device.getDeviceName());
        	buf.append(device.toString());
        }
        
        // Both lists query recordDao, so they must come after recordDao is taken from the
        // application above.
        initVisitorListView();
      //显示图像
		initPhotoListView();
        
        // Reader and camera are set up only when the domain id is positive; otherwise idReceiver
        // and cameraHandle stay null and the read and photo buttons answer with a "not
        // initialized" toast.
        if (props.getDomainId() > 0) {
	        initIDReceiver();
	        initCamera();
        }
        
        // Runs last because it needs every view found above and the checkValidHandle created
        // earlier.
        initListener();
    }
    
    /**
     * Picks the camera handle from the configured type. An unrecognised type, or a layout without
     * the surface view, leaves cameraHandle null, so no camera is used.
     */
    private void initCamera() {
    	
    	SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camera_surfaceview);
    	if (null != surfaceView) {
    		int cameraType = props.getCameraType();
    		if (cameraType == CAMERA_TYPE_USB) {
    			cameraHandle = new USBCameraHandle(app, 0);
    		} else if (cameraType == CAMERA_TYPE_BACK) {
    			cameraHandle = new BaseCameraHandle(app, 0, Camera.CameraInfo.CAMERA_FACING_BACK);
    		} else if (cameraType == CAMERA_TYPE_FRONT) {
    			cameraHandle = new BaseCameraHandle(app, 0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    		}
    		if (null != cameraHandle) {
            	// The listener is attached before initCamera so it is in place when the handle
            	// starts; both callbacks only post MSG_CAMERA_STATUS.
            	cameraHandle.setCameraListener(new CameraHandle.CameraListener() {
					@Override
					public void connected() {
						Message msg = new Message();
		            	msg.what = MSG_CAMERA_STATUS;
		            	Bundle data = new Bundle();
		            	data.putBoolean("connected", true);
		            	msg.setData(data);
		            	handler.sendMessage(msg);
					}

					@Override
					public void disconnect() {
						Message msg = new Message();
		            	msg.what = MSG_CAMERA_STATUS;
		            	Bundle data = new Bundle();
		            	data.putBoolean("connected", false);
		            	msg.setData(data);
		            	handler.sendMessage(msg);
					}
            		
            	});
            	cameraHandle.initCamera(surfaceView);
        	}
    	}
    }
    
    /**
     * Builds the card reader from the configured type. A Bluetooth reader also needs a non-empty
     * address. An empty address or an unsupported type logs a warning and returns before any
     * listener is set, leaving idReceiver null.
     */
    private void initIDReceiver() {
    	
    	int receiverType = props.getIDReceiverType();
    	if (receiverType == ID_RECEIVER_BASE) {
    		idReceiver = new ID100Receiver(this);
    	} else if (receiverType == ID_RECEIVER_BLUETOOTH) {
    		String address = props.getIDReceiverAddress();
    		if (null == address || address.equals("")) {
    			Log.w(TAG, "id received address is empty");
    			return;
    		}
    		idReceiver = new ID300Receiver(this, address);
    	} else {
    		Log.w(TAG, "ID receiverType is no support " + receiverType);
    		return;
    	}
    	
    	idReceiver.setReceiveDataListener(new IDReceiver.ReceiveDataListener() {

			@Override
			public void received(ReadCard.CardInfo card) {
				// A read card is saved right inside the callback; saveRecord posts the UI update
				// itself instead of touching views.
				saveRecord(card);
			}

			@Override
			public void onError(int result) {
            	Message msg = new Message();
            	msg.what = MSG_CARD_RECEIVER_ERROR;
            	Bundle data = new Bundle();
            	data.putInt("result", result);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}

			@Override
			public void connected() {
            	Message msg = new Message();
            	msg.what = MSG_CARD_RECEIVER_STATUS;
            	Bundle data = new Bundle();
            	data.putBoolean("connected", true);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}

			@Override
			public void disconnect() {
            	Message msg = new Message();
            	msg.what = MSG_CARD_RECEIVER_STATUS;
            	Bundle data = new Bundle();
            	data.putBoolean("connected", false);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}
    		
    	});
    	idReceiver.init();
    }
    /**
     * Builds one pager page for an image: the decoded file, the check time, the confidence rounded
     * by nf and the raw send flag. If the file cannot be decoded, decodeFile gives null and the
     * image area stays empty.
     */
    private View createPhotoView(LayoutInflater layoutInflater, VisitImage record) {
    	View view = layoutInflater.inflate(R.layout.photo_list_item, null);
    	ImageView imageView = (ImageView)view.findViewById(R.id.image_photo);
    	Bitmap bmp = BitmapFactory.decodeFile(record.getImage());
    	imageView.setImageBitmap(bmp);
    	TextView photoText = (TextView)view.findViewById(R.id.text_photo);
    	photoText.setText(df.format(record.getCheckTime()));
    	TextView confidenceText = (TextView)view.findViewById(R.id.text_photo_confidence);
    	confidenceText.setText(nf.format(record.getConfidence()));
    	TextView statusText = (TextView)view.findViewById(R.id.text_photo_status);
    	statusText.setText(String.valueOf(record.getSendFlag()));
    	return view;
    }
    /**
     * Puts the new photo first in the pager, tells the adapter the data changed and switches the
     * screen from the visitor list to the photo panel.
     */
    private void addPhotoToView(VisitImage record) {
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	View view = createPhotoView(layoutInflater, record);
    	mImageViews.addFirst(view);
    	viewPager.getAdapter().notifyDataSetChanged();
    	visitorListLayout.setVisibility(View.GONE);
    	photoListLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Fills the pager at startup. It passes the current time and 16 to searchImage and adds the
     * pages in the order returned. A DAO exception is only printed, so the pager keeps whatever
     * pages were added before it.
     */
    private void initPhotoListView() {
		mImageViews = new PhotoViews(this, 4);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		if (null != viewPager) {
			viewPager.setAdapter(new MyPagerAdapter());
		}
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		try {
			List<VisitImage> records = recordDao.searchImage(new Date(), 16);
			for (VisitImage record : records) {
				View view = createPhotoView(layoutInflater, record);
				mImageViews.add(view);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		viewPager.getAdapter().notifyDataSetChanged();
    }
    
    /**
     * The key and id arrays pair up by position, so "name" fills text_visitor_name and so on. The
     * extra "record" key is not shown; it carries the VisitRecord for the click handler.
     */
    private void initVisitorListView() {

    	SimpleAdapter adapter = new MySimpleAdapter(MainActivity.this, 
    			visitorListData, R.layout.visitor_list_item, 
    			new String[]{"visitorNo", "name", "sex", "nation", "checkTime", "status"},
    			new int[]{R.id.text_visitor_no, R.id.text_visitor_name, R.id.text_visitor_sex, R.id.text_visitor_nation, R.id.text_visitor_check_time, R.id.text_visitor_status});
    	visitorListView.setAdapter(adapter);
    	visitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
    			ListView listView = (ListView)parent;
    			@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>)listView.getItemAtPosition(position);
    			// Rows without a "record" entry are ignored instead of failing the cast.
    			if (null != data && data.containsKey("record")) {
    				VisitRecord record = (VisitRecord)data.get("record");
    				showCard(record);
    			}
			}
    		
    	});

    	refreshVisitorList();
    }
    
    /**
     * Rebuilds the rows from searchRecord, called with the current time and 10, numbering them
     * from 1 in the order returned. If the DAO throws, the list keeps the rows added so far, and
     * the adapter is still notified and the visitor panel shown.
     */
    private void refreshVisitorList() {
    	visitorListData.clear();
    	try {
	    	List<VisitRecord> records = recordDao.searchRecord(new Date(), 10);
	    	int count = 0;
	    	for (VisitRecord each : records) {
	    		HashMap<String, Object> eachObj = new HashMap<String, Object>();
	    		count++;
	    		eachObj.put("visitorNo", String.valueOf(count));
	    		eachObj.put("name", each.getName());
	    		eachObj.put("sex", ReadCard.showSex(each.getSex()));
	    		eachObj.put("nation", each.getNation());
	    		eachObj.put("checkTime", df.format(each.getCheckTime()));
	    		// The send flag is stored as is, so the status column shows its raw value.
	    		eachObj.put("status", each.getSendFlag());
	    		eachObj.put("record", each);
	    		visitorListData.add(eachObj);
	    	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	SimpleAdapter adapter =	(SimpleAdapter)visitorListView.getAdapter();
    	adapter.notifyDataSetChanged();
    	Log.i(TAG, "update success");
    	photoListLayout.setVisibility(View.GONE);
    	visitorListLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Saves a read card and posts the result to the handler. "Read succeeded" is spoken before the
     * repeat check, so a repeated read is still announced but not saved again.
     */
    private void saveRecord(ReadCard.CardInfo card) {
		Date currentTime = new Date();
		String cardNo = card.getCardNo();
		speechHandle.speak("读卡成功");
		
		if (null != lastRecord) {
			// Same card number within 10*60*1000 = 600000 ms of lastRecord's check time: a re-read
			// after 9 minutes (540000 ms) is skipped, with no list refresh; one after 11 minutes
			// is saved. Only lastRecord is compared, so once showCard has cleared it, the next
			// read of the card is saved.
			if (lastRecord.getCardNo().equals(cardNo) && (currentTime.getTime() - lastRecord.getCheckTime().getTime()) < 10 * 60 * 1000) {
				// 10分钟内，同一个人读同一张卡不保存
				return;
			}
		}
		
		VisitRecord record = new VisitRecord(cardNo, card.getName(), currentTime);
		record.setAddress(card.getAddress());
		record.setAuthority(card.getAuthority());
		record.setBirthday(card.getBirthday());
		record.setNation(card.getNation());
		record.setSex(card.getSex());
		record.setValidDateStart(card.getValidDateStart());
		record.setValidDateEnd(card.getValidDateEnd());
		Bitmap image = card.getImage();
		if (null != image) {
			try {
				// The portrait goes into the current day's folder, named by the hex form of the
				// epoch milliseconds, so two reads in the same millisecond would share a file
				// name.
				File dir = app.getSavePath("guest/visitors/" + savedDateFormat.format(currentTime));
				File f = new File(dir, Long.toHexString(currentTime.getTime()) + ".jpg");
	            FileOutputStream out = new FileOutputStream(f);	
	            try {
	            	// Quality 100 JPEG; the finally block closes the stream even if compress or
	            	// flush throws. On an IOException the record is still saved, just without an
	            	// image path.
	            	image.compress(Bitmap.CompressFormat.JPEG, 100, out);
	            	out.flush();
	            } finally {
	            	out.close();
	            }
				
				record.setImage(f.getAbsolutePath());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		// Stored before lastRecord is updated and before upload and verification start, so later
		// steps see a record already added to the DAO.
		recordDao.addRecord(record);
		lastRecord = record;
		// A new card drops the previous photo, so checkImage answers -2 until a photo is taken for
		// this visitor.
		lastImage = null;
		
		if (props.isAutoUpload()) {
			uploadManager.addQueue(new UploadRecord(app, record));
		}
		// The number verification result comes back through the result listener as
		// MSG_CHECK_VALID_RESULT.
		if (props.isCheckValid()) {
			// 执行身份证号码核验
			checkValidHandle.checkValid(record);
		}
    	

    	// 读卡成功通知
    	Message msg = new Message();
    	// The UI change is not made here; the handler shows the card and refreshes the list on the
    	// main looper.
    	msg.what = MSG_CARD_RECEIVER;
    	Bundle data = new Bundle();
    	data.putSerializable("record", record);
    	msg.setData(data);
    	handler.sendMessage(msg);
    }
    
    /**
     * Only the file-path callback is handled; the Bitmap variant of onPreview is empty, so a
     * handle that only delivers bitmaps saves nothing.
     */
    private void takeImage() {
    	Log.i(TAG, "save photo");
		
		if (null != cameraHandle) {
			cameraHandle.takePicture(new CameraHandle.PreviewCallback() {

				@Override
				public void onPreview(String file, Date checkTime) {
					saveImage(file, checkTime);
				}

				@Override
				public void onPreview(Bitmap bmp, Date checkTime) {
				}
			
			}, true);
		}
    }
    
    /**
     * Stores a captured photo and shows it in the pager. If it was taken within 2*60*1000 = 120000
     * ms of lastRecord's check time, it is linked to that record's idx and code. A card read at 0
     * s with a photo at 90 s links; a photo at 150 s is stored with no link. The method returns
     * the stored image.
     */
    private VisitImage saveImage(String file, Date checkTime) {
    	VisitImage record = new VisitImage(file, checkTime);
    	if (null != lastRecord && (checkTime.getTime() - lastRecord.getCheckTime().getTime() <= 2 * 60 * 1000)) {
    		// 读卡2分钟内保存照片，保存为持卡人的照片
    		int recordIdx = lastRecord.getIdx();	// 对应的人员记录ID
    		String recordCode = lastRecord.getCode();	// 对应的人员记录Code
    		record.setRecord(recordIdx, recordCode);
    	}
    	recordDao.addImage(record);
		lastImage = record;
		
		if (props.isAutoUpload()) {
			uploadManager.addQueue(new UploadImage(app, record));
		}

		Log.i(TAG,"显示照片");
    	addPhotoToView(record);
    	return record;	
    }
    
    /**
     * Starts face-to-card verification of lastImage against lastRecord. It returns -1 with no
     * card, -2 with no photo and -3 if the photo was already checked, and 0 once the request has
     * been started. The result arrives later as MSG_CHECK_IMAGE_RESULT.
     */
    private int checkImage() {
		VisitRecord visitorRecord = lastRecord;
		VisitImage image = lastImage;
		if (null == visitorRecord) {
			return -1;
		}
		if (null == image) {
			return -2;
		}
		// showCheckImageResult sets the check flag to 1 when a result arrives, so the same photo
		// cannot be sent twice.
		if (image.getCheckFlag() > 0) {
			return -3;
		}
		
		checkValidHandle.checkValidImage(visitorRecord, image);
		return 0;
    }
    
    private void initListener() {
    	headerTitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCopyright(v);				
			}
		});
    	headerOptionsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOptions(v);				
			}
		});
    	headerSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchVisitor(v);				
			}
		});
    	
    	
        readCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// idReceiver is null when the domain id is not positive, the reader type is
            	// unsupported or the Bluetooth address is empty.
            	if (null != idReceiver) {
            		idReceiver.readCard();
            	} else {
            		Toast.makeText(MainActivity.this, "读卡失败，读卡器未初始化", Toast.LENGTH_LONG).show();
            	}
            }
        });
        saveCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (null != cameraHandle) {
            		takeImage();
            	} else {
            		Toast.makeText(MainActivity.this, "拍照失败，摄像头未初始化", Toast.LENGTH_LONG).show();
            	}
            }
        });
        checkImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Result 0 gives no feedback here; the outcome is shown and spoken when the
            	// verification result arrives.
            	int result = checkImage();
				if (result == -1) {
					String errorMsg = "请先读取身份证";
					Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
					speechHandle.speak(errorMsg);
				} else if (result == -2) {
					String errorMsg = "请先拍摄持卡人照片";
					Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
					speechHandle.speak(errorMsg);
				} else if (result == -3) {
					String errorMsg = "此照片已经核验，请重新拍摄持卡人照片";
					Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
					speechHandle.speak(errorMsg);
				}
            }
        });
        // The two labels below only switch which panel is visible; they do not reload either list.
        TextView toVisitorListText = (TextView)findViewById(R.id.text_to_visitor_list);
        toVisitorListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	photoListLayout.setVisibility(View.GONE);
            	visitorListLayout.setVisibility(View.VISIBLE);
            }
        });
        TextView toPhotoListText = (TextView)findViewById(R.id.text_to_photo_list);
        toPhotoListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	visitorListLayout.setVisibility(View.GONE);
            	photoListLayout.setVisibility(View.VISIBLE);
            }
        });
        
        // The network callbacks only post MSG_NETWORK_STATUS, so the label changes on the main
        // looper.
        app.setNetworkListener(new MyApplication.NetworkListener() {

			@Override
			public void connected() {
				Message msg = new Message();
            	msg.what = MSG_NETWORK_STATUS;
            	Bundle data = new Bundle();
            	data.putBoolean("connected", true);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}

			@Override
			public void disconnected() {
				Message msg = new Message();
            	msg.what = MSG_NETWORK_STATUS;
            	Bundle data = new Bundle();
            	data.putBoolean("connected", false);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}
        	
        });
        
        // Both verification callbacks pass their arguments through Bundle keys that the handler's
        // matching cases read back.
        checkValidHandle.setResultListener(new CheckValidHandle.ResultListener() {

			@Override
			public void checkResult(int idx, int status, String resultMsg) {
				Message msg = new Message();
            	msg.what = MSG_CHECK_VALID_RESULT;
            	Bundle data = new Bundle();
            	data.putInt("idx", idx);
            	data.putInt("status", status);
            	data.putString("msg", resultMsg);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}

			@Override
			public void checkImageResult(int recordIdx, int imageIdx, int status,
					double confidence, String resultMsg) {
				Message msg = new Message();
            	msg.what = MSG_CHECK_IMAGE_RESULT;
            	Bundle data = new Bundle();
            	data.putInt("recordIdx", recordIdx);
            	data.putInt("imageIdx", imageIdx);
            	data.putInt("status", status);
            	data.putDouble("confidence", confidence);
            	data.putString("msg", resultMsg);
            	msg.setData(data);
            	handler.sendMessage(msg);
			}
        	
        });

    }
    
    
    /**
     * Shows a record's card fields and hides both result icons. If the record's idx differs from
     * lastRecord's, as when an older list row is tapped, lastRecord is cleared. That stops photo
     * linking and result display for the earlier read, and checkImage then answers -1 until a new
     * card is read.
     */
    private void showCard(VisitRecord record) {
    	
    	if (null != lastRecord && lastRecord.getIdx() != record.getIdx()) {
    		lastRecord = null;
    	}
    	
    	TextView nameText = (TextView)findViewById(R.id.text_name);
    	TextView sexText = (TextView)findViewById(R.id.text_sex);
    	TextView  nationText = (TextView)findViewById(R.id.text_nation);
    	TextView  birthdayYearText = (TextView)findViewById(R.id.text_birthday_year);
    	TextView  birthdayMonthText = (TextView)findViewById(R.id.text_birthday_month);
    	TextView  birthdayDayText = (TextView)findViewById(R.id.text_birthday_day);
    	TextView  addressText = (TextView)findViewById(R.id.text_address);
    	TextView  cardNoText = (TextView)findViewById(R.id.text_card_no);
    	TextView  authorityText = (TextView)findViewById(R.id.text_authority);
    	TextView  validDateText = (TextView)findViewById(R.id.text_valid_date);
    	ImageView  imageView = (ImageView)findViewById(R.id.image_visitor);
    	ImageView  checkResultView = (ImageView)findViewById(R.id.image_check_result);
    	checkResultView.setVisibility(View.GONE);
    	ImageView  checkCardNoView = (ImageView)findViewById(R.id.image_check_card_no);
    	checkCardNoView.setVisibility(View.GONE);
    	checkImageButton.setEnabled(true);
    	
    	nameText.setText(record.getName());
    	sexText.setText(ReadCard.showSex(record.getSex()));
    	nationText.setText(record.getNation());
    	
    	String birthday = record.getBirthday();
    	// Values shorter than 10 characters are taken as compact digits and cut at 4 and 6,
    	// filling only the parts the length allows. Longer values are split on '-' into up to
    	// three parts. A part that is not set keeps the text of the previously shown card.
    	if(birthday.length()<10){
    		if (birthday.length() >=4 ) {
    			birthdayYearText.setText(birthday.substring(0, 4));
    			}
    			if (birthday.length() >=6 ) {
    			birthdayMonthText.setText(birthday.substring(4, 6));
    			}
    			if (birthday.length() >=8 ) {
    				birthdayDayText.setText(birthday.substring(6, 8));
    			}
    	}
    	else{
	    	String bdstr[] = birthday.split("-");
    		if (bdstr.length > 0) {
    			birthdayYearText.setText(bdstr[0]);
    		}
			if (bdstr.length > 1) {
			birthdayMonthText.setText(bdstr[1]);
			}
			if (bdstr.length > 2) {
				birthdayDayText.setText(bdstr[2]);
			}
    	}
    	    	
    	addressText.setText(record.getAddress());
    	cardNoText.setText(record.getCardNo());
    	authorityText.setText(record.getAuthority());
    	validDateText.setText(record.getValidDateStart() + " - " + record.getValidDateEnd());
    	
    	String image = record.getImage();
    	// Only replaced when a path exists; a record without an image leaves the previous
    	// visitor's portrait on screen.
    	if (null != image && !image.equals("")) {
    		imageView.setImageBitmap(BitmapFactory.decodeFile(image));
    	}
    }
    
    /**
     * Shows the card number verification result only if it is for the record still in lastRecord.
     * Status 0 passes. A positive status marks the card suspect and opens a dialog with the
     * message on tap. -1 means the verification server is unavailable, and any other negative
     * means the check failed.
     */
    private void showCheckResult(int idx, int status, final String msg) {
    	if (null == lastRecord || lastRecord.getIdx() != idx) {
    		return;
    	}
    	
    	ImageView checkResultView = (ImageView)findViewById(R.id.image_check_card_no);
    	// The click listener is cleared first so a detail dialog from an earlier result cannot
    	// stay attached to a non-failure icon.
    	checkResultView.setOnClickListener(null);
        if (status == 0) {
        	checkResultView.setImageResource(R.drawable.check_valid_ok);
    		speechHandle.speak("身份证号码查验通过");
        } else if (status > 0) {
        	checkResultView.setImageResource(R.drawable.check_valid_failure);
        	checkResultView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog d = new MsgDialog(MainActivity.this, "身份证查验异常", msg);
					d.show();
				}
        	});
    		speechHandle.speak("身份证号码查验有疑问，请查看详情");
        } else if (status == -1) {
        	checkResultView.setImageResource(R.drawable.check_valid_error);
    		speechHandle.speak("身份证号码查验错误，查验服务器不可用");
        } else {
        	checkResultView.setImageResource(R.drawable.check_valid_none);
    		speechHandle.speak("身份证号码查验失败");
        }
        checkResultView.setVisibility(View.VISIBLE);
    }
    
    private void showCheckImageResult(int recordIdx, int imageIdx, int status, double confidence, final String msg) {
    	// The confidence and the in-memory check flag are updated before the current-record
    	// filter, so a result for an earlier visitor is still stored even though nothing is shown
    	// for it.
    	recordDao.updateImageCheckFlag(imageIdx, confidence);
    	if (null != lastImage && lastImage.getIdx() == imageIdx) {
    		lastImage.setCheckFlag(1, confidence);
    	}
    	
    	if (null == lastRecord || lastRecord.getIdx() != recordIdx) {
    		return;
    	}
    	
    	ImageView checkResultView = (ImageView)findViewById(R.id.image_check_result);
    	checkResultView.setOnClickListener(null);
        if (status == CheckValidHandle.STATUS_SUCCESS) {
        	checkResultView.setImageResource(R.drawable.check_valid_ok);
    		speechHandle.speak("人证核验通过");
        } else if (status > 0) {
        	checkResultView.setImageResource(R.drawable.check_valid_failure);
        	final String showMsg = "人证核验结果，匹配度：" + nf.format(confidence);
        	checkResultView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog d = new MsgDialog(MainActivity.this, "人证核验异常", showMsg);
					d.show();
				}
        	});
    		speechHandle.speak("人证核验有疑问，请查看详情");
        } else if (status == CheckValidHandle.STATUS_ERROR) {
        	checkResultView.setImageResource(R.drawable.check_valid_error);
    		speechHandle.speak("人证核验错误，核验服务器不可用");
        } else {
        	checkResultView.setImageResource(R.drawable.check_valid_none);
    		speechHandle.speak("人证核验失败");
        }
        checkResultView.setVisibility(View.VISIBLE);
    }
    
    private void showOptions(View parent) {
    	Intent intent = new Intent();
		intent.setClass(this, PreferenceActivity.class);
    	startActivity(intent);
    }
    private void showSearchVisitor(View parent) {
    	Intent intent = new Intent();
		intent.setClass(this, VisitorSearchActivity.class);
    	startActivity(intent);
    }
    
    private void showCopyright(View parent) {
    	Intent intent = new Intent();
		intent.setClass(this, SplashActivity.class);
		Bundle bundle = new Bundle();
		// isSplash false is passed so SplashActivity can tell this launch from the title bar apart
		// from the startup splash.
		bundle.putBoolean("isSplash", false);
		intent.putExtras(bundle);
		startActivity(intent);
    }
    
 
    /**
     * Reader and camera are released and nulled so no further callbacks post to this activity;
     * speechHandle is released but the field is kept.
     */
    @Override
    protected void onDestroy() {
        Log.w(TAG, "onDestroy");
        super.onDestroy();
        if (null != idReceiver) {
        	idReceiver.release();
        	idReceiver = null;
        }
        if (null != cameraHandle) {
        	cameraHandle.release();
        	cameraHandle = null;
        }
        if (null != speechHandle) {
        	speechHandle.release();
        }
    }

    @Override
    protected void onResume() {
        Log.w(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
    }

	/**
	 * Serves pager pages from mImageViews. instantiateItem adds the stored view and returns that
	 * same object, which is why isViewFromObject can compare by identity. destroyItem removes the
	 * view found at the same position.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		//获取页面数量
		@Override
		public int getCount() {
			return mImageViews.getPageSize();
		}

		//判断页面视图是否就是instantiateItem返回的对象
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 页面移出缓存时，将其视图从容器中移除
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mImageViews.getLayout(position));
		}

		/**
		 * 初始化页面：将对应的视图加入到ViewGroup中，然后作为返回值返回
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mImageViews.getLayout(position);
			container.addView(view);
			return view;
		}
	}

	/**
	 * Delegates getView to SimpleAdapter unchanged, so rows are bound purely by the key-to-id
	 * mapping given in initVisitorListView.
	 */
	protected class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,	List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
		
	}


}
