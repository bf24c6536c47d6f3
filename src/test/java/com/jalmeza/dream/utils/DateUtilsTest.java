/*
 * Checks DateUtils.showTime's labels for seconds, minutes and hours ago, and that at three days
 * back it falls back to a yyyy-MM-dd HH:mm date.
 */
package com.jalmeza.dream.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilsTest {

    @Test
    public void showTimeGoesFromSecondsToTheDate() {
        long now = System.currentTimeMillis();
        assertEquals("30秒钟前", DateUtils.showTime(now - 30500));
        // 30.5 s shows as 30 seconds and 90 s as 1 minute, so fractions of a unit are dropped.
        assertEquals("1分钟前", DateUtils.showTime(now - 90000));
        assertEquals("5小时前", DateUtils.showTime(now - 5 * 3600000L - 1000));
        long old = now - 3 * 24 * 3600000L;
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old)), DateUtils.showTime(old));
    }
}
