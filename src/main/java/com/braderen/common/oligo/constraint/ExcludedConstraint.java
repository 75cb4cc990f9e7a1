/*
 * Builds a boolean table indexed by forward and reverse position, marking each cell whose span of
 * positions contains one returned by GeneralUtility.collectRepeatRegions. The constructor fills it
 * once; search returns it and isPaired reads one cell. With no such positions the table stays null
 * and getResult reports false, so callers check getResult first.
 */
package com.braderen.common.oligo.constraint;

import com.braderen.common.general.utility.GeneralUtility;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExcludedConstraint extends ConstraintBase {
    protected boolean[][] pairMatrix;

    private boolean nonEmpty = false;

    public ExcludedConstraint(List excludedConstraints, int limit, int start,
            int selSize, int shift) {
        // limit becomes the row count, selSize the column count and start the offset.
        fillMatrix(excludedConstraints, limit, selSize, start, shift);
    }

    private void fillMatrix(List excludedIntervals, int pairRows, int pairCols,
            int offset, int shift) {
        Set excluded = GeneralUtility.collectRepeatRegions(excludedIntervals);
        if (excluded.isEmpty()) {
            nonEmpty = false;
            return;
        }
        nonEmpty = true;

        TreeSet candidate = new TreeSet();
        Set found = new TreeSet();
        for (int i = 0; i < pairRows; i++) {
            candidate.add(new Integer(i + 1 + offset));
        }

        pairMatrix = new boolean[pairRows][pairCols];
        for (int j = 0; j < pairRows; j++) {
            for (int k = 0; k < pairCols; k++) {
                // Cell [j][k] covers shift + k positions from offset + j + 1, clipped to the
                // candidate range; offset 10, shift 2, j 0, k 1 covers 11 to 13. shift + k must
                // not be negative, as subSet throws when its lower bound exceeds its upper.
                found = candidate.subSet(
                        new Integer(j + 1 + offset),
                        new Integer(j + shift + k + 1 + offset));
                found.retainAll(excluded);
                if (found.size() > 0) {
                    pairMatrix[j][k] = true;
                }
            }
        }
    }

    @Override
    public boolean isPaired(int forward, int reverse) {
        return pairMatrix[forward][reverse];
    }

    public boolean[][] search() {
        return pairMatrix;
    }

    public boolean getResult() {
        return nonEmpty;
    }
}
