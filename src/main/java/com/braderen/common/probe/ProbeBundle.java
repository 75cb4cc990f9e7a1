/*
 * Supplies the fixed English messages for probe design outcomes as a list bundle keyed by short
 * constant names. A static field loads the bundle under this class's own name once, and getValue
 * and getSharedBundle hand out that shared instance, so callers look messages up without
 * constructing the class.
 */
package com.braderen.common.probe;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle holding the messages reported during probe design.
 */
public class ProbeBundle extends ListResourceBundle {
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.braderen.common.probe.ProbeBundle");

	/**
	 * Each row pairs a lookup key with its message; TAQMAN_PROBE holds only a sentence prefix that
	 * ends in a space.
	 */
	static final Object[][] contents = {
			
			{"SMALL_AMPLICON" ,"Minimum probe length exceeds amplicon length."},
			{"SMALL_SEQ" ,"Sequence length is shorter than minimum probe length."},
			{"MIN_SENSE_PROBE_EXCEEDS_SNP" ,"No sense probe found: minimum length probe overlaps SNP."},
			{"MIN_ANTISENSE_PROBE_EXCEEDS_SNP" ,"No anti-sense probe found: minimum length probe overlaps SNP."},
			{"SNP_AT_END_OF_SEQ" ,"SNP position not suitable for probe design with SNP at center."},
			{"PROBE_NOT_FOUND" ,"The probe is not homologous to the sequence."},
			{"PROBE_PRIMER_NOT_FOUND" ,"Both the primer pair and probe are not homologous to the sequence."},
			{"TAQMAN_PROBE" ,"TaqMan\u00AE probe and "},
			{"TAQMAN_PRIMERPAIR_NOT_FOUND" ,"TaqMan\u00AE probe and the primer pair are not homologous to the sequence."}
	};
	
	/**
	 * Default constructor
	 */
	public ProbeBundle() {
		super();		
	}
	
	public static ResourceBundle getSharedBundle() {
		return bundle;
	}
	
    public static String getValue(String key) {
    	return bundle.getString(key);
    }

	@Override
	public Object[][] getContents() {
		return contents;
	}

}
