/*
 * Wraps one writable SQLite database, opened in the constructor, and maps its tables (records,
 * images, users, user_card, user_relation, grades) to and from the app's objects. Visit records
 * and images are inserted with their new row id written back into the object. They are later read
 * back by day or by unsent status, and marked sent or checked by that id. Users and grades arrive
 * as JSON and are upserted: a lookup by id chooses insert or update, and a user's cards and
 * relations are replaced wholesale. Two methods run caller-supplied SQL directly.
 */
package com.velderex.cloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velderex.cloud.obj.Grade;
import com.velderex.cloud.obj.User;
import com.velderex.cloud.obj.UserRelation;
import com.velderex.cloud.obj.VisitImage;
import com.velderex.cloud.obj.VisitRecord;
import com.velderex.cloud.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordDao implements Constants{
	private static final String TAG = "RecordDao";
	private SqliteDBHelper sqliteDBHelper;
    /**
     * Opened once in the constructor and shared by every method; nothing in this class closes it.
     */
    private SQLiteDatabase db;
    /**
     * Full timestamp format used both to write check_time and to parse it back in
     * readRecords/readImages, so the two sides must stay identical or parsing throws.
     * SimpleDateFormat is not thread-safe, so sharing one RecordDao across threads needs outside
     * locking.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Day-only format used to build the text bounds "<day> 00:00:00" and "<day> 23:59:59" for the
     * date searches.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    public RecordDao(Context context) {
        sqliteDBHelper = new SqliteDBHelper(context);
        db = sqliteDBHelper.getWritableDatabase();
    }
    
    public void addRecord(VisitRecord record) {
		ContentValues cv = new ContentValues();
        cv.put("card_no", record.getCardNo());
        cv.put("name", record.getName());
        cv.put("sex", record.getSex());
        cv.put("nation", record.getNation());
        cv.put("birthday", record.getBirthday());
        cv.put("authority", record.getAuthority());
        cv.put("address", record.getAddress());
        cv.put("valid_date_start", record.getValidDateStart());
        cv.put("valid_date_end", record.getValidDateEnd());
        // check_time is stored as text, and the range queries compare it as a string; that
        // ordering matches time order because the format is zero-padded and runs from year down to
        // second.
        cv.put("check_time", df.format(record.getCheckTime()));
        cv.put("code", record.getCode());
        // A null image is left out of the row, so the column takes whatever default the schema
        // gives instead of an explicit value from here.
        if(record.getImage()!=null) cv.put("image", record.getImage());
        
        db.insert("records", null, cv);
        // last_insert_rowid() is tracked per connection, so it returns the row just inserted on db
        // provided no other insert on the same connection runs in between.
        String strSQL = "SELECT last_insert_rowid()";
        Cursor cursor = db.rawQuery(strSQL, null);
        cursor.moveToFirst();
        // The row id becomes the object's idx, which updateVisitSendFlag and the images'
        // record_idx later use as the key.
        int idx = cursor.getInt(0);
        record.setIdx(idx);
        cursor.close();
    }
    
    public void addImage(VisitImage image) {
		ContentValues cv = new ContentValues();
        cv.put("image", image.getImage());
        cv.put("check_time", df.format(image.getCheckTime()));
        cv.put("code", image.getCode());
        cv.put("record_idx", image.getRecordIdx());
        cv.put("record_code", image.getRecordCode());
        
        db.insert("images", null, cv);
        // Same row-id readback as addRecord, so the image's idx matches its row in images.
        String strSQL = "SELECT last_insert_rowid()";
        Cursor cursor = db.rawQuery(strSQL, null);
        cursor.moveToFirst();
        int idx = cursor.getInt(0);
        image.setIdx(idx);
        cursor.close();
    }
    
    /**
     * Every string key read below must be present, or JSONObject throws before anything is
     * written. The user row is written first, then cards and relations are replaced only when
     * those keys exist and are not JSON null. With no transaction around these steps, an exception
     * in updateCards or updateRelations comes after the user row is already stored.
     */
    public void addUser(JSONObject userObj) throws Exception {
    	int userId = userObj.getInt("id");
    	// The existence check decides insert versus update; getUserById returns null when no row
    	// has this id.
    	User user = getUserById(userId);
    	
    	ContentValues cv = new ContentValues();
        cv.put("name", userObj.getString("name"));
        cv.put("user_type", userObj.getString("userType"));
        cv.put("status", userObj.getString("status"));
        cv.put("grade_id", userObj.getString("gradeId"));
        cv.put("image", userObj.getString("image"));
        cv.put("mobile", userObj.getString("mobile"));
        cv.put("teachers", userObj.getString("teachers"));
        cv.put("expire", userObj.getString("expire"));
        cv.put("title", userObj.getString("title"));
        
        if(user==null){
        	// id is only put for inserts, so an update never touches the key column.
        	cv.put("id", userId);
			db.insert("users", null, cv);
		}else{
			db.update("users", cv, "id=?", new String[]{String.valueOf(userId)});
		}
        
        //保存卡信息
        if(!userObj.isNull("cards")){
        	updateCards(userId, userObj.getJSONArray("cards"));
        }
        
        //保存亲属信息
        if(!userObj.isNull("relations")){
        	updateRelations(userId, userObj.getJSONArray("relations"));
        }
    }
    
    /**
     * Same upsert pattern as addUser; status is read with getInt, so a non-numeric status throws
     * JSONException before any write.
     */
    public void addGrade(JSONObject gradeObj) throws Exception {
    	int gradeId = gradeObj.getInt("id");
    	Grade grade = getGradeById(gradeId);
    	
    	ContentValues cv = new ContentValues();
        cv.put("name", gradeObj.getString("name"));
        cv.put("manager_id", gradeObj.getString("managerId"));
        cv.put("status", gradeObj.getInt("status"));
        if(grade==null){
        	cv.put("id", gradeId);
			db.insert("grades", null, cv);
		}else{
			db.update("grades", cv, "id=?", new String[]{String.valueOf(gradeId)});
		}
    }
    
    /**
     * idx > 0 fetches that exact row; zero or a negative value falls back to the row with the
     * highest idx. Returns null when nothing matches.
     */
    public VisitRecord getRecord(int idx) throws Exception {
		String strSQL = "select idx, card_no, name, sex, nation, birthday, address, check_time, authority, valid_date_start, valid_date_end, image, send_flag, code from records";
		String[] whereParams =  null;
		if(idx>0){
			strSQL += " where idx=?";
			whereParams = new String[]{String.valueOf(idx)};
		}else{
			strSQL += " ORDER BY idx DESC limit 1";
			whereParams = null;
		}
		
		Cursor cursor = db.rawQuery(strSQL, whereParams);
		List<VisitRecord> records = readRecords(cursor);
		// readRecords always returns a list, so null here only means an empty result.
		return records!=null&&records.size()>0?records.get(0):null;
	}
    
    /**
     * Returns records whose check_time falls on searchDate's calendar day, newest first, using
     * inclusive BETWEEN over the text bounds. top > 0 caps the count; zero or less returns every
     * match.
     */
    public List<VisitRecord> searchRecord(Date searchDate, int top) throws Exception {
    	String strSQL = "select idx, card_no, name, sex, nation, birthday, address, check_time, authority, valid_date_start, valid_date_end, image, send_flag, code from records where check_time BETWEEN ? AND ? ORDER BY check_time DESC";
    	if(top>0){
    		// LIMIT follows ORDER BY, so the cap keeps the newest rows of the day.
    		strSQL += " LIMIT " + top;
    	}
    	
    	String currentDate = dateFormat.format(searchDate);
    	Cursor cursor = db.rawQuery(strSQL, new String[]{currentDate+" 00:00:00", currentDate+" 23:59:59"});
		return readRecords(cursor);
	}
    
    /**
     * Returns unsent records (send_flag 0) stamped after midnight at the start of the day that
     * lies `days` days back; days <= 0 leaves the calendar at today, so only today's records
     * qualify. With days = 3 and today D, the bound is "D-3 00:00:00". The strict > drops a record
     * stamped exactly at that midnight, whereas searchUnsendImage uses >=.
     */
    public List<VisitRecord> searchUnsendRecord(int days) throws Exception {
		String strSQL = "select idx, card_no, name, sex, nation, birthday, address, check_time, authority, valid_date_start, valid_date_end, image, send_flag, code from records where send_flag=? AND check_time>? ORDER BY check_time DESC";
		Calendar cal = Calendar.getInstance();
		if(days>0) cal.add(Calendar.DAY_OF_YEAR, -days);
    	String currentDate = dateFormat.format(cal.getTime());
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(0), currentDate+" 00:00:00"});
		return readRecords(cursor);
	}
    
    /**
     * Maps each row by column position, so the select lists in getRecord, searchRecord and
     * searchUnsendRecord must keep this exact column order. The cursor is closed here, so callers
     * must not use it afterwards. A check_time that df cannot parse throws and no list is
     * returned.
     */
    private List<VisitRecord> readRecords(Cursor cursor) throws Exception{
    	List<VisitRecord> records = new ArrayList<VisitRecord>();
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop runs zero times and
		// an empty list comes back.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int idx = cursor.getInt(0); 
			String cardNo = cursor.getString(1); 
			String name = cursor.getString(2); 
			int sex = cursor.getInt(3); 
			String nation = cursor.getString(4); 
			String birthday = cursor.getString(5); 
			String address = cursor.getString(6); 
			String checkTime = cursor.getString(7); 
			String authority = cursor.getString(8); 
			String validDateStart = cursor.getString(9); 
			String validDateEnd = cursor.getString(10); 
			String image = cursor.getString(11);
			int sendFlag = cursor.getInt(12);
			String code = cursor.getString(13);
			
			// check_time is parsed with df, the same format addRecord and addImage write with.
			VisitRecord record = new VisitRecord(idx, cardNo, name, df.parse(checkTime));
			record.setSex(sex);
			record.setNation(nation);
			record.setBirthday(birthday);
			record.setAddress(address);
			record.setAuthority(authority);
			record.setValidDateStart(validDateStart);
			record.setValidDateEnd(validDateEnd);
			record.setImage(image);
			record.setSendFlag(sendFlag);
			record.setCode(code);

			records.add(record);
			cursor.moveToNext();
		}
		
		cursor.close();
		return records;
    }
    
    /**
     * Image counterpart of searchRecord, with the same day bounds, newest-first order and top
     * rule.
     */
    public List<VisitImage> searchImage(Date searchDate, int top) throws Exception {
    	String strSQL = "select idx, record_idx, image, check_time, send_flag, code, record_code, check_flag, confidence from images where check_time BETWEEN ? AND ? ORDER BY check_time DESC";
    	if(top>0){
    		strSQL += " LIMIT " + top;
    	}
    	
    	String currentDate = dateFormat.format(searchDate);
    	Cursor cursor = db.rawQuery(strSQL, new String[]{currentDate+" 00:00:00", currentDate+" 23:59:59"});
		return readImages(cursor);
	}
    
    public List<VisitImage> searchUnsendImage(int days) throws Exception {
		// Uses >= so an image stamped exactly at the start-of-day bound is included; days <= 0
		// again means today only.
		String strSQL = "select idx, record_idx, image, check_time, send_flag, code, record_code, check_flag, confidence from images where send_flag=? AND check_time>=? ORDER BY check_time DESC";
		Calendar cal = Calendar.getInstance();
		if(days>0) cal.add(Calendar.DAY_OF_YEAR, -days);
    	String currentDate = dateFormat.format(cal.getTime());
		Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(0), currentDate+" 00:00:00"});
		return readImages(cursor);
	}
    
    /**
     * Positional mapping for the images select lists in searchImage and searchUnsendImage;
     * changing either column order means changing this method too.
     */
    private List<VisitImage> readImages(Cursor cursor) throws Exception{
    	List<VisitImage> records = new ArrayList<VisitImage>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int idx = cursor.getInt(0); 
			int recordIdx = cursor.getInt(1);
			String image = cursor.getString(2); 
			String checkTime = cursor.getString(3); 
			int sendFlag = cursor.getInt(4); 
			String code = cursor.getString(5); 
			String recordCode = cursor.getString(6); 
			int checkFlag = cursor.getInt(7); 
			double confidence = cursor.getDouble(8); 
			
			VisitImage record = new VisitImage(idx, image, df.parse(checkTime));
			record.setSendFlag(sendFlag);
			record.setCode(code);
			record.setRecord(recordIdx, recordCode);
			record.setCheckFlag(checkFlag, confidence);

			records.add(record);
			cursor.moveToNext();
		}
		
		cursor.close();
		return records;
    }
    
    /**
     * Marks an image as sent so searchUnsendImage stops returning it; an idx with no row updates
     * nothing and reports nothing.
     */
    public void updateImageSendFlag(int idx) {
        ContentValues cv = new ContentValues();
        cv.put("send_flag", 1);
        db.update("images", cv, "idx=?", new String[]{String.valueOf(idx)});
    }
    
    /**
     * Sets check_flag to 1 and stores the confidence in one update of the same row.
     */
    public void updateImageCheckFlag(int idx, double confidence) {
        ContentValues cv = new ContentValues();
        cv.put("check_flag", 1);
        cv.put("confidence", confidence);
        db.update("images", cv, "idx=?", new String[]{String.valueOf(idx)});
    }
    
    /**
     * Records counterpart of updateImageSendFlag; the row then drops out of searchUnsendRecord.
     */
    public void updateVisitSendFlag(int idx) {
        ContentValues cv = new ContentValues();
        cv.put("send_flag", 1);
        db.update("records", cv, "idx=?", new String[]{String.valueOf(idx)});
    }
    
    /**
     * Replaces all cards of a user: existing rows are deleted first, then one row is inserted per
     * array element. An empty array therefore clears the user's cards. A missing cardNo or status
     * key throws midway, leaving only the cards inserted before it.
     */
    public void updateCards(long userId, JSONArray cards) throws Exception{
    	db.delete("user_card", "user_id=?", new String[]{String.valueOf(userId)});
    	for(int i=0;i<cards.length();i++){
    		JSONObject cardObj = cards.getJSONObject(i);
    		
    		ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("card_no", cardObj.getString("cardNo"));
            cv.put("status", cardObj.getString("status"));
            
			db.insert("user_card", null, cv);
    	}
    }
    
    /**
     * Same delete-then-insert replacement for relations; callName, name, mobile and image are
     * required, while cardNo is optional and left out of the row when absent.
     */
    private void updateRelations(long userId, JSONArray relations) throws JSONException {
    	db.delete("user_relation", "user_id=?", new String[]{String.valueOf(userId)});
    	for(int i=0;i<relations.length();i++){
    		JSONObject relationObj = relations.getJSONObject(i);
    		
    		ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("call_name", relationObj.getString("callName"));
            cv.put("name", relationObj.getString("name"));
            cv.put("mobile", relationObj.getString("mobile"));
            cv.put("image", relationObj.getString("image"));
            if(relationObj.has("cardNo")) cv.put("card_no", relationObj.getString("cardNo"));
            
			db.insert("user_relation", null, cv);
    	}
    }
    
    /**
     * The while loop breaks after the first row, so it acts as an if; an id with no row returns
     * null.
     */
    public User getUserById(int userId){
    	String strSQL = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire, title from users where id=?";
    	
    	Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(userId)});
    	cursor.moveToFirst();
    	User user  = null;
		while(!cursor.isAfterLast()){
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			int gradeId = cursor.getInt(4);
			String image = cursor.getString(5);
			String mobile = cursor.getString(6);
			int status = cursor.getInt(8);
			int expire = cursor.getInt(9);
			String title = cursor.getString(10);
			
			user = new User(this, userId, userType, name, sex, image);
			// No card table is joined in this query, so the card is filled with the fixed values
			// (0, 1).
			user.setCard(0, 1);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);
			break;
		}
    	cursor.close();
    	return user;
    }
    
    /**
     * Same first-row-or-null lookup as getUserById, for grades.
     */
    public Grade getGradeById(int gradeId){
    	String strSQL = "select id, name, manager_id, status from grades where id=?";
    	
    	Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(gradeId)});
    	cursor.moveToFirst();
    	Grade grade  = null;
		while(!cursor.isAfterLast()){
			String name = cursor.getString(1);
			String managerId = cursor.getString(2);
			int status = cursor.getInt(3);
			
			grade = new Grade(this, gradeId, name, managerId, status);
			break;
		}
    	cursor.close();
    	return grade;
    }
    
    /**
     * Case-insensitive substring search over name and name_pinyin for one user type, skipping rows
     * with negative status. Null or empty input returns an empty list without querying.
     * Whitespace-only input trims to "" and becomes "%%", which matches every non-null name.
     */
    public List<User> searchUser(String searchName, int userType, int top){
    	List<User> users = new ArrayList<User>();
    	if(searchName==null||searchName.equals("")) return users;
    	
    	searchName = searchName.trim().toLowerCase();
    	// For example " Ab " becomes "%ab%"; a % or _ typed by the user keeps its LIKE meaning
    	// because nothing is escaped.
    	String pattern = "%"+searchName+"%";
    	
    	String strSQL = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire, title from users where user_type=? and status>=0 and (name like ? or name_pinyin like ?)";
    	// With no ORDER BY, SQLite decides which matching rows survive the LIMIT.
    	if(top>0){
    		strSQL += " LIMIT " + top;
    	}
    	
    	Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(userType), pattern, pattern});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int userId = cursor.getInt(0);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			int gradeId = cursor.getInt(4);
			String image = cursor.getString(5);
			String mobile = cursor.getString(6);
			int status = cursor.getInt(8);
			int expire = cursor.getInt(9);
			String title = cursor.getString(10);
			
			// userType comes from the argument, which equals the row value because the query
			// filters on it.
			User user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);

			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
    	return users;
    }
    
    /**
     * Returns every grade with status >= 0 in SQLite's row order; an empty table yields an empty
     * list.
     */
    public List<Grade> getGrades(){
    	List<Grade> grades = new ArrayList<Grade>();
    	
    	String strSQL = "select id, name, manager_id, status from grades where status >= 0";
    	Cursor cursor = db.rawQuery(strSQL, new String[]{});
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int gradeId = cursor.getInt(0);
			String name = cursor.getString(1);
			String managerId = cursor.getString(2);
			int status = cursor.getInt(3);
			
			Grade grade = new Grade(this, gradeId, name, managerId, status);

			grades.add(grade);
			cursor.moveToNext();
		}
		cursor.close();
    	return grades;
    }
    
    /**
     * Finds a card's owner by joining users to user_card on card_no; if several rows match, only
     * the first is used. Here the card number and card status come from the join. Because
     * card.status sits at index 9, expire and title are read from 10 and 11, one later than in
     * getUserById.
     */
    public User getUserByCardNo(int cardNo){
    	String strSQL = "select user.id, user.user_type, user.name, user.sex, user.grade_id, user.image, user.mobile, user.teachers, user.status, card.status, user.expire, user.title, user.borrowing_count from users user, user_card card  where user.id=card.user_id and card.card_no=?";
    	
    	Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(cardNo)});
    	cursor.moveToFirst();
    	User user  = null;
		while(!cursor.isAfterLast()){
			int userId = cursor.getInt(0);
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			int gradeId = cursor.getInt(4);
			String image = cursor.getString(5);
			String mobile = cursor.getString(6);
			int status = cursor.getInt(8);
			int cardStatus = cursor.getInt(9);
			int expire = cursor.getInt(10);
			String title = cursor.getString(11);
			int borrowCount = cursor.getInt(12);
			
			user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setCard(cardNo, cardStatus);
			user.setStatus(status);
			user.setExpire(expire);
			user.setTitle(title);
			break;
		}
    	cursor.close();
    	return user;
    }
    
    
    /**
     * userId is an int, so it is concatenated into the SQL text rather than bound as a parameter.
     * A relation stored without cardNo comes back with a null card number.
     */
    public List<UserRelation> getRelations(int userId){
    	String strSQL = "select call_name, name, mobile, image, card_no from user_relation  where user_id="+userId;
    	
    	Cursor cursor = db.rawQuery(strSQL, null);
		List<UserRelation> relations = new ArrayList<UserRelation>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			String callName = cursor.getString(0);
			String name = cursor.getString(1);
			String mobile = cursor.getString(2);
			String image = cursor.getString(3);
			String cardNo = cursor.getString(4);
			
			UserRelation relation = new UserRelation(callName, name, mobile, image);
			relation.setCardNo(cardNo);
	
			relations.add(relation);
			cursor.moveToNext();
		}
		
		cursor.close();
		return relations;
    }
    
    /**
     * Resolves a comma-separated id list; for example " 3, ,7 " gives ids [3, 7] and the clause
     * "id IN (?,?)". Blank pieces are dropped. Null, empty or all-blank input returns an immutable
     * empty list, while a real result is a mutable ArrayList. Users with negative status are left
     * out, and rows come in SQLite's order, not the input order.
     */
    public List<User> getTeachers(String teacherIds){
    	if(teacherIds==null||teacherIds.equals("")) return Collections.emptyList();
    	
    	List<String> ids = new ArrayList<String>();
    	for(String part : teacherIds.split(",")){
    		String id = part.trim();
    		if(!id.equals("")) ids.add(id);
    	}
    	if(ids.isEmpty()) return Collections.emptyList();
    	
    	// One ? per id keeps every id a bound parameter; the placeholder count must equal
    	// ids.size() or rawQuery fails.
    	StringBuilder placeholders = new StringBuilder();
    	for(int i=0;i<ids.size();i++){
    		if(i>0) placeholders.append(",");
    		placeholders.append("?");
    	}
    	
    	String strSQL = "select id, user_type, name, sex, image, mobile, status, expire from users where status >=0 and id IN ("+placeholders+")";
    	Cursor cursor = db.rawQuery(strSQL, ids.toArray(new String[ids.size()]));
		List<User> teachers = new ArrayList<User>();
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			int userId = cursor.getInt(0);
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			String image = cursor.getString(4);
			String mobile = cursor.getString(5);
			int status = cursor.getInt(6);
			int expire = cursor.getInt(7);
			
			User user = new User(this, userId, userType, name, sex, image);
			user.setMobile(mobile);
			user.setStatus(status);
			user.setExpire(expire);
	
			teachers.add(user);
			cursor.moveToNext();
		}
		
		cursor.close();
		return teachers;
	}
    
    /**
     * MAX over an empty table yields NULL, which getInt reads as 0, so an empty records table
     * returns 0.
     */
    public int getMaxIndex(){
    	String strSQL = "select MAX(idx) from records";
    	Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int idx = cursor.getInt(0); 
		cursor.close();
    	return idx;
    }
    
    /**
     * COUNT(*) always yields exactly one row, so reading column 0 after moveToFirst holds even for
     * an empty table; the three count methods below rely on the same rule.
     */
    public int getUserCount(){
    	String strSQL = "select COUNT(*) from users";
    	Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0); 
		cursor.close();
    	return count;
    }
    
    public int getGradeCount(){
    	String strSQL = "select COUNT(*) from grades";
    	Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0); 
		cursor.close();
    	return count;
    }
    
    public int getUserCardCount(){
    	String strSQL = "select COUNT(*) from user_card";
    	Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0); 
		cursor.close();
    	return count;
    }
    
    public int getRecordCount(){
    	String strSQL = "select COUNT(*) from records";
    	Cursor cursor = db.rawQuery(strSQL, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0); 
		cursor.close();
    	return count;
    }
    
    /**
     * Runs caller-supplied SQL and flattens each row into "c0/c1/c2/c3/c4", joining rows with "#";
     * two rows give, for example, "1/a/b/c/d#2/e/f/g/h". The query must return at least five
     * columns, and column 0 is read as an int. An empty result gives "". A RuntimeException, such
     * as malformed SQL or too few columns, is printed and null is returned.
     */
    public String execQuery(String strSQL){
    	String result = null;
    	Cursor cursor = null;
    	try{
    		cursor = db.rawQuery(strSQL, null);
    		cursor.moveToFirst();
    		
    		StringBuffer sb = new StringBuffer();
    		while(!cursor.isAfterLast()){
    			sb.append(cursor.getInt(0)+"/"+cursor.getString(1)+"/"+cursor.getString(2)+"/"
    							+cursor.getString(3)+"/"+cursor.getString(4)+"#");
    			cursor.moveToNext();
    		}
    		
    		// Drops the trailing "#" left after the last row.
    		if (sb.length() > 0) {
    			sb.deleteCharAt(sb.length()-1);
    		}
    		// The finally block still closes the cursor after this return.
    		return sb.toString();
    		 
    	}catch(RuntimeException e){
    		e.printStackTrace();
    	}finally{
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return result;
    }
    
    /**
     * Executes one caller-supplied statement inside a transaction and returns true on success. If
     * execSQL throws a RuntimeException, false is returned and, since setTransactionSuccessful was
     * never reached, the work is rolled back.
     */
    public boolean execOther(String strSQL){
    	db.beginTransaction();
    	try{
    		db.execSQL(strSQL);
    		db.setTransactionSuccessful();
    	}catch(RuntimeException e){
    		e.printStackTrace();
    		return false;
    	}finally{
    		// Always ends the transaction, committing only when setTransactionSuccessful ran
    		// first.
    		db.endTransaction();
    	}
    	return true;
    }
}
