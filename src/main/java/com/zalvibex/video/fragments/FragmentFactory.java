/*
 * Maps an index from 0 to 6 to a new instance of one fragment type through each class's
 * newInstance. Any other index returns null, so callers must check the result.
 */
package com.zalvibex.video.fragments;

/**
 * Fragment生成工厂（Factory Method Pattern）
 * 将生成流程统一化。返回BaseFragment类型的Fragment。
 *
 */
public class FragmentFactory {
    public static BaseFragment createFragment(int index) {

        BaseFragment fragment = null;

        switch (index) {
            case 0:
                fragment = MyVideoFragment.newInstance();
                break;
            case 1:
                fragment = FlipVideoFragment.newInstance();
                break;
            case 2:
                fragment = MyCourseFragment.newInstance();
                break;
            case 3:
                fragment = MyFavoriteFragment.newInstance();
                break;
            case 4:
                fragment = LearningLogFragment.newInstance();
                break;
            case 5:
                fragment = AppVersionFragment.newInstance();
                break;
            case 6:
                fragment = KnowledgeTreeFragment.newInstance();
            // Case 6 falls through to default, which only breaks, so it still returns the
            // KnowledgeTreeFragment instance.
            default:
                break;
        }

        return fragment;
    }
}
