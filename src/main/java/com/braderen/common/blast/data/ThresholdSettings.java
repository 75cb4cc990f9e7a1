package com.braderen.common.blast.data;

/**
 * Holds specific threshold settings used by each tier of the app
 *
 */
public class ThresholdSettings {

    // common fields
    private float minIdentity;

    /**
     * This defaults to 0 and is independent of minIdentity and highIdentity; no ordering among
     * them is enforced.
     */
    private float lowIdentity;

    /**
     * This defaults to 0 until it is set.
     */
    private int wordLength;

    /**
     * Both flags default to false.
     */
    private boolean useFilter;

    /**
     * This marks low-complexity regions in the query.
     */
    private boolean useMask;

    /**
     * Nothing in this class clamps any identity value to the range from MIN_PERCENT to
     * MAX_PERCENT.
     */
    public static final float MIN_PERCENT = 0.0F;

    /**
     * MAX_PERCENT also seeds defaultIdentity and, through it, highIdentity, so changing it shifts
     * both initial values.
     */
    public static final float MAX_PERCENT = 98.0F;

    /**
     * Default identity value for the high homology threshold.
     */
    private float defaultIdentity = MAX_PERCENT;

    /**
     * Identity value for the high homology threshold.
     */
    private float highIdentity = defaultIdentity;

    // tier-specific fields

    /* default values for first tier */
    public static final float TIER_ONE_VALUE = 95.0F;

    /* default values for second tier */
    public static final float TIER_TWO_VALUE = 95.0F;

    /* default values for third tier */
    public static final float TIER_THREE_VALUE = 93.0F;

    /* default values for fourth tier */
    public static final float TIER_FOUR_VALUE = 98.0F;

    /* default values for fifth tier */
    public static final float TIER_FIVE_VALUE = 98.0F;

    /* default values for sixth tier */
    public static final float TIER_SIX_VALUE = 98.0F;

    /* default value of the enabled flag */
    public static final boolean DEFAULT_FLAG = true;

    /* enabled flag */
    private boolean enabled = DEFAULT_FLAG;

    /* user-defined value for tier 1 */
    private float tierOne = TIER_ONE_VALUE;

    /**
     * Each tier field starts at its TIER constant and can be overridden independently. Tiers one
     * and two both default to 95, tier three to 93, and tiers four to six to 98.
     */
    private float tierTwo = TIER_TWO_VALUE;

    /**
     * Tier three has the lowest default, 93.
     */
    private float tierThree = TIER_THREE_VALUE;

    /**
     * Tiers four to six default to MAX_PERCENT, 98.
     */
    private float tierFour = TIER_FOUR_VALUE;

    /**
     * This defaults to 98.
     */
    private float tierFive = TIER_FIVE_VALUE;

    /**
     * This defaults to 98.
     */
    private float tierSix = TIER_SIX_VALUE;

    /**
     * Returns the current BLAST use filter value.
     *
     * @return use filter flag
     */
    public boolean getUseFilter() {
        return useFilter;
    }

    /**
     * Sets the current BLAST use filter value.
     *
     * @param useFilter
     *            flag
     */
    public void setUseFilter(boolean useFilter) {
        this.useFilter = useFilter;
    }

    /**
     * Returns the current mask low complexity value.
     *
     * @return boolean value of low complexity
     */
    public boolean getUseMask() {
        return useMask;
    }

    /**
     * Sets the boolean value to mark the low complexity in query sequence.
     *
     * @param boolean value of low complexity
     */
    public void setUseMask(boolean useMask) {
        this.useMask = useMask;
    }

    /**
     * Gets minimum identity value.
     *
     * @return minimum identity
     */
    public float getMinIdentity() {
        return minIdentity;
    }

    /**
     * Sets minimum identity value.
     *
     * @param minimum
     *            identity
     */
    public void setMinIdentity(float minIdentity) {
        // This is not validated against highIdentity.
        this.minIdentity = minIdentity;
    }

    /**
     * Gets high identity value.
     *
     * @return high identity
     */
    public float getHighIdentity() {
        return highIdentity;
    }

    /**
     * Sets high identity value.
     *
     * @param high
     *            identity
     */
    public void setHighIdentity(float highIdentity) {
        // Values are not range-checked.
        this.highIdentity = highIdentity;
    }

    /**
     * Gets the word length as set in the BLAST settings.
     *
     * @return wordLength
     */
    public int getWordLength() {
        return wordLength;
    }

    /**
     * Sets the word length as set in the BLAST settings.
     *
     * @param wordLength
     *            word length
     */
    public void setWordLength(int wordLength) {
        // The value is not validated; zero or negative lengths are stored as given.
        this.wordLength = wordLength;
    }

    public float getLowIdentity() {
        return lowIdentity;
    }

    public void setLowIdentity(float lowIdentity) {
        // This is not range-checked.
        this.lowIdentity = lowIdentity;
    }

    /** Returns the default value for high identity. */
    public float getDefaultIdentity() {
        return defaultIdentity;
    }

    /** Sets default high identity. */
    public void setDefaultIdentity(float value) {
        // Only later reads see the new default; highIdentity was initialized from the old one and
        // does not follow this change.
        defaultIdentity = value;
    }

    /** Returns the first tier value. */
    public float getTierOne() {
        return tierOne;
    }

    /** Sets the first tier value. */
    public void setTierOne(float value) {
        tierOne = value;
    }

    /** Returns the second tier value. */
    public float getTierTwo() {
        return tierTwo;
    }

    /** Sets the second tier value. */
    public void setTierTwo(float value) {
        tierTwo = value;
    }

    /** Returns the third tier value. */
    public float getTierThree() {
        return tierThree;
    }

    /** Sets the third tier value. */
    public void setTierThree(float value) {
        tierThree = value;
    }

    /** Returns the fourth tier value. */
    public float getTierFour() {
        return tierFour;
    }

    /** Sets the fourth tier value. */
    public void setTierFour(float value) {
        tierFour = value;
    }

    /** Returns the fifth tier value. */
    public float getTierFive() {
        return tierFive;
    }

    /** Sets the fifth tier value. */
    public void setTierFive(float value) {
        tierFive = value;
    }

    /** Returns the sixth tier value. */
    public float getTierSix() {
        return tierSix;
    }

    /** Sets the sixth tier value. */
    public void setTierSix(float value) {
        tierSix = value;
    }

    /** Returns the enabled flag. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the enabled flag. */
    public void setEnabled(boolean value) {
        // The enabled flag defaults to DEFAULT_FLAG, which is true.
        enabled = value;
    }

}
