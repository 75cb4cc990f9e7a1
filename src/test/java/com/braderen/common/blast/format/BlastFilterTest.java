package com.braderen.common.blast.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braderen.common.blast.data.BlastSettings;
import com.braderen.common.blast.data.CHomologySeq;
import com.braderen.common.blast.data.HomologyRegion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The threshold filters of the three readers, on the files of src/test/resources/blast. Each file
 * holds hit 1 with regions 1..40 (100%, e-value 2e-17) and 5..30 (96%, e-value "e-10" in the text
 * files, 1e-08 in the XML), and hit 2 with region 3..18 (93 to 94%, e-value 0.08).
 */
class BlastFilterTest {

	BlastSettings settings = new BlastSettings();

	static String file(String name) {
		return "src/test/resources/blast/" + name;
	}

	List readHtml() throws Exception {
		BlastResultParser parser = new BlastResultParser(new BufferedReader(new FileReader(file("ncbi.html"))), settings);
		parser.parse2();
		return parser.getSequences();
	}

	List readText() throws Exception {
		BlastHtmlFormatter formatter = new BlastHtmlFormatter(new BufferedReader(new FileReader(file("blastplus.txt"))),
				settings, "test", false);
		formatter.buildResults();
		return formatter.getSequences();
	}

	List readXml() {
		BlastXmlReport report = new BlastXmlReport(file("blast.xml"), settings, "test");
		report.getSummaries();
		return report.getSequences();
	}

	/** The checked flags of the regions, hit by hit. */
	static String checked(List hits) {
		String flags = "";
		for (int i = 0; i < hits.size(); i++) {
			List regions = ((CHomologySeq) hits.get(i)).getHomologyRegionList();
			for (int k = 0; k < regions.size(); k++) {
				flags += ((HomologyRegion) regions.get(k)).isChecked() ? "+" : "-";
			}
			flags += " ";
		}
		return flags.trim();
	}

	@Test
	void eValueFilterUnchecksRegionsAtOrBelowTheThreshold() throws Exception {
		settings.setIsEValCondSelected(true);
		settings.setThrshldEVal(1e-12);
		// the region written "e-10" is read as 1e-10, above the threshold
		assertEquals("-+ +", checked(readHtml()));
	}

	@Test
	void plainTextReadsAnExponentOnlyRegionEValue() throws Exception {
		settings.setIsEValCondSelected(true);
		settings.setThrshldEVal(1e-12);
		assertEquals("-+ +", checked(readText()));
	}

	@Test
	void identityFilterUnchecksRegionsAboveTheThreshold() {
		settings.setIsIValCondSelected(true);
		settings.setThrshldIdenVal(95);
		assertEquals("-- +", checked(readXml()));
	}

	@Test
	void bothFiltersUncheckWhenBothOrEitherPass() {
		settings.setIsEValCondSelected(true);
		settings.setIsIValCondSelected(true);
		settings.setThrshldEVal(1e-10);
		settings.setThrshldIdenVal(95);
		// AND: 5..30 has 96% but its e-value 1e-08 is above the threshold
		assertEquals("-+ +", checked(readXml()));
		settings.setThrshldCondVal(1);
		assertEquals("-- +", checked(readXml()));
	}

	@Test
	void exactMatchFilterUnchecksAFullLengthIdenticalRegion() throws Exception {
		settings.setIsHomologyCondSelected(true);
		settings.setQueryLength(40);
		List hits = readText();
		assertEquals("-+ +", checked(hits));
		Set positions = ((CHomologySeq) hits.get(0)).getRegionsSet();
		// the query positions of the region left checked
		assertEquals(26, positions.size());
		assertEquals(5, positions.toArray()[0]);
		assertEquals(30, positions.toArray()[25]);
	}
}
