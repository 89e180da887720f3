/*
 * Appends lines to, reads lines from, and deletes text files in a video_logs folder under external
 * storage. All three methods resolve the given name against the same mRoot folder. writeFile
 * creates the folder and the file when they are absent and adds one line per call. readFile
 * returns every line of a file in order.
 */
package com.zalvibex.video.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	private final static String ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	private static String mRoot = ROOT+"/video_logs";

	public static void deleteFile(String fileName) {
		File file = new File(mRoot, fileName);
		file.delete();
	}

	public static void writeFile(String fileName, final String content) {
		File path = new File(mRoot);
		if (!path.exists()) {
			path.mkdirs();
		}
		File file = new File(mRoot, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				// If the file can't be created, the content is dropped without any log.
				return;
			}
		}
		BufferedWriter bw = null;
		try {
			// The true flag opens the file for appending, so each call adds one newline-terminated
			// line after any existing content.
			bw = new BufferedWriter(new FileWriter(file, true));
			bw.write(content + "\n");
			bw.flush();
		} catch (IOException e1) {
			Log.e("err", "file not exist");
		} finally {
			if (bw != null)
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static List<String> readFile(String fileName) {
		File file = new File(mRoot, fileName);
		BufferedReader br = null;
		List<String> contentList = new ArrayList<String>();
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					file)));
			String line = null;
			while ((line = br.readLine()) != null) {
				contentList.add(line);
			}
		} catch (IOException e1) {
			// A missing or unreadable file gives the lines read so far, possibly none, so callers
			// get an empty list rather than null.
			Log.e("err", "file not exist");
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return contentList;
	}
}
