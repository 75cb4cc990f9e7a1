/*
 * Pairs a start and end index with a score and sorts by ascending score, with startIndex breaking
 * ties; setAll and copyFrom overwrite all three fields at once.
 */
package com.braderen.common.oligo.data;

public class ScoredPosition implements Comparable {

    public int startIndex;

    public int endIndex;

    public float score;

    public ScoredPosition() {
        // A billion, so a default instance sorts after every instance with a lower score.
        score = 1000000000;
    }

    public ScoredPosition(int startIndex, int endIndex, float score) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.score = score;
    }

    public ScoredPosition(float score) {
        this.score = score;
    }

    public void setAll(int startIndex, int endIndex, float score) {
        this.score = score;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public void copyFrom(ScoredPosition c) {
        this.score = c.score;
        this.startIndex = c.startIndex;
        this.endIndex = c.endIndex;
    }

    /**
     * Example: two scores of 2.0 with starts 7 and 3 put the start 3 first; endIndex is ignored,
     * so equal score and start compare as 0.
     */
    public int compareTo(Object o) {
        ScoredPosition u = (ScoredPosition) o;
        int res = (this.score == u.score ? 0
                : (this.score < u.score ? -1 : 1));
        if (res == 0) {
            res = (this.startIndex == u.startIndex ? 0
                    : (this.startIndex < u.startIndex ? -1 : 1));
        }
        return res;
    }
}
