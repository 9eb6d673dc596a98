/*
 * Declares a category store: loading the local category list, and saving, deleting and replacing a
 * CategoryInfo.
 */
package com.example.xf.flag.model;

import com.example.xf.flag.bean.CategoryInfo;

public interface ICategoryModel {

	/**
	 * 获取本地的分类列表
     */
	void getLocalCategoryInfoList();
	
	
	void saveCategoryInfo(CategoryInfo categoryInfo);

	void deleteCategoryInfo(CategoryInfo categoryInfo);

	
	void updateCategoryInfo(CategoryInfo oldCategoryInfo, CategoryInfo newCategoryInfo);

}
