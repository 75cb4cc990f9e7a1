/*
 * Runs PrimerSearcher on the shared GenBank template and checks where the returned primer pairs
 * lie. searcher assembles a searcher from parameters, a SNP, an energy model and an optional
 * junction mode. pairs runs countCandidates and then buildCandidates, keeping the searcher in
 * engine so a test can read its annotation or describeProblems afterwards. first and last turn a
 * primer's stored position into its template span, which the tests compare with search windows,
 * the SNP, exon junctions and a repeat region.
 */
package com.braderen.common.primer.search;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.RepeatRegion;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the PCR primer pairs rest on, on the 800-base template of the primers tests: exons
 * 1..260, 261..520 and 521..800, a SNP at 400.
 */
class PrimerSearcherTest {

	/**
	 * Read once when the class loads; an unreadable file surfaces as IllegalStateException from
	 * bases and fails class initialisation.
	 */
	static final String TEMPLATE = bases("src/test/resources/primers/template.gb");

	/** The bases of a GenBank file's ORIGIN section. */
	static String bases(String file) {
		try {
			String text = new String(Files.readAllBytes(Paths.get(file)));
			// Everything from ORIGIN on is kept, and every character other than lower-case a, c, g
			// or t is dropped, so GenBank line numbers, spaces and line breaks vanish before
			// upper-casing.
			return text.substring(text.indexOf("ORIGIN")).replaceAll("[^acgt]", "").toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Set by pairs and by some tests directly, so a test can inspect the searcher after the pairs
	 * are built.
	 */
	PrimerSearcher engine;

	PrimerSearcher searcher(PrimerParameters params, Snp snp, DefaultEnergyModel model, String junctions) {
		SearchOptions options = new SearchOptions("t", TEMPLATE.length(),
				snp.getSNPLocation() == Integer.MAX_VALUE ? "" : "Selected", params, 100);
		// A non-null junction mode picks the constructor that takes it, with an empty
		// TemplateStruct; otherwise the structure spans base 1 to the template length with no
		// partner entries.
		if (junctions != null) {
			return new PrimerSearcher(TEMPLATE, snp, new SequenceData(100), params, new ReactionConditions(1), options,
					model, new TemplateStruct(), junctions);
		}
		return new PrimerSearcher(TEMPLATE, snp, new SequenceData(100), params, new ReactionConditions(1), options,
				model, new TemplateStruct(0, 1, TEMPLATE.length(), new int[0]));
	}

	List pairs(PrimerParameters params, Snp snp, DefaultEnergyModel model, String junctions) {
		engine = searcher(params, snp, model, junctions);
		assertEquals(0, engine.countCandidates(), engine.getAnnotation());
		List pairs = engine.buildCandidates();
		// Every caller expects at least one pair, so an empty result fails here instead of letting
		// the loops pass with nothing to check.
		assertFalse(pairs.isEmpty());
		return pairs;
	}

	List pairs(PrimerParameters params) {
		return pairs(params, new Snp(), new DefaultEnergyModel(), null);
	}

	/**
	 * Location codes as the tests use them: 1 upstream, 0 downstream, 5 a base-pair range, 6 both
	 * ends.
	 */
	static PrimerParameters at(int location) {
		PrimerParameters params = new PrimerParameters();
		params.setSearchLocation(location);
		return params;
	}

	static PrimerStats sense(Object pair) {
		return ((PrimerPair) pair).getSensePrimer();
	}

	static PrimerStats antisense(Object pair) {
		return ((PrimerPair) pair).getAntisensePrimer();
	}

	/** First and last template base of a primer; an anti-sense primer's position is its last base. */
	static int first(PrimerStats primer, boolean isSense) {
		// An anti-sense primer of length 20 at position 420 gives first 401; a sense primer at 420
		// gives last 439.
		return isSense ? primer.getPosition() : primer.getPosition() - primer.getLength() + 1;
	}

	static int last(PrimerStats primer, boolean isSense) {
		return isSense ? primer.getPosition() + primer.getLength() - 1 : primer.getPosition();
	}

	@Test
	void eachSearchLocationKeepsThePrimersInItsWindow() {
		// upstream: the sense primer starts within the first 200 bases
		for (Object pair : pairs(at(1))) {
			assertTrue(sense(pair).getPosition() <= 200);
		}
		// downstream: the slice is the last 18 + 200 + 300 bases
		for (Object pair : pairs(at(0))) {
			// 800 - 518 = 282, so each sense primer must start after base 282.
			assertTrue(sense(pair).getPosition() > 800 - 518);
		}
		// a base-pair range
		PrimerParameters range = at(5);
		range.setBPStartRange(300);
		range.setBPEndRange(700);
		for (Object pair : pairs(range)) {
			// The sense primer's first base and the anti-sense primer's last base must both fall
			// within 300..700.
			assertTrue(first(sense(pair), true) >= 300 && last(antisense(pair), false) <= 700);
		}
		// both ends: each primer within 200 bases of its end of the template
		for (Object pair : pairs(at(6))) {
			// The sense primer at or before base 201; the anti-sense primer's last base after 575
			// (800 - 225).
			assertTrue(sense(pair).getPosition() <= 201 && antisense(pair).getPosition() > 800 - 225);
		}
	}

	@Test
	void pairsFlankTheSelectedSnp() {
		for (Object pair : pairs(new PrimerParameters(), new Snp(400, "A"), new DefaultEnergyModel(), null)) {
			// With the SNP at 400, the sense primer must end by base 398 and the anti-sense primer
			// start after 400, so neither covers the SNP.
			assertTrue(last(sense(pair), true) <= 398, pair.toString());
			assertTrue(first(antisense(pair), false) > 400, pair.toString());
		}
	}

	@Test
	void aJunctionSearchPutsAPrimerAcrossAnExonJunction() {
		PrimerParameters whole = new PrimerParameters();
		// over bases 100..400 the junction at 520 lies beyond the analysed slice
		PrimerParameters range = at(5);
		range.setBPStartRange(100);
		range.setBPEndRange(400);
		for (PrimerParameters params : new PrimerParameters[] { whole, range }) {
			// Each entry names two adjacent exons, whose junctions fall after bases 260 and 520,
			// the sites junctionPairs checks.
			params.setSelectedExonsList(Arrays.asList("[1..260 and 261..520]", "[261..520 and 521..800]"));
			junctionPairs(params);
		}
	}

	void junctionPairs(PrimerParameters params) {
		for (Object pair : pairs(params, new Snp(), new DefaultEnergyModel(), "JUNCTION_PRIMER_SEARCH")) {
			boolean crosses = false;
			for (int site : new int[] { 260, 520 }) {
				// A primer crosses a site when it starts at or before it and ends after it; a
				// sense primer at 250 of length 20 spans 250..269 and crosses 260.
				crosses |= first(sense(pair), true) <= site && site < last(sense(pair), true);
				crosses |= first(antisense(pair), false) <= site && site < last(antisense(pair), false);
			}
			assertTrue(crosses, pair.toString());
		}
	}

	@Test
	void noPrimerLiesOverARepeat() {
		DefaultEnergyModel model = new DefaultEnergyModel();
		// The repeat covers bases 1..300, so every sense primer must start after 300.
		model.setSequences(DefaultEnergyModel.REPEAT_REGIONS, Arrays.asList(new RepeatRegion(1, 300)));
		for (Object pair : pairs(new PrimerParameters(), new Snp(), model, null)) {
			assertTrue(first(sense(pair), true) > 300, pair.toString());
		}
		// The repeat rejections must appear in the problem summary under the Repeat/Homology
		// label.
		assertTrue(engine.describeProblems().contains("  Repeat/Homology: "), engine.describeProblems());
	}

	@Test
	void aPairGetsTheAnnealingTemperatureItWasScoredWith() {
		for (Object pair : pairs(new PrimerParameters())) {
			// The value from getDimerDg is checked as an annealing temperature in the open range
			// 45..70.
			float ta = ((PrimerPair) pair).getDimerDg();
			assertTrue(ta > 45 && ta < 70, "Ta " + ta);
		}
	}

	PrimerSearcher givenAntisense(String primer) {
		PrimerParameters params = at(5);
		params.setSinglePrimer(primer);
		params.setSense(false);
		PrimerSearcher searcher = searcher(params, new Snp(), new DefaultEnergyModel(), null);
		// Single-primer mode is switched on after construction, before countCandidates runs.
		searcher.setSinglePrimerMode(true);
		return searcher;
	}

	@Test
	void aGivenAntisensePrimerFindsItsPartners() {
		engine = givenAntisense("GCTCGGCCAACTTCTAACTTCACT");
		assertEquals(0, engine.countCandidates(), engine.getAnnotation());
		for (Object pair : engine.buildCandidates()) {
			// Every returned pair must carry the given primer unchanged as its anti-sense member.
			assertEquals("GCTCGGCCAACTTCTAACTTCACT", antisense(pair).getBases());
		}
		// closer to the template start than the longest product, its search range starts at base 1
		assertDoesNotThrow(() -> givenAntisense("TACCGATGGCAATCCGTCCTCAA").countCandidates());
	}

	@Test
	void rejectedPairsAreCountedInTheSummary() {
		PrimerParameters strictTm = new PrimerParameters() {
			{
				// A maximum Tm mismatch near zero, set on the inherited field in an initializer
				// block, leaves almost no pair acceptable.
				itsMaxTmMismatch = 0.0001f;
			}
		};
		engine = searcher(strictTm, new Snp(), new DefaultEnergyModel(), null);
		// A result of 1 is the failure case, whose annotation holds the rejection summary checked
		// below.
		assertEquals(1, engine.countCandidates());
		// overlapping candidates count as too short a product, every other pair fails on Tm
		assertTrue(engine.getAnnotation().matches(
				" No primer pairs found:  \\d+ rejected \\(  ProdLen: \\d+  TmMismatch: \\d+ \\)"), engine.getAnnotation());
	}
}
