/*
 * Converts millisecond timestamps and Date values into display strings in the device's default
 * time zone. It also parses date strings back to milliseconds and renders the span between two
 * instants as Chinese day, hour, minute and second text. Each method builds its own
 * SimpleDateFormat inside the call, so no formatter state is shared between methods or threads.
 * Long values are handed to Date as milliseconds since the epoch, and several overloads map a null
 * Long to an empty string. getDiffOfDayMethod and getSessionTime combine getNowTime,
 * get10sDateStr, daysBetween and getHourMin to choose between a today, yesterday or month-day
 * label.
 */
package com.gardarel.im.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

    /**
     * Pattern letters give a two-digit year, then minute, second and millisecond, so the text has
     * nine digits.
     */
    private static final String TIME_FORMAT = "yymmssSSS";

    @SuppressLint("SimpleDateFormat")
    public static int getTimeId() {
        // Nine digits stay below Integer.MAX_VALUE, so the parse cannot overflow, and a leading
        // zero is dropped: year 07, minute 45, second 30 and millis 012 give 074530012, which
        // parses to 74530012. Two calls within the same millisecond return the same id.
        return Integer.parseInt((new SimpleDateFormat(TIME_FORMAT))
                .format(new Date()));
    }

    /**
     * Null yields an empty string; any other value is read as epoch milliseconds and formatted by
     * the Date overload below.
     */
    public static String getMonDayHourMin(Long seccond) {
        String s = "";
        if (seccond == null) {
            s = "";
        } else {
            Date date = new Date(seccond);
            s = getMonDayHourMin(date);
        }
        return s;
    }

    public static String getMonDayHourMin(Date date) {
        String dateStr = "";
        if (date != null) {
            SimpleDateFormat dateForamt = new SimpleDateFormat("MM-dd HH:mm");
            dateStr = dateForamt.format(date);
        }
        return dateStr;
    }

    /**
     * The primitive long has no null case and is read as epoch milliseconds before the yyyy-MM-dd
     * formatting.
     */
    public static String get10sDateStr(long second) {
        Date date = new Date(second);
        return get10sDateStr(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String get10sDateStr(Date date) {
        String dateStr = "";
        if (date != null) {
            SimpleDateFormat dateForamt = new SimpleDateFormat("yyyy-MM-dd");
            dateStr = dateForamt.format(date);
        }
        return dateStr;
    }

    /**
     * Gives fourteen digits with no separators, for example 20xx0102030405 shape: year, month,
     * day, hour, minute, second.
     */
    public static String get14sDateStr(long second) {
        Date date = new Date(second);
        return get14sDateStr(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String get14sDateStr(Date date) {
        String dateStr = "";
        if (date != null) {
            SimpleDateFormat dateForamt = new SimpleDateFormat("yyyyMMddHHmmss");
            dateStr = dateForamt.format(date);
        }
        return dateStr;
    }

    public static String TimeStamp2Date(Long timestampString) {
        String dateStr = "";
        Date date = new Date(timestampString);
        if (date != null) {
            // The pattern holds two spaces between the date and the time parts.
            SimpleDateFormat dateForamt = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            dateStr = dateForamt.format(date);
        }
        return dateStr;
    }

    /**
     * Measures from now to the given timestamp, so a past timestamp yields negative parts, because
     * Java long division truncates toward zero.
     */
    public static String TimeStamp20Date(Long timestampString) {
        String dateStr = "";
        if (timestampString != null) {
            dateStr = get2DateDiff(getNowTimes(), timestampString);
        }
        return dateStr;
    }

    /**
     * Formatting to whole seconds and parsing back drops the milliseconds of the current time, so
     * 12:00:00.750 becomes 12:00:00.000. A ParseException leaves the result null.
     */
    private static Long getNowTimes() {

        Long nowTime = null;
        Calendar ca = Calendar.getInstance();

        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowtime = bartDateFormat.format(ca.getTime());

        try {
            Date date = bartDateFormat.parse(nowtime);
            nowTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return nowTime;
    }

    /**
     * A null bound counts as zero. Example: a diff of 90,061,000 ms is 90,061 s, which is 1 day,
     * and the remainder 3,661 s gives 1 hour and 1 minute, so the result is "1天1小时1分". Seconds are
     * discarded.
     */
    public static String get2DateDiff(Long startDate, Long endDate) {
        Long l1 = startDate == null ? 0 : startDate;
        Long l2 = endDate == null ? 0 : endDate;

        Long diff = l2 - l1;

        Long day = diff / 1000 / 24 / 60 / 60;
        Long hour = (diff / 1000) % (24 * 3600) / 3600;
        Long min = (diff / 1000) % (24 * 3600) % 3600 / 60;

        return String.format("%s天%s小时%s分", day + "", hour + "", min + "");
    }

    /**
     * Same arithmetic as get2DateDiff, but the seconds are kept, so 90,061,000 ms gives
     * "1天1时1分1秒". A negative span makes every nonzero part negative.
     */
    public static String getDateDiff(Long startDate, Long endDate) {
        Long l1 = startDate == null ? 0 : startDate;
        Long l2 = endDate == null ? 0 : endDate;

        Long diff = l2 - l1;

        Long day = diff / 1000 / 24 / 60 / 60;
        Long hour = (diff / 1000) % (24 * 3600) / 3600;
        Long min = (diff / 1000) % (24 * 3600) % 3600 / 60;
        Long sec = (diff / 1000) % (24 * 3600) % 3600 % 60;

        return String.format("%s天%s时%s分%s秒", day + "", hour + "", min + "", sec + "");
    }

    /**
     * Null bounds count as zero, and the result is a single rounded-up unit, either hours or days.
     */
    public static String getDiffOfDay(Long startDate, Long endDate) {
        String result = "";
        Long l1 = startDate == null ? 0 : startDate;
        Long l2 = endDate == null ? 0 : endDate;

        Long diff = l2 - l1;

        Long day = diff / 1000 / 24 / 60 / 60;
        // Under one day, part hours are rounded up: 2.5 h gives hour 2 and shows "3小时", exactly
        // 2 h shows "2小时". Below one hour, and for any negative diff, it shows "0天".
        if (day <= 0) {
            Long hour = (diff / 1000) % (24 * 3600) / 3600;
            if (hour > 0) {
                result += ((diff % 3600000 > 0 ? hour + 1 : hour) + "小时");
            } else {
                result += "0天";
            }
        } else {
            // Part days are also rounded up, so 1.2 days shows "2天" and exactly one day "1天".
            if (diff % (24 * 3600000L) > 0) {
                day += 1;
            }
            result += (day + "天");
        }
        return result;
    }

    /**
     * Whole hours are truncated toward zero, so 5,399,999 ms gives "1时". Any span shorter than
     * minus one hour gives "0时". A span between minus one hour and zero truncates to 0 and also
     * shows "0时".
     */
    public static String getDiffOfHour(Long startDate, Long endDate) {
        String result = "";
        Long l1 = startDate == null ? 0 : startDate;
        Long l2 = endDate == null ? 0 : endDate;
        Long hour = (l2 - l1) / 1000 / 3600;
        if (hour < 0) {
            result += "0时";
        } else {
            result += (hour + "时");
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String get16SFormatDate(Date date) {
        String result = "";
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
            if (date != null) {
                result = format.format(date);
            }
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String get16SFormatDate(Long second) {
        Date date = new Date(second);
        return get16SFormatDate(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getMonthDay(Long date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd");
            Date d = new Date(date);
            s = format.format(d);
        }
        return s;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCnMonthDay(Long date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
            Date d = new Date(date);
            s = format.format(d);
        }
        return s;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getYearMonthDay(Long date, String formatStr) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat format = new SimpleDateFormat(formatStr);
            Date d = new Date(date);
            s = format.format(d);
        }
        return s;
    }


    @SuppressLint("SimpleDateFormat")
    public static Long dateStrToLong(String date, String formatStr) {
        Long l = null;
        if (ObjectUtil.isNotEmpty(date)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(formatStr);
                Date d = format.parse(date);
                l = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return l;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getHourMin(Long date) {
        String s = "";
        if (date == null) {
            s = "";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Date d = new Date(date);
            s = format.format(d);
        }
        return s;
    }

    public static boolean isToday(Long date) {
        Date d = new Date(date);
        return isToday(d);
    }

    /**
     * Two instants count as the same day when their yyyy-MM-dd strings in the default time zone
     * match, so 00:00 and 23:59 of one local day are both today.
     */
    public static boolean isToday(Date date) {
        boolean result = false;
        if (date == null) {
            result = false;
        } else {
            String dateStr = get10sDateStr(date);
            String curDateStr = get10sDateStr(new Date());
            if (dateStr.equals(curDateStr)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The end time is one day before the start time, so the printed span is "-1天0时0分0秒".
     */
    public static void main(String[] args) {
        Calendar mCalendar = Calendar.getInstance();
        Date start = mCalendar.getTime();
        mCalendar.add(Calendar.DATE, -1);
        Date end = mCalendar.getTime();
        System.out.print(DateUtil.getDateDiff(start.getTime(), end.getTime()));
    }


    /**
     * 比较时间大小
     *
     * @param DATE1
     * @param DATE2
     * @return 1表示DATE1>DATE2，-1表示DATE1<DATE2，相等或解析失败为0
     */
    public static int compare_date(String DATE1, String DATE2) {
        // Only the yyyy-MM-dd prefix is read, so two times on the same day compare equal and give
        // 0. Any exception, including a null argument, also leaves 0.
        int result = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1 在dt2前");
                result = 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1在dt2后");
                result = -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Both dates are cut to local midnight before daysBetween runs, so only calendar days matter.
     * Null input returns null.
     */
    public static String getDiffOfDayMethod(Long startDate) {
        String result = null;
        if (startDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date d2 = sdf.parse(getNowTime());
                Date d1 = sdf.parse(get10sDateStr(startDate));

                // A difference of 0 means today and 1 means yesterday. Future dates give negative
                // values and older dates give larger ones, and both fall to the month-day label.
                switch (daysBetween(d1, d2)) {
                    case 0:
                        result = "今天 " + getHourMin(startDate);
                        break;
                    case 1:
                        result = "昨天 " + getHourMin(startDate);
                        break;
                    default:
                        // Cutting after the first '-' turns yyyy-MM-dd into MM-dd, which is then
                        // followed by a space and HH:mm.
                        result = get10sDateStr(startDate).substring(get10sDateStr(startDate).indexOf("-") + 1) + " " + getHourMin(startDate);
                        break;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Follows the same path as getDiffOfDayMethod, except that a today result gets a part-of-day
     * word chosen by its hour.
     */
    public static String getSessionTime(Long startDate) {
        String result = null;
        if (startDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date d2 = sdf.parse(getNowTime());
                Date d1 = sdf.parse(get10sDateStr(startDate));

                switch (daysBetween(d1, d2)) {
                    case 0:
                        // The hour comes from the HH:mm text, so it always falls in 0 to 23. The
                        // four six-hour bands cover every value, for example 14 maps to the 12 to
                        // 17 band.
                        int hour = Integer.parseInt(getHourMin(startDate).substring(0, 2));
                        if (hour >= 0 && hour < 6) {
                            result = "早上  " + getHourMin(startDate);
                        } else if (hour >= 6 && hour < 12) {
                            result = "上午  " + getHourMin(startDate);
                        } else if (hour >= 12 && hour < 18) {
                            result = "下午  " + getHourMin(startDate);
                        } else if (hour >= 18 && hour < 24) {
                            result = "晚上  " + getHourMin(startDate);
                        }
                        break;
                    case 1:
                        result = "昨天 " + getHourMin(startDate);
                        break;
                    default:
                        result = get10sDateStr(startDate).substring(get10sDateStr(startDate).indexOf("-") + 1) + " " + getHourMin(startDate);
                        break;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取当前系统时间
     */
    private static String getNowTime() {

        Calendar ca = Calendar.getInstance();
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the local date is kept, and callers parse it back to midnight of today.
        return bartDateFormat.format(ca.getTime());
    }

    /**
     * 两个时间之间的天数
     *
     * @param smdate
     * @param bdate
     * @return
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        // The format and parse round trip resets both dates to local midnight before subtracting;
        // rounding takes in a 23- or 25-hour day of a daylight-saving change. The result is
        // positive when bdate is later.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        smdate = sdf.parse(sdf.format(smdate));
        bdate = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        // A 25-hour day of a daylight-saving change gives 90,000,000 / 86,400,000 = 1.04, which
        // rounds to 1. A 23-hour day gives 0.96, which also rounds to 1.
        long between_days = Math.round((time2 - time1) / (1000d * 3600 * 24));

        // The string round trip converts the long to an int, and it throws NumberFormatException
        // if the count lies outside the int range.
        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * Null yields an empty string; other values are epoch milliseconds passed to the Date
     * overload.
     */
    public static String getYearMonDay(Long seccond) {
        String s = "";
        if (seccond == null) {
            s = "";
        } else {
            Date date = new Date(seccond);
            s = getYearMonDay(date);
        }
        return s;
    }

    public static String getYearMonDay(Date date) {
        String dateStr = "";
        if (date != null) {
            // Produces eight digits with no separators, such as yyyyMMdd.
            SimpleDateFormat dateForamt = new SimpleDateFormat("yyyyMMdd");
            dateStr = dateForamt.format(date);
        }
        return dateStr;
    }

}
