/*
 * Holds the values of one aligned region of a BLAST hit through plain setters: query and subject
 * positions, E-value, identity and gap counts and percentages, two scores, the alignment text and
 * the two frames. No field is derived from another except the strands, which the frames decide.
 * getStrand joins the two strands in query/subject order.
 */
package com.braderen.common.blast.data;

/**
 * One homology region (HSP) of a BLAST hit: its query positions, 1-based and inclusive, and its
 * alignment.
 */
public class HomologyRegion {

    /**
     * First query position; CHomologySeq.getRegionsSet walks from here up to toVal inclusive.
     */
    private int fromVal;

    private int toVal;

    /** First subject position. */
    private int hitFromVal;

    private String eVal = "";

    /** Identity percentage. */
    private float identities;

    /** Number of identical positions. */
    private int identity;

    private int alignLength;

    private int gaps;

    /**
     * Set as given, not computed from gaps and alignLength.
     */
    private float gapsPercent;

    /**
     * Only checked regions count in CHomologySeq.getRegionsSet.
     */
    private boolean checked;

    /**
     * The aligned query text; with hitSeq and middleBondsSeq it holds the lines of the alignment.
     */
    private String querySeq = "";

    private String hitSeq = "";

    private String middleBondsSeq = "";

    private double bitScore;

    private double score;

    /** Frames of the query and the subject; a negative frame is the minus strand. */
    private int hspQueryFrame = 1;

    /**
     * Defaults to 1, so a region whose frames are never set reads Plus/Plus.
     */
    private int hspHitFrame = 1;

    /**
     * Leaves the positions at 0 and both frames at 1 until the setters fill them.
     */
    public HomologyRegion() {
    }

    /**
     * Sets only the query bounds; every other field keeps its default.
     */
    public HomologyRegion(int from, int to) {
        fromVal = from;
        toVal = to;
    }

    public int getFromVal() {
        return fromVal;
    }

    public void setFromVal(int value) {
        fromVal = value;
    }

    public int getToVal() {
        return toVal;
    }

    public void setToVal(int value) {
        toVal = value;
    }

    public int getHitFromVal() {
        return hitFromVal;
    }

    public void setHitFromVal(int value) {
        hitFromVal = value;
    }

    public String getEVal() {
        return eVal;
    }

    public void setEVal(String value) {
        eVal = value;
    }

    public float getIdentities() {
        return identities;
    }

    public void setIdentities(float value) {
        identities = value;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int value) {
        identity = value;
    }

    public int getAlignLength() {
        return alignLength;
    }

    public void setAlignLength(int value) {
        alignLength = value;
    }

    public int getGaps() {
        return gaps;
    }

    public void setGaps(int value) {
        gaps = value;
    }

    public float getGapsPercent() {
        return gapsPercent;
    }

    public void setGapsPercent(float value) {
        gapsPercent = value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    public String getQuerySeq() {
        return querySeq;
    }

    public void setQuerySeq(String value) {
        querySeq = value;
    }

    public String getHitSeq() {
        return hitSeq;
    }

    public void setHitSeq(String value) {
        hitSeq = value;
    }

    public String getMiddleBondsSeq() {
        return middleBondsSeq;
    }

    public void setMiddleBondsSeq(String value) {
        middleBondsSeq = value;
    }

    public double getBitScore() {
        return bitScore;
    }

    public void setBitScore(double value) {
        bitScore = value;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double value) {
        score = value;
    }

    public void setHspQueryFrame(int value) {
        hspQueryFrame = value;
    }

    public void setHspHitFrame(int value) {
        hspHitFrame = value;
    }

    public boolean isQueryInPositiveStrand() {
        // Frame 0 counts as plus; only a negative frame is minus.
        return hspQueryFrame >= 0;
    }

    public boolean isHitInPositiveStrand() {
        return hspHitFrame >= 0;
    }

    /**
     * The strands of the query and the subject, as BLAST writes them after "Strand = ", e.g.
     * Plus/Minus.
     */
    public String getStrand() {
        // Query frame 1 and subject frame -1 give Plus/Minus; the default frames give Plus/Plus.
        return (isQueryInPositiveStrand() ? "Plus" : "Minus") + "/"
                + (isHitInPositiveStrand() ? "Plus" : "Minus");
    }
}
