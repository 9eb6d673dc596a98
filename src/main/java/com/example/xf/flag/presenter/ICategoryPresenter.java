/*
 * Category actions a view can request, keyed by name; updateType 0 renames a category and 1 sets
 * its count.
 */
package com.example.xf.flag.presenter;

public interface ICategoryPresenter extends BasePresenter{
    void loadCategoryInfo();//加载类型
    void addCategoryInfo(String categoryName);//添加类型
    void deleteCategoryInfo(String categoryName);//删除类型
    void updateCategoryInfo(String categoryName,int updateType,Object value);//更新类型

}
