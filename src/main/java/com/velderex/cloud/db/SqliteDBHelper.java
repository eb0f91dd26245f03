/*
 * Creates and migrates the app's local SQLite schema: user, card and grade tables, then visit
 * records, their images and user relations. onCreate builds the first layout and replays every
 * migration step, while onUpgrade replays only the steps after the stored version, so both paths
 * end at the same schema for VERSION 6. Each step is plain DDL run in order on the database the
 * framework passes in, and later steps alter tables that earlier ones create.
 */
package com.velderex.cloud.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velderex.cloud.utils.Constants;

/**
 * Sqlite帮助类
 * 创建、升级表
 *
 */
public class SqliteDBHelper extends SQLiteOpenHelper implements Constants {

    private static final String TAG = "SqliteDBHelper";

    /**
     * Schema version stored in the database file; raising it makes the framework call onUpgrade
     * with the old number on the next open. Each value from 2 to 6 matches one updateXToY step.
     */
    private static final int VERSION = 6;

    public SqliteDBHelper(Context context) {
        // This constructor always opens the database file DATABASE_NAME at the current VERSION.
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Lets the caller choose the file name, cursor factory and version. onUpgrade uses newVersion
     * only for logging, so an upgrade through this constructor still runs every step after
     * oldVersion up to update5To6.
     */
    public SqliteDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }


    /**
     * Runs only when the file has no schema yet. The steps are replayed in the same order that
     * onUpgrade uses, because update2To3 indexes the records and images tables that update1To2
     * creates, and update4To5 and update5To6 alter them.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        this.initDB(sqLiteDatabase);

        this.update1To2(sqLiteDatabase);
        this.update2To3(sqLiteDatabase);
        this.update3To4(sqLiteDatabase);
        this.update4To5(sqLiteDatabase);
        this.update5To6(sqLiteDatabase);
    }

    /**
     * Version 1 layout. None of these tables has a primary key, so the separate indexes cover the
     * id columns. 'if not exists' guards only the index statements; the create table statements
     * fail if a table already exists.
     */
    private void initDB(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "init db");
        String usersSQL = "create table users(id integer, user_type integer default 0, "
                + "status integer default 0, name varchar(255), "
                + "name_pinyin varchar(255), mobile varchar(255), "
                + "sex integer default 0, grade_name varchar(255), "
                + "image varchar(255), teachers varchar(255), "
                + "grade_id integer default 0,  "
                + "expire integer default 0, "
                + "title varchar(255) default '')";
        String userCardSQL = "create table user_card(user_id"
                + " integer, card_no integer default 0, "
                + "status integer default 0)";
        String gradesSQL = "create table grades(id"
                + " integer, name varchar(255), manager_id varchar(255), "
                + "status integer default 0)";

        sqLiteDatabase.execSQL(usersSQL);
        sqLiteDatabase.execSQL(userCardSQL);
        sqLiteDatabase.execSQL(gradesSQL);

        sqLiteDatabase.execSQL("create index if not exists users_id on users(id)");
        sqLiteDatabase.execSQL("create index if not exists user_card_user_id on user_card(user_id)");
        sqLiteDatabase.execSQL("create index if not exists grades_id on grades(id)");
    }

    private void update1To2(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "update1To2");
        // idx is an autoincrement primary key, so each new row gets a larger id than the rows
        // before it; check_time has no default and stays null unless it is written.
        String recordsSQL = "create table records(idx integer primary key autoincrement, "
                + "card_no varchar(255) default '', name varchar(255) default '', "
                + "sex integer default 0, nation varchar(255) default '', "
                + "birthday varchar(255) default '', authority varchar(255) default '', "
                + "address varchar(255) default '', valid_date_start varchar(255) default '', "
                + "valid_date_end varchar(255) default '', send_flag integer default 0, "
                + "check_time date)";
        String imagesSQL = "create table images(idx integer primary key autoincrement, "
                + "record_idx integer default 0, "
                + "image varchar(255) default '', send_flag integer default 0, "
                + "check_time date)";

        sqLiteDatabase.execSQL(recordsSQL);
        sqLiteDatabase.execSQL(imagesSQL);

        sqLiteDatabase.execSQL("create index if not exists records_idx on records(idx)");
        sqLiteDatabase.execSQL("create index if not exists images_idx on images(idx)");
    }

    private void update2To3(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "update2To3");

        // SQLite adds the column to existing rows, which receive the column default.
        sqLiteDatabase.execSQL("alter table records add image varchar(255) default ''");

        sqLiteDatabase.execSQL("create index if not exists records_check_time on records(check_time)");
        sqLiteDatabase.execSQL("create index if not exists records_send_flag on records(send_flag)");

        sqLiteDatabase.execSQL("create index if not exists images_record_idx on images(record_idx)");
        sqLiteDatabase.execSQL("create index if not exists images_check_time on images(check_time)");
        sqLiteDatabase.execSQL("create index if not exists images_send_flag on images(send_flag)");
    }

    private void update3To4(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "update3To4");

        String userRelationSQL = "create table user_relation(user_id integer, "
                + "call_name varchar(255) default '', name varchar(255) default '', "
                + "mobile varchar(255) default '', "
                + "image varchar(255) default '', sex integer default 0, "
                + "card_no varchar(255) default '')";

        sqLiteDatabase.execSQL(userRelationSQL);

        sqLiteDatabase.execSQL("create index if not exists relation_user_id on user_relation(user_id)");
    }

    private void update4To5(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "update4To5");

        // These alter statements have no guard, so each must run once per database; only the
        // version checks in onUpgrade keep them from repeating.
        sqLiteDatabase.execSQL("alter table records add code varchar(255) default ''");

        sqLiteDatabase.execSQL("alter table images add code varchar(255) default ''");

        sqLiteDatabase.execSQL("alter table images add record_code varchar(255) default ''");
    }

    private void update5To6(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "update5To6");

        sqLiteDatabase.execSQL("alter table images add check_flag integer default 0");

        sqLiteDatabase.execSQL("alter table images add confidence DECIMAL(12,6) default 0");
    }

    /**
     * Each check uses <=, so one upgrade falls through every later step. Example: oldVersion 3
     * runs update3To4, update4To5 and update5To6 in that order, while oldVersion 5 runs only
     * update5To6. A new step needs a call here and one in onCreate, or fresh and upgraded
     * databases end up with different tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "db update " + oldVersion + " => " + newVersion);

        if (oldVersion <= 1) {
            this.update1To2(sqLiteDatabase);
        }
        if (oldVersion <= 2) {
            this.update2To3(sqLiteDatabase);
        }
        if (oldVersion <= 3) {
            this.update3To4(sqLiteDatabase);
        }
        if (oldVersion <= 4) {
            this.update4To5(sqLiteDatabase);
        }
        if (oldVersion <= 5) {
            this.update5To6(sqLiteDatabase);
        }
    }
}
