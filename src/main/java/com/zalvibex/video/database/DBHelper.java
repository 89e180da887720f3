/*
 * Creates and upgrades the SQLite database "download.db" with three tables: download progress rows
 * keyed by a unique URL, video entries with a unique video id, a unique URL and a status, and
 * detail rows that point at video entries by id. On upgrade, all three tables are dropped and
 * rebuilt, so stored rows do not survive a version bump. Each writable connection turns foreign
 * keys on when it opens. With them on, deleting a video entry, or changing its id, cascades to its
 * detail row. Table and column names come from DBStore.
 */
package com.zalvibex.video.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		// Schema version 10. Raising this number makes the framework call onUpgrade, which
		// discards every table rather than migrating it.
		super(context, "download.db", null, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both size columns default to 0, so a row inserted with only url, name and file starts
		// with no progress. The UNIQUE on the URL column makes a second row for the same URL
		// violate the constraint.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ DBStore.DOWNLOAD_RECORD_TBL_NAME + "("
				+ DBStore.DOWNLOAD_RECORD._ID
				+ " INTEGER PRIMARY KEY ,"
				+ DBStore.DOWNLOAD_RECORD.COMPLETED_SIZE
				+ " LONG DEFAULT 0 ,"
				+ DBStore.DOWNLOAD_RECORD.TOTAL_SIZE
				+ " LONG DEFAULT 0,"
				+ DBStore.DOWNLOAD_RECORD.FILE
				+ " TEXT, "
				+ DBStore.DOWNLOAD_RECORD.NAME
				+ " TEXT, "
				+ DBStore.DOWNLOAD_RECORD.URL_STR
				+ " TEXT UNIQUE);");
		// STATUS defaults to 10, the same value as DBStore.STATUS_DOWNLOADING. A row inserted
		// without a status is therefore treated as still downloading.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ DBStore.VIDEO_INFO_TBL_NAME + "("
						+ DBStore.VIDEO_INFO._ID
						+ " INTEGER PRIMARY KEY ,"
						+ DBStore.VIDEO_INFO.VIDEO_ID
						+ " TEXT UNIQUE,"
						+ DBStore.VIDEO_INFO.AUTHOR
						+ " TEXT,"
						+ DBStore.VIDEO_INFO.NAME
						+ " TEXT,"
						+ DBStore.VIDEO_INFO.THUMB
						+ " TEXT,"
						+ DBStore.VIDEO_INFO.URL
						+ " TEXT UNIQUE,"
						+ DBStore.VIDEO_INFO.FILE
						+ " TEXT, "
						+ DBStore.VIDEO_INFO.STATUS
						+ " INTEGER DEFAULT 10,"
						+ DBStore.VIDEO_INFO.SEQ_ID
						+ " TEXT);");
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ DBStore.VIDEO_DETAIL_INFO_TBL_NAME + "("
				+ DBStore.VIDEO_DETAIL_INFO._ID
				+ " INTEGER PRIMARY KEY ,"
				+ DBStore.VIDEO_DETAIL_INFO.VIDEO_ID
				+ " TEXT UNIQUE,"
				+ DBStore.VIDEO_DETAIL_INFO.AUTHOR
				+ " TEXT,"
				+ DBStore.VIDEO_DETAIL_INFO.NAME
				+ " TEXT,"
				+ DBStore.VIDEO_DETAIL_INFO.DESCRIPTION
				+ " TEXT,"
				+ DBStore.VIDEO_DETAIL_INFO.DOWNLOADS
				+ " INTEGER,"
				+ DBStore.VIDEO_DETAIL_INFO.VIEWS
				+ " INTEGER ,"
				+ DBStore.VIDEO_DETAIL_INFO.FAVORITE_ID
				+ " INTEGER,"
				+ DBStore.VIDEO_DETAIL_INFO.PUBLICATION_DATE
				+ " TEXT,"
				+ DBStore.VIDEO_DETAIL_INFO.TAG
				+ " TEXT ,"
				+ DBStore.VIDEO_DETAIL_INFO.VIDEO_1080P
				+ " TEXT ,"
				+ DBStore.VIDEO_DETAIL_INFO.VIDEO_720P
				+ " TEXT ,"
				+ DBStore.VIDEO_DETAIL_INFO.VIDEO_360P
				+ " TEXT ,"
				+ DBStore.VIDEO_DETAIL_INFO.VIDEO_480P
				+ " TEXT ,"
				+ DBStore.VIDEO_DETAIL_INFO.INSTITUTION
				+ " TEXT, FOREIGN KEY("+DBStore.VIDEO_DETAIL_INFO.VIDEO_ID+") REFERENCES  "+DBStore.VIDEO_INFO_TBL_NAME +"("+DBStore.VIDEO_INFO.VIDEO_ID+") on delete cascade on update cascade );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DBStore.DOWNLOAD_RECORD_TBL_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DBStore.VIDEO_INFO_TBL_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DBStore.VIDEO_DETAIL_INFO_TBL_NAME);
		// onCreate is reused after the drops so the new schema is defined in one place only.
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
}
