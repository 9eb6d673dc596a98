/*
 * Provides calendar helpers: month lengths for a Gregorian year, the start of the current year,
 * month, week or day, and a short text for the distance from now to a timestamp with a past or
 * future suffix. getDays builds on isLeapYear; the other two methods stand alone.
 */
package com.example.xf.flag.util;

import java.util.Date;

public class DateUtil {

    /**
     * Returns twelve month lengths starting with January, as a fresh array on each call. February
     * has 29 days in a leap year.
     */
    public static int[] getDays(int year) {
        int[] normalDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        if (isLeapYear(year)) {
            int[] leapYearNomalDays = new int[12];
            for (int i = 0; i < normalDays.length; i++) {
                leapYearNomalDays[i] = normalDays[i];
            }
            leapYearNomalDays[1]++;
            return leapYearNomalDays;
        } else {
            return normalDays;
        }
    }

    public static boolean isLeapYear(int year) {
        // Under the Gregorian rule, a year divisible by 4 is leap unless it is divisible by 100,
        // except when it is divisible by 400. So 8 and 400 are leap years and 100 is not.
        return (year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0));
    }

    /**
     * 获取当前时间按周期划分的时间戳
     *
     * @param date 当前时间
     * @param unit 周期单位， 0：按年，1：按月，2：按周，3：按天
     * @return 按周期划分后的时间戳
     */
    public static long getStartTimeByUnit(Date date, int unit) {
        // This mutates the caller's Date through the local-time setters, so it is left at the
        // period start. Time is zeroed first for every unit, milliseconds included.
        date.setTime(date.getTime() - date.getTime() % 1000);
        date.setMinutes(0);
        date.setSeconds(0);
        date.setHours(0);
        // Weeks start on Monday. getDay gives 0 for Sunday, which is mapped to 7, so a Sunday
        // moves back 6 days and a Monday stays. A day number of 0 or less rolls into the previous
        // month.
        if (unit == 2) {
            int day = date.getDay();
            day = day == 0 ? 7 : day;
            date.setDate(date.getDate() - (day - 1));
        }
        if (unit == 1) {
            date.setDate(1);
        }
        if (unit == 0) {
            date.setDate(1);
            date.setHours(0);
            date.setMonth(0);
        }
        // With unit 3 or any other value, only the time reset applies, which gives the start of
        // the day.
        return date.getTime();
    }

    /**
     * Uses fixed unit lengths: a year of 365 days and a month of 31 days. Only the largest nonzero
     * unit is reported and remainders are dropped, so 40 days gives one month.
     */
    public static String getTimeOffset(long timeStamp) {
        long interval = Math.abs(System.currentTimeMillis() - timeStamp);
        int year = 0, month = 0, day = 0, hour = 0, minute = 0;
        if (interval >= 31536000000L) {
            year = (int) (interval / 31536000000L);
            interval -= year * 31536000000L;
        }
        if (interval >= 2678400000L) {
            month = (int) (interval / 2678400000L);
            interval -= month * 2678400000L;
        }
        if (interval >= 86400000L) {
            day = (int) (interval / 86400000L);
            interval -= day * 86400000L;
        }
        if (interval >= 3600000L) {
            hour = (int) (interval / 3600000L);
            interval -= hour * 3600000L;
        }
        if (interval >= 60000L) {
            minute = (int) (interval / 60000L);
        }
        String result = null;
        if (year != 0) {
            result = year + "年";
        } else {
            if (month != 0) {
                result = month + "月";
            } else {
                if (day != 0) {
                    // More than 7 days are shown in whole weeks: 10 days gives 1 week, while 7
                    // days stays as 7 days.
                    if (day > 7) {
                        result = day / 7 + "周";
                    } else {
                        result = day + "天";
                    }
                } else {
                    if (hour != 0) {
                        result = hour + "个小时";
                    } else {
                        if (minute >= 1)
                            result = minute + "分钟";
                    }
                }
            }
        }
        // Under a minute in either direction, the text is replaced by a fixed word. Otherwise a
        // future or past suffix is appended, so three hours ago gives the hour text plus the past
        // suffix.
        if (timeStamp > System.currentTimeMillis()) {
            if (timeStamp - System.currentTimeMillis() < 60000L) {
                result = "马上";
            } else {
                result = result + "后";
            }
        } else {
            if (System.currentTimeMillis() - timeStamp < 60000L) {
                result = "刚刚";
            } else {
                result = result + "前";
            }
        }
        return result;
    }
}
