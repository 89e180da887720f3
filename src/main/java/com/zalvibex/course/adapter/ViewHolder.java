/*
 * Uses the same row widgets as DownViewHolder, but fills them from a name and byte counts or from
 * a DownloadRecord, and computes the percent here. Every method is a no-op after construction from
 * a null view.
 */
package com.zalvibex.course.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvibex.video.R;
import com.zalvibex.video.services.download.DownloadRecord;

public class ViewHolder {
	public TextView titleText;
	public Button continueButton;
	public Button pauseButton;
	public Button deleteButton;
	
	private boolean hasInited = false;

	public ViewHolder(View view) {
		if(view != null){
			titleText = (TextView) view.findViewById(R.id.down_title);
			pauseButton = (Button) view.findViewById(R.id.pause_btn);
			deleteButton = (Button) view.findViewById(R.id.delete_btn);
			continueButton = (Button) view.findViewById(R.id.download_btn);
			hasInited = true;
		}
	}
	
	public void onPause(){
		if(hasInited){
			pauseButton.setVisibility(View.GONE);
			continueButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Truncates toward zero: 512 of 2048 gives "(25%)" and 1 of 3 gives "(33%)". A zero total
	 * yields "(0%)" instead of dividing by zero.
	 */
	private String getPercent(long currSize, long totalSize){
		int percent = 0;
		if (totalSize != 0) {
			percent = (int) (100*((currSize * 1.0)/(totalSize * 1.0)));
		}
		return "(" + percent + "%)";
	}

	/**
	 * Only switches to the paused state. When not paused, the buttons keep whatever visibility an
	 * earlier call left.
	 */
	public void setData(DownloadRecord item, boolean isPaused){
		if(hasInited){
			titleText.setText(item.mName + getPercent(item.mCompletedSize, item.mTotalSize));
			if(isPaused){
				onPause();
			}
		}
	}
	
	public void setData(String name, long currSize, long totalSize){
		setData(name, currSize, totalSize, false);
	}
	
	/**
	 * Sets both buttons on every call, so a reused row shows exactly one of pause and continue.
	 */
	public void setData(String name, long currSize, long totalSize, boolean isPaused){
		if(hasInited){
			titleText.setText(name + getPercent(currSize, totalSize));
			if(isPaused){
				pauseButton.setVisibility(View.GONE);
				continueButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.VISIBLE);
				continueButton.setVisibility(View.GONE);
			}
		}
	}
}
