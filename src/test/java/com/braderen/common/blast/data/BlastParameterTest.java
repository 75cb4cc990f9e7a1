/*
 * Checks that setting the search type by its display name selects search type 1 and that the same
 * name reads back unchanged.
 */
package com.braderen.common.blast.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BlastParameterTest {

	@Test
	void searchTypeStringSetsTheSearchType() {
		BlastSettings settings = new BlastSettings();
		settings.setSearchTypeString("Microbial Genome BLAST");
		assertEquals(1, settings.getSearchType());
		assertEquals("Microbial Genome BLAST", settings.getSearchTypeString());
	}
}
