package com.braderen.common.oligo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a structure scan finds in an oligo or a pair: the lowest internal free energy and its stem
 * length, the lowest free energy of a stem near a 3' end and its length (0 when there is none),
 * and the drawn alignments (Dimer or DimerHit) the scan found.
 */
public class AlignmentScore {
	public float primaryScore = 0;
	public int primaryLength = 0;
	public float secondaryScore = 0;
	public int secondaryLength = 0;
	public List alignments = new ArrayList();
}
