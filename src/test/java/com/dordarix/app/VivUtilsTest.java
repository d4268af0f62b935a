/*
 * Checks that VivUtils.getFriendlyTime rounds an age down to whole days, hours or minutes, gives
 * 刚刚 for one second and an empty string for a future date. The few extra seconds on each age keep
 * it clear of a unit boundary while the test runs.
 */
package com.dordarix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

public class VivUtilsTest {

	private static String ago(long millis) {
		return VivUtils.getFriendlyTime(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void friendlyTimeUsesTheLargestWholeUnit() {
		assertEquals("3天前", ago(3 * 86400000L + 5000));
		assertEquals("23小时前", ago(86400000L - 60000));
		assertEquals("5分钟前", ago(5 * 60000L + 1000));
		assertEquals("刚刚", ago(1000));
		assertEquals("", ago(-60000));
	}
}
