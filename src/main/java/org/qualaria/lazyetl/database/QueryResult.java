/*
 * Mutable holder that Database fills with a query's formatted header, rows, result kind,
 * dumpcache() snapshots and compiled plan.
 */
package org.qualaria.lazyetl.database;

import java.util.ArrayList;
import java.util.List;

public class QueryResult {
	public enum ResultType { Chart, Mseed, Max, Avg, Generic, NoResults }
	public String compiledMalPlan;
	public String runtimeMalPlan;
	public String columnsHeader;
	public String dumpCacheBefore;
	public String dumpCacheAfter;
	public List<Row> rows = new ArrayList<Row>();
	public ResultType type;
}
