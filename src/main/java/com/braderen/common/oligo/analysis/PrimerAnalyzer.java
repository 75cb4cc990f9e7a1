/*
 * Turns a single oligo sequence into a summary record of melting temperature, GC percent, length,
 * the strongest homodimer and hairpin energies, the largest G-quadruplex count and, for primers,
 * the 3' G/C clamp. Thermodynamic numbers come from the thermo helper and secondary structures
 * from the structure helper, both built from the same reaction conditions in the constructor. Each
 * analyze method calls those helpers with fresh buffers, reduces the returned lists with the
 * private min/max helpers, and copies the results onto a new record.
 */
package com.braderen.common.oligo.analysis;

import com.braderen.common.oligo.data.Dimer;
import com.braderen.common.oligo.data.DimerHit;
import com.braderen.common.oligo.data.GQuadruplex;
import com.braderen.common.oligo.data.ReactionConditions;
import com.braderen.common.primer.data.PrimerStats;
import com.braderen.common.probe.data.Probe;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class PrimerAnalyzer {

    /**
     * Shared by every analyze call; the instance holds no per-sequence state, so one analyzer can
     * process many sequences in turn.
     */
    StructureCalculator structures;
    OligoThermodynamics thermo;
    private DecimalFormat formatter;

    public PrimerAnalyzer(ReactionConditions reactionConditions){
        structures = new StructureCalculator(reactionConditions);
        thermo = new OligoThermodynamics(reactionConditions);
        // The pattern keeps at most one decimal place, so format-then-parse rounds a float to one
        // decimal, e.g. 61.47 becomes "61.5" and then 61.5.
        formatter = new DecimalFormat("###0.#;-##0.#");
    }

    /**
     * The thread count reaches only the structure calculator; thermodynamics is built exactly as
     * in the single-argument constructor.
     */
    public PrimerAnalyzer(ReactionConditions reactionConditions, int numberThreads){
        structures = new StructureCalculator(reactionConditions, numberThreads);
        thermo = new OligoThermodynamics(reactionConditions);
        formatter = new DecimalFormat("###0.#;-##0.#");

    }

    /**
     * Requires a sequence of at least five characters, because the clamp step takes the last five
     * with substring and throws otherwise.
     */
    public PrimerStats analyzePrimer(String seq){
        float temperature = thermo.dnaMeltingTemp(seq);
        float gc = thermo.gcPercent(seq);
        int size = seq.length();
        int clamp = gcClamp(seq);

        // The casts need the structure calls to return ArrayList instances at runtime, or a
        // ClassCastException is thrown before any record is built.
        ArrayList<Dimer> homodimers = (ArrayList<Dimer>) structures.findHomodimers(new StringBuffer(seq));
        ArrayList<DimerHit> hairpins = (ArrayList<DimerHit>) structures.findHairpins(new StringBuffer(seq));
        ArrayList<GQuadruplex> gquads = (ArrayList<GQuadruplex>) structures.findGQuadruplexes(new StringBuffer(seq));

        PrimerStats p = new PrimerStats();
        try {
            // If parsing fails the stack trace is printed and both rounded setters are skipped,
            // but the rest of the record is still filled.
            p.setTm(this.formatter.parse(this.formatter.format(temperature)).floatValue());
            p.setMinTm(this.formatter.parse(this.formatter.format(gc)).floatValue());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        p.setLength(size);
        // With no homodimers the dimer energy is recorded as 0 rather than left unset.
        if(!(homodimers.size() == 0)) {
            Dimer d = homodimers.get(0);

            float homodimer = minimumValue(homodimers);
            p.setDIntDG(homodimer);
        } else {
            p.setDIntDG(0.0F);
        }
        // The hairpin and quadruplex helpers already return 0 for empty lists, so they need no
        // guard like the homodimer branch.
        float hairpin = minimumScore(hairpins);
        int gquadruplex = maximumCount(gquads);
        p.setHairpinEnergy(hairpin);
        p.setGQuadruplex(gquadruplex);
        p.setGcClamp(clamp);
        p.setBases(seq);
        return p;
    }

    /**
     * Mirrors the primer path but takes Tm from the general melting-temperature method, computes
     * GC percent on an upper-cased copy, and stores no clamp value on the probe.
     */
    public Probe analyzeProbe(String seq){
        float temperature = thermo.meltingTemp(seq);
        float gc = thermo.gcPercent(seq.toUpperCase());
        int size = seq.length();
        gcClamp(seq);

        ArrayList<Dimer> homodimers = (ArrayList<Dimer>) structures.findHomodimers(new StringBuffer(seq));
        ArrayList<DimerHit> hairpins = (ArrayList<DimerHit>) structures.findHairpins(new StringBuffer(seq));
        ArrayList<GQuadruplex> gquads = (ArrayList<GQuadruplex>) structures.findGQuadruplexes(new StringBuffer(seq));

        Probe p = new Probe();
        try {
            p.setTm(this.formatter.parse(this.formatter.format(temperature)).floatValue());
            p.setMinTm(this.formatter.parse(this.formatter.format(gc)).floatValue());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        p.setLength(size);
        if(!(homodimers.size() == 0)) {
            Dimer d = homodimers.get(0);

            float homodimer = minimumValue(homodimers);
            p.setDIntDG(homodimer);
        } else {
            p.setDIntDG(0.0F);
        }
        float hairpin = minimumScore(hairpins);
        int gquadruplex = maximumCount(gquads);
        p.setHairpinEnergy(hairpin);
        p.setGQuadruplex(gquadruplex);
        p.setBases(seq);
        return p;
    }

    /**
     * Returns the most negative deltaG, e.g. -3.2, -5.1, -1.0 gives -5.1; an empty list gives 0.
     */
    private float minimumValue(ArrayList<Dimer> homodimers) {
        float min = 0;
        for (int i = 0; i < homodimers.size(); i++) {
            Dimer dimer = homodimers.get(i);
            if (i == 0){
                min = dimer.getDeltaG();
            } else {
                if (dimer.getDeltaG() < min) {
                    min = dimer.getDeltaG();
                }
            }
        }
        return min;
    }

    /**
     * Same reduction for hairpin hits: lowest deltaG, or 0 when no hairpin is found.
     */
    private float minimumScore(ArrayList<DimerHit> hairpins) {
        float min = 0;
        for (int i = 0; i < hairpins.size(); i++) {
            DimerHit hit = hairpins.get(i);
            if (i == 0){
                min = hit.getDeltaG();
            } else {
                if (hit.getDeltaG() < min) {
                    min = hit.getDeltaG();
                }
            }
        }
        return min;
    }

    /**
     * Returns the largest count, starting from 0, so an empty list or only non-positive counts
     * gives 0.
     */
    private int maximumCount(ArrayList<GQuadruplex> gquads) {
        int min = 0;
        for (int i = 0; i < gquads.size(); i++) {
            GQuadruplex gquad = gquads.get(i);
            if (gquad.getCount() > min){
                min = gquad.getCount();
            }
        }
        return min;
    }

    // Length of the G/C run closest to the 3' end, looking only at the last five bases.
    private int gcClamp(String seq) {
        int clamp = 0;
        String tail = seq.substring(seq.length()-5);
        char lastBase = tail.charAt(tail.length()-1);
        if (lastBase == 'G' || lastBase == 'C') {
            clamp ++;
        }
        // Non-G/C bases are skipped until the first G/C is seen, then the first later non-G/C ends
        // the run; only upper-case G and C count. For tail "GCCAT", T and A are skipped, then C, C
        // and G give 3; for "ATGCC", C, C and G give 3, then T breaks.
        for (int i = tail.length()-2; i >= 0; i--) {
            if (tail.charAt(i) == 'G' || tail.charAt(i) == 'C') {
                clamp ++;
            } else if (clamp != 0){
                break;
            }
        }
        return clamp;
    }

    /**
     * Delegates directly to the thermo helper; the result is its minimum duplex energy for the two
     * sequences.
     */
    public float pairScore(String seq1, String seq2){
        return thermo.minDuplexEnergy(seq1, seq2);
    }

    /**
     * Apart from the boolean argument this is the same as the one-argument primer analysis,
     * including the five-character minimum length.
     */
    public PrimerStats analyzePrimer(String seq, boolean gcClampValue){
        float temperature = thermo.dnaMeltingTemp(seq);
        float gc = thermo.gcPercent(seq);
        int size = seq.length();
        int clamp;
        if (gcClampValue) {
            clamp = gcClamp(seq);
        }else{
            clamp = gcClamp(seq);
        }
        ArrayList<Dimer> homodimers = (ArrayList<Dimer>) structures.findHomodimers(new StringBuffer(seq));
        ArrayList<DimerHit> hairpins = (ArrayList<DimerHit>) structures.findHairpins(new StringBuffer(seq));
        ArrayList<GQuadruplex> gquads = (ArrayList<GQuadruplex>) structures.findGQuadruplexes(new StringBuffer(seq));

        PrimerStats p = new PrimerStats();
        try {
            p.setTm(this.formatter.parse(this.formatter.format(temperature)).floatValue());
            p.setMinTm(this.formatter.parse(this.formatter.format(gc)).floatValue());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        p.setLength(size);
        if(!(homodimers.size() == 0)) {
            Dimer d = homodimers.get(0);

            float homodimer = minimumValue(homodimers);
            p.setDIntDG(homodimer);
        } else {
            p.setDIntDG(0.0F);
        }
        float hairpin = minimumScore(hairpins);
        int gquadruplex = maximumCount(gquads);
        p.setHairpinEnergy(hairpin);
        p.setGQuadruplex(gquadruplex);
        p.setGcClamp(clamp);
        p.setBases(seq);
        return p;
    }

    public static void main(String[] args) {

    }
}
