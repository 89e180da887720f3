/*
 * Process-wide singleton that reads and writes the three tables through the ContentResolver and
 * DBStore's content URIs, never by opening the database itself. Download records hold byte
 * progress per URL. Video entries carry a status, either downloading or downloaded, and most
 * lookups and deletes filter on it. Detail rows store a whole VideoContentModel keyed by video id.
 * On insert, tag lists and per-resolution file info are flattened into "##"-joined strings, and on
 * read they are split back. Every query method closes its cursor in a finally block, even when
 * mapping a row throws.
 */
package com.zalvibex.video.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvibex.video.models.VideoContentModel;
import com.zalvibex.video.models.VideoContentModel.FileInfo;
import com.zalvibex.video.models.VideoContentModel.Resolution;
import com.zalvibex.video.models.VideoInfo;
import com.zalvibex.video.services.download.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	/**
	 * One separator serves two encodings: the tag list ("a##b##") and the resolution file info
	 * ("file##size").
	 */
	private static final String SPLITER = "##";
	private static DBManager manager;
	private ContentResolver mContentResolver;

	private DBManager(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * The instance is created once. Only the Context from the first call supplies the resolver,
	 * and contexts passed later are ignored.
	 */
	public static DBManager getDBManager(Context context) {
		if (manager == null) {
			manager = new DBManager(context);
		}
		return manager;
	}

	/**
	 * Returns every download record in provider order. The list is empty, not null, when the table
	 * has no rows.
	 */
	public List<DownloadRecord> getDownloadRecords() {
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		Cursor cursor = mContentResolver.query(
				DBStore.DOWNLOAD_RECORD_CONTENT_URI,
				DBStore.DOWNLOAD_RECORD_PROJECTION, null, null, null);
		try {
			while (cursor.moveToNext()) {
				records.add(getDownloadRecord(cursor));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	/**
	 * Maps the cursor's current row. mFile is left unset because DOWNLOAD_RECORD_PROJECTION has no
	 * file column, and asking for it here would throw from getColumnIndexOrThrow.
	 */
	private DownloadRecord getDownloadRecord(Cursor cursor) {
		DownloadRecord record = new DownloadRecord();
		record.mName = cursor.getString(cursor
				.getColumnIndexOrThrow(DBStore.DOWNLOAD_RECORD.NAME));
		record.mCompletedSize = cursor.getLong(cursor
				.getColumnIndexOrThrow(DBStore.DOWNLOAD_RECORD.COMPLETED_SIZE));
		record.mTotalSize = cursor.getLong(cursor
				.getColumnIndexOrThrow(DBStore.DOWNLOAD_RECORD.TOTAL_SIZE));
		record.mUrlStr = cursor.getString(cursor
				.getColumnIndexOrThrow(DBStore.DOWNLOAD_RECORD.URL_STR));
		return record;
	}

	/**
	 * Returns null when no record matches. Since the URL column is unique, at most one row can
	 * match.
	 */
	public DownloadRecord getDownloadRecord(String url) {
		DownloadRecord record = null;
		Cursor cursor = mContentResolver.query(
				DBStore.DOWNLOAD_RECORD_CONTENT_URI,
				DBStore.DOWNLOAD_RECORD_PROJECTION, DBStore.DOWNLOAD_RECORD.URL_STR
						+ "=?", new String[] { url }, null);
		try {
			if (cursor.moveToFirst()) {
				record = getDownloadRecord(cursor);
			}
		} finally {
			cursor.close();
		}
		return record;
	}

	/**
	 * Returns the number of rows changed. A result of 0 means no record exists yet for url, and
	 * this method does not create one.
	 */
	public int updateDownloadRecord(String url, long completeSize, long totalSize) {
		ContentValues values = new ContentValues();
		values.put(DBStore.DOWNLOAD_RECORD.COMPLETED_SIZE, completeSize);
		values.put(DBStore.DOWNLOAD_RECORD.TOTAL_SIZE, totalSize);
		return mContentResolver
				.update(DBStore.DOWNLOAD_RECORD_CONTENT_URI, values,
						DBStore.DOWNLOAD_RECORD.URL_STR + "=?",
						new String[] { url });
	}

	/**
	 * Only url, name and file are set, so both sizes start at the table default of 0. The result
	 * is whatever Uri the provider returns for the new row.
	 */
	public Uri insertDownloadRecord(String url, String name, String file) {
		ContentValues values = new ContentValues();
		values.put(DBStore.DOWNLOAD_RECORD.URL_STR, url);
		values.put(DBStore.DOWNLOAD_RECORD.NAME, name);
		values.put(DBStore.DOWNLOAD_RECORD.FILE, file);
		return mContentResolver.insert(DBStore.DOWNLOAD_RECORD_CONTENT_URI,
				values);
	}
	
	public Uri insertDownloadRecord(DownloadRecord record) {
		ContentValues values = new ContentValues();
		values.put(DBStore.DOWNLOAD_RECORD.URL_STR, record.mUrlStr);
		values.put(DBStore.DOWNLOAD_RECORD.NAME, record.mName);
		values.put(DBStore.DOWNLOAD_RECORD.FILE, record.mFile);
		return mContentResolver.insert(DBStore.DOWNLOAD_RECORD_CONTENT_URI,
				values);
	}
	
	/**
	 * The public form always removes the downloading entry for url. A downloaded video entry with
	 * the same URL is left in place.
	 */
	public void deleteDownloadRecord(String url) {
		deleteDownloadRecord(url, true);
	}
	
	/**
	 * First removes the progress record, then the video_info row for the same URL whose status
	 * matches the flag: true selects STATUS_DOWNLOADING (10), false selects STATUS_DOWNLOADED
	 * (11).
	 */
	private void deleteDownloadRecord(String url, boolean downloding) {
		mContentResolver.delete(DBStore.DOWNLOAD_RECORD_CONTENT_URI
				, DBStore.DOWNLOAD_RECORD.URL_STR + "=?"
				, new String[] {url});
		mContentResolver.delete(DBStore.VIDEO_INFO_CONTENT_URI
				, DBStore.VIDEO_INFO.URL + "=? AND " + 
						DBStore.VIDEO_INFO.STATUS + "=?"
				, new String[] {url, downloding ? 
						String.valueOf(DBStore.STATUS_DOWNLOADING) 
						: String.valueOf(DBStore.STATUS_DOWNLOADED) });
	}

	/**
	 * Collects the URL of every video entry still marked downloading. The list is empty when there
	 * are none.
	 */
	public List<String> getDownloadUrls() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = mContentResolver.query(
				DBStore.VIDEO_INFO_CONTENT_URI
				, new String[] { DBStore.VIDEO_INFO.URL }
				, DBStore.VIDEO_INFO.STATUS+"=?"
				, new String[] { String.valueOf(DBStore.STATUS_DOWNLOADING) }, null);
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Gives the stored file path only for an entry already marked downloaded. A still-downloading
	 * or unknown id yields null.
	 */
	public String getDownloadedVideoFile(String id) {
		String path = null;
		Cursor cursor = mContentResolver.query(
				DBStore.VIDEO_INFO_CONTENT_URI
				, new String[] { DBStore.VIDEO_INFO.FILE,}
				, DBStore.VIDEO_INFO.VIDEO_ID+"=? AND "+
					DBStore.VIDEO_INFO.STATUS + "=?"
				, new String[] { id, 
						String.valueOf(DBStore.STATUS_DOWNLOADED)}
				, null);
		try {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return path;
	}

	/**
	 * Returns the NAME column of the downloading entry for url, or null when that URL has no such
	 * entry.
	 */
	public String getDownloadingFileName(String url) {
		String fileName = null;
		Cursor cursor = mContentResolver.query(DBStore.VIDEO_INFO_CONTENT_URI,
				new String[] { DBStore.VIDEO_INFO.NAME },
				DBStore.VIDEO_INFO.STATUS + "=? AND "
						+ DBStore.VIDEO_INFO.URL + "=?", new String[] {
						String.valueOf(DBStore.STATUS_DOWNLOADING), url }, null);
		try {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return fileName;
	}

	/**
	 * The flag picks the status to match. Only id, author, name, thumb and seq_id are copied into
	 * the result, even though the projection also fetches status, url and file.
	 */
	public VideoInfo getVideoInfo(String id, boolean downloading) {
		VideoInfo info = null;
		Cursor cursor = mContentResolver
				.query(DBStore.VIDEO_INFO_CONTENT_URI,
						DBStore.VIDEO_INFO_PROJECTION,
						DBStore.VIDEO_INFO.VIDEO_ID
								+ "=? AND " + DBStore.VIDEO_INFO.STATUS
								+ "=?", new String[] { id,
								String.valueOf(downloading ? DBStore.STATUS_DOWNLOADING
										: DBStore.STATUS_DOWNLOADED) }, null);
		try {
			if (cursor.moveToFirst()) {
				info = new VideoInfo();

				info.setId(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.VIDEO_ID)));
				info.setAuthor(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.AUTHOR)));
				info.setName(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.NAME)));
				info.setThumb(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.THUMB)));
				info.setSeq_id(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.SEQ_ID)));
			}
		} finally {
			cursor.close();
		}
		return info;
	}

	/**
	 * Matches on URL alone, so it changes every row for that URL whatever its current status.
	 * Passing false with the final path moves an entry to downloaded.
	 */
	public int updateVideoInfo(boolean downloading, String url, String file) {
		ContentValues values = new ContentValues();
		values.put(DBStore.VIDEO_INFO.FILE, file);
		values.put(DBStore.VIDEO_INFO.STATUS,
				downloading ? DBStore.STATUS_DOWNLOADING : DBStore.STATUS_DOWNLOADED);
		return mContentResolver.update(DBStore.VIDEO_INFO_CONTENT_URI, values,
				DBStore.VIDEO_INFO.URL + "=?", new String[] { url });
	}

	/**
	 * No status is written, so the column default (STATUS_DOWNLOADING) applies. The file stays
	 * null until updateVideoInfo sets it.
	 */
	public Uri insertVideoInfo(VideoInfo info, String url) {
		ContentValues values = new ContentValues();
		values.put(DBStore.VIDEO_INFO.AUTHOR, info.getAuthor());
		values.put(DBStore.VIDEO_INFO.NAME, info.getName());
		values.put(DBStore.VIDEO_INFO.SEQ_ID, info.getSeq_id());
		values.put(DBStore.VIDEO_INFO.THUMB, info.getThumb());
		values.put(DBStore.VIDEO_INFO.VIDEO_ID, info.getId());
		values.put(DBStore.VIDEO_INFO.URL, url);
		return mContentResolver
				.insert(DBStore.VIDEO_INFO_CONTENT_URI, values);
	}
	
	/**
	 * While foreign keys are on, this also removes the matching detail row through the cascade.
	 */
	public int deleteVideoInfo(String videoInfoId) {
		return mContentResolver.delete(DBStore.VIDEO_INFO_CONTENT_URI
				, DBStore.VIDEO_INFO.VIDEO_ID+"=?" 
				, new String[] { videoInfoId });
	}

	public ArrayList<VideoInfo> getDownloadedVideoInfos() {
		return getVideoInfos(false);
	}
	
	/**
	 * Same row mapping as getVideoInfo, applied to every row with the chosen status. Returns an
	 * empty list when nothing matches.
	 */
	private ArrayList<VideoInfo> getVideoInfos(boolean downloading) {
		ArrayList<VideoInfo> infos = new ArrayList<VideoInfo>();
		Cursor cursor = mContentResolver.query(
				DBStore.VIDEO_INFO_CONTENT_URI
				, DBStore.VIDEO_INFO_PROJECTION
				, DBStore.VIDEO_INFO.STATUS+"=?"
				, new String[] { String.valueOf(downloading ? DBStore.STATUS_DOWNLOADING : DBStore.STATUS_DOWNLOADED)}
				, null);
		try {
			while(cursor.moveToNext()) {
				VideoInfo info = new VideoInfo();
				info.setId(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.VIDEO_ID)));
				info.setAuthor(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.AUTHOR)));
				info.setName(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.NAME)));
				info.setThumb(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.THUMB)));
				info.setSeq_id(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_INFO.SEQ_ID)));
				infos.add(info);
			}
		} finally {
			cursor.close();
		}
		
		return infos;
	}

	/**
	 * info.video must not be null, because all four resolutions are read from it. The insert
	 * result is discarded. With foreign keys on, the insert needs an existing video_info row whose
	 * id equals videoInfoId.
	 */
	public void insertVideoDetailInfo(String videoInfoId,
			VideoContentModel info) {
		ContentValues values = new ContentValues();
		values.put(DBStore.VIDEO_DETAIL_INFO.VIDEO_ID, videoInfoId);
		values.put(DBStore.VIDEO_DETAIL_INFO.AUTHOR, info.author);
		values.put(DBStore.VIDEO_DETAIL_INFO.DESCRIPTION, info.description);
		values.put(DBStore.VIDEO_DETAIL_INFO.DOWNLOADS, info.downloads);
		values.put(DBStore.VIDEO_DETAIL_INFO.FAVORITE_ID, info.favorite_id);
		values.put(DBStore.VIDEO_DETAIL_INFO.INSTITUTION, info.institution);
		values.put(DBStore.VIDEO_DETAIL_INFO.NAME, info.name);
		values.put(DBStore.VIDEO_DETAIL_INFO.PUBLICATION_DATE,
				info.publication_date);
		values.put(DBStore.VIDEO_DETAIL_INFO.TAG, generateTagStr(info.tag));
		values.put(DBStore.VIDEO_DETAIL_INFO.VIDEO_1080P,
				generateVideoStr(info.video._1080p));
		values.put(DBStore.VIDEO_DETAIL_INFO.VIDEO_360P,
				generateVideoStr(info.video._360p));
		values.put(DBStore.VIDEO_DETAIL_INFO.VIDEO_720P,
				generateVideoStr(info.video._720p));
		values.put(DBStore.VIDEO_DETAIL_INFO.VIDEO_480P,
				generateVideoStr(info.video._480p));
		values.put(DBStore.VIDEO_DETAIL_INFO.VIEWS, info.views);
		mContentResolver.insert(DBStore.VIDEO_DETAIL_INFO_CONTENT_URI, values);
	}
	
	/**
	 * For example, ["a", "b"] becomes "a##b##", with a trailing separator. A null or empty list
	 * yields null, so the column stays NULL.
	 */
	private String generateTagStr(ArrayList<String> tag) {
		String tagStr = null;
		if (tag != null && tag.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String t : tag) {
				sb.append(t).append(SPLITER);
			}
			tagStr = sb.toString();
		}
		return tagStr;
	}
	
	// Stored as "file##file_size", read back by getFileInfo
	private String generateVideoStr(FileInfo info) {
		// A missing resolution is stored as NULL. For example, file "v.mp4" with size 1024 becomes
		// "v.mp4##1024".
		return info!=null ? info.file + SPLITER + info.file_size : null;
	}

	/**
	 * Returns null when no detail row exists for videoInfoId. Numeric columns are read with getInt
	 * and text columns with getString.
	 */
	public VideoContentModel getVideoDetailInfo(String videoInfoId) {
		VideoContentModel info = null;
		Cursor cursor = mContentResolver.query(
				DBStore.VIDEO_DETAIL_INFO_CONTENT_URI
				, DBStore.VIDEO_DETAIL_INFO_PROJECTION
				, DBStore.VIDEO_DETAIL_INFO.VIDEO_ID+"=?"
				, new String[] { videoInfoId }
				, null);
		try {
			if (cursor.moveToFirst()) {
				info = new VideoContentModel();
				info.favorite_id = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.FAVORITE_ID));
				
				String value1080p = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.VIDEO_1080P));
				String value720p = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.VIDEO_720P));
				String value480p = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.VIDEO_480P));
				String value360p = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.VIDEO_360P));
				// A Resolution is always created, so info.video is never null here. A resolution
				// whose column was NULL or empty stays null inside it.
				info.video = new Resolution();
				info.video._720p = getFileInfo(value720p);
				info.video._480p = getFileInfo(value480p);
				info.video._360p = getFileInfo(value360p);
				info.video._1080p = getFileInfo(value1080p);
				info.author = cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.AUTHOR));
				info.description = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.DESCRIPTION));
				info.downloads = cursor
						.getInt(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.DOWNLOADS));
				info.institution = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.INSTITUTION));
				info.name = cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.NAME));
				info.publication_date = cursor
						.getString(cursor
								.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.PUBLICATION_DATE));
				info.views = cursor.getInt(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.VIEWS));
				// getTag turns the stored "a##b##" form back into a list, or null when the column
				// is NULL or empty.
				info.tag = getTag(cursor.getString(cursor
						.getColumnIndexOrThrow(DBStore.VIDEO_DETAIL_INFO.TAG)));
			}
		} finally {
			cursor.close();
		}
		
		return info;
	}

	/**
	 * Inverse of generateVideoStr: "v.mp4##1024" gives file "v.mp4" and file_size "1024", and
	 * "v.mp4##" gives an empty file_size.
	 */
	private FileInfo getFileInfo(String str) {
		FileInfo info = null;
		if (str != null && !"".equals(str) ) {
			// The -1 limit keeps a trailing empty field, so strs[1] exists for a value ending in
			// "##". A value with no "##" at all gives a one-element array, and strs[1] then throws
			// ArrayIndexOutOfBoundsException.
			String[] strs = str.split(SPLITER, -1);
			info = new FileInfo();
			info.file = strs[0];
			info.file_size = strs[1];
		}
		return info;
	}
	

	private ArrayList<String> getTag(String tagStr) {
		if (tagStr != null && !"".equals(tagStr) ) {
			ArrayList<String> tags = new ArrayList<String>();
			// split without a limit drops trailing empty strings, so "a##b##" from generateTagStr
			// gives exactly ["a", "b"].
			String[] tagArr = tagStr.split(SPLITER);
			for(String tag: tagArr) {
				tags.add(tag);
			}
			return tags;
		}
		return null;
	}
}
