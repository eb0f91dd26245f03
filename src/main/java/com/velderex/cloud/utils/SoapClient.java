/*
 * Sends SOAP 1.1 calls to a web service and turns each reply into a JSONObject. Each public method
 * fills a parameter map and passes it to callServer. callServer takes the service path from
 * SOAP_NAME or BOOK_SOAP_NAME, posts the request and returns the envelope's response. The reply's
 * toString must be JSON text. Network, SOAP and JSON failures all propagate to the caller as
 * exceptions.
 */
package com.velderex.cloud.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapClient implements Constants {

	
	private static final String TAG = "SoapClient";
	/**
	 * Timeout for each HTTP call, in milliseconds: one minute.
	 */
	private static final int TIME_OUT = 1000 * 60 * 1;

	private Object callServer(String method, Map<String, Object> params) throws Exception {
		return callServer(SOAP_NAME, method, params);
	}
	
	/**
	 * Each map entry becomes a request property in the map's iteration order, which is unspecified
	 * for the HashMaps callers pass. soap picks the endpoint path, the call sends a null
	 * SOAPAction, and getResponse returns the body's result value.
	 */
	private Object callServer(String soap, String method, Map<String, Object> params) throws Exception {
		SoapObject request = new SoapObject("http://www.service.example", method);
		
		if (params != null && params.size() > 0) {
			Iterator<String> keySets = params.keySet().iterator();
			while (keySets.hasNext()) {
				String key = keySets.next();
				request.addProperty(key, params.get(key));
			}
		}
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = request;
				
		HttpTransportSE ts = new HttpTransportSE("http://check.service.example:8090/" + soap + "?wsdl", TIME_OUT);
		ts.call(null, envelope);
		
		return envelope.getResponse();
	}
	
	public JSONObject syncDatas(String serialNo, String lastTimeStr) throws Exception {
		String method = "syncDatas";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("lastSyncTime", lastTimeStr);
		// syncDatas and updateExtInfo use the SOAP_NAME service, while the book methods name
		// BOOK_SOAP_NAME.
		Object result = callServer(method, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject syncBookDatas(String serialNo, String lastTimeStr) throws Exception {
		String method = "syncBookDatas";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("lastSyncTime", lastTimeStr);
		Object result = callServer(BOOK_SOAP_NAME, method, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject getBorrowRecords(String serialNo, int userId) throws Exception {
		String method = "getBorrowRecords";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("userId", userId);
		Object result = callServer(BOOK_SOAP_NAME, method, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject searchBorrowRecords(String serialNo, int searchType) throws Exception {
		String method = "searchBorrowRecords";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("searchType", searchType);
		Object result = callServer(BOOK_SOAP_NAME, method, params);
		return new JSONObject(result.toString());
	}
	
	/**
	 * Each entry becomes a {name, value} object in a JSON array, sent as the single string
	 * parameter jsonData. A null items map throws before any call.
	 */
	public JSONObject updateExtInfo(String serialNo, Map<String, String> items) throws Exception {
		String method = "updateExtInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		JSONArray array = new JSONArray();
		Iterator<String> keySets = items.keySet().iterator();
		while (keySets.hasNext()) {
			String key = keySets.next();
			JSONObject item = new JSONObject();
			item.put("name", key);
			item.put("value", items.get(key));
			array.put(item);
		}
		params.put("jsonData", array.toString());
		
		Object result = callServer(method, params);
		return new JSONObject(result.toString());
	}
}
