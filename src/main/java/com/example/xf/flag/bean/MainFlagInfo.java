/*
 * Serializable value object for one repetition of a flag. Its identity for equals and hashCode is
 * the flag id, the repetition order and its time. The title, end time and the confirmed and
 * finished flags are mutable state that has no effect on equality.
 */
package com.example.xf.flag.bean;

import java.io.Serializable;

/**
 * MainFlagInfo
 * Flag的一次重复(main_flaginfo表中的一行)
 */
public class MainFlagInfo implements Serializable {

    private long id; // 所属Flag的ID
    private int order; // 第几次重复,从0开始
    private String title; // 标题
    private long time; // 这一次的时间
    private long endTime; // 完成的时间
    private boolean confirmed; // 是否已确认
    private boolean finished; // 是否已完成

    public MainFlagInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        MainFlagInfo another = (MainFlagInfo) obj;
        // 只比较id, 次序和时间
        return id == another.id && order == another.order && time == another.time;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, folding each long into an int as Long.hashCode
        // does; id 1, order 2 and time 3 give 1*961 + 2*31 + 3 = 1026.
        return (int) (id ^ (id >>> 32)) * 31 * 31 + order * 31 + (int) (time ^ (time >>> 32));
    }
}
