/*
 * Settings screen that loads stored guest options into radio groups and labels, then writes each
 * change straight back to the shared GuestProperties. Choosing a Bluetooth reader is a chain of
 * steps. First a waiting dialog opens and a discovery handle is chosen by reader type. The
 * discovery callback then packs the found devices into a message for mHandler. On that message,
 * searchResult shows a pick list, and the picked entry is checked by name prefix before it is
 * stored. Tapping the title five times quickly reveals a hidden editor for the register URL.
 */
package com.velderex.cloud.guest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.utils.BluetoothHandle;
import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.GuestProperties;
import com.velderex.cloud.utils.LEBluetoothHandle;
import com.velderex.cloud.utils.NEBluetoothHandle;

import java.io.Serializable;
import java.util.List;

/**
 * 设置窗口
 * 
 */
@SuppressLint("NewApi")
public class PreferenceActivity extends Activity implements Constants {
	/**
	 * Log tag; used only when a picked list entry has an unknown reader type.
	 */
	private static final String TAG = PreferenceActivity.class.getSimpleName();

	/**
	 * Reader-type codes. The code travels through showBluetoothDialog, the message Bundle and
	 * searchResult to decide which reader setting the picked device updates.
	 */
	private static final int TYPE_NFC_RECEIVER = 1;
	private static final int TYPE_ID_RECEIVER = 2;

	/**
	 * The only message code mHandler acts on; any other message is ignored.
	 */
	private static final int MSG_BLUETOOTH_SEARCH = 1;

	/**
	 * Source of props; both are set in onCreate before any listener can fire.
	 */
	private MyApplication app;
	private GuestProperties props;

	/**
	 * Address-selection rows. The receiver-type listeners show them for the Bluetooth type and
	 * hide them for the base type.
	 */
	private LinearLayout selectNFCLayout;
	private LinearLayout selectIDLayout;

	/**
	 * Labels showing the stored reader name. They are assigned in the init*Select methods and
	 * refreshed after a device is picked.
	 */
	private TextView nfcReceiverOptionText;
	private TextView idReceiverOptionText;

	/**
	 * Kept so searchResult can dismiss the waiting dialog once discovery reports back.
	 */
	private AlertDialog bluetoothDialog;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and its layout is set
		// with setFeatureInt only after the content exists; Android rejects requestFeature after
		// content is set.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.preference);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.options_titlebar);

		app = (MyApplication) getApplication();
		props = app.getProps();

		LinearLayout globalSettingLayout = (LinearLayout) findViewById(R.id.layout_global_settion);

		selectNFCLayout = (LinearLayout) findViewById(R.id.card_address_layout);
		selectIDLayout = (LinearLayout) findViewById(R.id.id_address_layout);

		// The address row is only wired when the device has a Bluetooth adapter; without one,
		// idReceiverOptionText is never assigned.
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			// 初始化证件读取器地址选择
			initIDReceiverSelect();
		}

		// 初始化证件读取器类型
		initIDReceiverType();
		// 初始化相机类型
		initCameraType();

		globalSettingLayout.setVisibility(View.VISIBLE);

		initListener();
	}

	/**
	 * Tap-counter state for the hidden register URL editor, shared across clicks on the title.
	 */
	private int clickCount;
	private long lastClickTime;

	/**
	 * 事件监听注册
	 */
	private void initListener() {
		TextView headerTitleText = (TextView) findViewById(R.id.text_header_title);
		headerTitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long now = System.currentTimeMillis();

				// Traced example: lastClickTime starts at 0, so the first tap sets the count to 1.
				// Taps at 0.8s, 1.5s, 2.3s and 3.0s after it each come within 1000 ms of the
				// previous one, so the count reaches 5. Any gap over one second restarts the count
				// at 1.
				if (lastClickTime == 0 || now - lastClickTime <= 1000) {
					clickCount++;
				} else {
					clickCount = 1;
				}
				lastClickTime = now;

				// The count resets to 0 so the next reveal needs five new taps. Each reveal
				// re-reads the stored URL and replaces the save listener.
				if (clickCount >= 5) {
					clickCount = 0;
					initRegisterURLSetting();
				}
			}
		});
	}

	private void initRegisterURLSetting() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.register_url_layout);

		final EditText registerURLText = (EditText) findViewById(R.id.edittext_register_url);
		Button saveButton = (Button) findViewById(R.id.button_register_url);

		// String concatenation turns a null URL into the text "null" instead of throwing.
		registerURLText.setText(props.getRegisterUrl() + "");

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String registerURLValue = registerURLText.getText().toString();
				// Only an empty field is rejected; any other text, including spaces, is stored as
				// entered.
				if (registerURLValue == null || registerURLValue.equals("")) {
					Toast.makeText(PreferenceActivity.this, "请输入有效的注册地址", Toast.LENGTH_LONG)
							.show();
				} else {
					props.setRegisterUrl(registerURLValue);
					Toast.makeText(PreferenceActivity.this, "注册地址设置成功。", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

		layout.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	private void initNFCReceiverType() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.nfc_receiver_layout);

		// The listener is registered before the stored type is applied. The setChecked call below
		// therefore fires it, which writes the same type back and sets the address row's
		// visibility.
		RadioGroup group = (RadioGroup) findViewById(R.id.nfc_receiver_group);
		RadioButton baseButton = (RadioButton) findViewById(R.id.nfc_receiver_base);
		RadioButton bluetoothButton = (RadioButton) findViewById(R.id.nfc_receiver_bluetooth);

		// 注册选择事件
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// Reads the group's current selection, which equals the id argument here.
				int checkedid = radioGroup.getCheckedRadioButtonId();

				if (checkedid == R.id.nfc_receiver_base) {
					props.setNFCReceiverType(NFC_RECEIVER_BASE);
					selectNFCLayout.setVisibility(View.GONE);
				}

				else if (checkedid == R.id.nfc_receiver_bluetooth) {
					props.setNFCReceiverType(NFC_RECEIVER_BLUETOOTH);
					selectNFCLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// A stored value that matches neither constant leaves both buttons unchecked and the
		// address row's visibility unchanged.
		int selected = props.getNFCReceiverType();
		if (selected == NFC_RECEIVER_BASE) {
			baseButton.setChecked(true);
		} else if (selected == NFC_RECEIVER_BLUETOOTH) {
			bluetoothButton.setChecked(true);
		}

		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化证件读取器类型
	 */
	private void initIDReceiverType() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.id_receiver_layout);

		// Same pattern as the NFC type: the listener is attached first, so applying the stored
		// type also syncs selectIDLayout.
		RadioGroup group = (RadioGroup) findViewById(R.id.id_receiver_group);
		RadioButton baseButton = (RadioButton) findViewById(R.id.id_receiver_base);
		RadioButton bluetoothButton = (RadioButton) findViewById(R.id.id_receiver_bluetooth);

		// 注册选择事件
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				int checkedid = radioGroup.getCheckedRadioButtonId();

				if (checkedid == R.id.id_receiver_base) {
					props.setIDReceiverType(ID_RECEIVER_BASE);
					selectIDLayout.setVisibility(View.GONE);
				}

				else if (checkedid == R.id.id_receiver_bluetooth) {
					props.setIDReceiverType(ID_RECEIVER_BLUETOOTH);
					selectIDLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// An unknown stored ID type leaves no button checked.
		int selected = props.getIDReceiverType();
		if (selected == ID_RECEIVER_BASE) {
			baseButton.setChecked(true);
		} else if (selected == ID_RECEIVER_BLUETOOTH) {
			bluetoothButton.setChecked(true);
		}

		layout.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unused")
	private void initNFCReceiverSelect() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.card_address_layout);

		LinearLayout optionLayout = (LinearLayout) findViewById(R.id.card_address_option);
		nfcReceiverOptionText = (TextView) findViewById(R.id.card_address_option_value);

		// Shows the stored name, or whatever GuestProperties returns when none has been picked.
		nfcReceiverOptionText.setText(props.getNFCReceiverName());

		// The row is only forced visible for the Bluetooth type; otherwise it keeps its layout
		// default.
		if (props.getNFCReceiverType() == NFC_RECEIVER_BLUETOOTH) {
			layout.setVisibility(View.VISIBLE);
		}

		optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBluetoothDialog(TYPE_NFC_RECEIVER);
			}
		});
	}

	private void initIDReceiverSelect() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.id_address_layout);

		LinearLayout optionLayout = (LinearLayout) findViewById(R.id.id_address_option);
		idReceiverOptionText = (TextView) findViewById(R.id.id_address_option_value);

		idReceiverOptionText.setText(props.getIDReceiverName());

		if (props.getNFCReceiverType() == NFC_RECEIVER_BLUETOOTH) {
			layout.setVisibility(View.VISIBLE);
		}

		optionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBluetoothDialog(TYPE_ID_RECEIVER);
			}
		});
	}

	private void initCameraType() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_type_layout);

		RadioGroup group = (RadioGroup) findViewById(R.id.camera_type_group);

		RadioButton backButton = (RadioButton) findViewById(R.id.camera_type_back);
		RadioButton frontButton = (RadioButton) findViewById(R.id.camera_type_front);
		RadioButton usbButton = (RadioButton) findViewById(R.id.camera_type_usb);
		RadioButton noneButton = (RadioButton) findViewById(R.id.camera_type_none);

		// Maps each of the four buttons to its camera constant; other ids are ignored.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				int checkedid = radioGroup.getCheckedRadioButtonId();

				if (checkedid == R.id.camera_type_back)
					props.setCameraType(CAMERA_TYPE_BACK);

				else if (checkedid == R.id.camera_type_front)
					props.setCameraType(CAMERA_TYPE_FRONT);

				else if (checkedid == R.id.camera_type_usb)
					props.setCameraType(CAMERA_TYPE_USB);

				else if (checkedid == R.id.camera_type_none)
					props.setCameraType(CAMERA_TYPE_NONE);
			}
		});

		// As with the receiver groups, setChecked here runs the listener above and rewrites the
		// stored camera type. An unmatched value checks nothing.
		int selected = props.getCameraType();
		if (selected == CAMERA_TYPE_BACK)
			backButton.setChecked(true);
		else if (selected == CAMERA_TYPE_FRONT)
			frontButton.setChecked(true);
		else if (selected == CAMERA_TYPE_USB)
			usbButton.setChecked(true);
		else if (selected == CAMERA_TYPE_NONE)
			noneButton.setChecked(true);

		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens a waiting dialog, starts discovery with the handle for the given type (LE for NFC, NE
	 * for ID), and hands results to mHandler. mHandler was built on the activity's main thread, so
	 * the list dialog is created there.
	 */
	private void showBluetoothDialog(final int type) {
		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this)
				.setTitle("正在搜索蓝牙设备，请稍候...");

		bluetoothDialog = bluetoothBuilder.show();

		BluetoothHandle bluetoothHandle = null;

		if (type == TYPE_NFC_RECEIVER)
			bluetoothHandle = new LEBluetoothHandle(this);
		else if (type == TYPE_ID_RECEIVER)
			bluetoothHandle = new NEBluetoothHandle(this);

		bluetoothHandle.discoverDevice(new BluetoothHandle.DiscoverListener() {
			@Override
			public void onDiscover(List<BluetoothDevice> devices) {
				// Slot 0 is a fixed "not used" entry with an empty address, and device i goes to
				// slot i+1. For example, two devices give an array of length 3.
				BluetoothItem[] items = new BluetoothItem[devices.size() + 1];

				items[0] = new BluetoothItem(0, "不使用", "");

				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					int index = i + 1;

					String name = device.getName();
					// A device without a name gets a placeholder, so later display and prefix
					// checks always have a string.
					if (name == null)
						name = "Unknow";

					items[index] = new BluetoothItem(index, name,
							device.getAddress());
				}

				Message msg = new Message();
				msg.what = MSG_BLUETOOTH_SEARCH;

				Bundle data = new Bundle();
				// The array goes in as a Serializable, and the type goes with it because
				// searchResult has no other way to know which reader is being chosen.
				data.putSerializable("devices", items);
				data.putInt("type", type);

				msg.setData(data);

				mHandler.sendMessage(msg);
			}
		});
	}

	private void searchResult(Message msg) {
		// Closes the waiting dialog before the pick list replaces it.
		if (bluetoothDialog != null && bluetoothDialog.isShowing())
			bluetoothDialog.dismiss();

		Bundle data = msg.getData();
		final BluetoothItem[] items = (BluetoothItem[]) data.get("devices");
		final int type = data.getInt("type");

		// 列出所有的蓝牙设备
		String[] itemNames = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String name = items[i].name;
			// Entries with an address show it in parentheses after the name. The leading "not
			// used" entry has an empty address, so it shows its label alone.
			if (items[i].address != null && !items[i].address.isEmpty())
				name += "(" + items[i].address + ")";

			itemNames[i] = name;
		}

		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this)
				.setTitle("请选择要使用的蓝牙设备");
		bluetoothBuilder.setItems(itemNames,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// itemNames was built in the same order as items, so the tapped position
						// indexes items directly.
						BluetoothItem item = items[which];

						if (type == TYPE_NFC_RECEIVER)
							selectNFCReceiver(item);
						else if (type == TYPE_ID_RECEIVER)
							selectIDReceiver(item);
					    else{
					    	Log.i(TAG, "not support");
					    }
					}
				});
		bluetoothBuilder.show();
	}

	/**
	 * 選択NFC讀卡器
	 */
	private void selectNFCReceiver(BluetoothItem item) {
		// An empty address means the "not used" entry was picked, so the stored address and name
		// are replaced with it. Any real device must have a name starting with one of the two NFC
		// prefixes, or nothing is saved. The toast asks for a restart before the new reader takes
		// effect.
		if ("".equals(item.address)
				|| (item.name.startsWith(NFC_RECEIVER_NAME_BLE) || item.name
						.startsWith(NFC_RECEIVER_NAME_ACR1255U))) {
			props.setNFCReceiverAddress(item.address);
			props.setNFCReceiverName(item.name);
			nfcReceiverOptionText.setText(item.name);

			Toast.makeText(this, "NFC读卡器已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "目前系统只支持【BLE_NFC】【ACR1255U-J1】型号的NFC读卡器，请重新设定。",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 選択身份证讀卡器
	 */
	private void selectIDReceiver(BluetoothItem item) {
		// Same rule as for NFC, but with the single ID300 name prefix; a rejected device leaves
		// the stored ID reader untouched.
		if ("".equals(item.address) || (item.name.startsWith(ID_RECEIVER_NAME_ID300))) {
			props.setIDReceiverAddress(item.address);
			props.setIDReceiverName(item.name);
			idReceiverOptionText.setText(item.name);

			Toast.makeText(this, "身份证读卡器已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "目前系统只支持【ID300-0056】型号的NFC读卡器，请重新设定。",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs searchResult on the main thread for discovery results posted from the discovery
	 * callback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BLUETOOTH_SEARCH:
				searchResult(msg);
				break;
			}
		}
	};

	/**
	 * These lifecycle overrides only call the superclass; discovery is not stopped or restarted
	 * here.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * One pick-list entry. It is Serializable so the array can ride in the message Bundle via
	 * putSerializable.
	 */
	private class BluetoothItem implements Serializable {
		private int index;
		private String name;
		private String address;

		public BluetoothItem(int index, String name, String address) {
			this.index = index;
			this.name = name;
			this.address = address;
		}
	}

}
