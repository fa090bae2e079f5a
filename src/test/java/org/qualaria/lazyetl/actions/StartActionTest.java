/*
 * Calls StartAction's formatting setters directly with dumpcache() texts and checks the cached and
 * extracted panes, with no server involved.
 */
package org.qualaria.lazyetl.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/* the rules that turn the database's dumpcache() answers into the cached and extracted file panes */
public class StartActionTest {
	private static final String BEFORE = "  rows  Instr\n    36  (,,,) \"/vault/A.txt\"\n";
	private static final String AFTER = BEFORE + "    12  (,,,) \"/vault/B.txt\"\n";

	@Test
	public void cachedFilesShowRowsAndFileNamesNewestFirst() {
		StartAction action = new StartAction();
		action.setCachedFilesFormatted(AFTER);
		// Each path shrinks to its file name, the Instr header becomes Filename, the rows reverse
		// and lines end in CRLF.
		assertEquals("  rows  Filename\r\n    12  B.txt\r\n    36  A.txt\r\n", action.getCachedFiles());
	}

	@Test
	public void extractedFilesAreTheOnesThatTheQueryAdded() {
		StartAction action = new StartAction();
		action.setExtractedFilesFormatted(BEFORE, AFTER);
		// Only B.txt is in AFTER but not BEFORE.
		assertEquals("B.txt\r\n", action.getExtractedFiles());
		action.setExtractedFilesFormatted(AFTER, AFTER);
		assertEquals("No files extracted", action.getExtractedFiles());
	}
}
