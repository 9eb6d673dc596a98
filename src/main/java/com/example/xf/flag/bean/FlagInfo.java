/*
 * Carries one flag's schedule (start time plus a unit and a count of units), its text, repeat
 * progress, reminder switches, and attached image and record paths, and is Serializable so it can
 * be written with Java serialization. It has two kinds of sameness: equals matches only the id,
 * while contentEqual compares every other field and ignores the id. clone copies everything but
 * the id, so a clone is contentEqual to its source, but it equals the source only when the source
 * id is also 0.
 */
package com.example.xf.flag.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * FlagInfo
 * Flag的实体类
 */
public class FlagInfo implements Serializable {

    /**
     * The only field compared by equals; contentEqual ignores it.
     */
    private long id; // ID
    private long startTime; // 起始时间
    private int timeUnit; // 开始时间的单位
    private int timeInterval; // 开始时间的单位的数量
    private String title; // 标题
    private String note; // 内容
    private int repeatCount; // 重复次数
    /**
     * Compared and copied like repeatCount; nothing in this class keeps it within repeatCount.
     */
    private int finishedCount; // 完成重复的数量
    private String type; // 类型
    private boolean visible; // 在主屏幕是否可见

    private boolean popAlarmLayout; // 是否有弹窗显示提醒
    private boolean sendNotification; // 是否有状态栏通知
    private boolean vibrate; // 是否震动
    private boolean ring; // 是否响铃

    /**
     * Either list may be null; clone, contentEqual and toString all handle a null list.
     */
    private List<String> imagePathList; // 图片路径列表
    private List<String> recordPathList; // 语音的路径列表

    public FlagInfo() {
    }

    public boolean isPopAlarmLayout() {
        return popAlarmLayout;
    }

    public void setPopAlarmLayout(boolean popAlarmLayout) {
        this.popAlarmLayout = popAlarmLayout;
    }

    public boolean isSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isRing() {
        return ring;
    }

    public void setRing(boolean ring) {
        this.ring = ring;
    }

    public long getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public int getRepeatCount() {
        return repeatCount;
    }


    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setId(long id) {
        this.id = id;
    }



    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List getImagePathList() {
        return imagePathList;
    }

    public void setImagePathList(List<String> imagePathList) {
        this.imagePathList = imagePathList;
    }

    public List<String> getRecordPathList() {
        return recordPathList;
    }

    public void setRecordPathList(List<String> recordPathList) {
        this.recordPathList = recordPathList;
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(int timeUnit) {
        this.timeUnit = timeUnit;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Builds a new object field by field through the setters instead of calling super.clone, so no
     * Cloneable interface is needed; the String fields are shared, while both path lists are
     * rebuilt, so adding to or removing from the copy's lists leaves this object's lists
     * unchanged.
     */
    @Override
    public FlagInfo clone() { // 不完全克隆,不复制id
        FlagInfo flagInfo = new FlagInfo();
        flagInfo.setFinishedCount(finishedCount);
        flagInfo.setRepeatCount(repeatCount);
        flagInfo.setTitle(title);
        flagInfo.setNote(note);
        flagInfo.setType(type);
        flagInfo.setVisible(visible);
        flagInfo.setPopAlarmLayout(popAlarmLayout);
        flagInfo.setSendNotification(sendNotification);
        flagInfo.setVibrate(vibrate);
        flagInfo.setRing(ring);
        flagInfo.setStartTime(startTime);
        flagInfo.setTimeInterval(timeInterval);
        flagInfo.setTimeUnit(timeUnit);
        // A null list stays null in the copy rather than becoming empty; this keeps contentEqual
        // true between copy and source, since null against an empty list would count as different.
        if (imagePathList != null) {
            List<String> list = new LinkedList<>();
            // Copies element by element in index order, so the new list keeps the same order and
            // any duplicate paths.
            for (int i = 0, len = imagePathList.size(); i < len; i++) {
                list.add(imagePathList.get(i));
            }
            flagInfo.setImagePathList(list);
        }
        if (recordPathList != null) {
            List<String> list = new LinkedList<>();
            for (int i = 0, len = recordPathList.size(); i < len; i++) {
                list.add(recordPathList.get(i));
            }
            flagInfo.setRecordPathList(list);
        }
        return flagInfo;
    }

    /**
     * Only id decides equality, so two flags with different content but the same id are equal; two
     * newly built objects, or two clones, both have id 0 and therefore equal each other.
     */
    @Override
    public boolean equals(Object obj) {
        // 如果两个obj是一个,就返回true
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        FlagInfo another = (FlagInfo) obj;

        // 只比较两者的id
        return id == another.id;

    }

    /**
     * 比较内容是否一样(不比较id)
     * @param flagInfo 参与比较的对象
     * @return 内容相同时返回true
     */
    public boolean contentEqual(FlagInfo flagInfo) {
        // A null argument gives false instead of throwing.
        if (flagInfo == null) {
            //不能为空参与比较的对象
            return false;
        }
        // Primitive fields are checked first with !=, then the nullable Strings and lists with
        // null-aware equals, and the method returns at the first difference found.
        if (this.startTime != flagInfo.startTime) {
            return false;
        }
        if (this.timeUnit != flagInfo.timeUnit) {
            return false;
        }
        if (this.timeInterval != flagInfo.timeInterval) {
            return false;
        }
        if (this.repeatCount != flagInfo.repeatCount) {
            return false;
        }
        if (this.finishedCount != flagInfo.finishedCount) {
            return false;
        }
        if (this.visible != flagInfo.visible) {
            return false;
        }
        if (this.popAlarmLayout != flagInfo.popAlarmLayout) {
            return false;
        }
        if (this.sendNotification != flagInfo.sendNotification) {
            return false;
        }
        if (this.vibrate != flagInfo.vibrate) {
            return false;
        }
        if (this.ring != flagInfo.ring) {
            return false;
        }
        // Two null titles count as equal, and null against non-null counts as different; note,
        // type and both lists follow the same pattern.
        if (this.title != null ? !this.title.equals(flagInfo.title) : flagInfo.title != null) {
            return false;
        }
        if (this.note != null ? !this.note.equals(flagInfo.note) : flagInfo.note != null) {
            return false;
        }
        if (this.type != null ? !this.type.equals(flagInfo.type) : flagInfo.type != null) {
            return false;
        }
        // List.equals compares elements in order, so the same paths in another order differ, for
        // example [a, b] against [b, a]; a LinkedList and an ArrayList with the same elements are
        // equal.
        if (this.imagePathList != null ? !this.imagePathList.equals(flagInfo.imagePathList) : flagInfo.imagePathList != null) {
            return false;
        }
        // The last check returns its own result instead of falling through, with the same null
        // handling as the checks above.
        if (this.recordPathList != null) {
            return this.recordPathList.equals(flagInfo.recordPathList);
        }else if (flagInfo.recordPathList == null) {
            // 如果有一个为null,,就需要判断一下另外一个是不是null
            return true;
        }else {
            return false;
        }
    }

    /**
     * Null fields print as the word null, so a missing title appears as title='null'; the lists
     * print through their own toString.
     */
    @Override
    public String toString() {
        return "FlagInfo{" +
                "id=" + id +
                ", startTime=" + startTime +
                ", timeUnit=" + timeUnit +
                ", timeInterval=" + timeInterval +
                ", title='" + title + '\'' +
                ", note='" + note + '\'' +
                ", repeatCount=" + repeatCount +
                ", finishedCount=" + finishedCount +
                ", type='" + type + '\'' +
                ", visible=" + visible +
                ", popAlarmLayout=" + popAlarmLayout +
                ", sendNotification=" + sendNotification +
                ", vibrate=" + vibrate +
                ", ring=" + ring +
                ", imagePathList=" + imagePathList +
                ", recordPathList=" + recordPathList +
                '}';
    }

}
