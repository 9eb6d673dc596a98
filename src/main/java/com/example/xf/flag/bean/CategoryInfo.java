/*
 * Holds one category's name, creation time and flag count, with equality decided by name alone, so
 * two entries named alike but with different times or counts are equal, for example in
 * List.contains or indexOf.
 */
package com.example.xf.flag.bean;

/**
 * 分类的信息
 */

public class CategoryInfo {

    private String categoryName; // 分类名称
    private long createTime; // 分类的创建时间
    private int flagCount; // 该分类下面存在的flag数量

    public CategoryInfo(String categoryName, long createTime, int flagCount) {
        this.categoryName = categoryName;
        this.createTime = createTime;
        this.flagCount = flagCount;
    }

    public CategoryInfo() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getFlagCount() {
        return flagCount;
    }

    public void setFlagCount(int flagCount) {
        this.flagCount = flagCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a CategoryInfo, even with the same name.
        if (getClass() != obj.getClass()) return false;
        CategoryInfo c = (CategoryInfo) obj;

        // 只比较分类名称,两者都为null时视为相同
        boolean equalsName = (categoryName != null)?categoryName.equals(c.categoryName):(c.categoryName == null);

        return equalsName;
    }
}
