package com.braderen.common.oligo.constraint;

/**
 * Decides which candidate windows of a template a design must skip. An engine configures it for
 * its template, then asks for each window (start, length index) whether it is excluded.
 */
public interface OligoScorer {

    /**
     * Prepares the scorer for a template slice of seqLength bases that starts seqOffset bases into
     * the template, with candidate lengths minLength to minLength + lengthRange - 1.
     */
    public void configure(int seqLength, int seqOffset, int lengthRange, int minLength);

    public boolean isExcluded(int start, int lengthIndex);

    /** How many windows isExcluded has turned down. */
    public int getRejectCount();

    /** The rejections as a "  Label: n" entry of a problem summary. */
    public String getRejectSummary();
}
