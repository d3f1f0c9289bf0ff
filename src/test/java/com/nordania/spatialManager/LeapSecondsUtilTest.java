/*
 * Checks the leap second count for Unix times; it steps from 0 to 1 exactly at 362793600, one
 * second after the last time that gives 0.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LeapSecondsUtilTest {

	@Test
	public void countsTheLeapSecondsUpToTheTimeAsItsMainPrints() {
		LeapSecondsUtil leapSecondsUtil = new LeapSecondsUtil();
		assertEquals(0, leapSecondsUtil.getLeapSeconds(315532800L));
		assertEquals(0, leapSecondsUtil.getLeapSeconds(362793599L));
		assertEquals(1, leapSecondsUtil.getLeapSeconds(362793600L));
		assertEquals(17, leapSecondsUtil.getLeapSeconds(1457399891L));
	}
}
