/*
 * Fragment that inflates one fixed layout and holds no state or data.
 */
package com.zalvibex.video.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvibex.video.R;

/**
 * 知识树（FragmentFactory 6）：尚无界面打开它，只有一个空视图
 */
public class KnowledgeTreeFragment extends BaseFragment {

    public static KnowledgeTreeFragment newInstance() {
        return new KnowledgeTreeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_knowledge_tree, container, false);
    }

    /**
     * Overrides BaseFragment.refresh with nothing, because nothing is loaded.
     */
    @Override
    public void refresh() {
    }
}
