/*
 * Holds the computed results for one candidate primer pair: a sense and an antisense PrimerStats
 * plus pair-level product, interaction and rating values, all filled in through setters after
 * construction. Equality and hashing look only at the base strings of the two PrimerStats, so
 * pairs that differ only in scores or positions count as the same in sets and maps. The copy
 * constructor shares the source's PrimerStats objects instead of cloning them, so a change made
 * through one pair's getters shows in the other.
 */
package com.braderen.common.primer.data;

import java.util.ArrayList;
import java.util.List;

public class PrimerPair {
    /**
     * Read back through getRating, as there is no getScore here; it is separate from each
     * PrimerStats' own score.
     */
    private float score;
    /**
     * Both start at 0 until setStatus or setPairNumber is called, and the copy constructor carries
     * them over.
     */
    private int status = 0;
    private int pairNumber = 0;
    private int productStart;
    private float productTm;
    private int productLength;
    private float productTa;

    private float penalty;
    private String senseSeq;
    private String antisenseSeq;
    /**
     * Raw List that both constructor paths start as a new empty ArrayList; setWarnings replaces
     * the list object itself.
     */
    private List warnings;

    private float dimerDg;
    private float hairpinDg;
    private float crossDimerDg;
    private int ambiguousBases;
    private int cpgCount;

    private float tmDiff;

    private String probeSeq;

    private PrimerStats sensePrimer;
    private PrimerStats antisensePrimer;
    /**
     * Protected, unlike the other fields, so subclasses can read them directly; the copy
     * constructor does not copy either one.
     */
    protected float senseTm;
    protected float antisenseTm;


    public PrimerStats getSensePrimer() {
        return sensePrimer;
    }

    public void setSensePrimer(PrimerStats sensePrimer) {
        this.sensePrimer = sensePrimer;
    }

    public PrimerStats getAntisensePrimer() {
        return antisensePrimer;
    }

    public void setAntisensePrimer(PrimerStats antisensePrimer) {
        this.antisensePrimer = antisensePrimer;
    }

    /**
     * Gives both primers fresh PrimerStats, so neither primer is null from the start.
     */
    public PrimerPair() {
        warnings = new ArrayList();
        sensePrimer = new PrimerStats();
        antisensePrimer = new PrimerStats();
    }

    /**
     * Keeps the given references as they are; if either is null, toString, equals and hashCode
     * fail when they dereference it.
     */
    public PrimerPair(PrimerStats sensePrimer, PrimerStats antisensePrimer) {
        warnings = new ArrayList();
        this.sensePrimer = sensePrimer;
        this.antisensePrimer = antisensePrimer;
    }

    /**
     * Copies the pair-level numbers and probeSeq one field at a time. penalty, senseSeq,
     * antisenseSeq, senseTm and antisenseTm keep their defaults, and warnings starts as a new
     * empty list.
     */
    public PrimerPair(PrimerPair primerPair) {
        this(primerPair.sensePrimer, primerPair.antisensePrimer);
        this.productStart = primerPair.productStart;
        this.pairNumber = primerPair.pairNumber;
        this.status = primerPair.status;
        this.productTm = primerPair.productTm;
        this.productLength = primerPair.productLength;
        this.productTa = primerPair.productTa;
        this.dimerDg = primerPair.dimerDg;
        this.hairpinDg = primerPair.hairpinDg;
        this.crossDimerDg = primerPair.crossDimerDg;
        this.ambiguousBases = primerPair.ambiguousBases;
        this.cpgCount = primerPair.cpgCount;
        this.tmDiff = primerPair.tmDiff;
        this.score = primerPair.score;
        this.probeSeq = primerPair.probeSeq;
    }

    public void setProductStart(int productStart) {
        this.productStart = productStart;
    }

    public void setProductTm(float productTm) {
        this.productTm = productTm;
    }

    public void setHairpinDg(float hairpinDg) {
        this.hairpinDg = hairpinDg;
    }

    public void setCrossDimerDg(float crossDimerDg) {
        this.crossDimerDg = crossDimerDg;
    }

    public void setAmbiguousBases(int ambiguousBases) {
        this.ambiguousBases = ambiguousBases;
    }

    public void setCpgCount(int cpgCount) {
        this.cpgCount = cpgCount;
    }

    public void setTmDiff(float tmDiff) {
        this.tmDiff = tmDiff;
    }

    public void setProductLength(int productLength) {
        this.productLength = productLength;
    }

    public void setProductTa(float productTa) {
        this.productTa = productTa;
    }

    public void setDimerDg(float dimerDg) {
        this.dimerDg = dimerDg;
    }

    public int getProductStart() {
        return productStart;
    }

    public float getProductTm() {
        return productTm;
    }

    public int getProductLength() {
        return productLength;
    }

    public float getProductTa() {
        return productTa;
    }

    public float getDimerDg() {
        return dimerDg;
    }

    public float getHairpinDg() {
        return hairpinDg;
    }

    public float getCrossDimerDg() {
        return crossDimerDg;
    }

    public int getAmbiguousBases() {
        return ambiguousBases;
    }

    public int getCpgCount() {
        return cpgCount;
    }

    public float getTmDiff() {
        return tmDiff;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setPairNumber(int pairNumber) {
        this.pairNumber = pairNumber;
    }

    public int getPairNumber() {
        return pairNumber;
    }

    public String getProbeSeq() {
        return probeSeq;
    }

    public void setProbeSeq(String probeSeq) {
        this.probeSeq = probeSeq;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public float getRating() {
        return score;
    }

    /**
     * Builds one line ending in a newline from both primers' getPosition, the product length and
     * the pair number; both primers must be non-null.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SensePrimer StartPos: ");
        buf.append(sensePrimer.getPosition());
        buf.append("   AntisensePrimer StartPos: ");
        buf.append(antisensePrimer.getPosition());
        buf.append("   Prod Length: ");
        buf.append(productLength);
        buf.append("   PrimerPair No: ");
        buf.append(pairNumber);
        buf.append("\n");
        return buf.toString();
    }

    /**
     * Equal only when the sense bases match and the antisense bases match, in that order, so
     * swapping sense and antisense makes the pairs unequal unless the two strings are the same. A
     * null or any non-PrimerPair gives false, because instanceof is false for null.
     */
    public boolean equals(Object otherTemp) {
        if (!(otherTemp instanceof PrimerPair)) {
            return false;
        }
        PrimerPair other = (PrimerPair) otherTemp;
        String sPrimer = other.getSensePrimer().getBases();
        String aPrimer = other.getAntisensePrimer().getBases();
        if ((sensePrimer.getBases().equals(sPrimer))
                && (antisensePrimer.getBases().equals(aPrimer))) {
            return true;
        }
        return false;
    }

    /**
     * Doubles the sense hash so the order of the two primers matters, and stays consistent with
     * equals because it uses the same two strings. Example: sense "A" (hash 65) and antisense "C"
     * (67) give 2*65+67 = 197, and swapped they give 2*67+65 = 199. Int overflow wraps silently.
     */
    public int hashCode() {
        return (2 * sensePrimer.getBases().hashCode()) +
                (antisensePrimer.getBases().hashCode());
    }

    public static void main(String args[]) {

    }

    public float getSenseTm() {
        return senseTm;
    }

    public void setSenseTm(float senseTm) {
        this.senseTm = senseTm;
    }

    public float getPenalty() {
        return penalty;
    }

    public void setPenalty(float penalty) {
        this.penalty = penalty;
    }

    public float getAntisenseTm() {
        return antisenseTm;
    }

    public void setAntisenseTm(float antisenseTm) {
        this.antisenseTm = antisenseTm;
    }

    public String getSenseSeq() {
        return senseSeq;
    }

    public void setSenseSeq(String senseSeq) {
        this.senseSeq = senseSeq;
    }

    public String getAntisenseSeq() {
        return antisenseSeq;
    }

    public void setAntisenseSeq(String antisenseSeq) {
        this.antisenseSeq = antisenseSeq;
    }

    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }

    public List getWarnings() {
        return warnings;
    }
}
