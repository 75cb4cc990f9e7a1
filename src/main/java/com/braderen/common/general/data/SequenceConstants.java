/*
 * Collects shared numeric and string constants for sequence and primer code. Interface fields are
 * public static final, and javac copies these compile-time constants into the classes that use
 * them. So a changed value takes effect only after those classes are recompiled.
 */
package com.braderen.common.general.data;

public interface SequenceConstants
{
 	float SCORE_HIGH = 50f;
	float SCORE_MEDIUM = 75f;
	int SCORE_MIN = 25; 

    /**
     * Several names share one value; MODE_NONE, MODE_DEFAULT and MODE_ZERO are all 0, so a stored
     * mode cannot tell them apart.
     */
    int MODE_NONE = 0;
    int MODE_DEFAULT = 0;
    int MODE_ONE = 1;
    int MODE_TWO = 2;
    int MODE_THREE = 3;
    int MODE_TWO_ALT = 2;
    int MODE_ONE_ALT = 1;
    int MODE_ZERO = 0;
    int MODE_ONE_B = 1;
    int MODE_TWO_B = 2;
    int MODE_THREE_B = 3;
    int MODE_FOUR = 4;
    int MODE_FIVE = 5;
    int MODE_SIX = 6;
    int MODE_SEVEN = 7;
    
    /**
     * Index 0 holds a single space, and any index above 7 throws ArrayIndexOutOfBoundsException.
     */
    String[] STATUS_LABELS = {" ", "Best", "Good", "Not Found", "Poor", "Evaluated", "Found", "Not Multiplexed"};
    
    char[] IUPAC_CODES = {'A', 'C', 'G', 'T', 'M', 'R', 'W', 'S', 'Y', 'K', 'V', 'H', 'D', 'B', 'N'};
    //iupac codes are A,C,G,T,M,R,W,S,Y,K,V,H,D,B and N.

    int LEVEL_ONE = 1;
    int LEVEL_TWO = 2;
    /**
     * The two strings pair position by position, A with T and C with G. So the index of a base in
     * FORWARD_BASES, looked up in REVERSE_BASES, gives its complement. The both-cases pair does
     * the same and keeps lowercase lowercase.
     */
    String FORWARD_BASES = "ACGT";
    String REVERSE_BASES = "TGCA";
    String BASES_BOTH_CASES = "ACGTacgt";
    String REVERSE_BASES_BOTH_CASES = "TGCAtgca";
    String PRIME5_LABEL = "5'";
    String PRIME3_LABEL = "3'";
    String BLANK_LABEL = " ";
    int CODE_ZERO = 0;
    int CODE_ONE = 1;
    int CODE_TWO = 2;
    int CODE_THREE = 3;
    int CODE_FOUR = 4;
    int CODE_FIVE = 5;
    int CODE_SIX = 6;
    int CODE_EIGHT = 8;
    int CODE_TEN = 10;
    int CODE_ELEVEN = 11;
    /**
     * VERSION_KEY and the two JUNCTION entries hold strings equal to their own names.
     */
    String VERSION_KEY = "VERSION";
    /**
     * Same value as MAX_LENGTH_LIMIT and as the MAX_LENGTH_RANGE string in GeneralBundle; changing
     * one leaves the others as they were.
     */
    int MAX_SEQUENCE_LENGTH = 50000;
    int CODE_SEVEN_P = 7;
    int CODE_TWO_Q = 2;
    int CODE_NINE = 9;
    /**
     * From here on, names with the same number and different tags hold equal values; for example,
     * OPT_FIVE_AI, OPT_FIVE_AL and OPT_FIVE_AM are all 5.
     */
    int INDEX_ZERO_S = 0;
    int INDEX_ONE_T = 1;
    int INDEX_ZERO_U = 0;
    int INDEX_ZERO_V = 0;
    int INDEX_ONE_W = 1;
    int INDEX_TWO_X = 2;
    int INDEX_THREE_Y = 3;
    int INDEX_THREE_Z = 3;
    int INDEX_FOUR_AA = 4;
    int INDEX_FIVE_AB = 5;
    int INDEX_SIX_AC = 6;
    int INDEX_SEVEN_AD = 7;
    int OPT_ONE_AE = 1;
    int OPT_TWO_AF = 2;
    int OPT_THREE_AG = 3;
    int OPT_FOUR_AH = 4;
    int OPT_FIVE_AI = 5;
    int OPT_SIX_AJ = 6;
    int OPT_SEVEN_AK = 7;
    int OPT_FIVE_AL = 5;
    int OPT_FIVE_AM = 5;
    int OPT_SIX_AN = 6;
    int OPT_SEVEN_AO = 7;
    int OPT_EIGHT_AP = 8;
    int OPT_NINE_AQ = 9;
    int OPT_NINE_AR = 9;
    int OPT_TEN_AS = 10;
    int OPT_ELEVEN_AT = 11;
    int OPT_TWELVE_AU = 12;
    int OPT_THIRTEEN_AV = 13;
    int OPT_FOURTEEN_AW = 14;
    int OPT_SEVENTEEN_AX = 17;
    int OPT_EIGHTEEN_AY = 18;
    int FLAG_ONE_AZ = 1;
    int FLAG_TWO_AA = 2;
    int OPT_ELEVEN_AB = 11;
    int SETTING_ZERO_AC = 0;
    int SETTING_ONE_AD = 1;
    int SETTING_TWO_AE = 2;
    int SETTING_FOUR_AF = 4;
    int SETTING_TEN_AG = 10;
    int MAX_LENGTH_LIMIT = 50000;
    
    int SETTING_ONE_AI = 1;
    int LIMIT_HUNDRED_AJ = 100;
    int SETTING_ZERO_AK = 0;
    int SETTING_ONE_AL = 1;
    int SETTING_ZERO_AM = 0;
    int SETTING_ONE_AN = 1;
    int SETTING_ZERO_AO = 0;
    int SETTING_ONE_AP = 1;
    int SETTING_TWO_AQ = 2;
    int SETTING_ZERO_AR = 0;
    int SETTING_ONE_AS = 1;
    int SETTING_TWO_AT = 2;
    int OPT_FOURTEEN_AU = 14;
    int OPT_FIFTEEN_AV = 15;
    int OPT_SIXTEEN_AW = 16;
    int LIMIT_HUNDRED_AX = 100;
    int LIMIT_HUNDRED_ONE_AY = 101;
    int TYPE_TWO_AZ = 2;
    int TYPE_THREE_BA = 3;
    int TYPE_ZERO_BB = 0;
    int TYPE_ONE_BC = 1;
    int TYPE_TWO_BD = 2;
    int STATE_ZERO_BE = 0;
    int STATE_ONE_BF = 1;
    int STATE_TWO_BG = 2;
    int STATE_THREE_BH = 3;
    int CODE_TWENTY_TWO = 22;
    int CODE_THIRTY_THREE = 33;
    int CODE_TWO_HUNDRED_TWENTY_TWO = 222;
    int CODE_THREE_HUNDRED_THIRTY_THREE = 333;
    int KIND_ZERO_BM = 0;
    int KIND_ONE_BN = 1;
    int KIND_FOUR_BO = 4;
    int KIND_ONE_BP = 1;
    int KIND_TWO_BQ = 2;
    int KIND_THREE_BR = 3;
    int KIND_FOUR_BS = 4;
    int TWENTY_FIVE_BT = 25;
    int LEVEL_ONE_BU = 1;
    int LEVEL_TWO_BV = 2;
    int LEVEL_THREE_BW = 3;
    String JUNCTION_PRIMER_SEARCH = "JUNCTION_PRIMER_SEARCH";
    int TWENTY_SIX = 26;
    int TWENTY_SEVEN = 27;
    String JUNCTION_PRIMER_SEARCH_EFFORT = "JUNCTION_PRIMER_SEARCH_EFFORT";
}
