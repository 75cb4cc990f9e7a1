package com.braderen.common.oligo.data;

import com.braderen.common.oligo.analysis.OligoThermodynamics;

/**
 * Base-pairing helpers on buffers. Each returns a new buffer and leaves its argument unchanged.
 */
public class SequenceUtils {

	public static StringBuffer complement(StringBuffer sequence) {
		StringBuffer result = new StringBuffer(sequence.length());
		for (int i = 0; i < sequence.length(); i++) {
			result.append(complementBase(sequence.charAt(i)));
		}
		return result;
	}

	public static StringBuffer reverse(StringBuffer sequence) {
		return new StringBuffer(sequence).reverse();
	}

	/** The pairing base, in the same case; anything that is not a base gives N. */
	public static char complementBase(char base) {
		return OligoThermodynamics.complementBase(base);
	}
}
