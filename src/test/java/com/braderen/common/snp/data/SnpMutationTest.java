/*
 * Checks how SnpMutation classifies an allele string into Snp, MNP, DIP or Mixed, drops alleles
 * over thirty bases, and reports invalid alleles through its mutant lists and message. Every
 * mutation is passed through check() before its state is read.
 */
package com.braderen.common.snp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SnpMutationTest {

	/**
	 * Runs the length check before validation, in that order, and ignores isMutationValid's
	 * result; the tests inspect the mutation's state instead.
	 */
	static SnpMutation check(SnpMutation mutation) {
		mutation.checkSequenceLength();
		mutation.isMutationValid();
		return mutation;
	}

	@Test
	void infersTheKindOfEachAlleleString() {
		// A single base on each side is Snp, equal multi-base alleles (AT/GC) are MNP, "-" against
		// bases is DIP with "-" as wild type, and "-" with alleles of differing lengths is Mixed.
		assertEquals("Snp", check(new SnpMutation("A/G")).getType());
		assertEquals("MNP", check(new SnpMutation("AT/GC")).getType());
		SnpMutation dip = check(new SnpMutation("-/AT"));
		assertEquals("DIP", dip.getType());
		assertEquals("-", dip.getWildType());
		assertEquals("Mixed", check(new SnpMutation("-/A/TT")).getType());
	}

	@Test
	void dropsEveryAlleleLongerThanThirtyBases() {
		String longA = "A".repeat(31);
		String longC = "C".repeat(31);
		// The 31-base allele longC must be gone while the short G after it survives.
		SnpMutation mutation = check(new SnpMutation("A/" + longA + "/" + longC + "/G"));
		assertFalse(mutation.getMutants().contains(longC));
		assertTrue(mutation.getMutants().contains("G"));
	}

	@Test
	void rejectsBadAllelesWithAMessage() {
		// Q is not a base, so no mutant is kept and the message begins with a space.
		SnpMutation bad = check(new SnpMutation("A/Q"));
		assertTrue(bad.getMutants().isEmpty());
		assertTrue(bad.getMessage().startsWith(" not compliant with the selected variation class."), bad.getMessage());
		// The three-argument form fixes the type as Mixed and the wild type as "-"; the
		// single-base alleles A and T are then listed as invalid for that class.
		SnpMutation singles = check(new SnpMutation("Mixed", "-", "-/A/T"));
		assertEquals("[A, T]", singles.getInvalidMutants().toString());
		assertTrue(singles.getMessage().startsWith("[A, T]specified does not comply"), singles.getMessage());
	}
}
