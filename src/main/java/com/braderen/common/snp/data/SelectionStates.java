/*
 * Constants for selection-state labels, list indexes 0 to 2, and an upper bound on positions.
 */
package com.braderen.common.snp.data;

public interface SelectionStates
{
    public static final String SELECTED_STATE_LABEL = "Selected";
    public static final String NOT_SELECTED_STATE_LABEL = "Not selected";
    public static final String EMPTY_STATE_LABEL = "";
    
    public static final int FIRST_INDEX = 0;
    public static final int START_INDEX = 0;
    public static final int SECOND_INDEX = 1;
    public static final int THIRD_INDEX = 2;
    /**
     * Equals Integer.MAX_VALUE, the largest int value.
     */
    public static final int MAX_POSITION = 2147483647;
}
