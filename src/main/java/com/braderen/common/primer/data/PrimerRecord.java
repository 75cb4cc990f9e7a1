package com.braderen.common.primer.data;

/**
 * A primer row read from the project database, handed to ResultSetHandler's hooks.
 */
public class PrimerRecord {
}
