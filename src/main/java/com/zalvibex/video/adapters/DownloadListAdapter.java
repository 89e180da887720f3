/*
 * Lists the download records held by the application's DownloadManager, one row per record showing
 * its name, percent done and pause, resume and delete buttons. getView binds a recycled ViewHolder
 * to a record and gives that record a callback tied to the holder, while the buttons forward to
 * the manager. Progress arriving through the callback is posted as a message to a Handler, which
 * redraws the row only if the holder still shows the same record. release drops this adapter's
 * callbacks from the shared records, and setData re-reads the list after a delete.
 */
package com.zalvibex.video.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalvibex.video.R;
import com.zalvibex.video.application.MyApplication;
import com.zalvibex.video.services.download.DownloadManager;
import com.zalvibex.video.services.download.DownloadRecord;

import java.util.List;

public class DownloadListAdapter extends BaseAdapter {
    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * The manager's list as returned, possibly null; setData swaps in a fresh one after a delete.
     */
    private List<DownloadRecord> mRecords;

    public DownloadListAdapter(Context context) {
        this.mContext = context;
        MyApplication app = (MyApplication) context.getApplicationContext();
        mDownloadManager = app.mDownloadManager;
        this.mRecords = mDownloadManager.getDownloadRecords();
    }

    @Override
    public int getCount() {
        return mRecords != null ? mRecords.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mRecords == null ? null : mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadRecord record = mRecords.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.download_item, null);
            holder.titleText = (TextView) convertView.findViewById(R.id.down_title);
            holder.pauseButton = (Button) convertView.findViewById(R.id.pause_btn);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete_btn);
            holder.continueButton = (Button) convertView.findViewById(R.id.download_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // update stores the record in the holder, and the callback and listeners made below read
        // it from there, so this must come first.
        holder.update(record);

        // The record's callback always follows the holder that shows it now. Resuming passes a
        // new callback for the current holder too.
        record.mCallback = new ManageDownloadCallback(holder);

        // continue / pause
        holder.continueButton.setOnClickListener(new OnDownloadListener(holder));
        // One listener class serves all three buttons and branches on the clicked view's id.
        holder.pauseButton.setOnClickListener(new OnDownloadListener(holder));
        // delete
        holder.deleteButton.setOnClickListener(new OnDownloadListener(holder));

        return convertView;
    }

    /**
     * The records outlive this list in the application's manager, so the list's screen calls this
     * when it is destroyed, to drop the callbacks that still point at this list's rows.
     */
    public void release() {
        // Callbacks set by other adapters are left untouched.
        for (DownloadRecord record : mRecords) {
            if (record.mCallback instanceof ManageDownloadCallback
                    && ((ManageDownloadCallback) record.mCallback).getAdapter() == this) {
                record.mCallback = null;
            }
        }
    }

    public void setData() {
        this.mRecords = mDownloadManager.getDownloadRecords();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        public TextView titleText;
        public Button pauseButton;
        public Button deleteButton;
        public Button continueButton;

        /**
         * The record this row shows now; replaced when the row is recycled, and compared by the
         * progress Handler.
         */
        private DownloadRecord mRecord;

        public ViewHolder() {
        }

        public void update(DownloadRecord record) {
            mRecord = record;
            setData(mRecord);
        }

        /**
         * Redraws from the sizes a progress report carried rather than the record's stored sizes.
         */
        public void update(long totalSize, long currentSize) {
            titleText.setText(mRecord.mName + getPercent(currentSize, totalSize));
            if (mRecord.mDownloadStatus) {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }
        }

        private void setData(DownloadRecord record) {
            titleText.setText(record.mName + getPercent(record.mCompletedSize, record.mTotalSize));
            if (record.mDownloadStatus) {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Rounds down: 1 of 3 bytes gives 100 * 0.333… = 33.3, cast to 33, so "(33%)". A zero
         * total gives "(0%)".
         */
        private String getPercent(long currSize, long totalSize) {
            int percent = 0;
            if (totalSize != 0) {
                percent = (int) (100 * ((currSize * 1.0) / (totalSize * 1.0)));
            }
            return "(" + percent + "%)";
        }
    }

    class OnDownloadListener implements View.OnClickListener {
        private ViewHolder mHolder;

        OnDownloadListener(ViewHolder holder) {
            this.mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.download_btn:
                // The buttons flip before the manager call so the row shows the new state at once;
                // resuming passes a new callback bound to this holder.
                mHolder.continueButton.setVisibility(View.GONE);
                mHolder.pauseButton.setVisibility(View.VISIBLE);
                mDownloadManager.resumeDownloadTask(mHolder.mRecord, new ManageDownloadCallback(mHolder));
                break;
            case R.id.pause_btn:
                mHolder.continueButton.setVisibility(View.VISIBLE);
                mHolder.pauseButton.setVisibility(View.GONE);
                mDownloadManager.pauseDownloadTask(mHolder.mRecord);
                break;
            case R.id.delete_btn:
                mDownloadManager.deleteDownloadTask(mHolder.mRecord);
                // Re-reads the manager's list so the deleted record's row goes away.
                setData();
                break;
            }
        }
    }

    class ManageDownloadCallback implements DownloadRecord.DownloadCallback {
        ViewHolder holder;
        DownloadRecord record;

        ManageDownloadCallback(ViewHolder holder) {
            this.holder = holder;
            // Keeps the record the holder showed at creation, so progress can be dropped once the
            // holder is rebound to another record.
            this.record = holder.mRecord;
        }

        /**
         * Lets release pick out only the callbacks belonging to this adapter.
         */
        DownloadListAdapter getAdapter() {
            return DownloadListAdapter.this;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onProgress(long totalSize, long currentSize) {
            // Both sizes go as longs in obj, total first, matching update(total, current).
            mMsgHandler.obtainMessage(1, new long[] {totalSize, currentSize}).sendToTarget();
        }

        @Override
        public void onSuccess(String content) {

        }

        @Override
        public void onFailure(String errMsg) {

        }

        /**
         * Built without a Looper argument, this Handler runs on the thread that created the
         * callback. That is the UI thread here (getView or onClick), so handleMessage may touch
         * views. A holder since recycled for another record is left alone.
         */
        private Handler mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (holder.mRecord == record) {
                    long[] sizes = (long[]) msg.obj;
                    holder.update(sizes[0], sizes[1]);
                }
            }
        };

    }
}
