/*
 * Checks OligoThermodynamics under one reaction setting. It covers the nearest-neighbour free
 * energy of a short duplex, agreement between the DNA and mixed-case LNA entry points, the rise in
 * melting temperature with GC content and with LNA bases, and how an N stacks before an LNA G.
 */
package com.braderen.common.oligo.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.oligo.data.ReactionConditions;

import org.junit.jupiter.api.Test;

class OligoThermodynamicsTest {

	OligoThermodynamics thermo = new OligoThermodynamics(new ReactionConditions(1));

	@Test
	void freeEnergyFollowsTheNearestNeighbourTables() {
		// CG stack -10.6 kcal/mol and -27.2 e.u., G/C ends 0.1 and -2.8 each, at 25 C with the
		// salt term 0.368 ln(0.05 + 4 sqrt(0.0015)) e.u.: -10.4 - 298.15 * (-0.0328 - 0.000584)
		assertEquals(-0.447f, thermo.dnaFreeEnergy("CG"), 0.005f);
		// In the LNA notation, lower-case letters are plain DNA, so an all-lower-case oligo must
		// match the DNA value of its upper-case form.
		assertEquals(thermo.dnaFreeEnergy("ACGTTGCA"), thermo.lnaFreeEnergy("acgttgca"), 0.001f);
	}

	@Test
	void meltingTempRisesWithGcAndLnaBases() {
		float atRich = thermo.dnaMeltingTemp("ATTATAATTAATATTATAAT");
		float gcRich = thermo.dnaMeltingTemp("GCCGCGGCGCCGGCGCCGCG");
		assertTrue(gcRich > atRich + 30, atRich + " " + gcRich);
		float dna = thermo.meltingTemp("acgttgcaacgttgca");
		float lna = thermo.meltingTemp("acGttGcaAcgTtgCa");
		assertEquals(thermo.dnaMeltingTemp("ACGTTGCAACGTTGCA"), dna, 0.001f);
		// The upper-case letters G, G, A, T and C are the five LNA bases; together they must raise
		// the Tm by more than 5 degrees.
		assertTrue(lna > dna + 5, dna + " " + lna);
	}

	@Test
	void anNBeforeAnLnaGStacksLikeOneBeforeADnaG() {
		assertEquals(thermo.lnaFreeEnergy("aNg"), thermo.lnaFreeEnergy("aNG"), 0.001f);
	}
}
