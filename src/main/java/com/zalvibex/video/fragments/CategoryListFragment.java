/*
 * Builds a vertical stack of category rows from categoryContents, each row a titled horizontal
 * grid with a no-data notice and a "more" label. Subclasses fill categoryContents in requestDatas,
 * then call showGeneratedViews and completeLoading, or showNoticeView on failure. The frame with
 * id framelayout_common_container holds whichever of rows, notice or empty-state dialog is
 * current. The grids and labels of the latest build are kept in lists so rotation can reset column
 * counts and label positions. The host activity must implement both listener interfaces: it
 * reports whether its slide panel is open and receives the empty-state button click.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvibex.video.R;
import com.zalvibex.video.adapters.MyBaseAdapter;
import com.zalvibex.video.models.CategoryContent;
import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * CategoryListFragment：含有多个垂直分类列表的Fragment
 */
public abstract class CategoryListFragment extends BaseFragment {

    private static final String TAG = "CategoryListFragment";

    /**
     * Set to false once the first label is measured, so tvWidth and tvRigthPadding are captured
     * once per fragment instance and reused for every later row and rebuild.
     */
    private boolean isFirstChange = true;                                                           // 动画第一次执行时记录tv_more的宽度和右侧留白
    /**
     * Read from the menu_width dimension in onActivityCreated. changeTvPosition multiplies it by
     * the slide offset to get how far the labels move left.
     */
    private float menuWidth = 0;                                                                    // View可展开的部分的宽度:可展开到的宽度-收缩到的宽度
    private int tvWidth = 0;                                                                        // tv_more的固有宽度
    private int tvRigthPadding = 0; // tv_more的right留白
    /**
     * Both listeners are the host activity itself, cast in onAttach.
     */
    OnFragmentInteractionListener mListener;                                                        // SlideMenu View可展开的View的变化监听器
    OnVideoListFragmentInteractionListener mSwitchButtonListener;                                              // 无数据时切换按钮的点击监听器
    ArrayList<TextView> tvMoreList = new ArrayList<>();                                             // 进入更多页面的（最新、最热）TextView
    ArrayList<GridView> gridViewList = new ArrayList<>();                                           // Fragment上的GridView（子View）的List
    LayoutInflater inflater;                                                                        // 底层的inflater
    TextView tv_notice;
    View layoutView;
    ArrayList<CategoryContent> categoryContents;                                                    // 垂直分类列表的数据

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If either cast fails, a new exception naming both interfaces is thrown, so an
            // activity must implement both to attach.
            mListener = (OnFragmentInteractionListener) activity;
            mSwitchButtonListener = (OnVideoListFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener & OnVideoListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "CategoryListFragment onCreate!");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // generateViews inflates through this field, not the onCreateView argument, so it depends
        // on this callback having run first.
        inflater = getActivity().getLayoutInflater();
        // 初始化tv_more在展开时向左移动的长度，为后续动画作准备
        menuWidth = getResources().getDimension(R.dimen.menu_width);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layoutView = inflater.inflate(R.layout.fragment_common_container, container,
                false);
        // tv_notice is the view that showNoticeView later moves into the frame. The waiting dialog
        // goes up before requestDatas starts, and completeLoading takes it down.
        tv_notice = (TextView) layoutView.findViewById(R.id.tv_fragment_notice);
        // 显示转圈圈
        showWaitingDialog(getString(R.string.fragment_data_loading));
        // 请求数据
        requestDatas();
        return layoutView;
    }

    /**
     * 刷新数据
     */
    @Override
    public void refresh() {
        // If a dialog is still showing it is reused, and its title keeps the earlier text instead
        // of the refresh text.
        this.showWaitingDialog(getString(R.string.refresh_ongoing));
        requestDatas();
    }

    /**
     * 根据categoryContents生成垂直分类列表的视图。<br/>
     * 这中间，为某些控件添加监听器
     *
     * @return generatedView
     */
    public View generateViews() {

        // Each call inflates a new tree, which showGeneratedViews then puts in the frame.
        View generatedView = inflater.inflate(R.layout.fragment_category_list, null);

        // 父布局：竖向的LinearLayout，用于装子LinearLayout
        LinearLayout linearLayout = (LinearLayout) generatedView
                .findViewById(R.id.fragment_ll_category);
        // 子分类Layout的数量
        int size = categoryContents.size();
        // The rows of an earlier build are dropped along with its views.
        gridViewList.clear();
        tvMoreList.clear();
        // With no categories, showDialog fills the frame with the empty-state view.
        // showGeneratedViews then adds the empty row container after it.
        if (size == 0)
            showDialog();

        int item_count = 0;
        // item_count is 5 in landscape and 0 otherwise, and goes unchanged to each row's adapter.
        // onConfigurationChanged later sets the same values.
        if (isLandScape()) {
            item_count = 5;
        }
        Log.d(TAG, "size:" + size);

        for (int i = 0; i < size; i++) {

            // 子布局
            View contentView = inflater.inflate(R.layout.layout_category, null, false);

            // 分类标题的TextView
            TextView tv_title = (TextView) contentView.findViewById(R.id.fragment_tv_title);
            tv_title.setText(categoryContents.get(i).getTitleCategory() + "");
            // Only the second row, index 1, gets the alternate title background.
            if (i == 1)
                tv_title.setBackgroundResource(R.color.bkg_text2);

            // 数据为空时显示的TextView
            TextView tv_notice = (TextView) contentView.findViewById(R.id.fragment_tv_nodata);
            // This local tv_notice is the row's own notice and shadows the field. The subclass
            // sets its text, and it is visible only when the row's list is null or empty.
            setTvNoticeListener(tv_notice);
            ArrayList<? extends ItemInfo> itemList = categoryContents.get(i).getVideoList();
            if (itemList == null || itemList.size() == 0) {
                tv_notice.setVisibility(View.VISIBLE);
            } else {
                tv_notice.setVisibility(View.GONE);
            }

            // 每一行的GridView(横向)
            GridView gridView = (GridView) contentView.findViewById(R.id.fragment_category_gridview);
            // 为每个GridView填充adapter
            setAdapter(gridView, i, item_count);
            // gridViewList and tvMoreList hold the rows of the latest build only, so configuration
            // and slide updates reach the rows on screen.
            gridViewList.add(gridView);

            // 进入更多页面的TextView
            TextView tv_more = (TextView) contentView.findViewById(R.id.fragment_tv_more);
            // Labels are added in row order, matching gridViewList. Each listener gets the row
            // index i so it can look up categoryContents when clicked.
            tvMoreList.add(tv_more);
            setTvMoreListener(tv_more, i);

            linearLayout.addView(contentView);
        }

        // generatedView布局变化时，初始化tv_more的位置
        generatedView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {

                initTvMorePosition();
                Log.v(TAG, "Generated View Added!");

            }
        });

        return generatedView;

    }

    /**
     * 初始化tv_more的位置：Panel打开，tv_more也向左移动相同的距离
     */
    public void initTvMorePosition() {
        // With the panel closed nothing moves. With it open, the labels take the fully slid
        // position, offset 1.
        if (mListener.isPanelOpened()) {
            changeTvPosition(1.f);
        }
    }

    /**
     * 当动画执行时，tv_more向左移动
     */
    public void changeTvPosition(float slideOffset) {

        // An offset of 1 shifts each label left by the full menuWidth, and 0 leaves it at its
        // measured place.
        int scrrenWidth = getScreenWidth();

        for (TextView tvMore : tvMoreList) {

            // 为了排除activity切换到后台后View未创建完毕却能触发侧滑滑动的事件偶尔发生，在这里暂时进行空值判断，以保证程序的稳定性
            if (tvMore != null) {

                // 当isFirstChange为true时，即第一次侧滑时，获取tv_more的宽度、tv_more距离屏幕右侧的长度
                if (isFirstChange) {
                    isFirstChange = false;
                    tvWidth = tvMore.getWidth();
                    tvRigthPadding = scrrenWidth - tvMore.getLeft() - tvMore.getWidth();

                    Log.v(TAG, "tvRigthPadding--->" + tvRigthPadding);

                }

                int tvMoreTop = tvMore.getTop();
                int tvMoreBottom = tvMore.getBottom();
                // left = scrrenWidth - tvRigthPadding(tv_more距离屏幕右侧的长度) - tv_more宽度 - menuWidth× slidingOffsetPercentage(滑动了的比率)
                int left = (int) (scrrenWidth - tvRigthPadding - tvWidth - menuWidth * slideOffset);
                // right = left + tv_more宽度
                int right = left + tvWidth;

                // Example: on a 1080 px screen, a first label at left 900 with width 120 gives
                // tvRigthPadding 60. With menuWidth 200 and offset 0.5, left = 1080 - 60 - 120 -
                // 100 = 800 and right = 920. layout() sets the bounds directly and keeps the
                // current top and bottom.
                tvMore.layout(left, tvMoreTop, right, tvMoreBottom);

            }

        }

    }

    /**
     * 获取屏幕宽度
     */
    public int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width in pixels of the default display, which changes with orientation.
        return dm.widthPixels;
    }

    /**
     * 数据格式错误时显示提示并结束加载
     */
    public void showDataFormatErrorToast() {
        showShortToast(getString(R.string.common_dataformat_error));
        // Loading ends here, so callers need not call completeLoading afterwards.
        completeLoading();
    }

    /**
     * 先清除之前的视图，然后再显示generateViews()生成的view
     */
    public void showGeneratedViews() {
        // Clears any rows, notice or dialog from an earlier load before adding the new tree.
        // categoryContents must be set before this call, since generateViews reads its size.
        FrameLayout frameLayout = (FrameLayout) layoutView.findViewById(R.id.framelayout_common_container);
        frameLayout.removeAllViews();

        View view = generateViews();
        frameLayout.addView(view);
    }

    /**
     * 完成加载操作
     */
    public void completeLoading() {
        isLoading = false;
        cancelWaitingDialog();
    }

    /**
     * 如果为空（0条、null）则，显示相应类型的View
     *
     * @param noticeType NOTICE_NETWORK_ERROR/NOTICE_NO_DATA/NOTICE_DATA_ERROR
     */
    public void showNoticeView(int noticeType) {
        // Acts only when there is no data. With categories already loaded, the existing rows stay
        // on screen.
        if ((categoryContents == null || categoryContents.size() == 0)) {
            FrameLayout frameLayout = (FrameLayout) layoutView.findViewById(R.id.framelayout_common_container);
            frameLayout.removeAllViews();
            frameLayout.addView(tv_notice);

            String noticeContent = "";
            switch (noticeType) {
                case NOTICE_NETWORK_ERROR:
                    noticeContent = getString(R.string.common_network_error);
                    break;
                case NOTICE_NO_DATA:
                    noticeContent = getString(R.string.common_no_datas);
                    break;
                case NOTICE_DATA_ERROR:
                    noticeContent = getString(R.string.common_data_error);
                    break;
                // An unknown noticeType leaves the notice text empty.
                default:
                    break;
            }

            tv_notice.setText(noticeContent);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public abstract void requestDatas();

    /**
     * 为GridView设置adapter
     */
    public abstract void setAdapter(GridView gridView, int i, int item_count);

    /**
     * 向更多页面跳转
     */
    public abstract void setTvMoreListener(TextView tvMore, int i);

    /**
     * 为tv_notice设置监听器
     */
    public abstract void setTvNoticeListener(TextView tv_notice);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int item_count = 0;
        int colunm = 3;
        // Landscape gives 5 columns and an item count of 5; any other orientation gives 3 columns
        // and 0.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colunm = 5;
            item_count = 5;
        }
        changeGridViewColumnNum(colunm);
        changeTvPosWhenConfigChanged();
        changeGridViewItemCount(item_count);

    }

    private void changeGridViewColumnNum(int colunm) {
        if (gridViewList.size() != 0) {
            for (GridView g : gridViewList) {
                g.setNumColumns(colunm);
            }
        }
    }

    /**
     * Each grid's adapter is cast to MyBaseAdapter, and the new count is written to its itemCount
     * field.
     */
    private void changeGridViewItemCount(int item_count) {
        if (gridViewList.size() != 0) {
            for (GridView g : gridViewList) {
                ((MyBaseAdapter)g.getAdapter()).itemCount = item_count;
            }
        }
    }

    /**
     * Ignores the slide offset: left = screen width - tvRigthPadding - tvWidth. With the values
     * from changeTvPosition and a new 1920 px width, left = 1920 - 60 - 120 = 1740. Before any
     * slide both cached values are 0, so each label is laid out with zero width at the right edge.
     */
    private void changeTvPosWhenConfigChanged() {
        for (TextView tvMore : tvMoreList) {

            // 为了排除activity切换到后台后View未创建完毕却能触发侧滑滑动的事件偶尔发生，在这里暂时进行空值判断，以保证程序的稳定性
            if (tvMore != null) {

                int tvMoreTop = tvMore.getTop();
                int tvMoreBottom = tvMore.getBottom();
                // left = 屏幕宽度 - tv_more距离屏幕右侧的长度 - tv_more宽度
                int left = this.getScreenWidth() - tvRigthPadding - tvWidth;
                // right = left + tv_more宽度
                int right = left + tvWidth;

                tvMore.layout(left, tvMoreTop, right, tvMoreBottom);

            }

        }
    }

    /**
     * 查询侧滑菜单是否处于展开状态
     */
    public interface OnFragmentInteractionListener {
        /**
         * Reports whether the host's slide panel is open. initTvMorePosition calls it on each
         * layout change of the generated tree.
         */
        boolean isPanelOpened();
    }

    public interface OnVideoListFragmentInteractionListener {
        /**
         * Called when the empty-state view's button is clicked.
         */
        public void onSwitchButtonClick2();
    }

    private boolean isLandScape() {
        // Read from the current resources, so generateViews uses the orientation in effect at
        // build time.
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Replaces everything in the frame with the empty-state layout. Its two texts are fixed
     * strings, and its button click is passed to the host activity.
     */
    public void showDialog() {
        FrameLayout frameLayout = (FrameLayout) layoutView.findViewById(R.id.framelayout_common_container);
        frameLayout.removeAllViews();
        // 子布局
        View dialog = inflater.inflate(R.layout.fragment_dialog, null, false);
        Button btn = (Button) dialog.findViewById(R.id.btn_dialog);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchButtonListener.onSwitchButtonClick2();
            }
        });
        TextView tv_01 = (TextView) dialog.findViewById(R.id.tv_dialog_01);
        tv_01.setText(R.string.fragmnet_recently_novideo);
        TextView tv_02 = (TextView) dialog.findViewById(R.id.tv_dialog_02);
        tv_02.setText(R.string.fragmnet_recently_suggest);
        frameLayout.addView(dialog);
    }


}
