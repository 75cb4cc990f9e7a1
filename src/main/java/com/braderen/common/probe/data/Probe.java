package com.braderen.common.probe.data;

import com.braderen.common.oligo.data.OligoCandidate;

/**
 * One probe candidate or analysed probe.
 */
public class Probe extends OligoCandidate {
}
