/*
 * Models an admin, teacher or student and loads related data lazily through the RecordDao passed
 * to the constructor. The grade comes from gradeId, the relatives list exists only for students,
 * and the homeroom teacher is the first teacher of the user's grade. Card, status, mobile, title
 * and expire are filled in later through setters, so they keep their defaults until then.
 */
package com.velderex.cloud.obj;

import com.velderex.cloud.db.RecordDao;
import com.velderex.cloud.utils.Constants;
import com.velderex.cloud.utils.ImageUtil;

import java.io.Serializable;
import java.util.List;

public class User implements Constants, Serializable {
	/**
	 * These values are compared against userType. Only TYPE_STUDENT changes behaviour here,
	 * through isStudent().
	 */
	public static final int TYPE_ADMIN = 0;
	public static final int TYPE_TEACHER = 1;
	public static final int TYPE_STUDENT = 2;
	
	private int id;
	private String name;
	private int sex;
	private String image;
	
	// 年级id
	private int gradeId;
	
	private int userType;
	
	// 年级
	private Grade grade = null;
	// 亲属
	private List<UserRelation> relations = null;
	
	private int cardNo;
	private int cardStatus;
	private int status;
	
	private String mobile;
	
	/**
	 * Needed by getGrade and getRelations for their lookups. The other members never touch it.
	 */
	private RecordDao recordDao = null;
	private String title;
	private int expire;
	
	/**
	 * 用户对象
	 * @param recordDao
	 * @param id
	 * @param tuserType
	 * @param name
	 * @param sex
	 * @param image
	 */
	public User(RecordDao recordDao, int id, int tuserType, String name, int sex, String image) {
		this.recordDao = recordDao;
		this.id = id;
		this.userType = tuserType;
		this.name = name;
		this.sex = sex;
		this.image = image;
	}
	
	public int getId() {
    	return id;
    }
	
	/**
	 * 获取姓名
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 获取性别
	 * @return
	 */
	public int getSex() {
		return sex;
	}
	
	public int getGradeId() {
    	return gradeId;
    }

	public void setGradeId(int gradeId) {
    	this.gradeId = gradeId;
    }

	/**
	 * 获取所属年级对象
	 * @return
	 */
	public Grade getGrade() {
		// A gradeId of 0 or less returns null without a query. Otherwise the grade is fetched from
		// recordDao, because the grade field is never assigned in this class and the lookup runs
		// on every call.
		if (grade == null && gradeId > 0) {
			return recordDao.getGradeById(gradeId);
		}
		return null;
	}
	
	/**
	 * 获取所属年级名称
	 * @return
	 */
	public String getGradeName() {
		Grade grade = getGrade();
		// With no grade found, this returns "" rather than null, so callers can display it
		// directly.
		return grade != null ? grade.getName() : "";
	}
	
	/**
	 * 获取图片
	 * @return
	 */
	public String getImage() {
		return image;
	}
	
	/**
	 * 获取大图
	 * @return
	 */
	public String getShowImage() {
		// USER_IMAGE_SUFFIX comes from Constants and selects the large variant of the stored image
		// name.
		return ImageUtil.getImageUrl(image, USER_IMAGE_SUFFIX);
	}
	
	/**
	 * 获取关联亲属列表
	 * @return
	 */
	public List<UserRelation> getRelations() {
		// Only a student triggers the query, and its result is cached in relations. For teachers
		// and admins this returns null.
		if (isStudent() && relations == null) {
			relations = recordDao.getRelations(id);
		}
		return relations;
	}
	
	public int getCardStatus() {
    	return cardStatus;
    }
	
	public void setCard(int cardNo, int cardStatus) {
		this.cardNo = cardNo;
		this.cardStatus = cardStatus;
	}
	
	/**
	 * 获取状态
	 * @return
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * 获取卡片
	 * @return
	 */
	public int getCardNo() {
		return cardNo;
	}
	
	/**
	 * 设置状态
	 * @param status
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * 获取用户类型
	 * @return
	 */
	public int getUserType() {
		return userType;
	}

	/**
	 * 获取手机号码
	 * @return
	 */
	public String getMobile() {
		return mobile;
	}

	/**
	 * 设置手机号码
	 * @param mobile
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	/**
	 * 判断是否是学生
	 * @return
	 */
	public boolean isStudent() {
		return userType == TYPE_STUDENT;
	}

	/**
	 * 获取失效日期
	 * @return
	 */
	public int getExpire() {
    	return expire;
    }

	
	/**
	 * 设置失效日期
	 * @param expire
	 */
	public void setExpire(int expire) {
    	this.expire = expire;
    }
	
	/**
	 * 获取职位
	 * @return
	 */
	public String getTitle() {
    	return title;
    }
	
	/**
	 * 设置职位
	 * @param title
	 */
	public void setTitle(String title) {
    	this.title = title;
    }

	/**
	 * 获取对应班主任的姓名
	 * @return
	 */
	public String getTeacherName() {
		User teacher = getTeacher();
		// Falls back to "" when the user has no grade, or the grade has no teachers.
		return teacher != null ? teacher.getName() : "";
	}
	
	/**
	 * 获取对应班主任手机号
	 * @return
	 */
	public String getTeacherMobile() {
		User teacher = getTeacher();
		return teacher != null ? teacher.getMobile() : "";
	}

	private List<User> getTeachers() {
		Grade grade = getGrade();
		return grade != null ? grade.getTeachers() : null;
	}
	
	/**
	 * 获取第一个对应的老师
	 * @return
	 */
	private User getTeacher() {
		List<User> teachers = getTeachers();
		// Takes the first entry in the order the grade returns them. An empty or null list gives
		// null.
		return teachers != null && teachers.size() > 0 ? teachers.get(0) : null;
	}

}
