/*
 * Holds one visitor's ID-card reading: the card fields, the card photo path, a sync flag and the
 * read time. Card number, name and check time are fixed at construction. The other card fields,
 * idx, code and sendFlag are filled in through setters afterwards.
 */
package com.velderex.cloud.obj;

import java.io.Serializable;
import java.util.Date;

/**
 * 访客记录
 *
 */
public class VisitRecord implements Serializable {
	/**
	 * 0 after the second constructor until setIdx is called.
	 */
	private int idx;
	/**
	 * The empty default means a record built by the first constructor has an empty code, not null,
	 * until setCode is called.
	 */
	private String code = "";
	
	// 身份证信息
	private String cardNo;
	private String name;
	/**
	 * 0 until setSex is called. ReadCard.showSex turns 1 and 2 into text and any other value into
	 * an empty string.
	 */
	private int sex;
	private String nation;
	private String birthday;
	private String address;
	private String authority;
	private String validDateStart;
	private String validDateEnd;
	// 身份证照片地址
	private String image;
	// 同步标志
	private int sendFlag;
	// 读卡时间
	private Date checkTime;
	
	/**
	 * For rows read back from storage. idx is given, and code keeps its default "" unless set.
	 */
	public VisitRecord(int tidx, String tcardNo, String tname, Date tcheckTime) {
		idx = tidx;
		cardNo = tcardNo;
		name = tname;
		checkTime = tcheckTime;
	}
	
	/**
	 * For a new card read. idx stays 0, and code is the check time's epoch milliseconds in hex.
	 */
	public VisitRecord(String tcardNo, String tname, Date tcheckTime) {
		cardNo = tcardNo;
		name = tname;
		checkTime = tcheckTime;
		// For example, a check time 4096 ms after the epoch gives the code "1000". A null
		// tcheckTime throws NullPointerException here.
		code = Long.toHexString(tcheckTime.getTime());
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getName() {
		return name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getValidDateStart() {
		return validDateStart;
	}

	public void setValidDateStart(String validDateStart) {
		this.validDateStart = validDateStart;
	}

	public String getValidDateEnd() {
		return validDateEnd;
	}

	public void setValidDateEnd(String validDateEnd) {
		this.validDateEnd = validDateEnd;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(int sendFlag) {
		this.sendFlag = sendFlag;
	}

	public Date getCheckTime() {
		return checkTime;
	}
}
