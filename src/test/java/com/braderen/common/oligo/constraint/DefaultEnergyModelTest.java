/*
 * Checks how DefaultEnergyModel masks candidate windows that touch a repeat region and counts them
 * in its reject summary. It also checks how EnergyTable turns the base pairing of a TemplateStruct
 * into a penalty equal to the share of paired bases in a window or range.
 */
package com.braderen.common.oligo.constraint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.oligo.data.RepeatRegion;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DefaultEnergyModelTest {

	@Test
	void masksTheWindowsThatCoverARepeatRegion() {
		DefaultEnergyModel model = new DefaultEnergyModel();
		// repeat at bases 31..40 of the template; the slice starts 10 bases in, windows of 5 or 6
		model.setSequences(0, Arrays.asList(new RepeatRegion(31, 40)));
		model.configure(50, 10, 2, 5);
		// Slice index 15 plus the 10-base offset plus one is template base 26; the 5-base window
		// ends at 30, just before the repeat.
		assertFalse(model.isExcluded(15, 0));  // bases 26..30
		assertTrue(model.isExcluded(15, 1));   // bases 26..31
		assertTrue(model.isExcluded(25, 0));   // bases 36..40
		assertFalse(model.isExcluded(30, 1));  // bases 41..46
		// The count matches the two calls above that returned true.
		assertEquals(2, model.getRejectCount());
		assertEquals("  Repeat/Homology: 2", model.getRejectSummary());
	}

	@Test
	void masksNothingWithoutRegions() {
		DefaultEnergyModel model = new DefaultEnergyModel();
		model.configure(50, 0, 2, 5);
		assertFalse(model.isExcluded(0, 0));
		// With no rejects the summary is empty rather than a zero count.
		assertEquals("", model.getRejectSummary());
	}

	@Test
	void templateStructurePenaltyIsTheShareOfPairedBases() {
		// An empty TemplateStruct has no pairing, so the penalty is 0.
		assertEquals(0f, new EnergyTable(new TemplateStruct(), 4).windowPenalty(0, 2, true));
		// bases 2..5 pair with 13..10, the rest of the 16-base range is open
		int[] partners = { -1, -1, 13, 12, 11, 10, -1, -1, -1, -1, 5, 4, 3, 2, -1, -1 };
		EnergyTable table = new EnergyTable(new TemplateStruct(7, 101, 116, partners), 4);
		// Read as 4-base windows: window 2 covers bases 2..5, all paired, giving 1. Window 0
		// covers 0..3, with two of four paired, giving 0.5. The full range has 8 of 16 bases
		// paired, giving 0.5.
		assertEquals(1f, table.windowPenalty(2, 0, true));
		assertEquals(0.5f, table.windowPenalty(0, 0, false));
		assertEquals(0.5f, table.rangePenalty(0, 16));
	}
}
