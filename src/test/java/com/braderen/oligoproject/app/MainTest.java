/*
 * Runs each command of Main.run (load, masked, flank, snp-details, snp-report, analyze, blast,
 * primers, mutant-primers and multiplex) with the arguments a user would type, and checks the exit
 * status and printed text. run() captures everything Main writes into output, which assertions
 * both inspect and show as their failure message. The database kind and folder come from the
 * system properties oligo.db and oligo.db.dir, which tests set and which are cleared after each
 * test. Inputs come from src/test/resources or are written into a fresh temporary folder, and the
 * last test runs two tool mains on System.out directly.
 */
package com.braderen.oligoproject.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braderen.common.general.utility.PermutationGenerator;
import com.braderen.common.general.utility.WellPositioner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, each run through the start as a user runs it.
 */
class MainTest {

	/**
	 * JUnit gives each test a new empty folder, so databases and written reports never carry over
	 * between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Text printed by the latest run(), replaced on every call.
	 */
	String output;

	/**
	 * System properties are JVM-wide, so without this a later test would reuse an earlier test's
	 * database kind or folder.
	 */
	@AfterEach
	void clearProperties() {
		System.clearProperty("oligo.db");
		System.clearProperty("oligo.db.dir");
	}

	/**
	 * The tests treat status 0 as success and 1 as a run that ends in an error message. Output is
	 * decoded as UTF-8 to match the encoding of the stream handed to Main.
	 */
	int run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int status = Main.run(args, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		output = bytes.toString(StandardCharsets.UTF_8);
		return status;
	}

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static String resource(String name) {
		return new File("src/test/resources", name).getPath();
	}

	Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	@Test
	void loadStoresRecordsInEachDatabaseKind() throws Exception {
		// The same two loads run on each of the three back ends, each in its own subfolder, so one
		// kind's record numbering never affects another's.
		for (String kind : new String[] { "h2", "hsqldb", "datastore" }) {
			System.setProperty("oligo.db", kind);
			System.setProperty("oligo.db.dir", dir.resolve(kind).toString());
			assertEquals(0, run("load", resource("one.gb")), output);
			assertTrue(output.contains("Record 1: TEST0001"), output);
			assertTrue(output.contains("FeatureType         : exon"), output);
			// the c/g variation is annotated, the deletion at 200 is not
			assertTrue(output.contains("Base : C/G"), output);
			assertTrue(!output.contains("StarPos : 200"), output);
			// a second load numbers on from what the database holds
			assertEquals(0, run("load", resource("one.gb")), output);
			assertTrue(output.contains("Record 2: TEST0001"), output);
		}
		// Each back end leaves its own file form: project.h2.db for H2, project.script for HSQLDB
		// and the project.jds store.
		assertTrue(new File(dir.toFile(), "h2/project.h2.db").exists());
		assertTrue(new File(dir.toFile(), "hsqldb/project.script").exists());
		assertTrue(new File(dir.toFile(), "datastore/project.jds").exists());
	}

	@Test
	void loadRejectsAFileThatIsNotASequenceFile() throws Exception {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// Status 1 and exactly one line: the exception message prefixed by "Invalid file: ".
		assertEquals(1, run("load", write("notes.txt", "shopping list\nmilk\n").toString()));
		assertEquals("Invalid file: The file is not a valid GenBank or FASTA sequence file.\n", output);
	}

	@Test
	void maskedPrintsRepeatRegionsOfEachRecord() throws Exception {
		// Repeats are N runs and lower-case runs, given 1-based and inclusive. In record one,
		// NNNNNNNNNN covers 11..20 and acgt covers 25..28 of its 32 bases; record two has neither,
		// so its list is empty.
		Path file = write("masked.fa", ">one first\nACGTACGTACNNNNNNNNNNACGTacgtACGT\n>two second\nACGTACGTAC\n");
		assertEquals(0, run("masked", file.toString()), output);
		assertTrue(output.contains("Record one first: 32 bases, repeat regions [11..20, 25..28]"), output);
		assertTrue(output.contains("Record two second: 10 bases, repeat regions []"), output);
	}

	@Test
	void flankGivesThePlainSequenceAndItsSnps() {
		// Brackets mark SNPs in a flanking sequence, and the printed sequence puts each first
		// allele in place. ACGTTGCA is 1..8, A is 9, TTGACCA is 10..16, so the MNP AT lands at
		// 17..18.
		assertEquals(0, run("flank", "ACGTTGCA[A/G]TTGACCA[AT/GC]AC"), output);
		assertTrue(output.startsWith("Sequence: ACGTTGCAATTGACCAATAC\n"), output);
		assertTrue(output.contains("Base : A/G"), output);
		assertTrue(output.contains("FeatureType         : MNP"), output);
		assertTrue(output.contains("StarPos : 17\n\t\tEndPos : 18"), output);
	}

	@Test
	void flankWithABadAlleleEndsInTheMutationMessage() {
		// Q is not a base, so the SNP's validation message ends the run with status 1.
		assertEquals(1, run("flank", "ACGTTGCA[A/Q]TTGACCA"));
		assertTrue(output.contains("Invalid SNP:  not compliant with the selected variation class."), output);
	}

	@Test
	void snpDetailsReadsTheRecordAndItsSnp() {
		assertEquals(0, run("snp-details", resource("snp-details.htm")), output);
		assertTrue(output.startsWith("Sequence: ACGTACGTACATTTGCATTGCA\n"), output);
		// the two-base wild type spans 11..12
		assertTrue(output.contains("StarPos : 11\n\t\tEndPos : 12"), output);
		assertTrue(output.contains("FeatureType         : MNP"), output);
	}

	@Test
	void snpReportReadsAReportPage() {
		// snp-report takes a URL, so the local page is passed as a file: URI.
		String url = new File(resource("rs123.html")).toURI().toString();
		assertEquals(0, run("snp-report", url), output);
		// the ancestral allele G is written in at the SNP
		assertTrue(output.startsWith("Sequence: ACGTACGTACGTTGCATTGCA\nContig: human TST1\n"), output);
		assertTrue(output.contains("Base : A/G"), output);
		// A GenBank file given the same way is not a report page, so the run fails.
		assertEquals(1, run("snp-report", new File(resource("one.gb")).toURI().toString()));
	}

	@Test
	void analyzePrintsThePrimersMeasures() {
		// The primer is printed upper-cased, and the whole line is compared exactly, so any change
		// to Tm, dG, GC or rounding shows up here.
		assertEquals(0, run("analyze", "gcgagcttttttgctcgcat"), output);
		assertEquals("Primer GCGAGCTTTTTTGCTCGCAT: Tm 56.5 C, GC 50.0 %, length 20, homodimer dG -7.9, "
				+ "hairpin dG -7.9212837, G-quadruplexes 0, GC clamp 3\n", output);
		// With --probe the sequence is echoed as typed, and this G-rich probe counts four
		// G-quadruplexes.
		assertEquals(0, run("analyze", "ggGttgggttGggttgggat", "--probe"), output);
		assertTrue(output.startsWith("Probe ggGttgggttGggttgggat: Tm "), output);
		assertTrue(output.endsWith(", G-quadruplexes 4\n"), output);
	}

	@Test
	void analyzeRefusesShortOligosAndLettersThatAreNotBases() {
		// Four bases is one short of the five-base minimum, and U fails because only A, C, G and T
		// count.
		assertEquals(1, run("analyze", "ACGT"));
		assertEquals("ACGT is too short for the analysis: it needs at least 5 bases\n", output);
		assertEquals(1, run("analyze", "ACGUACGU"));
		assertEquals("ACGUACGU holds letters that are not bases (A, C, G, T)\n", output);
	}

	@Test
	void blastReadsAnNcbiHtmlResult() throws Exception {
		Path html = dir.resolve("report.html");
		// --html names the report file written alongside the summary printed to output.
		assertEquals(0, run("blast", resource("blast/ncbi.html"), "--html", html.toString()), output);
		// The subject start prints as 0 for this HTML result and for the plain-text one, while the
		// XML result gives 11 and 80.
		assertEquals("Hit gi|100|ref|NM_000100.1| test gene one: score 79.8, e-value 2e-17\n"
				+ "  region 1..40, subject from 0, identities 100.0%, e-value 2e-17\n"
				+ "  region 5..30, subject from 0, identities 96.0%, e-value e-10\n"
				+ "Hit gi|200|ref|NM_000200.1| test gene two: score 28.2, e-value 0.08\n"
				+ "  region 3..18, subject from 0, identities 93.0%, e-value 0.08\n", output);
		// the report is the page itself, read to its end
		assertTrue(Files.readString(html).endsWith("Matrix: blastn matrix:1 -3\n</PRE>\n</BODY>\n</HTML>\n"));
	}

	@Test
	void blastReadsPlainText() throws Exception {
		Path html = dir.resolve("report.html");
		assertEquals(0, run("blast", resource("blast/blastplus.txt"), "--html", html.toString()), output);
		assertTrue(output.startsWith("Hit gi|100|ref|NM_000100.1| test gene one: score 79.8, e-value 2e-17\n"), output);
		assertTrue(output.endsWith("  region 3..18, subject from 0, identities 94.0%, e-value 0.08\n"), output);
		String report = Files.readString(html);
		// Each hit gets an anchor named by its accession in the written report.
		assertTrue(report.contains("<a name=NM_000200></a>"), report);
		assertTrue(report.endsWith("designed by Oligo Design, <a href='http://www.vendor.example' target='_Blank'>Vendor Labs<a>."));
	}

	@Test
	void blastReadsXml() throws Exception {
		Path html = dir.resolve("report.html");
		assertEquals(0, run("blast", resource("blast/blast.xml"), "--html", html.toString()), output);
		// XML values keep full precision: region 5..30 spans 26 bases, and 25 identities out of 26
		// gives 96.15385%.
		assertTrue(output.contains("Hit gi|100|ref|NM_000100.1| test gene one: score 79.8, e-value 2.1e-17\n"
				+ "  region 1..40, subject from 11, identities 100.0%, e-value 2.1e-17\n"
				+ "  region 5..30, subject from 80, identities 96.15385%, e-value 1e-08\n"), output);
		String report = Files.readString(html);
		assertTrue(report.contains("Strand = Plus/Minus"), report);
		// small e-values are shown as the summary shows them, not as 0
		assertTrue(report.contains("Expect = 2.10000E-17</TD>"), report);
		assertTrue(report.contains("Expect = 0.08</TD>"), report);
	}

	@Test
	void blastWithNoHitEndsInTheNoSimilarityMessage() throws Exception {
		// A result with no hit section, only the no-hits marker.
		Path file = write("none.txt", "BLASTN 2.2.26+\n\nDatabase: test\n\nQuery= probe\nLength=40\n\n"
				+ "***** No hits found *****\n");
		assertEquals(1, run("blast", file.toString()));
		assertEquals("No significant similarity found.\n", output);
	}

	@Test
	void primersDesignsPairsOnTheFirstRecord() {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// Pairs are designed on the first record only. The checked lines fix the pair count, the
		// best pair's product and rating, and both primers' positions and measures.
		assertEquals(0, run("primers", resource("primers/template.gb")), output);
		assertTrue(output.startsWith("TMPL0001: 5 primer pair(s)\n"), output);
		assertTrue(output.contains("Pair 1: product 106 bp, rating 85.0 (Best), Ta "), output);
		assertTrue(output.contains("  sense at 13 GTGCGTTGCGAGCGTCCAG: Tm 60.3 C, GC 68.4 %"), output);
		assertTrue(output.contains("  anti-sense at 118 TACCGATGGCAATCCGTCCTCAA: Tm 60.1 C, GC 52.2 %"), output);
	}

	@Test
	void primersOnAMaskedFileKeepOffItsRepeats() {
		// bases 1..300 of the masked template are lower case
		assertEquals(0, run("primers", resource("primers/masked.fa"), "--masked"), output);
		// Each sense line splits on spaces into "", "", "sense", "at", position, so word 4 is the
		// start, and it must lie past base 300.
		for (String line : output.split("\n")) {
			if (line.startsWith("  sense at ")) {
				assertTrue(Integer.parseInt(line.split(" ")[4]) > 300, line);
			}
		}
	}

	@Test
	void primersOnATemplateShorterThanTheProductEndInTheAnnotation() throws Exception {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// This template is 51 bases long, shorter than the minimum amplicon, so the run prints the
		// record's description joined to the annotation message and returns 1.
		Path file = write("short.fa", ">SHORT a short template\nACGTTGCAACGTAGCTAGCTAGGCATCGATCGGATCCAGTCAGTCGATGCA\n");
		assertEquals(1, run("primers", file.toString()));
		assertEquals("SHORT a short template:Minimum amplicon length exceeds sequence length.\n", output);
	}

	@Test
	void mutantPrimersEndOneToFourBasesFromTheSnp() {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// The SNP sits at 400. The 23-base anti-sense primer at 422 spans 400..422 and ends on it,
		// and its re-scored copy differs only in that last base, A becoming T.
		assertEquals(0, run("mutant-primers", resource("primers/template.gb")), output);
		assertTrue(output.startsWith("TMPL0001: 5 mutant primer pair(s) around the SNP at 400\n"), output);
		// the anti-sense primer ends at the SNP; its re-scored copy carries the mutant base
		assertTrue(output.contains("  anti-sense at 422 GCTGGATGACCGACTCCTACGTA: Tm "), output);
		assertTrue(output.contains("  re-scored anti-sense at 422 GCTGGATGACCGACTCCTACGTT: Tm "), output);
	}

	@Test
	void mutantPrimersNeedASnp() {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// second.fa has no SNP annotation, so the command stops with status 1 and names the
		// record.
		assertEquals(1, run("mutant-primers", resource("primers/second.fa")));
		assertEquals("SECOND second template has no SNP to design mutant primers around\n", output);
	}

	@Test
	void multiplexPicksOnePairPerTemplate() {
		System.setProperty("oligo.db.dir", dir.resolve("db").toString());
		// One pair is taken from each template file, and the chosen combination is reported with
		// its worst cross-set dimer dG.
		assertEquals(0, run("multiplex", resource("primers/template.gb"), resource("primers/second.fa")), output);
		assertTrue(output.contains("Combination with worst cross-set dimer dG -6.6:\n"), output);
		assertTrue(output.contains("primers/second.fa Pair 1: product 187 bp"), output);
	}

	@Test
	void theToolMainsRunAsTheyAre() {
		// The tool mains print to System.out, so it is swapped for a buffer and restored in
		// finally even when an assertion fails.
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			WellPositioner.main(new String[0]);
			assertTrue(bytes.toString().startsWith("0:H12\n1:A1\n1:A2\n"), bytes.toString());
			// Cleared so the count below sees only PermutationGenerator's output.
			bytes.reset();
			PermutationGenerator.main(new String[0]);
			assertEquals(351, bytes.toString().split("\n").length);
		} finally {
			System.setOut(saved);
		}
	}
}
