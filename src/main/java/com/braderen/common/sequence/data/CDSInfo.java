package com.braderen.common.sequence.data;

/**
 * Coding-sequence information of a record; the readers create it empty.
 */
public class CDSInfo {
}
