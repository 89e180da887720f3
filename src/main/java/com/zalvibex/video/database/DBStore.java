/*
 * Holds the schema contract shared by DBHelper and DBManager: table names, one content URI per
 * table, column names, projections, and the two status codes stored in video_info. Table names,
 * column classes and projections are package-private, so only this package builds SQL from them.
 * The URIs and status codes are public. Each column class implements BaseColumns, which supplies
 * the _ID name that DBHelper uses as the integer primary key.
 */
package com.zalvibex.video.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBStore {

	/**
	 * The content URIs below reach the database only if a content provider is registered under
	 * this authority.
	 */
	static final String AUTHORITY = "com.zalvibex.course";
	static final String DOWNLOAD_RECORD_TBL_NAME = "download_record";
	static final String VIDEO_INFO_TBL_NAME = "video_info";
	static final String VIDEO_DETAIL_INFO_TBL_NAME = "video_detail_info";

	public static final Uri DOWNLOAD_RECORD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + DOWNLOAD_RECORD_TBL_NAME);
	public static final Uri VIDEO_INFO_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + VIDEO_INFO_TBL_NAME);
	public static final Uri VIDEO_DETAIL_INFO_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + VIDEO_DETAIL_INFO_TBL_NAME);

	static class DOWNLOAD_RECORD implements BaseColumns {
		public static final String URL_STR = "urlStr";
		public static final String NAME = "name";
		public static final String TOTAL_SIZE = "total_size";
		public static final String COMPLETED_SIZE = "completed_size";
		public static final String FILE = "file";
	}
	
	/**
	 * Has no _ID and no file column, so readers of this projection cannot get a record's file
	 * path.
	 */
	static final String[] DOWNLOAD_RECORD_PROJECTION = new String[] {
		DBStore.DOWNLOAD_RECORD.URL_STR,
		DBStore.DOWNLOAD_RECORD.NAME,
		DBStore.DOWNLOAD_RECORD.TOTAL_SIZE,
		DBStore.DOWNLOAD_RECORD.COMPLETED_SIZE
	};
	
	/**
	 * Column order does not matter, because DBManager looks each column up by name with
	 * getColumnIndexOrThrow.
	 */
	static final String[] VIDEO_DETAIL_INFO_PROJECTION = new String[] { 
		DBStore.VIDEO_DETAIL_INFO.VIDEO_ID,
		DBStore.VIDEO_DETAIL_INFO.NAME,
		DBStore.VIDEO_DETAIL_INFO.AUTHOR,
		DBStore.VIDEO_DETAIL_INFO.INSTITUTION,
		DBStore.VIDEO_DETAIL_INFO.PUBLICATION_DATE,
		DBStore.VIDEO_DETAIL_INFO.DOWNLOADS,
		DBStore.VIDEO_DETAIL_INFO.VIEWS,
		DBStore.VIDEO_DETAIL_INFO.TAG,
		DBStore.VIDEO_DETAIL_INFO.DESCRIPTION,
		DBStore.VIDEO_DETAIL_INFO.FAVORITE_ID,
		
		DBStore.VIDEO_DETAIL_INFO.VIDEO_1080P,
		DBStore.VIDEO_DETAIL_INFO.VIDEO_720P,
		DBStore.VIDEO_DETAIL_INFO.VIDEO_480P,
		DBStore.VIDEO_DETAIL_INFO.VIDEO_360P,
	};
	
	static final String[] VIDEO_INFO_PROJECTION = new String[] { 
		DBStore.VIDEO_INFO.VIDEO_ID,
		DBStore.VIDEO_INFO.NAME,
		DBStore.VIDEO_INFO.AUTHOR,
		DBStore.VIDEO_INFO.THUMB,
		DBStore.VIDEO_INFO.SEQ_ID,
		DBStore.VIDEO_INFO.STATUS,
		DBStore.VIDEO_INFO.URL,
		DBStore.VIDEO_INFO.FILE
	};

	static class VIDEO_INFO implements BaseColumns {
		/**
		 * "id" is a unique text video id, separate from the integer _ID key. Queries, deletes and
		 * the detail table's foreign key all match on it.
		 */
		public static final String VIDEO_ID = "id";
		public static final String URL = "url";
		public static final String FILE = "file";
		public static final String STATUS = "status";
		public static final String NAME = "name";
		public static final String AUTHOR = "author";
		public static final String SEQ_ID = "seq_id";
		public static final String THUMB = "thumb";
	}

	static class VIDEO_DETAIL_INFO implements BaseColumns {
		/**
		 * Uses the same column name "id" as VIDEO_INFO.VIDEO_ID. That shared name is what the
		 * foreign key in DBHelper references.
		 */
		public static final String VIDEO_ID = "id";
		public static final String NAME = "name";
		public static final String AUTHOR = "author";
		public static final String INSTITUTION = "institution";
		public static final String PUBLICATION_DATE = "publication_date";
		public static final String DOWNLOADS = "downloads";
		public static final String VIEWS = "views";
		public static final String TAG = "tag";
		public static final String DESCRIPTION = "description";
		public static final String FAVORITE_ID = "favorite_id";
		
		/**
		 * Each of the four resolution columns stores "file##size", written by generateVideoStr and
		 * parsed by getFileInfo.
		 */
		public static final String VIDEO_1080P = "video_1080";
		public static final String VIDEO_720P = "video_720";
		public static final String VIDEO_480P = "video_480";
		public static final String VIDEO_360P = "video_360";

	}
	
	/**
	 * 10 is also the status column's default in DBHelper, so new video rows start as downloading.
	 * 11 marks a finished download.
	 */
	public static final int STATUS_DOWNLOADING = 10;
	public static final int STATUS_DOWNLOADED = 11;
}
