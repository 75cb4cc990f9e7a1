package com.braderen.oligoproject.app;

import com.braderen.common.database.Database;
import com.braderen.oligoproject.general.db.SequenceModule;

/**
 * Program-wide context: the product name, the open project database and the sequence store on it.
 */
public class AppContext {

	public static final String APP_TITLE = "Oligo Design";

	/** The project database; set by the start before any database job runs. */
	public static Database itsDatabase;

	/** Sequence store on the project database; set by the start before a sequence is read. */
	public static SequenceModule itsSeqModule;
}
