/*
 * Tests the current time against a window of millisecond timestamps given to the constructor. In
 * UTC mode the current time is first shifted back by the local zone and daylight-saving offsets.
 */
package com.sdk.utils.internal;

import com.sdk.utils.Logger;

import java.util.Calendar;

/**
 * 时间区间对比帮助类
 */
public class TimeRangeHelper {
    /** 时间格式常量 */
    public static final String DATA_FORMAT = "yyyyMMddHHmm";
    public static final String DATA_FORMAT14= "yyyyMMddHHmmss";

    /** 起始时间 */
    private long mStart;
    /** 截至时间 */
    private long mEnd;

    private boolean isUTC;

    public TimeRangeHelper(long startTimeStamp, long endTimeStamp, boolean isUTC) {
        mStart = startTimeStamp;
        mEnd = endTimeStamp;
        this.isUTC = isUTC;
    }

    /**
     * 判断当前时间是否在设置时间之内
     */
    public boolean isAvailble() {
        // 参数判断
        if (mStart >= mEnd) {
            // An empty or inverted window is never available.
            return false;
        }
        // 得到当前时间
        long now = getCurrentTime();
        Logger.d("TimeHelper" ,"after:st:"+mStart+";et:"+mEnd+";now:"+now);
        // 判断
        if (now > mStart && now < mEnd) {
            return true;
        }

        return false;
    }

    /**
     * 判断当前时间是否早于截至时间
     */
    public boolean checkEndTime() {
        // 参数判断
        if (mStart >= mEnd) {
            // Only mEnd is compared below, but the window must still be valid.
            return false;
        }
        // 得到当前时间
        long now = getCurrentTime();
        // 判断
        if ( now < mEnd) {
            return true;
        }

        return false;
    }


    private long getCurrentTime() {
        if(!isUTC) {
            return System.currentTimeMillis();
        }else{
            Calendar cal = Calendar.getInstance();

            // Shifting by the offsets makes the local wall-clock reading equal UTC: in UTC+8
            // without DST the value moves 8 hours earlier. Bounds used in this mode must be in the
            // same shifted form.
            cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));

            return cal.getTime().getTime();
        }
    }
}
