/*
 * Tests PrimerScanner's run counting in isolation. Tables stubs out the abstract search steps,
 * fixes the window at 10 bases and loads the whole sequence. The test then calls computeRuns and
 * reads its bestRunScores table.
 */
package com.braderen.common.oligo.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.OligoParameters;
import com.braderen.common.oligo.data.ReactionConditions;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrimerScannerTest {

	/** The table builders alone, on a whole sequence, with windows of 10 bases. */
	static class Tables extends PrimerScanner {
		Tables(String sequence) {
			super(new SequenceData(100), new OligoParameters() {
				{
					itsMinLength = 10;
					itsMaxLength = 10;
				}
			}, new ReactionConditions(1), new SearchOptions("t", sequence.length(), "", null, 100), sequence,
					new DefaultEnergyModel());
			// The inherited fields are filled in directly so that computeRuns has the whole
			// sequence to work on, since prepare here does nothing.
			sequenceText = sequence;
			sequenceLength = sequence.length();
		}

		protected int getSearchLimit() { return 0; }
		public int countCandidates() { return 0; }
		protected float computeDeltaG(int start, int len) { return 0; }
		protected float estimateTm(int start, int len) { return 0; }
		protected void prepare() { }
		protected List buildCandidates() { return null; }
		protected String formatSequence2(String offset) { return ""; }
		protected boolean isReady() { return true; }
	}

	@Test
	void countsADinucleotideRepeatThatEndsAtTheThreePrimeEnd() {
		// CA five times from base 1 to the last base of an odd-length sequence
		Tables tables = new Tables("TCACACACACA");
		tables.computeRuns();
		// In TCACACACACA the CA copies sit at bases 1..2, 3..4, 5..6, 7..8 and 9..10, the last
		// pair ending on the final base, so the entry read must be 5.
		assertEquals(5, tables.bestRunScores[1][0]);
	}
}
