/*
 * Records a scored match between two ranges, A and B, with its rating, energy, cycle count and
 * score bounds, plus a melting temperature, bases, label and member list. Instances sort by
 * rating, overlaps decides whether two matches sit too close together to count separately, and
 * getSpan adds the static globalCount that all instances share.
 */
package com.braderen.common.oligo.data;

import java.util.ArrayList;
import java.util.List;

public class DimerResult implements Comparable {

    /**
     * Start positions closer than this, that is differing by 0 or 1, count as the same place in
     * overlaps.
     */
    public final static int MIN_GAP = 2;

    public int startA;

    public int endA;

    public int startB;

    public int endB;

    public float rating;

    public float tm;

    public String bases;

    public int cycles;

    public float energy;

    public float maxScore;

    public float minScore;

    public int offset;

    public int size;

    public String label;

    public static int globalCount;

    private List members = new ArrayList();

    public DimerResult() {
        rating = 100;
        // -100 marks the positions as not yet set.
        endB = startB = endA = startA = -100;
    }

    public DimerResult(float rating) {
        this.rating = rating;
        endB = startB = endA = startA = -100;
    }

    public static void setGlobalCount(int _globalCount) {
        globalCount = _globalCount;
    }

    /**
     * Leaves tm, bases, label and members unchanged.
     */
    public void setAll(int startA, int endA, int startB, int endB,
            float rating, int cycles, float energy, float maxScore,
            float minScore, int offset, int size) {
        this.rating = rating;
        this.cycles = cycles;
        this.energy = energy;
        this.maxScore = maxScore;
        this.minScore = minScore;
        this.offset = offset;
        this.size = size;
        this.startA = startA;
        this.endA = endA;
        this.startB = startB;
        this.endB = endB;
    }

    public void copyFrom(DimerResult c) {
        this.rating = c.rating;
        this.cycles = c.cycles;
        this.energy = c.energy;
        this.maxScore = c.maxScore;
        this.minScore = c.minScore;
        this.offset = c.offset;
        this.size = c.size;
        this.startA = c.startA;
        this.endA = c.endA;
        this.startB = c.startB;
        this.endB = c.endB;
        this.tm = c.tm;
        this.bases = c.bases;
        this.label = c.label;
        // The members list is shared by reference, so later changes through either object show in
        // both.
        this.setMembers(c.getMembers());
    }

    /**
     * Same startA and endA overlap only if startB differs by less than MIN_GAP; same startA with
     * another endA overlaps; startA differing by 1 overlaps only if startB also differs by under
     * MIN_GAP; otherwise a startB differing by 1 overlaps. Example: startA 5 and 9 with startB 20
     * and 21 overlap.
     */
    public boolean overlaps(DimerResult u) {
        if (startA == u.startA) {
            if (endA == u.endA) {
                if ((Math.abs(startB - u.startB)) < MIN_GAP) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else if ((Math.abs(startA - u.startA)) < MIN_GAP) {
            if ((Math.abs(startB - u.startB)) < MIN_GAP) {
                return true;
            } else {
                return false;
            }
        } else if (startB == u.startB) {
            if (endB == u.endB) {
                return false;
            } else {
                return true;
            }
        } else if ((Math.abs(startB - u.startB)) < MIN_GAP) {
            return true;
        } else {
            return false;
        }
    }

    public int getSpan() {
        // Example: startA 3, startB 10, endB 15 and globalCount 20 give 10 + 20 + 15 - 3 = 42; the
        // value changes for every instance whenever setGlobalCount is called.
        return (startB + globalCount + endB) - startA;
    }

    public float getEnergy() {
        return this.energy;
    }

    /**
     * Ascending by rating only, so matches with equal ratings compare as 0 whatever their
     * positions.
     */
    public int compareTo(Object o) {
        DimerResult dr = (DimerResult) o;
        int res = (this.rating == dr.rating ? 0
                : (this.rating < dr.rating ? -1 : 1));
        return res;
    }

    public float getTm() {
        return this.tm;
    }

    public void setTm(float tm) {
        this.tm = tm;
    }

    public String getBases() {
        return bases;
    }

    public void setBases(String bases) {
        this.bases = bases;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMembers(List members) {
        this.members = members;
    }

    public List getMembers() {
        return members;
    }
}
