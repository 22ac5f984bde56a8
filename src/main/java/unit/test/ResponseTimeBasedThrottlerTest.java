/*
 * Checks a response-time throttler by feeding it event durations and reading back the delay it
 * reports. Each test builds a fresh throttler through getInstance, so no delay or pegged count
 * carries over between tests. Durations between the two thresholds should leave the delay at 0.
 * Durations above the slow-down threshold should raise it in steps until it is held at the maximum
 * and counted as pegged. Durations below the speed-up threshold should then bring it back down and
 * clear the pegged state.
 */
package unit.test;

import edu.nornedor.cit.idm.util.ResponseTimeBasedThrottler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Assert;
import org.junit.Test;

public class ResponseTimeBasedThrottlerTest {
	protected final Log l = LogFactory.getLog(getClass());

	/**
	 * Settings shared by every test: average over 2 events, re-evaluate every 3, slow down above
	 * 1000 ms, speed up below 100 ms, cap the delay at 10000 ms.
	 */
	private static final int AVG = 2, MAX_DELAY = 10000, SLOWDOWN_THRESH = 1000, SPEEDUP_THRESH = 100, UPD = 3;

	@Test
	public void doNothingWhenInGoodRange() {
		// (1000 + 100) / 2 = 550 ms, midway between the thresholds, so no re-evaluation should
		// move the delay.
		final int safeMs = (SLOWDOWN_THRESH + SPEEDUP_THRESH) / 2;
		ResponseTimeBasedThrottler t = getInstance();
		Assert.assertEquals(0, t.getDelayMs());
		// 0 ms is below the speed-up threshold, yet the delay is expected to stay at 0 rather than
		// drop below it.
		t.addEventMs(0);
		Assert.assertEquals(0, t.getDelayMs());
		t.addEventMs(safeMs);
		Assert.assertEquals(0, t.getDelayMs());
		t.addEventMs(safeMs);
		Assert.assertEquals(0, t.getDelayMs());
	}

	@Test
	public void increaseWhenAboveThreshold() {
		// 1500 ms, well above the 1000 ms slow-down threshold.
		final int unsafeMs = SLOWDOWN_THRESH + 500;
		ResponseTimeBasedThrottler t = getInstance();
		int oldDelay = t.getDelayMs();
		Assert.assertEquals(oldDelay, t.getDelayMs()); // make sure time doesn't affect delay

		int maxIters = 100, i = 0;
		// Each pass feeds 3 slow events, enough for at least one re-evaluation, and requires a
		// strictly larger delay; the loop ends once the delay reaches MAX_DELAY.
		while (t.getDelayMs() < MAX_DELAY) {
			if (++i > maxIters) { Assert.assertTrue("max iterations reached",false ); } // prevent endless loop
			for (int j = 0; j < UPD; j++) { // increase delay
				t.addEventMs(unsafeMs);
			}
			int newDelay = t.getDelayMs();
			Assert.assertTrue("delay should increase", newDelay > oldDelay);
			oldDelay = newDelay;
		}

		Assert.assertEquals(true, t.isDelayPegged());
		int oldPeggedNum = t.getConsecutivePeggedEvents();
		// Exactly 1: the event that first pushed the delay to the cap already counts as pegged.
		Assert.assertEquals(1,oldPeggedNum);
		for (int j = 0; j < 10 * UPD; j++) { // increase pegged counter
			t.addEventMs(unsafeMs);
			int newPeggedNum = t.getConsecutivePeggedEvents();
			// Each further slow event at the cap adds one, so after 30 events the count is 31.
			Assert.assertEquals(oldPeggedNum + 1,newPeggedNum);
			oldPeggedNum = newPeggedNum;
		}
	}

	@Test
	public void stopsBeingPegged() {
		final int unsafeMs = SLOWDOWN_THRESH + 500;
		ResponseTimeBasedThrottler t = getInstance();
		int oldDelay = t.getDelayMs();
		Assert.assertEquals(oldDelay, t.getDelayMs()); // make sure time doesn't affect delay

		int maxIters = 100, i = 0;
		while (t.getDelayMs() < MAX_DELAY) {
			if (++i > maxIters) { Assert.assertTrue("max iterations reached",false ); } // prevent endless loop
			for (int j = 0; j < UPD; j++) { // increase delay
				t.addEventMs(unsafeMs);
			}
			int newDelay = t.getDelayMs();
			Assert.assertTrue("delay should increase", newDelay > oldDelay);
			oldDelay = newDelay;
		}

		Assert.assertEquals(true, t.isDelayPegged()); // reached max delay time and been pegged for at least one event
		// The delay must land exactly on 10000, never beyond the cap.
		Assert.assertEquals(MAX_DELAY, t.getDelayMs());

		int oldPeggedNum = t.getConsecutivePeggedEvents();
		Assert.assertEquals(1,oldPeggedNum);
		// 50 ms, below the 100 ms speed-up threshold.
		final int speedUpMs = SPEEDUP_THRESH / 2;

		oldDelay = t.getDelayMs();
		for (int j = 0; j < 10; j++) {
			for (int k = 0; k < UPD; k++) {
				t.addEventMs(speedUpMs);
			}
			// A single batch of 3 fast events must already leave the pegged state and reset its
			// count to 0.
			Assert.assertEquals(false, t.isDelayPegged());
			Assert.assertEquals(0, t.getConsecutivePeggedEvents());

			int newDelay = t.getDelayMs();
			Assert.assertTrue(newDelay<oldDelay||newDelay==0); // delay has decreased or is 0
			oldDelay = newDelay;
		}
	}

	// helper methods:

	private void unexpectedException(Exception e) {
		l.error("unexpected exception: " + e, e);
		Assert.fail("unexpected exception: " + e);
	}

	/**
	 * Applies the shared constants; a new instance per test keeps tests independent.
	 */
	private ResponseTimeBasedThrottler getInstance() {
		ResponseTimeBasedThrottler throttler = new ResponseTimeBasedThrottler();
		throttler.setAverageOverHowMany(AVG);
		throttler.setMaxDelayMs(MAX_DELAY);
		throttler.setSlowDownIfAboveMs(SLOWDOWN_THRESH);
		throttler.setSpeedUpIfBelowMs(SPEEDUP_THRESH);
		throttler.setUpdateEveryHowMany(UPD);
		return throttler;
	}
}
