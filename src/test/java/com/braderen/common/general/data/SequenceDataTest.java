/*
 * Checks that SequenceData, seen through its CancelToken type, reports a cancel. After
 * setIntrupted it is no longer running and the token reads as interrupted. The progress value
 * stays at 25, and observers were notified twice across the two calls.
 */
package com.braderen.common.general.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SequenceDataTest {

	@Test
	void aCancelStopsTheRunAndIsSeenAsACancelToken() {
		SequenceData run = new SequenceData(100);
		int[] updates = { 0 };
		run.addObserver((source, arg) -> updates[0]++);
		run.updateCurrentValue(25);
		assertTrue(run.isRunning());
		CancelToken token = run;
		assertFalse(token.isIntrupted());
		run.setIntrupted();
		assertFalse(run.isRunning());
		assertTrue(token.isIntrupted());
		assertEquals(25, run.getCurrentValue());
		assertEquals(2, updates[0]);
	}
}
