/*
 * Holds one candidate oligo: its bases, start position and length, melting temperatures, energy
 * values, counts, rating and demerit. Values arrive through the constructors and setters and are
 * read back by getters; nothing is computed inside the class. Candidates sort by position, and
 * toString gives a one-line tab-separated summary.
 */
package com.braderen.common.oligo.data;

public class OligoCandidate implements Comparable {

    private float rating = 0;

    private String bases = "";

    private int position = 0;

    private int length = 0;

    private float tm = 0;

    private float minTm = 0;

    private float hairpinEnergy = 0;

    private float selfDimerEnergy = 0;

    private int gcCount = 0;

    private int runCount = 0;

    private float dIntDG = 0;

    private float stability = 0;

    private int spanLength = 0;

    private int pairCount = 0;

    private int runLength = 0;

    private float demerit = 0;

    private String label = "";
    private int gQuadruplex = 0;

    public OligoCandidate() {

    }

    /**
     * Copies every field except label and gQuadruplex, which keep their defaults of "" and 0 in
     * the copy; tm is read through getMeltTemp, which returns the same field as getTm, and bases
     * refers to the same immutable String.
     */
    public OligoCandidate(OligoCandidate c) {
        this.rating = c.getRating();
        this.bases = c.getBases();
        this.position = c.getPosition();
        this.length = c.getLength();
        this.tm = c.getMeltTemp();
        this.minTm = c.getMinTm();
        this.hairpinEnergy = c.getHairpinEnergy();
        this.selfDimerEnergy = c.getSelfDimerEnergy();
        this.gcCount = c.getGcCount();
        this.runCount = c.getRunCount();
        this.dIntDG = c.getDIntDG();
        this.stability = c.getStability();
        this.spanLength = c.getSpanLength();
        this.pairCount = c.getPairCount();
        this.runLength = c.getRunLength();
        this.demerit = c.getDemerit();
    }

    /**
     * value becomes bases, rl the run length, dmer the demerit and dintdg the dIntDG value;
     * rating, minTm, selfDimerEnergy, gcCount, runCount, stability, spanLength, pairCount and
     * gQuadruplex stay 0 until their setters are called.
     */
    public OligoCandidate(int position, int length, String value, float hairpin,
            float dintdg, int rl, float dmer, float tm) {
        this.position = position;
        this.length = length;
        this.bases = value;
        this.hairpinEnergy = hairpin;
        this.dIntDG = dintdg;
        this.runLength = rl;
        this.demerit = dmer;
        this.tm = tm;
    }

    public int getPosition() {
        return this.position;
    }

    public float getDemerit() {
        return this.demerit;
    }

    public int getLength() {
        return this.length;
    }

    public float getTm() {
        return tm;
    }

    public float getMinTm() {
        return minTm;
    }

    /**
     * Returns the same field as getTm, so the two can never differ.
     */
    public float getMeltTemp() {
        return tm;
    }

    public String getBases() {
        return bases;
    }

    public float getHairpinEnergy() {
        return hairpinEnergy;
    }

    public float getSelfDimerEnergy() {
        return selfDimerEnergy;
    }

    public int getGcCount() {
        return gcCount;
    }

    public int getRunCount() {
        return runCount;
    }

    public float getDIntDG() {
        return dIntDG;
    }

    public float getStability() {
        return stability;
    }

    public int getSpanLength() {
        return spanLength;
    }

    public int getPairCount() {
        return pairCount;
    }

    public int getRunLength() {
        return runLength;
    }

    public float getRating() {
        return rating;
    }

    public void setDemerit(float demerit) {
        this.demerit = demerit;
    }

    public void setRating(float r) {
        this.rating = r;
    }

    /**
     * Updates the value seen by both getTm and getMeltTemp.
     */
    public void setTm(float tm) {
        this.tm = tm;
    }

    public void setMinTm(float v) {
        this.minTm = v;
    }

    public void setGcCount(int gcCount) {
        this.gcCount = gcCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public void setDIntDG(float intDG) {
        this.dIntDG = intDG;
    }

    public void setStability(float stability) {
        this.stability = stability;
    }

    public void setSpanLength(int spanLength) {
        this.spanLength = spanLength;
    }

    public void setPairCount(int pairCount) {
        this.pairCount = pairCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setBases(String bases) {
        this.bases = bases;
    }

    public void setHairpinEnergy(float hairpin) {
        this.hairpinEnergy = hairpin;
    }

    public void setSelfDimerEnergy(float selfDimer) {
        this.selfDimerEnergy = selfDimer;
    }

    public int getGQuadruplex() {
        return gQuadruplex;
    }

    public void setGQuadruplex(int count) {
        this.gQuadruplex = count;
    }

    public void setRunLength(int runLength) {
        this.runLength = runLength;
    }

    /**
     * Fields appear in this order, each after a tab except the first: position, rating, demerit,
     * length, bases, tm, dIntDG, hairpin energy and run length; minTm, the counts and the other
     * fields are left out. Output begins like "stPos: 12\t  Rating: 0.0".
     */
    public String toString() {
        return new StringBuilder("stPos: ").append(getPosition()).append("\t")
                .append("  Rating: ").append(getRating()).append("\t").append(
                        "  Demerit: ").append(demerit).append("\t").append(
                        "  Ln :").append(getLength()).append("\t").append(
                        "  Bases :").append(getBases()).append("\t").append(
                        "  Tm: ").append(getTm()).append("\t").append(
                        "  dIntDG: ").append(getDIntDG()).append("\t").append(
                        "  HPinIntDG: ").append(getHairpinEnergy()).append(
                        "\t").append("  RunLn: ").append(getRunLength())
                .toString();
    }

    /**
     * Orders by start position only, so two candidates at the same position compare as 0 even with
     * different bases, and a TreeSet of candidates keeps only one of them.
     */
    public int compareTo(Object o) {
        OligoCandidate u = (OligoCandidate) o;
        int res = (this.position == u.position ? 0
                : (this.position < u.position ? -1 : 1));
        return res;
    }
}
