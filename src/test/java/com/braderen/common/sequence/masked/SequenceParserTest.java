/*
 * Checks that SequenceParser turns GenBank text into SequenceRecord objects, that variation
 * features become SnpRange annotations of the right kind, that a location wrapped over too many
 * lines is passed over without losing the record, and that protein or non-sequence text raises
 * InvalidFileException. An in-memory H2 database is set up once and installed as
 * AppContext.itsSeqModule before any test parses. Each test builds record text with genbank() and
 * parses it with read().
 */
package com.braderen.common.sequence.masked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braderen.common.database.H2Database;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.sequence.data.SequenceRecord;
import com.braderen.common.snp.data.SnpRange;
import com.braderen.oligoproject.app.AppContext;
import com.braderen.oligoproject.general.db.SequenceModule;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SequenceParserTest {

	/**
	 * Sixty bases on one ORIGIN line (six groups of ten), matching the length 60 that genbank()
	 * writes into the LOCUS line.
	 */
	static final String BASES = "        1 acgtacgtac ggatccaaga ttcgatcgat cgatcgatcg atcgatcgat cgatcgatcg\n";

	/**
	 * Runs once for the class, so the named in-memory database "parser" and its SEQUENCE_RECORD
	 * table are shared by every test in it.
	 */
	@BeforeAll
	static void sequenceStore() throws Exception {
		H2Database database = new H2Database();
		database.setLocation("mem:", "parser");
		database.connect();
		database.execute("CREATE TABLE SEQUENCE_RECORD (ID INT PRIMARY KEY)");
		AppContext.itsSeqModule = new SequenceModule(database);
	}

	/**
	 * locusType fills the molecule field of the LOCUS line ("bp    DNA" or "aa"). features is
	 * inserted verbatim between the FEATURES header and ORIGIN, so each feature line must carry
	 * its own indentation and newline.
	 */
	static String genbank(String locusType, String features) {
		return "LOCUS       T1   60 " + locusType + "     linear\nDEFINITION  t.\nACCESSION   T1\n"
				+ "VERSION     T1.1  GI:1\nKEYWORDS    .\nSOURCE      x\n  ORGANISM  Homo sapiens\n            Eukaryota.\n"
				+ "FEATURES             Location/Qualifiers\n" + features + "ORIGIN\n" + BASES + "//\n";
	}

	/**
	 * Wraps the text in a BufferedReader so the parser reads it as it would a file, and returns
	 * the raw list of records.
	 */
	static List read(String text) throws Exception {
		return new SequenceParser(new BufferedReader(new StringReader(text))).readRecords(1, 2);
	}

	@Test
	void variationsBecomeSnpAnnotationsOfTheirKind() throws Exception {
		// Four variations: one base at 5, two bases over 11..12, an insertion or change at 20, and
		// a lone deletion at 30.
		SequenceRecord record = (SequenceRecord) read(genbank("bp    DNA",
				"     variation       5\n                     /replace=\"a/g\"\n"
				+ "     variation       11..12\n                     /replace=\"gg/tc\"\n"
				+ "     variation       20\n                     /replace=\"-/tt/a\"\n"
				+ "     variation       30\n                     /replace=\"-\"\n")).get(0);
		List snps = record.getAnnotations();
		// Three, not four: the "-" deletion at 30 yields no annotation.
		assertEquals(3, snps.size());
		SnpRange snp = (SnpRange) snps.get(0);
		assertEquals("Snp", snp.getFeatureType());
		// The allele letters come back upper-cased.
		assertEquals("A/G", snp.getBaseSequence());
		assertEquals("MNP", ((SnpRange) snps.get(1)).getFeatureType());
		// The MNP's key is its first allele, gg, upper-cased.
		assertEquals("GG", ((SnpRange) snps.get(1)).getFeatureKey());
		assertEquals("Mixed", ((SnpRange) snps.get(2)).getFeatureType());
		// only the plain SNP stays among the features; the deletion at 30 is dropped altogether
		assertEquals(1, record.getFeatures().size());
	}

	@Test
	void aLocationWrappedOverThreeLinesIsSkipped() throws Exception {
		// The order() location takes three lines; the test needs only that the one record still
		// comes back with all 60 bases.
		List records = read(genbank("bp    DNA",
				"     misc_feature    order(1..2,4..5,\n                     7..8,10..11,\n"
				+ "                     13..14)\n"
				+ "                     /note=\"x\"\n     gene            1..60\n"));
		assertEquals(1, records.size());
		assertEquals(60, ((SequenceRecord) records.get(0)).getSequence().getSize());
	}

	@Test
	void rejectsAminoAcidRecordsAndOtherText() {
		// "aa" in the LOCUS line marks a protein record, rejected just like unrelated text and
		// empty input.
		assertThrows(InvalidFileException.class, () -> read(genbank("aa", "")));
		InvalidFileException e = assertThrows(InvalidFileException.class, () -> read("hello\nworld\n"));
		assertEquals("The file is not a valid GenBank or FASTA sequence file.", e.getMessage());
		assertThrows(InvalidFileException.class, () -> read(""));
	}
}
