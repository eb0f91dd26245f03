/*
 * Holds one relative linked to a student, with display helpers and a small image URL built with
 * RELATION_IMAGE_SUFFIX.
 */
package com.velderex.cloud.obj;

import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.ImageUtil;

public class UserRelation implements Constants {
	/**
	 * The constructor does not set this, so it stays null until setCardNo.
	 */
	private String cardNo;
	
	private String callName;
	private String name;
	private String mobile;
	private String image;
	
	public UserRelation(String tcallName, String tname, String tmobile, String timage) {
		this.callName = tcallName;
		this.name = tname;
		this.mobile = tmobile;
		this.image = timage;
	}

	public String getCallName() {
		return callName;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public String getImage() {
		return image;
	}

	public String getShowImage() {
		return ImageUtil.getImageUrl(image, RELATION_IMAGE_SUFFIX);
	}
	
	/**
	 * 显示名称
	 * @return
	 */
	public String getShowName() {
		// Example: callName "Mom", name "Li" gives "[Mom] Li". toString drops the space and adds
		// the mobile, as in "[Mom]Li(123)".
		return "[" + callName + "] " + name;
	}
	
	@Override
	public String toString() {
		return "[" + callName + "]" + name + "(" + mobile + ")";
	}
	
	public String getCardNo() {
    	return cardNo;
    }

	public void setCardNo(String cardNo) {
    	this.cardNo = cardNo;
    }
}
