/*
 * Checks that OligoCandidate keeps a length of 130 intact, beyond the 127 of a signed byte.
 */
package com.braderen.common.oligo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OligoCandidateTest {

	@Test
	void keepsLengthsAbove127() {
		assertEquals(130, new OligoCandidate(1, 130, "", 0, 0, 0, 0, 0).getLength());
	}
}
