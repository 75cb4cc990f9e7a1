/*
 * Marks in a boolean table, indexed by forward and reverse position, every cell whose span of
 * positions includes one returned by GeneralUtility.collectHomologyRegions. The table is built
 * once in the constructor, returned whole by search and read cell by cell by isPaired. If no
 * positions come back it stays null and getResult is false, so check getResult before reading it.
 */
package com.braderen.common.oligo.constraint;

import com.braderen.common.general.utility.GeneralUtility;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectedConstraint extends ConstraintBase {
    protected boolean[][] pairMatrix;

    private boolean nonEmpty = false;

    public SelectedConstraint(List selectedConstraints, int limit, int start,
            int selSize, int shift) {
        // Arguments are reordered: limit gives the rows, selSize the columns and start the offset.
        fillMatrix(selectedConstraints, limit, selSize, start, shift);
    }

    private void fillMatrix(List selectedIntervals, int pairRows,
            int pairCols, int offset, int shift) {
        Set excluded = GeneralUtility
                .collectHomologyRegions(selectedIntervals);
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
                // The span holds shift + k positions starting at offset + j + 1, limited to the
                // candidate positions; offset 0, shift 3, j 4, k 0 spans 5 to 7. A negative shift
                // + k makes subSet throw.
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
