/*
 * Contract for a category screen: it receives the whole category list once, then hears of single
 * inserts, updates and deletions by list position.
 */
package com.example.xf.flag.view;

import com.example.xf.flag.bean.CategoryInfo;

import java.util.List;

public interface ICategoryView extends BaseView {
    void showCategoryInfoList(List<CategoryInfo> categoryInfoList);

    void categoryInfoInserted(int position);

    void categoryInfoUpdated(int position);

    /**
     * The removed CategoryInfo is passed with its former position.
     */
    void categoryInfoDeleted(CategoryInfo categoryInfo, int postion);

    void loadSucceed();
}
