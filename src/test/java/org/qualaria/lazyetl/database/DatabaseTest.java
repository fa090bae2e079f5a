/*
 * Checks that Database.dataToOutputString cuts a 300-row result after 250 rows and then adds "..."
 * and the full tuple count.
 */
package org.qualaria.lazyetl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DatabaseTest {
	@Test
	public void outputIsCutAfter250LinesButCountsAllTuples() {
		QueryResult result = new QueryResult();
		result.columnsHeader = "VALUE";
		for (int i = 1; i <= 300; i++) {
			result.rows.add(new Row("row" + i));
		}
		String[] lines = Database.dataToOutputString(result).split("\r\n");
		// The output has 2 header lines, 250 rows, the ellipsis and the count, so row250 sits at
		// index 251.
		assertEquals(2 + 250 + 2, lines.length);
		assertEquals("row250", lines[251]);
		assertEquals("...", lines[252]);
		assertEquals("(300 tuples)", lines[253]);
	}
}
