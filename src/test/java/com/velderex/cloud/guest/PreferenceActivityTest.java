/*
 * Exercises the settings screen, opened from the main screen's options text after registering
 * against this test's server. The radio buttons write straight into GuestProperties. The Bluetooth
 * picker lists bonded devices; it rejects one named "Speaker" and stores the address and name of
 * one named "ID300-0056-01". A hidden register-URL editor appears after five taps on the title.
 */
package com.velderex.cloud.guest;

import static com.velderex.cloud.guest.TestHost.app;
import static com.velderex.cloud.guest.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.EditText;

import com.velderex.cloud.utils.GuestProperties;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: settings. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest extends CloudTest {

	@Test
	public void radioChoicesAreStored() {
		PreferenceActivity activity = settings();
		GuestProperties props = app().getProps();
		activity.findViewById(R.id.id_receiver_bluetooth).performClick();
		// Choosing Bluetooth stores 1 and shows the address row. Choosing the base reader stores
		// 0.
		assertEquals(1, props.getIDReceiverType());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_address_layout).getVisibility());
		activity.findViewById(R.id.id_receiver_base).performClick();
		assertEquals(0, props.getIDReceiverType());
		// The USB camera is stored as 2 and "none" as -1, the value CheckImageTest starts with to
		// run without a camera.
		activity.findViewById(R.id.camera_type_usb).performClick();
		assertEquals(2, props.getCameraType());
		activity.findViewById(R.id.camera_type_none).performClick();
		assertEquals(-1, props.getCameraType());
	}

	@Test
	public void bluetoothPickerTakesOnlyId300Readers() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter has to be enabled and hold bonded devices for the picker to list anything.
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(reader).setName("ID300-0056-01");
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Speaker");
		// A HashSet gives no fixed order, so pick looks items up by name, not by position.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(reader, other)));
		PreferenceActivity activity = settings();
		GuestProperties props = app().getProps();

		// A rejected device leaves the stored address empty and shows a toast naming the supported
		// readers.
		pick(activity, "Speaker");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("目前系统只支持"));
		assertEquals("", props.getIDReceiverAddress());

		// An accepted device stores both its MAC address and its name and tells the user to
		// restart the app.
		pick(activity, "ID300-0056-01");
		assertEquals("身份证读卡器已设定，请退出应用后重新打开。", ShadowToast.getTextOfLatestToast());
		assertEquals("00:11:22:33:44:55", props.getIDReceiverAddress());
		assertEquals("ID300-0056-01", props.getIDReceiverName());
	}

	@Test
	public void fiveQuickTapsRevealTheRegisterUrl() {
		PreferenceActivity activity = settings();
		View title = activity.findViewById(R.id.text_header_title);
		// Four taps leave the URL row hidden; the fifth shows it.
		for (int i = 0; i < 4; i++) {
			title.performClick();
		}
		assertEquals(View.GONE, activity.findViewById(R.id.register_url_layout).getVisibility());
		title.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.register_url_layout).getVisibility());

		EditText url = (EditText) activity.findViewById(R.id.edittext_register_url);
		// The editor starts out filled with the current register URL, which openFromMain pointed
		// at this test's server.
		assertEquals(app().getProps().getRegisterUrl(), url.getText().toString());
		// An empty URL is rejected with a toast and not saved. The non-empty one below is saved as
		// typed.
		url.setText("");
		activity.findViewById(R.id.button_register_url).performClick();
		assertEquals("请输入有效的注册地址", ShadowToast.getTextOfLatestToast());
		url.setText("http://localhost:9/visitor/register.php");
		activity.findViewById(R.id.button_register_url).performClick();
		assertEquals("http://localhost:9/visitor/register.php", app().getProps().getRegisterUrl());
	}

	private PreferenceActivity settings() {
		return TestHost.openFromMain(cloud, R.id.text_header_options, PreferenceActivity.class);
	}

	private static void pick(PreferenceActivity activity, String name) {
		// The dialog shown before the click is remembered, so the wait below waits for a new list
		// and not one from an earlier pick.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(R.id.id_address_option).performClick();
		// The dialog may appear before its items are filled in, so the wait also requires the
		// items.
		waitFor("the device list", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		CharSequence[] items = list.getItems();
		for (int i = 0; i < items.length; i++) {
			// Matches by prefix, since a listed item may carry more text after the device name.
			// The first match is clicked.
			if (items[i].toString().startsWith(name)) {
				list.clickOnItem(i);
				return;
			}
		}
		// Reached only when no item starts with the name.
		throw new AssertionError(name + " not listed");
	}
}
