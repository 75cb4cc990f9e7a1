/*
 * Maps a command name to one static method, and each method returns an exit status; run turns any
 * exception into status 1. Commands that design primers first read a template through
 * readTemplate, which takes flank notation, a masked file or a GenBank/FASTA import. The import
 * path opens the project database through openDatabase, which sets the AppContext fields and runs
 * the schema, and closes it again once the records are stored. Each primer command builds
 * parameters, search options, run data, reaction conditions and a search engine, and calls
 * buildCandidates only after countCandidates returns 0. Multiplex collects the pairs of every
 * template and hands them to DimerFinder to pick one pair per template.
 */
package com.braderen.oligoproject.app;

import com.braderen.common.blast.BlastBundle;
import com.braderen.common.blast.data.BlastSettings;
import com.braderen.common.blast.data.CHomologySeq;
import com.braderen.common.blast.data.HomologyRegion;
import com.braderen.common.blast.format.BlastHtmlFormatter;
import com.braderen.common.blast.format.BlastResultParser;
import com.braderen.common.blast.format.BlastXmlReport;
import com.braderen.common.database.DataStoreDatabase;
import com.braderen.common.database.Database;
import com.braderen.common.database.H2Database;
import com.braderen.common.database.HsqldbDatabase;
import com.braderen.common.general.data.TextBuffer;
import com.braderen.common.general.data.SearchOptions;
import com.braderen.common.general.data.SequenceData;
import com.braderen.common.general.exception.InvalidFileException;
import com.braderen.common.general.utility.GeneralUtility;
import com.braderen.common.oligo.analysis.DimerFinder;
import com.braderen.common.oligo.analysis.PrimerAnalyzer;
import com.braderen.common.oligo.constraint.DefaultEnergyModel;
import com.braderen.common.oligo.data.OligoCandidate;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.CombinationResult;
import com.braderen.common.primer.data.PrimerPair;
import com.braderen.common.primer.data.PrimerParameters;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.primer.search.PrimerSearch;
import com.braderen.common.primer.search.PrimerSearcher;
import com.braderen.common.probe.data.Probe;
import com.braderen.common.sequence.data.Feature;
import com.braderen.common.sequence.data.SequenceRecord;
import com.braderen.common.sequence.masked.MaskedSequenceParser;
import com.braderen.common.sequence.masked.SequenceParser;
import com.braderen.common.snp.data.Snp;
import com.braderen.common.snp.data.SnpMutation;
import com.braderen.common.snp.data.SnpRange;
import com.braderen.common.snp.report.SnpDetailsParser;
import com.braderen.common.snp.report.SnpFlankParser;
import com.braderen.common.snp.report.SnpReportParser;
import com.braderen.common.tempstruct.data.TemplateStruct;
import com.braderen.oligoproject.general.db.SequenceModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Command-line start of the library: each command builds the real classes the way the desktop
 * program did, runs them and prints what they give.
 *
 * System properties: oligo.db (h2, hsqldb or datastore; default h2) picks the project database
 * and oligo.db.dir its folder (default user.dir/project).
 */
public class Main {

	/**
	 * The usage text printed for no arguments, an unknown command, a wrong argument count or a bad
	 * primers option; it must stay in step with the dispatch in run and the option loop in
	 * primers.
	 */
	static final String COMMANDS =
			"Commands:\n"
			+ "  load FILE          import a GenBank or FASTA file into the project database\n"
			+ "  masked FILE        read a RepeatMasker masked file\n"
			+ "  flank TEXT         read a sequence in SNP flank notation, e.g. ACGT[A/G]TTCA\n"
			+ "  snp-details FILE   read a dbSNP SNP details page\n"
			+ "  snp-report URL     read a dbSNP refSNP report page\n"
			+ "  analyze OLIGO [--probe]\n"
			+ "                     analyse a primer, or a probe (in a lower-case probe, upper-case\n"
			+ "                     letters are LNA bases)\n"
			+ "  primers FILE [--location downstream|upstream|whole|ends|START-END] [--snp]\n"
			+ "          [--junctions] [--partner PRIMER [--antisense]] [--masked] [--flank]\n"
			+ "                     design PCR primer pairs on the first record of FILE: around its SNP,\n"
			+ "                     across its exon junctions, as partners of one given primer; FILE\n"
			+ "                     may be a RepeatMasker masked file (--masked) or flank notation\n"
			+ "                     (--flank)\n"
			+ "  mutant-primers FILE [--flank]\n"
			+ "                     design SNP-targeted primer pairs around the SNP of FILE's first record\n"
			+ "  multiplex FILE FILE...\n"
			+ "                     design primer pairs on each file's first record and pick one pair\n"
			+ "                     per template whose cross-set dimers pass the limits\n"
			+ "  blast FILE [--html OUT]\n"
			+ "                     read a BLAST result (NCBI HTML, plain text or XML), print the hits\n"
			+ "                     that pass the thresholds and write the HTML report to OUT\n";

	public static void main(String[] args) {
		// The status returned by run becomes the process exit code.
		System.exit(run(args, System.out));
	}

	/**
	 * Runs one command and gives its exit status: 0 done, 1 failed, 2 no such command.
	 */
	public static int run(String[] args, PrintStream out) {
		// A bare call prints the usage before any settings are loaded.
		if (args.length == 0) {
			out.print(COMMANDS);
			return 2;
		}
		// Settings are loaded once, before dispatch, so every command sees them.
		GeneralUtility.loadConfig();
		try {
			String command = args[0];
			// Each command is matched on its name and its exact argument count; a known name with
			// the wrong count falls through to the usage and status 2.
			if (command.equals("load") && args.length == 2) {
				return load(args[1], out);
			} else if (command.equals("masked") && args.length == 2) {
				return masked(args[1], out);
			} else if (command.equals("flank") && args.length == 2) {
				return flank(args[1], out);
			} else if (command.equals("snp-details") && args.length == 2) {
				return snpDetails(args[1], out);
			} else if (command.equals("snp-report") && args.length == 2) {
				return snpReport(args[1], out);
			} else if (command.equals("analyze") && (args.length == 2
					|| args.length == 3 && args[2].equals("--probe"))) {
				// The probe flag comes from the count alone, because the condition above admits a
				// third argument only when it is --probe.
				return analyze(args[1], args.length == 3, out);
			} else if (command.equals("primers") && args.length >= 2) {
				return primers(args, out);
			} else if (command.equals("mutant-primers") && (args.length == 2
					|| args.length == 3 && args[2].equals("--flank"))) {
				return mutantPrimers(args[1], args.length == 3, out);
			} else if (command.equals("multiplex") && args.length >= 3) {
				return multiplex(args, out);
			} else if (command.equals("blast") && args.length == 2) {
				return blast(args[1], null, out);
			} else if (command.equals("blast") && args.length == 4 && args[2].equals("--html")) {
				return blast(args[1], args[3], out);
			}
			out.print(COMMANDS);
			return 2;
		} catch (InvalidFileException e) {
			out.println("Invalid file: " + e.getMessage());
			return 1;
		} catch (Exception e) {
			out.println("Failed: " + e);
			return 1;
		}
	}

	static int load(String fileName, PrintStream out) throws Exception {
		List records = importRecords(fileName);
		for (int i = 0; i < records.size(); i++) {
			SequenceRecord record = (SequenceRecord) records.get(i);
			out.println("Record " + record.getSeqNo() + ": " + record.getAccessionNo() + ","
					+ record.getDefinition() + ", " + record.getSequence().getSize() + " bases");
			printEach("feature", record.getFeatures(), out);
			printEach("SNP", record.getAnnotations(), out);
		}
		// openDatabase set itsDatabase during the import; only its class name is read here, after
		// it has been disconnected.
		out.println(records.size() + " record(s) stored in " + AppContext.itsDatabase.getClass().getSimpleName());
		return 0;
	}

	/**
	 * Reads a GenBank or FASTA file and stores its records and their features in the project
	 * database.
	 */
	static List importRecords(String fileName) throws Exception {
		// The database is opened before the sequence store is built on it, and the finally block
		// disconnects and shuts it down even when parsing or storing fails, so the returned
		// records are only in memory.
		Database database = openDatabase();
		try {
			AppContext.itsSeqModule = new SequenceModule(database);
			SequenceParser parser = new SequenceParser(new BufferedReader(new FileReader(fileName)));
			List records = parser.readRecords(1, 2);
			for (int i = 0; i < records.size(); i++) {
				SequenceRecord record = (SequenceRecord) records.get(i);
				// Each record goes through the sequence store first; the parser then saves that
				// record's features.
				AppContext.itsSeqModule.addSequence(record);
				parser.saveFeatures(record.getFeatures());
			}
			return records;
		} finally {
			database.disconnect();
			database.shutdown();
		}
	}

	static int masked(String fileName, PrintStream out) throws Exception {
		final MaskedSequenceParser parser = new MaskedSequenceParser(new BufferedReader(new FileReader(fileName)));
		final PrintStream printer = out;
		// The parser keeps the repeat regions of its latest record only, so they are read as each
		// record is announced.
		parser.addObserver(new Observer() {
			public void update(Observable source, Object record) {
				SequenceRecord rec = (SequenceRecord) record;
				printer.println("Record " + rec.getDefinition().trim() + ": " + rec.getSequence().getSize()
						+ " bases, repeat regions " + parser.getRepeatRegions());
			}
		});
		// parse calls the observer once per record as it reads, so the record lines print before
		// this count.
		List records = parser.parse();
		out.println(records.size() + " masked record(s)");
		return 0;
	}

	static int flank(String text, PrintStream out) {
		SnpFlankParser parser = new SnpFlankParser();
		String sequence = parser.parseSequence(text);
		out.println("Sequence: " + sequence);
		List entries = parser.getEntries();
		if (entries.isEmpty()) {
			// The parser drops a SNP whose alleles are not valid; the reason is SnpMutation's.
			int open = text.lastIndexOf('[');
			int close = text.indexOf(']', open);
			if (open != -1 && close != -1) {
				SnpMutation mutation = new SnpMutation(text.substring(open + 1, close));
				// The results of both checks are ignored; only the message read after them is
				// printed.
				mutation.checkSequenceLength();
				mutation.isMutationValid();
				out.println("Invalid SNP: " + mutation.getMessage());
				return 1;
			}
		}
		printEach("SNP", entries, out);
		return 0;
	}

	static int snpDetails(String fileName, PrintStream out) throws Exception {
		SnpDetailsParser parser = new SnpDetailsParser(new BufferedReader(new FileReader(fileName)));
		SequenceRecord record = parser.parse(2);
		out.println("Sequence: " + record.getSequence());
		printEach("feature", record.getFeatures(), out);
		printEach("SNP", record.getAnnotations(), out);
		return 0;
	}

	static int snpReport(String url, PrintStream out) {
		SnpReportParser parser = new SnpReportParser(url);
		parser.parse(parser.reader);
		// A failed parse and a parse that found no SNP entries both count as no report, with
		// status 1.
		if (parser.status == parser.STATE_FAILED || parser.getEntries().isEmpty()) {
			out.println("No SNP report found at " + url);
			return 1;
		}
		out.println("Sequence: " + parser.getSequence());
		out.println("Contig: " + parser.getContig());
		printEach("SNP", parser.getEntries(), out);
		return 0;
	}

	static int analyze(String oligo, boolean probe, PrintStream out) {
		// Anything other than A, C, G or T in either case is rejected, N included; the + also
		// rejects an empty argument.
		if (!oligo.matches("[ACGTacgt]+")) {
			out.println(oligo + " holds letters that are not bases (A, C, G, T)");
			return 1;
		}
		PrimerAnalyzer analyzer = new PrimerAnalyzer(new ReactionConditions(1));
		try {
			// A probe keeps its case as given, since upper-case letters in a lower-case probe mark
			// LNA bases; a primer is upper-cased before analysis.
			if (probe) {
				Probe result = analyzer.analyzeProbe(oligo);
				out.println("Probe " + oligo + ": " + describe(result));
			} else {
				PrimerStats result = analyzer.analyzePrimer(oligo.toUpperCase(Locale.ENGLISH));
				out.println("Primer " + result.getBases() + ": " + describe(result) + ", GC clamp "
						+ result.getGcClamp());
			}
			return 0;
		} catch (StringIndexOutOfBoundsException e) {
			out.println(oligo + " is too short for the analysis: it needs at least 5 bases");
			return 1;
		}
	}

	private static String describe(OligoCandidate oligo) {
		return "Tm " + oligo.getTm() + " C, GC " + oligo.getMinTm() + " %, length " + oligo.getLength()
				+ ", homodimer dG " + oligo.getDIntDG() + ", hairpin dG " + oligo.getHairpinEnergy()
				+ ", G-quadruplexes " + oligo.getGQuadruplex();
	}

	static int blast(String fileName, String htmlFile, PrintStream out) throws Exception {
		BlastSettings settings = new BlastSettings();
		// Only the first line is read, to tell the format; the reader chosen below opens the file
		// again. An empty file makes readLine return null, so trim fails and run reports the
		// failure.
		BufferedReader head = new BufferedReader(new FileReader(fileName));
		String firstLine = head.readLine().trim();
		head.close();
		List messages;
		List hits;
		TextBuffer html;
		// The reader goes by the format: BLAST XML, an NCBI HTML page, else BLAST+ plain text.
		if (firstLine.startsWith("<?xml")) {
			BlastXmlReport report = new BlastXmlReport(fileName, settings, settings.getDataBase());
			messages = report.getSummaries();
			hits = report.getSequences();
			html = report.getHtml();
		} else if (firstLine.startsWith("<")) {
			BlastResultParser parser = new BlastResultParser(new BufferedReader(new FileReader(fileName)), settings);
			messages = parser.parse2();
			hits = parser.getSequences();
			html = parser.getHtmlBuffer();
		} else {
			BlastHtmlFormatter formatter = new BlastHtmlFormatter(new BufferedReader(new FileReader(fileName)),
					settings, settings.getDataBase(), false);
			messages = formatter.buildResults();
			hits = formatter.getSequences();
			html = formatter.finishOutput();
		}
		// The report is written only when --html was given, whichever reader produced it.
		if (htmlFile != null) {
			Files.write(Paths.get(htmlFile), html.toBytes());
		}
		// Counts the hits that are printed, so that the no-hit message below is shown only when
		// none pass.
		int shown = 0;
		for (int i = 0; i < hits.size(); i++) {
			CHomologySeq hit = (CHomologySeq) hits.get(i);
			// A hit passes with its checked regions, the ones the thresholds leave in.
			if (hit.getRegionsSet().isEmpty()) {
				continue;
			}
			shown++;
			out.println("Hit " + hit.getSeqReference() + " " + hit.getSeqDefinition() + ": score " + hit.getScore()
					+ ", e-value " + hit.getEValue());
			List regions = hit.getHomologyRegionList();
			for (int k = 0; k < regions.size(); k++) {
				HomologyRegion region = (HomologyRegion) regions.get(k);
				// Only the regions left checked by the thresholds are listed under a hit.
				if (region.isChecked()) {
					out.println("  region " + region.getFromVal() + ".." + region.getToVal() + ", subject from "
							+ region.getHitFromVal() + ", identities " + region.getIdentities() + "%, e-value "
							+ region.getEVal());
				}
			}
		}
		if (shown == 0) {
			// The reader's message when it found no hit; else none passed the thresholds.
			String message = messages.isEmpty() ? "" : (String) messages.get(0);
			out.println(message.length() > 0 ? message : BlastBundle.getValue("NO_SIG_ALG_FOUND"));
			return 1;
		}
		return 0;
	}

	/**
	 * The first record of a sequence file with its SNPs, exons and repeat regions.
	 */
	static class Template {
		/**
		 * The accession number, else the trimmed definition, of a GenBank/FASTA record; the masked
		 * record's trimmed definition; or the file name for flank notation.
		 */
		String name;
		String bases;
		/**
		 * SnpRange entries from flank parsing or from the record's annotations; empty for a masked
		 * file.
		 */
		List snps = new ArrayList();
		/**
		 * Exon features, filled only by the GenBank/FASTA path.
		 */
		List exons = new ArrayList();
		/**
		 * Repeat regions, filled only by the masked path; the empty default is passed to the
		 * energy model as it is.
		 */
		List repeats = new ArrayList();
	}

	static Template readTemplate(String fileName, boolean masked, boolean flank) throws Exception {
		Template template = new Template();
		if (flank) {
			SnpFlankParser parser = new SnpFlankParser();
			// The whole file is read as one flank-notation text and trimmed before parsing.
			template.bases = parser.parseSequence(new String(Files.readAllBytes(Paths.get(fileName))).trim());
			template.name = new File(fileName).getName();
			template.snps = parser.getEntries();
		} else if (masked) {
			final MaskedSequenceParser parser = new MaskedSequenceParser(new BufferedReader(new FileReader(fileName)));
			final Template first = template;
			parser.addObserver(new Observer() {
				public void update(Observable source, Object record) {
					// The null test keeps the first record only; later records are still parsed
					// but leave the template as it is.
					if (first.bases == null) {
						first.bases = ((SequenceRecord) record).getSequence().toString();
						first.name = ((SequenceRecord) record).getDefinition().trim();
						// The repeat regions are taken inside the callback, because the parser
						// keeps those of its latest record only.
						first.repeats = parser.getRepeatRegions();
					}
				}
			});
			parser.parse();
		} else {
			// The import stores every record of the file in the project database as a side effect,
			// and only the first is used; a file with no records fails at get(0).
			SequenceRecord record = (SequenceRecord) importRecords(fileName).get(0);
			template.bases = record.getSequence().toString();
			template.name = record.getAccessionNo() != null ? record.getAccessionNo() : record.getDefinition().trim();
			template.snps = record.getAnnotations();
			for (int i = 0; i < record.getFeatures().size(); i++) {
				Feature feature = (Feature) record.getFeatures().get(i);
				// Exon features are matched case-insensitively and kept in file order, which
				// junctionsOf relies on to pair neighbours.
				if (feature.getFeatureType().equalsIgnoreCase("exon")) {
					template.exons.add(feature);
				}
			}
		}
		return template;
	}

	/** The template's first SNP: its position and its first mutant allele. */
	static Snp firstSnp(Template template) {
		if (template.snps.isEmpty()) {
			return null;
		}
		// The first entry is taken as a SnpRange; its start position becomes the SNP location and
		// its first parsed qualifier becomes the mutant base.
		SnpRange range = (SnpRange) template.snps.get(0);
		return new Snp(range.getStartPos(), (String) range.getParsedQualifiers().get(0));
	}

	static int primers(String[] args, PrintStream out) throws Exception {
		PrimerParameters params = new PrimerParameters();
		boolean useSnp = false, junctions = false, masked = false, flank = false;
		String partner = null;
		// Options start after the file name at index 2; an unknown option, or --location or
		// --partner with no value after it, falls to the usage with status 2.
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("--location") && i + 1 < args.length) {
				String location = args[++i];
				// The list index gives codes 0, 1 and 2 for the words; ends gives 6, and START-END
				// gives 5 and sets the range, so 120-480 sets start 120 and end 480; any other
				// word keeps -1 and shows the usage.
				int code = Arrays.asList("downstream", "upstream", "whole").indexOf(location);
				if (location.equals("ends")) {
					code = 6;
				} else if (location.matches("\\d+-\\d+")) {
					code = 5;
					params.setBPStartRange(Integer.parseInt(location.substring(0, location.indexOf('-'))));
					params.setBPEndRange(Integer.parseInt(location.substring(location.indexOf('-') + 1)));
				}
				if (code < 0) {
					out.print(COMMANDS);
					return 2;
				}
				params.setSearchLocation(code);
			} else if (args[i].equals("--snp")) {
				useSnp = true;
			} else if (args[i].equals("--junctions")) {
				junctions = true;
			} else if (args[i].equals("--partner") && i + 1 < args.length) {
				partner = args[++i].toUpperCase(Locale.ENGLISH);
			} else if (args[i].equals("--antisense")) {
				// --antisense takes effect anywhere in the option list, with or without --partner.
				params.setSense(false);
			} else if (args[i].equals("--masked")) {
				masked = true;
			} else if (args[i].equals("--flank")) {
				flank = true;
			} else {
				out.print(COMMANDS);
				return 2;
			}
		}
		Template template = readTemplate(args[1], masked, flank);
		// The default Snp has location Integer.MAX_VALUE, which marks no SNP, unless --snp
		// replaces it with the template's first SNP.
		Snp snp = new Snp();
		if (useSnp) {
			snp = firstSnp(template);
			if (snp == null) {
				out.println(template.name + " has no SNP");
				return 1;
			}
		}
		DefaultEnergyModel model = new DefaultEnergyModel();
		// The repeat regions are empty unless the template came from a masked file.
		model.setSequences(DefaultEnergyModel.REPEAT_REGIONS, template.repeats);
		TemplateStruct structure = new TemplateStruct();
		// A given partner forces location 5 over any --location; the range keeps the values from
		// --location START-END, or 0 and 0. The structure spans bases 1 to the template length
		// with an empty partner array, so no base counts as paired.
		if (partner != null) {
			params.setSinglePrimer(partner);
			params.setSearchLocation(5);
			structure = new TemplateStruct(0, 1, template.bases.length(), new int[0]);
		}
		SearchOptions options = new SearchOptions(template.name, template.bases.length(), useSnp ? "Selected" : "",
				params, 100);
		SequenceData run = new SequenceData(100);
		ReactionConditions conditions = new ReactionConditions(1);
		PrimerSearcher engine;
		if (junctions) {
			// The exon list is turned into junction strings on the parameters before the
			// junction-mode engine is built.
			params.setSelectedExonsList(junctionsOf(template.exons));
			engine = new PrimerSearcher(template.bases, snp, run, params, conditions, options, model, structure,
					"JUNCTION_PRIMER_SEARCH");
		} else {
			engine = new PrimerSearcher(template.bases, snp, run, params, conditions, options, model, structure);
		}
		if (partner != null) {
			// Single-primer mode is set after construction but before countCandidates.
			engine.setSinglePrimerMode(true);
		}
		// A non-zero count stops the run before buildCandidates, printing the engine's annotation
		// with status 1.
		if (engine.countCandidates() != 0) {
			out.println(template.name + ":" + engine.getAnnotation());
			return 1;
		}
		List pairs = engine.buildCandidates();
		out.println(template.name + ": " + pairs.size() + " primer pair(s)");
		for (int i = 0; i < pairs.size(); i++) {
			printPair((PrimerPair) pairs.get(i), out);
		}
		return 0;
	}

	static int mutantPrimers(String fileName, boolean flank, PrintStream out) throws Exception {
		Template template = readTemplate(fileName, false, flank);
		Snp snp = firstSnp(template);
		if (snp == null) {
			out.println(template.name + " has no SNP to design mutant primers around");
			return 1;
		}
		PrimerParameters params = new PrimerParameters();
		SearchOptions options = new SearchOptions(template.name, template.bases.length(), "Selected", params, 100);
		PrimerSearch engine = new PrimerSearch(template.bases, snp, new SequenceData(100), params,
				new ReactionConditions(1), options, new DefaultEnergyModel(), new TemplateStruct());
		// Mutant primers go through PrimerSearch with the default parameters; both a non-zero
		// count and an empty result end with the annotation and status 1.
		if (engine.countCandidates() != 0) {
			out.println(template.name + ":" + engine.getAnnotation());
			return 1;
		}
		List pairs = engine.buildCandidates();
		if (pairs.isEmpty()) {
			out.println(template.name + ":" + engine.getAnnotation());
			return 1;
		}
		out.println(template.name + ": " + pairs.size() + " mutant primer pair(s) around the SNP at "
				+ snp.getSNPLocation());
		for (int i = 0; i < pairs.size(); i++) {
			printPair((PrimerPair) pairs.get(i), out);
			// getCandidates and getPrimerBundles are read by the same index as the pairs, so both
			// must hold at least as many entries as there are pairs; an Integer of 0 labels the
			// re-scored primer sense.
			printPrimer("re-scored " + (((Integer) engine.getCandidates().get(i)).intValue() == 0 ? "sense" : "anti-sense"),
					engine.getPrimerBundles()[i], out);
		}
		return 0;
	}

	static int multiplex(String[] args, PrintStream out) throws Exception {
		PrimerParameters params = new PrimerParameters();
		params.setMultiplexing(true);
		ReactionConditions conditions = new ReactionConditions(1);
		// There is one slot per file; all templates share the same parameters and reaction
		// conditions.
		PrimerPair[][] sets = new PrimerPair[args.length - 1][];
		// After the loop this holds the searcher of the last file, which DimerFinder receives.
		PrimerSearcher aligner = null;
		for (int i = 1; i < args.length; i++) {
			Template template = readTemplate(args[i], false, false);
			SearchOptions options = new SearchOptions(template.name, template.bases.length(), "", params, 100);
			aligner = new PrimerSearcher(template.bases, new Snp(), new SequenceData(100), params, conditions, options,
					new DefaultEnergyModel(), new TemplateStruct());
			// One template whose candidate count is not zero stops the whole multiplex run.
			if (aligner.countCandidates() != 0) {
				out.println(template.name + ":" + aligner.getAnnotation());
				return 1;
			}
			sets[i - 1] = (PrimerPair[]) aligner.buildCandidates().toArray(new PrimerPair[0]);
			out.println(template.name + ": " + sets[i - 1].length + " primer pair(s)");
		}
		// The limits are the internal and the 3' end cross-dimer free energies from the
		// parameters, in that order.
		DimerFinder finder = new DimerFinder(sets, params, aligner,
				new float[] { params.getCrossDimerInternalDG(), params.getCrossDimer3EndDG() }, new SequenceData(100));
		finder.search();
		CombinationResult result = finder.getResult();
		if (result == null) {
			out.println("No combination of the primer pairs keeps every cross-set dimer within the limits");
			return 1;
		}
		out.println("Combination with worst cross-set dimer dG " + result.getScore() + ":");
		for (int i = 0; i < sets.length; i++) {
			out.print(args[i + 1] + " ");
			// Entry i of the combination is a pair index into sets[i], and args[i + 1] is the file
			// it came from.
			printPair(sets[i][result.getCombination()[i]], out);
		}
		return 0;
	}

	/** The junctions between neighbouring exons, each written "[s..e and s..e]". */
	static List junctionsOf(List exons) {
		List junctions = new ArrayList();
		// Neighbours are paired in list order, so n exons give n - 1 junctions and zero or one
		// exon give none; exons 1..100 and 200..300 give "[1..100 and 200..300]".
		for (int i = 0; i + 1 < exons.size(); i++) {
			Feature exon = (Feature) exons.get(i);
			Feature next = (Feature) exons.get(i + 1);
			junctions.add("[" + exon.getStartPos() + ".." + exon.getEndPos() + " and " + next.getStartPos() + ".."
					+ next.getEndPos() + "]");
		}
		return junctions;
	}

	static void printPair(PrimerPair pair, PrintStream out) {
		out.println("Pair " + pair.getPairNumber() + ": product " + pair.getProductLength() + " bp, rating "
				+ pair.getProductTm() + " (" + pair.getProbeSeq() + "), Ta " + pair.getDimerDg());
		printPrimer("sense", pair.getSensePrimer(), out);
		printPrimer("anti-sense", pair.getAntisensePrimer(), out);
	}

	static void printPrimer(String strand, PrimerStats primer, PrintStream out) {
		out.println("  " + strand + " at " + primer.getPosition() + " " + primer.getBases() + ": Tm " + primer.getTm()
				+ " C, GC " + primer.getMinTm() + " %, dimer dG " + primer.getDIntDG() + ", hairpin dG "
				+ primer.getHairpinEnergy());
	}

	private static void printEach(String label, List items, PrintStream out) {
		for (int k = 0; k < items.size(); k++) {
			// Each item is printed through its own toString.
			out.println("  " + label + " " + items.get(k));
		}
	}

	/**
	 * Opens the project database named by the system properties, creating it and its tables on
	 * first use.
	 */
	static Database openDatabase() throws Exception {
		// Any value other than hsqldb or datastore, including a misspelt one, opens H2.
		String kind = System.getProperty("oligo.db", "h2");
		Database database;
		if (kind.equals("hsqldb")) {
			database = new HsqldbDatabase();
		} else if (kind.equals("datastore")) {
			database = new DataStoreDatabase();
		} else {
			database = new H2Database();
		}
		File folder = new File(System.getProperty("oligo.db.dir",
				System.getProperty("user.dir") + File.separator + "project"));
		// mkdirs makes any missing parent folders too; a folder that already exists is left as it
		// is.
		folder.mkdirs();
		database.setLocation(folder.getPath(), "project");
		// initialize runs only when no database is found at that location.
		if (!database.exists()) {
			database.initialize(folder.getPath(), "project");
		}
		database.connect();
		// The schema runs on every open, not only after initialize, so each statement must succeed
		// against tables that already exist; a missing resource fails here.
		InputStream schema = Main.class.getResourceAsStream("/schema.sql");
		// Statements are split on every semicolon, so none may hold one inside a literal; blank
		// pieces, such as the text after the last semicolon, are skipped.
		String[] statements = new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";");
		schema.close();
		for (int i = 0; i < statements.length; i++) {
			if (statements[i].trim().length() > 0) {
				database.getConnection().createStatement().execute(statements[i]);
			}
		}
		// The shared field is set only after the connection and schema have succeeded.
		AppContext.itsDatabase = database;
		return database;
	}
}
