/*
 * Lets the user pick, add, rename and delete categories, then returns the chosen name to the
 * caller. A presenter loads and changes the data and reports back through the ICategoryView
 * callbacks, which update a two-column grid adapter. The selection is tracked both by name in
 * lastClickCategoryName and by position in the adapter. A long press opens a rename/delete menu,
 * and its choices and the delete confirmation all arrive in one DialogInterface click handler.
 * Changes that affect other screens are announced by local broadcasts.
 */
package com.example.xf.flag.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.example.xf.flag.R;
import com.example.xf.flag.adapter.CategoryAdapter;
import com.example.xf.flag.bean.CategoryInfo;
import com.example.xf.flag.presenter.CategoryPresenterImp;
import com.example.xf.flag.presenter.ICategoryPresenter;
import com.example.xf.flag.util.CommonUtils;
import com.example.xf.flag.util.ToastUtil;
import com.example.xf.flag.view.ICategoryView;

import java.util.List;

public class CategoryActivity extends ThemeActivity implements ICategoryView,
        CategoryAdapter.OnItemClickListener, DialogInterface.OnClickListener, View.OnClickListener{
    private RecyclerView rvCategory;
    private FloatingActionButton btnAddCategory;

    private ICategoryPresenter categoryPresenter;
    private CategoryAdapter adapter;
    private List<CategoryInfo> categoryInfoList;

    /**
     * lastClickCategoryName is the selected category. lastLongClickCategoryName is the one the
     * open long-press menu acts on.
     */
    private String lastClickCategoryName, lastLongClickCategoryName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
        initInfo();
        initEvent();

        // Created after the adapter exists, because the load callbacks write into it.
        categoryPresenter = new CategoryPresenterImp(MyApplication.getApplication(), this);
        categoryPresenter.loadCategoryInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.finish:
                returnResult();
                break;
        }
        return true;
    }


    private void initView(){
        btnAddCategory = (FloatingActionButton) findViewById(R.id.btn_add_category);
        rvCategory = (RecyclerView) findViewById(R.id.rv_category);

        rvCategory.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        rvCategory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Positions 0 and 1 form the first row of the two-column grid, so only they get a
                // 10dp top gap. Later items get only side and bottom gaps, which leaves 10dp
                // between rows.
                if(position == 0 || position == 1){
                    outRect.set((int) CommonUtils.dpToPixel(5), (int) CommonUtils.dpToPixel(10), (int) CommonUtils.dpToPixel(5), (int) CommonUtils.dpToPixel(10));
                }else {
                    outRect.set((int) CommonUtils.dpToPixel(5), 0, (int) CommonUtils.dpToPixel(5), (int) CommonUtils.dpToPixel(10));
                }
            }
        });
        // Starts with no data. showCategoryInfoList supplies the list once it is loaded.
        adapter = new CategoryAdapter(null, this, 0);
        rvCategory.setAdapter(adapter);
    }

    private void initInfo() {
        // Name of the category that was selected when this screen opened. loadSucceed turns it
        // into a position.
        lastClickCategoryName = getIntent().getStringExtra("intent_select_category");
    }

    private void initEvent() {
        btnAddCategory.setOnClickListener(this);
    }

    @Override
    public void loadSucceed() {
        if (categoryInfoList != null && categoryInfoList.size() > 0) {
            int i = categoryInfoList.size() - 1;
            // Searches from the end for the remembered name. If the name is absent, i ends at 0,
            // the first category ("默认"), and that value becomes the current position.
            while (i > 0 && !categoryInfoList.get(i).getCategoryName().equals(lastClickCategoryName)) {
                i--;
            }
            adapter.setCurrentPosition(i);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void toastMessage(String message) {
        ToastUtil.toast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void snackMessage(String message) {
        Snackbar.make(btnAddCategory, message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showCategoryInfoList(final List<CategoryInfo> categoryInfoList) {
        this.categoryInfoList = categoryInfoList;
        adapter.setData(categoryInfoList);
    }

    @Override
    public void categoryInfoDeleted(CategoryInfo info, int position) {
        // Keeps the highlight on the same item: with item 3 selected, deleting item 1 moves it to
        // 2. Deleting the selected item itself moves the highlight to the one before it.
        if(adapter.getCurrentPosition() >= position){
            adapter.setCurrentPosition(adapter.getCurrentPosition() -1);
        }
        adapter.notifyItemRemoved(position);
        // Rebinds from the removed position onward, so the following items pick up their new
        // positions.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());

        // Other screens are told to refresh only when the deleted category held flags.
        if(info.getFlagCount() != 0){
            Intent intent = new Intent("com.example.xf.flag.update_data");
            intent.putExtra("action", "update_time_axis");
            LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
            Log.i("xf", "---------------update_time_axis");
        }
    }

    @Override
    public void categoryInfoInserted(int position) {
        adapter.notifyItemInserted(position);
        adapter.setCurrentPosition(position);
        // The new item becomes selected, and its name is remembered so the result reflects it.
        lastClickCategoryName = categoryInfoList.get(position).getCategoryName();
    }

    @Override
    public void categoryInfoUpdated(int position) {
        adapter.notifyItemChanged(position);

        Intent intent = new Intent("com.example.xf.flag.update_data");
        intent.putExtra("action", "update_show_data");
        LocalBroadcastManager.getInstance(MyApplication.getApplication()).sendBroadcast(intent);
        Log.i("xf", "---------------update_show_data");
    }

    @Override
    public void onItemSelected(int position) {
        lastClickCategoryName = categoryInfoList.get(position).getCategoryName();
    }

    @Override
    public void onItemLongClick(int position) {
        lastLongClickCategoryName = categoryInfoList.get(position).getCategoryName();
        // The "默认" category gets no rename/delete menu.
        if("默认".equals(lastLongClickCategoryName)){
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setItems(getResources().getStringArray(R.array.category_long_click_options), this).show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Narrows the menu to two thirds of the screen width, e.g. 720px on a 1080px display.
        params.width = CommonUtils.getDisplayMetrics().widthPixels * 2/3;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        // Serves both dialogs. Item indices 0 (rename) and 1 (delete) come from the long-press
        // list, and BUTTON_POSITIVE, a negative constant, comes from the confirmation, so the
        // values never clash.
        switch (position){
            case 0:
                CommonUtils.showInputDialog(this, "重命名", lastLongClickCategoryName, new CommonUtils.OnInputListener() {
                    @Override
                    public void onFinishEdit(Dialog dialog, String input) {
                        categoryPresenter.updateCategoryInfo(lastLongClickCategoryName, 0, input);
                        dialog.dismiss();
                    }
                });
                break;
            case 1:
                // The confirmation uses this activity as its positive listener, so pressing it
                // re-enters this method with BUTTON_POSITIVE.
                new AlertDialog.Builder(this).setTitle("提示")
                        .setMessage(Html.fromHtml("这将删除所有类型为<font color='red'>"+lastLongClickCategoryName+"</font>的Flag，确认删除吗？"))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认", this)
                        .show();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                categoryPresenter.deleteCategoryInfo(lastLongClickCategoryName);
                break;
        }
    }

    private void returnResult(){
        Intent intent = new Intent();
        // If no list was loaded, the result falls back to "默认". Otherwise the adapter's current
        // position picks the name.
        String result = categoryInfoList == null ? "默认" : categoryInfoList.get(adapter.getCurrentPosition()).getCategoryName();
        intent.putExtra("intent_select_category", result);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the presenter before the activity itself is torn down.
        categoryPresenter.onDestory();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_add_category:
                CommonUtils.showInputDialog(this, "添加新类型", null, new CommonUtils.OnInputListener() {
                    @Override
                    public void onFinishEdit(Dialog dialog, String input) {
                        categoryPresenter.addCategoryInfo(input);
                        dialog.dismiss();
                    }
                });
                break;
        }
    }
}
