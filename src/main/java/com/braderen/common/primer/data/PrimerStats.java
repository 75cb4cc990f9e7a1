/*
 * Adds primer-specific numbers to OligoCandidate as plain get/set fields that nothing here checks
 * or derives, and extends the parent's toString with three of them.
 */
package com.braderen.common.primer.data;

import com.braderen.common.oligo.data.OligoCandidate;

public class PrimerStats extends OligoCandidate {
    private int gcClamp;
    private float endDg3;
    /**
     * sequence, score, length2 and nucleotideCount have explicit starting values, while gcClamp
     * and endDg3 start at Java's default of 0; this score is independent of PrimerPair's.
     */
    private String sequence = "";
    private float score = 0;
    private int length2 = 16;
    private int nucleotideCount = 0;

    public void setGcClamp(int gcClamp) {
        this.gcClamp = gcClamp;
    }

    public void setEndDg3(float endDg3) {
        this.endDg3 = endDg3;
    }

    public int getGcClamp() {
        return gcClamp;
    }

    public float getEndDg3() {
        return endDg3;
    }

    public String getSequence() {
        return sequence;
    }

    public int getLength2() {
        return length2;
    }

    public void setLength2(int length2) {
        this.length2 = length2;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setNucleotideCount(int nucleotideCount) {
        this.nucleotideCount = nucleotideCount;
    }

    public int getNucleotideCount() {
        return nucleotideCount;
    }

    /**
     * Puts "Super" before the parent's text, then appends gcClamp, endDg3 and nucleotideCount
     * separated by spaces and ends with a newline; sequence, score and length2 are left out.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Super");
        buf.append(super.toString());
        buf.append(" ");
        buf.append("GCClamp:");
        buf.append(gcClamp);
        buf.append(" ");
        buf.append("3EndDg:");
        buf.append(endDg3);
        buf.append(" ");
        buf.append("CGdi-nucleotideCount:");
        buf.append(nucleotideCount);
        buf.append("\n");
        return buf.toString();
    }

}
