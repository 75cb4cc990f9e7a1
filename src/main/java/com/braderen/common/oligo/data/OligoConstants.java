/*
 * Integer condition codes 0 to 14, with the value 3 declared under two names, and a set of string
 * keys whose values equal their own names. As interface fields all are implicitly public, static
 * and final, including the string keys declared without public.
 */
package com.braderen.common.oligo.data;

public interface OligoConstants {
	public final static int CONDITION_TYPE_0 = 0;

	public final static int CONDITION_TYPE_1 = 1;

	public final static int CONDITION_TYPE_2 = 2;

	public final static int CONDITION_TYPE_3 = 3;

	/**
	 * Same value as CONDITION_TYPE_3, so the two cannot both be case labels in one switch, and a
	 * test for either matches the other.
	 */
	public final static int CONDITION_TYPE_3_ALT = 3;

	public final static int CONDITION_TYPE_4 = 4;

	public final static int CONDITION_TYPE_5 = 5;

	public final static int CONDITION_TYPE_6 = 6;

	public final static int CONDITION_TYPE_7 = 7;

	public final static int CONDITION_TYPE_8 = 8;

	public final static int CONDITION_TYPE_9 = 9;

	public final static int CONDITION_TYPE_10 = 10;

	public final static int CONDITION_TYPE_11 = 11;

	public final static int CONDITION_TYPE_12 = 12;

	public final static int CONDITION_TYPE_13 = 13;

	public final static int CONDITION_TYPE_14 = 14;

	// LNA CONSTANTS

	final static String LNA_RCOND = "LNA_RCOND";

	// BEACON CONSTANTS
	final static String BEACON_RCOND = "BEACON_RCOND";

	// NASBA CONSTANTS
	final static String NASBA_RCOND = "NASBA_RCOND";

	// TaqMan CONSTANTS
	final static String TAQMAN_RCOND = "TAQMAN_RCOND";

	// Default CONSTANTS
	final static String DEFAULT_RCOND = "DEFAULT_RCOND";

	/**
	 * Like the keys above, the value equals the constant's name, so the constant and the literal
	 * text are interchangeable.
	 */
	final static String ALPHA_RCOND = "ALPHA_RCOND";

	final static String TAGGED_RCOND = "TAGGED_RCOND";

	final static String SEQUENCING_RCOND = "SEQUENCING_RCOND";
	
	final static String INVITROEXPRESION_RCOND = "INVITROEXPRESION_RCOND";
	
	final static String FRET_RCOND = "FRET_RCOND";

	final static String SYBRGREEN_RCOND = "SYBRGREEN_RCOND";
	
	final static String HRM_RCOND = "HRM_RCOND";

	final static String METHYLIGHT_RCOND = "METHYLIGHT_RCOND";

	final static String SCORPION_RCOND = "SCORPION_RCOND";

}
