/*
 * Holds one BLAST hit: its reference, definition, accession, score and E-value as text, its
 * length, identity percentage and checked flag, and a list of HomologyRegion objects.
 * getRegionsSet merges the checked regions into the query positions they cover.
 */
package com.braderen.common.blast.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One BLAST hit and its homology regions.
 */
public class CHomologySeq {

    private String seqReference = "";

    private String seqDefinition = "";

    /** Anchor name of the hit's alignments in the report. */
    private String link = "";

    private String accession = "";

    private int hitLength;

    /**
     * Kept as text, like eValue, so the value is held as it was given.
     */
    private String score = "";

    private String eValue = "";

    /** Identity percentage of the hit. */
    private float identities;

    private boolean checked;

    /** The regions; a hit that got none keeps this empty list. */
    private List homologyRegionList = new ArrayList();

    public String getSeqReference() {
        return seqReference;
    }

    public void setSeqReference(String value) {
        seqReference = value;
    }

    public String getSeqDefinition() {
        return seqDefinition;
    }

    public void setSeqDefinition(String value) {
        seqDefinition = value;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String value) {
        link = value;
    }

    public String getAccession() {
        return accession;
    }

    public void setAccession(String value) {
        accession = value;
    }

    public int getHitLength() {
        return hitLength;
    }

    public void setHitLength(int value) {
        hitLength = value;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String value) {
        score = value;
    }

    public String getEValue() {
        return eValue;
    }

    public void setEValue(String value) {
        eValue = value;
    }

    public float getIdentities() {
        return identities;
    }

    public void setIdentities(float value) {
        identities = value;
    }

    public void setChecked(boolean value) {
        checked = value;
    }

    /**
     * Returns the list itself, not a copy, so regions added to it belong to this hit.
     */
    public List getHomologyRegionList() {
        return homologyRegionList;
    }

    /**
     * Replaces the list; getRegionsSet casts each element to HomologyRegion, and a null list would
     * make it throw.
     */
    public void setHomologyRegionList(List value) {
        homologyRegionList = value;
    }

    /**
     * The query positions the checked regions cover, as Integers.
     */
    public Set getRegionsSet() {
        // A TreeSet keeps the positions in ascending order and counts a position shared by
        // overlapping regions once: checked regions 3-5 and 4-7 give 3, 4, 5, 6, 7.
        Set positions = new TreeSet();
        for (Iterator it = homologyRegionList.iterator(); it.hasNext();) {
            HomologyRegion region = (HomologyRegion) it.next();
            if (region.isChecked()) {
                // Both ends are included; a region whose fromVal is greater than its toVal adds
                // nothing.
                for (int i = region.getFromVal(); i <= region.getToVal(); i++) {
                    positions.add(Integer.valueOf(i));
                }
            }
        }
        return positions;
    }
}
