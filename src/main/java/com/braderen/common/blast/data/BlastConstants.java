package com.braderen.common.blast.data;

/**
 * Choice lists of the BLAST request settings.
 */
public interface BlastConstants {

    /** Number of descriptions and alignments to show; index 2 is the default. */
    String[] DESCRIPTIONS = { "10", "50", "100", "250", "500" };

    /** Expect value choices. */
    String[] EXPECT_VALUES = { "0.001", "0.01", "0.1", "1", "10", "100", "1000" };
}
