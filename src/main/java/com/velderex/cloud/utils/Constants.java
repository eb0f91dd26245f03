/*
 * Holds app-wide constants as an interface, so classes such as User and UserRelation implement it
 * and use the names unqualified. It covers server endpoints and ports, Bluetooth packet size,
 * reader-type selectors and device names, database and table names, image-name suffixes, result
 * strings and camera types.
 */
package com.velderex.cloud.utils;

/**
 * 系统常量定义
 * 
 */
public interface Constants {
	/** 默认服务器地址 **/
	String BASE_URL = "http://www.vendor.example";
	/** 默认服务器注册地址 **/
	String DEFAULT_REGISTER_URL = "http://check.vendor.example:8082/visitor/register.php";
	/** 默认转换服务器地址 **/
	String DEFAULT_SERVER_HOST = "check.vendor.example";
	/**
	 * The default server port and the local port share the same value.
	 */
	int DEFAULT_SERVER_PORT = 61005;
	int LOCAL_PORT = 61005;
	
	String SOAP_URL = "http://check.vendor.example:8090";
	String SOAP_NAMESPACE = "http://www.vendor.example";
	String BOOK_SOAP_NAME = "bookSoap", SOAP_NAME = "handleSoap";
	String BOOK_MODEL = "eagle-pos";
	String DOWNLOAD_URL = "http://d.vendor.example";
	
	/** 蓝牙发送包长 **/
	int PACKET_SIZE = 64;
	// 数据持久化配置文件名
	String OPTIONS_FILE = "options";
	// 数据抓取时间间隔（分钟）
	int DEFAULT_INTERVAL = 30;
	// 数据抓取准备时长
	int RSYNC_DATA_PERIOD = 180000;
	
	int NFC_RECEIVER_BASE = 0, NFC_RECEIVER_BLUETOOTH = 1;
	String NFC_RECEIVER_NAME_BLE = "BLE_NFC";
	String NFC_RECEIVER_NAME_ACR1255U = "ACR1255U-J1";
	
	int ID_RECEIVER_BASE = 0, ID_RECEIVER_BLUETOOTH = 1;
	String ID_RECEIVER_NAME_ID300 = "ID300-0056";
	
	String DATABASE_NAME = "card_record";
	// 用户表
	String TABLE_USERS = "users";
	// 域头像
	String TABLE_IMAGES = "images";
	// 卡
	String TABLE_USER_CARD = "user_card";
	// 用户关联老师
	String TABLE_GRADES = "grades";
	// 亲属关系
	String TABLE_USER_RELATION = "user_relation";
	// 刷卡记录
	String TABLE_RECORDS = "records";
	
	// 用户头像后缀
	String USER_IMAGE_SUFFIX = "_large";
	// 亲属头像后缀
	String RELATION_IMAGE_SUFFIX = "_200x200";
	
	// 客户端更新地址
	String UPDATE_URL_GUEST = "/guest/version.xml";
	
	// 操作结果-成功
	String RESULT_SUCCESS = "success";
	// 操作结果-失败
	String RESULT_FAILURE = "failure";
	
	// 相机 相机类型
	int CAMERA_TYPE_NONE = -1;
	/**
	 * BACK and FRONT equal the Camera.CameraInfo facing values that BaseCameraHandle.getCameraId
	 * compares against. NONE equals its default facing of -1, which tries camera 0 and then camera
	 * 1.
	 */
	int CAMERA_TYPE_BACK = 0;
	int CAMERA_TYPE_FRONT = 1;
	int CAMERA_TYPE_USB = 2;
}
