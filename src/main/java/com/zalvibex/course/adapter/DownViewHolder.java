/*
 * Holds the title text and three buttons of one download row. It fills them from a URL, a progress
 * percent and a pause flag, passed either directly or packed by getItemDataMap into a string map
 * keyed by Integer. Every display method does nothing when the holder was built from a null view.
 */
package com.zalvibex.course.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvibex.course.util.StringUtils;
import com.zalvibex.video.R;

import java.util.HashMap;

public class DownViewHolder {
	public TextView titleText;
	public Button continueButton;
	public Button pauseButton;
	public Button deleteButton;

	private boolean hasInited = false;

	/**
	 * Map keys used by getItemDataMap and setData(HashMap). All values are strings, so the pause
	 * flag is stored as "true" or "false" text.
	 */
	public static final int KEY_URL = 0;
	public static final int KEY_SPEED = 1;
	public static final int KEY_PROGRESS = 2;
	public static final int KEY_IS_PAUSED = 3;
	public static final String TRUE = "true";
	public static final String FALSE = "false";

	public DownViewHolder(View view) {
		if (view != null) {
			titleText = (TextView) view.findViewById(R.id.down_title);
			pauseButton = (Button) view.findViewById(R.id.pause_btn);
			deleteButton = (Button) view.findViewById(R.id.delete_btn);
			continueButton = (Button) view.findViewById(R.id.download_btn);
			hasInited = true;
		}
	}

	public void onPause() {
		if (hasInited) {
			pauseButton.setVisibility(View.GONE);
			continueButton.setVisibility(View.VISIBLE);
		}
	}

	public static HashMap<Integer, String> getItemDataMap(String url,
			String speed, String downPercent, String isPaused) {
		HashMap<Integer, String> data = new HashMap<Integer, String>();
		data.put(KEY_URL, url);
		data.put(KEY_SPEED, speed);
		// A null percent is stored as "0", so the title never shows "(null%)".
		data.put(KEY_PROGRESS, downPercent == null ? "0" : downPercent);
		data.put(KEY_IS_PAUSED, isPaused);
		return data;
	}

	public void setData(HashMap<Integer, String> data) {
		if (hasInited) {
			String downPercent = data.get(KEY_PROGRESS) == null ? "0" : data
					.get(KEY_PROGRESS);
			titleText.setText(StringUtils.getFileNameFromUrl(data
					.get(KEY_URL)) 
					+ "(" + downPercent + "%)");
			// Boolean.valueOf is true only for "true" in any letter case. A false flag leaves the
			// buttons as they were, whereas the four-argument setData always sets both buttons.
			if (Boolean.valueOf(data.get(KEY_IS_PAUSED))) {
				onPause();
			}
		}
	}
	
	public void setData(String url, String speed, String downPercent){
		setData(url, speed, downPercent, FALSE);
	}
	
	public void setData(String url, String speed, String downPercent, String isPaused){
		if (hasInited) {
			HashMap<Integer, String> data = getItemDataMap(url, speed, downPercent, isPaused);
			titleText.setText(StringUtils.getFileNameFromUrl(data
					.get(KEY_URL)) 
					+ "(" + data.get(KEY_PROGRESS) + "%)");
			// This match is case-sensitive, so "TRUE" counts as not paused and the pause button is
			// shown.
			if(TRUE.equals(isPaused)){
				pauseButton.setVisibility(View.GONE);
				continueButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.VISIBLE);
				continueButton.setVisibility(View.GONE);
			}
		}
	}
}
