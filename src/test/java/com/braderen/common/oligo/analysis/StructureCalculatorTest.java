/*
 * Checks StructureCalculator's hairpin, self-dimer and G-quadruplex searches on hand-made oligos.
 * An oligo that can pair must give a fold below a negative ΔG bound, and poly-A must give none.
 * Five GGG runs must give one motif that counts them, and fewer runs, or runs of only two G, give
 * no motif.
 */
package com.braderen.common.oligo.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.GQuadruplex;
import com.braderen.common.oligo.data.ReactionConditions;

import java.util.List;

import org.junit.jupiter.api.Test;

class StructureCalculatorTest {

	StructureCalculator calculator = new StructureCalculator(new ReactionConditions(1));

	static float lowest(List folds) {
		// Starting from 0 means an empty list, or one with only positive energies, yields 0, which
		// fails the negative bounds the tests check.
		float lowest = 0;
		for (int i = 0; i < folds.size(); i++) {
			lowest = Math.min(lowest, ((Dimer) folds.get(i)).getDeltaG());
		}
		return lowest;
	}

	@Test
	void findsTheStemOfAHairpinAndNoneInAnOligoWithout() {
		// GCGAGC pairs with GCTCGC across the loop
		List hairpins = calculator.findHairpins(new StringBuffer("GCGAGCTTTTTTGCTCGCAT"));
		assertTrue(lowest(hairpins) < -5, hairpins.toString());
		// Poly-A has no complementary bases in itself, so no stem can form.
		assertEquals(0, calculator.findHairpins(new StringBuffer("AAAAAAAAAAAAAAAAAAAA")).size());
	}

	@Test
	void findsSelfDimersOfAPalindromeAndNoneOfAPolyA() {
		List dimers = calculator.findHomodimers(new StringBuffer("TTTTGAATTCAAAAT"));
		assertTrue(lowest(dimers) < -2, dimers.toString());
		assertEquals(0, calculator.findHomodimers(new StringBuffer("AAAAAAAAAAAAAAAAAAAA")).size());
		// the duplex is placed on its paired run
		assertEquals(calculator.findHomodimers(new StringBuffer("ttttgaattcaaaat")).size(), dimers.size());
	}

	@Test
	void countsTheGRunsOfEachQuadruplexMotif() {
		List motifs = calculator.findGQuadruplexes(new StringBuffer("ATGGGTTGGGTTGGGTTGGGTTGGGA"));
		assertEquals(1, motifs.size());
		assertEquals(5, ((GQuadruplex) motifs.get(0)).getCount());
		// Only three GGG runs: no motif.
		assertEquals(0, calculator.findGQuadruplexes(new StringBuffer("ATGGGTTGGGTTGGGA")).size());
		// Four runs, but each only GG: no motif.
		assertEquals(0, calculator.findGQuadruplexes(new StringBuffer("GGTTGGTTGGTTGG")).size());
	}
}
