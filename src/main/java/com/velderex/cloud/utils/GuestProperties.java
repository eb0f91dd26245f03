/*
 * Stores the app's settings in an Android SharedPreferences instance and exposes them as typed
 * getters and setters. Every setter goes through one of three setOption overloads. Each overload
 * opens an editor, puts one value and commits it synchronously, so every call is a separate write
 * that has finished when the method returns. Every getter goes through getStringProperty,
 * getIntProperty or getBooleanProperty, which supply a default when the key is absent. Keys are
 * the PROPERTY_ string constants, and a key must always be written and read with the same type.
 */
package com.velderex.cloud.utils;

import android.content.SharedPreferences;

/**
 * Implements Constants so that DEFAULT_REGISTER_URL and CAMERA_TYPE_BACK can be used without a
 * prefix as the fallbacks in getRegisterUrl and getCameraType.
 */
public class GuestProperties implements Constants {
	
	public static final String PROPERTY_DOMAIN_ID = "domainId";
	public static final String PROPERTY_DOMAIN_NAME = "domainName";
	public static final String PROPERTY_DOMAIN_TYPE = "domainType";
	public static final String PROPERTY_UPLOAD_URL = "uploadURL";
	
	public static final String PROPERTY_SYNC_TIME = "syncTime";
	public static final String PROPERTY_SERIAL_NO = "serialNo";
	
	public static final String PROPERTY_NFC_RECEIVER_TYPE = "nfcReceiverType";
	public static final String PROPERTY_NFC_RECEIVER_NAME = "nfcReceiverName";
	public static final String PROPERTY_NFC_RECEIVER_ADDRESS = "nfcReceiverAddress";
	
	public static final String PROPERTY_ID_RECEIVER_TYPE = "idReceiverType";
	public static final String PROPERTY_ID_RECEIVER_NAME = "idReceiverName";
	public static final String PROPERTY_ID_RECEIVER_ADDRESS = "idReceiverAddress";
	
	public static final String PROPERTY_REGISTER_URL = "registerURL";
	
	public static final String PROPERTY_CHECK_IMAGE_URL = "checkImageURL";
	public static final String PROPERTY_CHECK_IMAGE_TYPE = "checkImageType";
	public static final String PROPERTY_CHECK_IMAGE_APP_CODE = "checkImageAppCode";
	
	public static final String PROPERTY_CHECK_VALID_URL = "checkValidURL";
	public static final String PROPERTY_CHECK_VALID = "checkValid";
	
	public static final String PROPERTY_UPLOAD_RECORD_URL = "uploadRecordURL";
	public static final String PROPERTY_UPLOAD_IMAGE_URL = "uploadImageURL";
	public static final String PROPERTY_AUTO_UPLOAD = "autoUpload";
	
	public static final String PROPERTY_CAMERA_TYPE = "cameraType";
	
	public static final int DEFAULT_CAMERA_SIZE = 800;
	public static final int DEFAULT_SCHOOL_STYLE = 3;
	/**
	 * This is the same object the caller passed in, so values written through it elsewhere under
	 * these keys are seen here on the next read.
	 */
	private SharedPreferences props;

	/**
	 * The caller chooses which preferences file backs these settings; the reference is kept as
	 * given.
	 */
	public GuestProperties(SharedPreferences props) {
		this.props = props;
	}
	
	/**
	 * commit() blocks until the write is persisted and returns a success flag that is discarded
	 * here, so calling any setter on the main thread does file I/O there.
	 */
	public void setOption(String key, String value) {
		SharedPreferences.Editor editor = props.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Stores an int; reading this key later with getStringProperty or getBooleanProperty would
	 * make SharedPreferences throw ClassCastException.
	 */
	public void setOption(String key, int value) {
		SharedPreferences.Editor editor = props.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void setOption(String key, boolean value) {
		SharedPreferences.Editor editor = props.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Missing keys read as the empty string rather than null, so callers test for "" to detect an
	 * unset value.
	 */
	public String getStringProperty(String key) {
		return props.getString(key, "");
	}
	
	public String getStringProperty(String key, String defaultValue) {
		return props.getString(key, defaultValue);
	}
	
	/**
	 * Missing int keys read as 0, so through this overload a stored 0 cannot be told apart from an
	 * unset key.
	 */
	public int getIntProperty(String key) {
		return props.getInt(key, 0);
	}
	
	public int getIntProperty(String key, int defaultValue) {
		return props.getInt(key, defaultValue);
	}
	
	/**
	 * There is no one-argument form, so every boolean read states its own default.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return props.getBoolean(key, defaultValue);
	}
	
	/**
	 * Stored as an int by setDomainId; an unset id reads as 0.
	 */
	public int getDomainId() {
		return getIntProperty(PROPERTY_DOMAIN_ID);
	}
	
	public String getDomainName() {
		return getStringProperty(PROPERTY_DOMAIN_NAME);
	}
	
	public void setDomainName(String domainName) {
		setOption(PROPERTY_DOMAIN_NAME, domainName);
	}
	
	public String getDomainType() {
		return getStringProperty(PROPERTY_DOMAIN_TYPE);
	}
	
	public void setDomainType(String domainType) {
		setOption(PROPERTY_DOMAIN_TYPE, domainType);
	}
	
	public String getUploadUrl() {
		return getStringProperty(PROPERTY_UPLOAD_URL);
	}
	
	public void setUploadUrl(String value) {
		setOption(PROPERTY_UPLOAD_URL, value);
	}
	
	/**
	 * The sync time is kept as an opaque string; nothing here parses or checks it.
	 */
	public String getSyncTime() {
		return getStringProperty(PROPERTY_SYNC_TIME);
	}
	
	public void setSyncTime(String syncTime) {
		setOption(PROPERTY_SYNC_TIME, syncTime);
	}
	
	public void setDomainId(int domainId) {
		setOption(PROPERTY_DOMAIN_ID, domainId);
	}
	
	public int getSerialNo() {
		return getIntProperty(PROPERTY_SERIAL_NO);
	}
	
	public void setSerialNo(int serialNo) {
		setOption(PROPERTY_SERIAL_NO, serialNo);
	}
	
	public int getNFCReceiverType() {
		return getIntProperty(PROPERTY_NFC_RECEIVER_TYPE);
	}
	
	public void setNFCReceiverType(int value) {
		setOption(PROPERTY_NFC_RECEIVER_TYPE, value);
	}
	
	public String getNFCReceiverName() {
		return getStringProperty(PROPERTY_NFC_RECEIVER_NAME);
	}
	
	public void setNFCReceiverName(String value) {
		setOption(PROPERTY_NFC_RECEIVER_NAME, value);
	}
	
	public String getNFCReceiverAddress() {
		return getStringProperty(PROPERTY_NFC_RECEIVER_ADDRESS);
	}
	
	public void setNFCReceiverAddress(String value) {
		setOption(PROPERTY_NFC_RECEIVER_ADDRESS, value);
	}
	
	public int getIDReceiverType() {
		return getIntProperty(PROPERTY_ID_RECEIVER_TYPE);
	}
	
	public void setIDReceiverType(int value) {
		setOption(PROPERTY_ID_RECEIVER_TYPE, value);
	}
	
	public String getIDReceiverName() {
		return getStringProperty(PROPERTY_ID_RECEIVER_NAME);
	}
	
	public void setIDReceiverName(String value) {
		setOption(PROPERTY_ID_RECEIVER_NAME, value);
	}
	
	public String getIDReceiverAddress() {
		return getStringProperty(PROPERTY_ID_RECEIVER_ADDRESS);
	}
	
	public void setIDReceiverAddress(String value) {
		setOption(PROPERTY_ID_RECEIVER_ADDRESS, value);
	}
	
	/**
	 * Unlike the other URL getters, an unset register URL falls back to DEFAULT_REGISTER_URL
	 * instead of "".
	 */
	public String getRegisterUrl() {
		return getStringProperty(PROPERTY_REGISTER_URL, DEFAULT_REGISTER_URL);
	}
	
	public void setRegisterUrl(String value) {
		setOption(PROPERTY_REGISTER_URL, value);
	}
	
	public String getCheckValidUrl() {
		return getStringProperty(PROPERTY_CHECK_VALID_URL);
	}
	
	public void setCheckValidUrl(String value) {
		setOption(PROPERTY_CHECK_VALID_URL, value);
	}
	
	public String getCheckImageUrl() {
		return getStringProperty(PROPERTY_CHECK_IMAGE_URL);
	}
	
	public void setCheckImageUrl(String value) {
		setOption(PROPERTY_CHECK_IMAGE_URL, value);
	}
	
	public int getCheckImageType() {
		return getIntProperty(PROPERTY_CHECK_IMAGE_TYPE);
	}
	
	public void setCheckImageType(int value) {
		setOption(PROPERTY_CHECK_IMAGE_TYPE, value);
	}
	
	public String getCheckImageAppCode() {
		return getStringProperty(PROPERTY_CHECK_IMAGE_APP_CODE);
	}
	
	public void setCheckImageAppCode(String value) {
		setOption(PROPERTY_CHECK_IMAGE_APP_CODE, value);
	}
	
	public String getUploadRecordURL() {
		return getStringProperty(PROPERTY_UPLOAD_RECORD_URL);
	}
	
	public void setUploadRecordURL(String value) {
		setOption(PROPERTY_UPLOAD_RECORD_URL, value);
	}
	
	public String getUploadImageURL() {
		return getStringProperty(PROPERTY_UPLOAD_IMAGE_URL);
	}
	
	public void setUploadImageURL(String value) {
		setOption(PROPERTY_UPLOAD_IMAGE_URL, value);
	}
	
	/**
	 * Defaults to true when never stored; there is no dedicated setter, so it is changed through
	 * setOption(PROPERTY_AUTO_UPLOAD, boolean).
	 */
	public boolean isAutoUpload() {
		return getBooleanProperty(PROPERTY_AUTO_UPLOAD, true);
	}
	
	/**
	 * Also defaults to true, and is changed only through setOption(PROPERTY_CHECK_VALID, boolean).
	 */
	public boolean isCheckValid() {
		return getBooleanProperty(PROPERTY_CHECK_VALID, true);
	}
	
	/**
	 * Falls back to CAMERA_TYPE_BACK when no camera type has been stored.
	 */
	public int getCameraType() {
		return getIntProperty(PROPERTY_CAMERA_TYPE, CAMERA_TYPE_BACK);
	}
	
	public void setCameraType(int value) {
		setOption(PROPERTY_CAMERA_TYPE, value);
	}
}
