/*
 * Checks the 3' end stability of the pairs a PrimerSearch builds around a selected SNP at base 400
 * of the PrimerSearcherTest template. The search must succeed, and each sense primer's 3' ΔG must
 * be negative and within the parameter limit. The rescored primer at the same index of
 * getPrimerBundles must carry the free energy OligoThermodynamics gives its last five bases.
 */
package com.braderen.common.primer.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.oligo.analysis.OligoThermodynamics;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.tempstruct.data.TemplateStruct;

import java.util.List;

import org.junit.jupiter.api.Test;

class PrimerSearchTest {

	@Test
	void threePrimeEndStabilityIsTheFreeEnergyOfTheLastFiveBases() {
		PrimerParameters params = new PrimerParameters();
		String template = PrimerSearcherTest.TEMPLATE;
		PrimerSearch search = new PrimerSearch(template, new Snp(400, "A"), new SequenceData(100), params,
				new ReactionConditions(1), new SearchOptions("t", template.length(), "Selected", params, 100),
				new DefaultEnergyModel(), new TemplateStruct());
		// Zero means the search succeeded; the annotation is shown as the failure message
		// otherwise.
		assertEquals(0, search.countCandidates(), search.getAnnotation());
		List pairs = search.buildCandidates();
		OligoThermodynamics thermo = new OligoThermodynamics(new ReactionConditions(1));
		for (int i = 0; i < pairs.size(); i++) {
			PrimerStats sense = ((PrimerPair) pairs.get(i)).getSensePrimer();
			// The limit bounds the magnitude: a 3' ΔG of -8.5 passes a limit of 9.
			assertTrue(sense.getEndDg3() < 0 && -sense.getEndDg3() <= params.get3EndDGlimit(), sense.toString());
			// getPrimerBundles is indexed in step with the pair list from buildCandidates.
			PrimerStats rescored = search.getPrimerBundles()[i];
			String bases = rescored.getBases();
			// For a 20-base primer these are bases 16..20.
			assertEquals(thermo.dnaFreeEnergy(bases.substring(bases.length() - 5)), rescored.getEndDg3(), 0.001f);
		}
	}
}
