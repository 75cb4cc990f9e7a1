package com.braderen.common.oligo.analysis;

import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.GQuadruplex;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.oligo.data.SecondaryStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Secondary structures of one oligo: its homodimers and hairpins, as the self-dimer and hairpin
 * scans draw them, and its G-quadruplex motifs. The case of the bases (LNA marks) does not matter.
 */
public class StructureCalculator extends OligoThermodynamics {

	/** Four or more runs of at least three G, with loops of one to seven other bases between. */
	private static final Pattern G_QUADRUPLEX = Pattern.compile("(G{3,}[ACTN]{1,7}){3,}G{3,}");

	private static final Pattern G_RUN = Pattern.compile("G{3,}");

	public StructureCalculator(ReactionConditions reactionConditions) {
		super(reactionConditions);
	}

	public StructureCalculator(ReactionConditions reactionConditions, int numberThreads) {
		this(reactionConditions);
	}

	/** The self-dimers of the oligo, as Dimers. */
	public List findHomodimers(StringBuffer oligo) {
		return scanSelfDimer(upperCase(oligo)).alignments;
	}

	/** The hairpins of the oligo, as DimerHits. */
	public List findHairpins(StringBuffer oligo) {
		return scanHairpin(upperCase(oligo)).alignments;
	}

	public List findGQuadruplexes(StringBuffer oligo) {
		List motifs = new ArrayList();
		Matcher motif = G_QUADRUPLEX.matcher(upperCase(oligo));
		while (motif.find()) {
			int runs = 0;
			Matcher run = G_RUN.matcher(motif.group());
			while (run.find()) {
				runs++;
			}
			motifs.add(new GQuadruplex(motif.start(), runs));
		}
		return motifs;
	}

	/** Every fold of the oligo: its self-dimers and its hairpins. */
	public List findDimers(StringBuffer oligo) {
		List folds = new ArrayList(findHomodimers(oligo));
		folds.addAll(findHairpins(oligo));
		return folds;
	}

	/** The hairpin stems of the oligo, placed where their 5' arm lies. */
	public List findStructures(StringBuffer oligo) {
		return place(oligo, findHairpins(oligo));
	}

	/** The self-dimer duplexes of the oligo, placed where their paired run lies. */
	public List findDuplexes(StringBuffer oligo) {
		return place(oligo, findHomodimers(oligo));
	}

	private List place(StringBuffer oligo, List folds) {
		String bases = upperCase(oligo).toString();
		List structures = new ArrayList();
		for (int i = 0; i < folds.size(); i++) {
			Dimer fold = (Dimer) folds.get(i);
			structures.add(new SecondaryStructure(bases.indexOf(fold.getSequence()), fold.getSequence().length(),
					fold.getDeltaG()));
		}
		return structures;
	}

	private StringBuffer upperCase(StringBuffer oligo) {
		return new StringBuffer(oligo.toString().toUpperCase(Locale.ENGLISH));
	}
}
