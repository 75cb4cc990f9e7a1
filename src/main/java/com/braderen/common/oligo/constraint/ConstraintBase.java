package com.braderen.common.oligo.constraint;

/**
 * A region constraint on candidate windows: isPaired tells whether the window at a start and
 * length index covers one of the constraint's regions.
 */
public abstract class ConstraintBase {

    public abstract boolean isPaired(int forward, int reverse);
}
