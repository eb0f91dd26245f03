/*
 * A serializable grade record with an id, a name, manager ids and a status, which asks the
 * RecordDao given at construction for its teachers.
 */
package com.velderex.cloud.obj;

import com.velderex.cloud.db.RecordDao;

import java.io.Serializable;
import java.util.List;

/**
 * 年级。班主任通过 recordDao 按 managerId 查询。
 */
public class Grade implements Serializable {
	private int id;
	private String name;
	// 班主任id，逗号分隔
	private String managerId;
	private int status;
	
	private RecordDao recordDao;
	
	public Grade(RecordDao recordDao, int id, String name, String managerId, int status) {
		this.recordDao = recordDao;
		this.id = id;
		this.name = name;
		this.managerId = managerId;
		this.status = status;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * 获取班主任列表
	 * @return
	 */
	public List<User> getTeachers() {
		// Each call goes back to the DAO with the raw managerId string, and nothing is cached
		// here.
		return recordDao.getTeachers(managerId);
	}
}
