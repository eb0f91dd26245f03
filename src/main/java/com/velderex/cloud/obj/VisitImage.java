/*
 * Holds one captured visitor photo and the recognition result recorded for it. Newly taken photos
 * get a code derived from their capture time. recordIdx and recordCode start as 0 and "" until
 * setRecord links the photo to a visit record.
 */
package com.velderex.cloud.obj;

import java.util.Date;

/**
 * 访客照片记录
 *
 */
public class VisitImage {
	private int idx;
	private String code = "";
	
	private int recordIdx;
	private String recordCode = "";
	
	// 同步标志
	private int sendFlag;
	// 认证标志
	private int checkFlag;
	// 置信度
	private double confidence;
	// 照片地址
	private String image;
	// 认证时间
	private Date checkTime;
	
	/**
	 * Used for photos that already have an idx. code stays "" unless setCode is called.
	 */
	public VisitImage(int tidx, String timage, Date tcheckTime) {
		idx = tidx;
		image = timage;
		checkTime = tcheckTime;
	}
	
	public VisitImage(String timage, Date tcheckTime) {
		image = timage;
		checkTime = tcheckTime;
		// The code is the check time in milliseconds as lowercase hex, for example 1000 ms gives
		// "3e8". CameraHandle.saveJPEG names files the same way, so a photo built with the same
		// Date shares that base name.
		code = Long.toHexString(tcheckTime.getTime());
	}
	
	
	public int getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(int sendFlag) {
		this.sendFlag = sendFlag;
	}

	public int getRecordIdx() {
		return recordIdx;
	}

	public String getImage() {
		return image;
	}

	public Date getCheckTime() {
		return checkTime;
	}

	public int getIdx() {
    	return idx;
    }

	public void setIdx(int idx) {
    	this.idx = idx;
    }

	public String getRecordCode() {
    	return recordCode;
    }

	public String getCode() {
    	return code;
    }

	public void setCode(String code) {
    	this.code = code;
    }

	public int getCheckFlag() {
    	return checkFlag;
    }

	/**
	 * The flag and confidence are always set together, so they cannot drift apart through this
	 * class.
	 */
	public void setCheckFlag(int checkFlag, double confidence) {
    	this.checkFlag = checkFlag;
    	this.confidence = confidence;
    }
	
	public double getConfidence() {
    	return confidence;
    }

	public void setRecord(int recordIdx, String recordCode) {
		this.recordIdx = recordIdx;
		this.recordCode = recordCode;
	}
}
