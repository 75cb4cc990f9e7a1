package com.braderen.common.oligo.constraint;

import java.util.ArrayList;
import java.util.List;

/**
 * The default scorer: it excludes every window that covers a repeat region (type 0) or a homology
 * region (type 1) it has been given. With no regions it excludes nothing.
 */
public class DefaultEnergyModel implements OligoScorer {

    public static final int REPEAT_REGIONS = 0;

    public static final int HOMOLOGY_REGIONS = 1;

    private List repeatRegions = new ArrayList();

    private List homologyRegions = new ArrayList();

    private ExcludedConstraint excluded;

    private SelectedConstraint selected;

    private int rejectCount = 0;

    public DefaultEnergyModel() {
    }

    /**
     * Gives the model its regions: RepeatRegions for type 0, CHomologySeq hits for type 1.
     */
    public void setSequences(int type, List regions) {
        if (type == HOMOLOGY_REGIONS) {
            homologyRegions = regions;
        } else {
            repeatRegions = regions;
        }
    }

    public void configure(int seqLength, int seqOffset, int lengthRange, int minLength) {
        excluded = new ExcludedConstraint(repeatRegions, seqLength, seqOffset, lengthRange, minLength);
        selected = new SelectedConstraint(homologyRegions, seqLength, seqOffset, lengthRange, minLength);
        rejectCount = 0;
    }

    public boolean isExcluded(int start, int lengthIndex) {
        if ((excluded.getResult() && excluded.isPaired(start, lengthIndex))
                || (selected.getResult() && selected.isPaired(start, lengthIndex))) {
            rejectCount++;
            return true;
        }
        return false;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public String getRejectSummary() {
        return rejectCount > 0 ? "  Repeat/Homology: " + rejectCount : "";
    }
}
