/*
 * Connects a category view to CategoryModelImp. View actions are validated here and forwarded to
 * the model. The model answers through the OnResultListener callbacks, which update the cached
 * categoryInfoList and tell the view which index changed. Lookups build a probe CategoryInfo with
 * only the name set, so they depend on CategoryInfo.equals matching by name. After onDestory the
 * callbacks skip all view work, because each checks categoryView first.
 */
package com.example.xf.flag.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.example.xf.flag.bean.CategoryInfo;
import com.example.xf.flag.model.CategoryModelImp;
import com.example.xf.flag.model.ICategoryModel;
import com.example.xf.flag.view.ICategoryView;

import java.util.ArrayList;
import java.util.List;

public class CategoryPresenterImp implements ICategoryPresenter,CategoryModelImp.OnResultListener {
    private ICategoryView categoryView;
    private ICategoryModel categoryModel;
    /**
     * Cache shared by actions and callbacks; null until the first successful load or save, and its
     * indices are the ones reported to the view.
     */
    private List<CategoryInfo> categoryInfoList;

    public CategoryPresenterImp(Context context,ICategoryView categoryView){
        this.categoryView = categoryView;
        this.categoryModel = new CategoryModelImp(context,this);
    }

    @Override
    public void loadCategoryInfo() {
        categoryModel.getLocalCategoryInfoList();
    }

    @Override
    public void addCategoryInfo(String categoryName) {
        if(TextUtils.isEmpty(categoryName)){
            return;
        }
        // New entries start with the current time and a count of 0.
        CategoryInfo categoryInfo = new CategoryInfo(categoryName,System.currentTimeMillis(),0);
        // With no cache yet (nothing loaded), no duplicate check is possible and the save goes
        // straight to the model.
        if(categoryInfoList!=null&&categoryInfoList.contains(categoryInfo)){
            categoryView.toastMessage("已存在该类型");
        }else {
            categoryModel.saveCategoryInfo(categoryInfo);
        }
    }

    @Override
    public void deleteCategoryInfo(String categoryName) {
        if(TextUtils.isEmpty(categoryName)||categoryInfoList==null){
            return;
        }
        CategoryInfo categoryInfo = new CategoryInfo(categoryName,0,0);
        // The name must be in the cache; otherwise indexOf gives -1 and get(-1) throws
        // IndexOutOfBoundsException.
        int index = categoryInfoList.indexOf(categoryInfo);
        CategoryInfo deletedCategoryInfo = categoryInfoList.get(index);
        // The cached object itself is passed, so the delete callback can find it with indexOf.
        categoryModel.deleteCategoryInfo(deletedCategoryInfo);
    }

    /**
     *
     * @param categoryName 传入要修改的对象
     * @param updateType 0 修改类型名称，1 修改目标数量
     * @param newValue 更新的数据
     */
    @Override
    public void updateCategoryInfo(String categoryName, int updateType, Object newValue) {
        boolean needToUpdate = false;//标识该函数是否需要更新数据

        // Serves first as the lookup probe, then as the new value handed to the model. Like
        // deleteCategoryInfo, this needs a loaded cache that contains the name.
        CategoryInfo compareCategoryInfo = new CategoryInfo(categoryName,0,0);
        int index = categoryInfoList.indexOf(compareCategoryInfo);
        CategoryInfo oldCategoryInfo = categoryInfoList.get(index);

        if(updateType == 0){
            String newCategoryName = (String) newValue;
            // A blank name or one equal to the current name changes nothing.
            if(TextUtils.isEmpty(newCategoryName)||categoryName.equals(newCategoryName)){
                return;
            }
            // Example: renaming "Work" to "Study" fails with a toast if "Study" is cached.
            // Otherwise the model gets the cached "Work" entry and a probe named "Study" carrying
            // Work's count.
            compareCategoryInfo.setCategoryName(newCategoryName);
            if(categoryInfoList.contains(compareCategoryInfo)){
                categoryView.toastMessage("已存在该类型！");
            }else {
                needToUpdate = true;
                compareCategoryInfo.setCategoryName(newCategoryName);
                compareCategoryInfo.setFlagCount(oldCategoryInfo.getFlagCount());
            }
        }else{
            // Count updates keep the old name. newValue must be an Integer: another type throws
            // ClassCastException and null throws NullPointerException. Any updateType other than 0
            // or 1 does nothing.
            if(updateType == 1){
                int newFlagCount = (Integer) newValue;
                needToUpdate = true;
                compareCategoryInfo.setFlagCount(newFlagCount);
            }
        }
        if(needToUpdate){
            categoryModel.updateCategoryInfo(oldCategoryInfo,compareCategoryInfo);
        }
    }

    @Override
    public void onDestory() {
        // Callbacks that arrive later are ignored, but the action methods would throw
        // NullPointerException on the null model.
        categoryView = null;
        categoryModel =null;

    }

    @Override
    public void onResume() {

    }
    //回调
    @Override
    public void onGetCategoryInfoList(int resultCode, List<CategoryInfo> serverCategoryInfoList) {
        Log.i("xf","-----------------------onGetCategoryInfoList");
        if(resultCode==CategoryModelImp.RESULT_SUCCEED){
            if(categoryView!=null){
                // The loaded list becomes the cache after cached entries it lacks are appended to
                // it. Example: cache [A, B] and loaded [B, C] give [B, C, A]. The list passed in
                // is changed in place.
                if(categoryInfoList!=null){
                    int size = categoryInfoList.size();
                    for(int i=0;i<size;i++){
                        CategoryInfo categoryInfo = categoryInfoList.get(i);
                        if(!serverCategoryInfoList.contains(categoryInfo)){
                            serverCategoryInfoList.add(categoryInfo);
                        }
                    }
                }
                categoryInfoList = serverCategoryInfoList;
                categoryView.showCategoryInfoList(categoryInfoList);
                categoryView.loadSucceed();
            }
        }else {
            if(categoryView!=null){
                categoryView.snackMessage("数据加载失败");
            }
        }
    }

    @Override
    public void onDeleteCategoryInfoFinished(int resultCode, CategoryInfo categoryInfo) {
        Log.i("xf","-----------------------onDeleteCategoryInfoFinished");
        if(resultCode == CategoryModelImp.RESULT_SUCCEED){
            if(categoryView!=null){
                // The index is taken before removal so the view can be told which row went away.
                // An entry not in the cache gives -1, and remove throws.
                int index = categoryInfoList.indexOf(categoryInfo);
                categoryInfoList.remove(index);
                categoryView.categoryInfoDeleted(categoryInfo,index);
                categoryView.snackMessage("删除成功");
            }
        }else{
            if(categoryView!=null){
                categoryView.snackMessage("删除失败");
            }
        }

    }

    @Override
    public void onUpdateCategoryInfoFinished(int resultCode, CategoryInfo oldCategoryInfo,CategoryInfo newCategoryInfo) {
        Log.i("xf","-----------------------onUpdateCategoryInfoFinished");
        if(resultCode == CategoryModelImp.RESULT_SUCCEED){
            if(categoryView!=null){
                int index = categoryInfoList.indexOf(oldCategoryInfo);
                // The cached entry is changed in place, so its position stays the same and only
                // that index is refreshed.
                oldCategoryInfo.setCategoryName(newCategoryInfo.getCategoryName());
                oldCategoryInfo.setFlagCount(newCategoryInfo.getFlagCount());
                categoryView.categoryInfoUpdated(index);
                categoryView.snackMessage("更新成功");
            }
        }else {
            if(categoryView!=null){
                categoryView.snackMessage("更新失败");
            }
        }

    }

    @Override
    public void onSaveCategoryInfoFinished(int resultCode, CategoryInfo categoryInfo) {
        Log.i("xf","----------------------onSaveCategoryInfoFinished");
        if(resultCode==CategoryModelImp.RESULT_SUCCEED){
            if(categoryView!=null){
                // A save before any load creates the cache and gives it to the view first; the new
                // entry is then reported at the last index.
                if(categoryInfoList==null){
                    categoryInfoList = new ArrayList<>();
                    categoryView.showCategoryInfoList(categoryInfoList);
                }
                categoryInfoList.add(categoryInfo);
                categoryView.categoryInfoInserted(categoryInfoList.size()-1);
                categoryView.snackMessage("添加成功");
            }
        }else {
            if(categoryView!=null){
                categoryView.snackMessage("添加失败");
            }
        }

    }

}
