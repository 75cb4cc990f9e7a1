/*
 * Tests two GeneralUtility helpers: replaceAllOccurrences on adjacent and self-containing
 * patterns, and PermutationGenerator, whose index tuples must each come once with a non-decreasing
 * index sum.
 */
package com.braderen.common.general.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GeneralUtilityTest {

	@Test
	void replacesAdjacentAndSelfContainingMatches() {
		assertEquals("ab", GeneralUtility.replaceAllOccurrences("a##b", "#", ""));
		// Each # becomes ## exactly once, so text just inserted is not matched again.
		assertEquals("a##b##", GeneralUtility.replaceAllOccurrences("a#b#", "#", "##"));
	}

	@Test
	void permutationsComeOnceEachInRisingIndexSum() {
		PermutationGenerator generator = new PermutationGenerator(new int[] { 5, 7, 10 });
		Set seen = new HashSet();
		int lastSum = 0;
		while (generator.advance()) {
			int[] tuple = generator.getCurrent();
			int sum = tuple[0] + tuple[1] + tuple[2];
			assertTrue(sum >= lastSum);
			// The tuple takes the bounds in reverse order: the first index stays below 10 and the
			// last below 5.
			assertTrue(tuple[0] < 10 && tuple[1] < 7 && tuple[2] < 5);
			assertTrue(seen.add(tuple[0] + "," + tuple[1] + "," + tuple[2]));
			lastSum = sum;
		}
		// 5 × 7 × 10 = 350 distinct tuples, so every combination appeared exactly once.
		assertEquals(350, seen.size());
	}
}
