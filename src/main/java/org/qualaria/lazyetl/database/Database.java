/*
 * Runs SQL against a MonetDB database reached through JNDI settings, and turns the results into
 * fixed-width text or chart rows. Each public run method opens its own connection and first
 * applies an optimizer pipeline change as a batch. It then either fetches the query's explain
 * plan, or executes the query between two dumpcache() snapshots. Results go into a caller-supplied
 * QueryResult: Chart when there is a timestamp sample_time and an integer sample_value column,
 * otherwise Generic, and NoResults when no result set comes back. dataToOutputString later renders
 * the stored header and rows.
 */
package org.qualaria.lazyetl.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.qualaria.lazyetl.database.QueryResult.ResultType;

public class Database {
	/**
	 * columnIdx matches these column names case-insensitively to detect chart-shaped results.
	 */
	private static final String SAMPLE_TIME = "sample_time";
	private static final String SAMPLE_VALUE = "sample_value";
	private static final String STATION = "station";
	private static final String CHANNEL = "channel";
	/**
	 * Strings, CLOBs and timestamps are cut or padded to 30 characters and other types to 12, in
	 * both header and rows, so the columns line up.
	 */
	private static final int MAX_STRING_LENGTH = 30;
	private static final int MAX_NONSTR_LENGTH = 12;
	/**
	 * Caps both the rows that get formatted text in getGeneric and the lines printed by
	 * dataToOutputString.
	 */
	private static final int MAX_OUTPUT_LINES = 250;
	
	/**
	 * Statements are separated by ';;' for runQueryAsBatch. It switches to the sequential_pipe
	 * optimizer, then rebuilds the optimizer string: it cuts the listed tail from that pipe's
	 * definition by length and appends a tail that omits joinPath and adds DVframeworkP.
	 */
	private static String INIT_BATCH_QUERY = ""
			+ "SET optimizer = 'sequential_pipe';; "
			+ "declare opt_pipe_def string;; "
			+ "set opt_pipe_def = (select def from optimizers() where name = optimizer);; "
			+ "set optimizer = substring(opt_pipe_def, 0, length(opt_pipe_def)-length('optimizer.joinPath();optimizer.reorder();optimizer.deadcode();optimizer.reduce();optimizer.matpack();optimizer.querylog();optimizer.multiplex();optimizer.garbageCollector();')) || "
			+ "'optimizer.reorder();optimizer.deadcode();optimizer.reduce();optimizer.matpack();optimizer.querylog();optimizer.multiplex();optimizer.DVframeworkP();optimizer.garbageCollector();';;";
	
	private static final String SELECT_DUMPCACHE = "select dumpcache();";
	
	private Database() { }
	
	/**
	 * Closes whatever is non-null and logs failures instead of throwing, so one failed close
	 * neither stops the others nor replaces an exception already propagating.
	 */
	private static void closeAll(Statement statement, ResultSet resultset, Connection connection) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				System.err.println("database.error.statementclose");
			}
		}
		if (resultset != null) {
			try {
				resultset.close();
			} catch (SQLException e) {
				System.err.println("database.error.resultsetclose");
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				System.err.println("database.error.connectionclose");
			}
		}
	}

	//Connection settings come from the JNDI environment
	private static Connection getConnection() throws SQLException {
		try {
			// Naming and driver-loading failures are rethrown as SQLException, so callers handle
			// one exception type.
			Context initContext = new InitialContext();
			Context envContext  = (Context)initContext.lookup("java:/comp/env");
			String connectionString = (String)envContext.lookup("connectionString");
			String username = (String) envContext.lookup("dbUsername");
			String password = (String) envContext.lookup("dbPassword");
			// Loads the MonetDB JDBC driver so DriverManager can resolve the connection string.
			Class.forName("nl.cwi.monetdb.jdbc.MonetDriver");
			return DriverManager.getConnection(connectionString, username, password);
		} catch (NamingException e) {
			e.printStackTrace();
			throw new SQLException(e);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new SQLException(e);
		}
	}
	
	/**
	 * Each ';;'-separated fragment becomes one batch entry on the caller's connection, and only
	 * the statement is closed afterwards. A trailing ';;', as in INIT_BATCH_QUERY, adds no empty
	 * entry because String.split drops trailing empty strings.
	 */
	public static void runQueryAsBatch(Connection con, String query) throws SQLException {
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			
			for (String batch : query.split(";;")) {
				stmt.addBatch(batch);
			}
			stmt.executeBatch();
			
		} catch (SQLException e) {
			// Appends the next chained exception's message so it is kept in the rethrown error.
			SQLException n = e.getNextException();
			throw new SQLException("Database.runQueryAsBatch: " + e.getMessage() + (n != null? (" -> " + n.getMessage()) : ""));
		} finally {
			closeAll(stmt, null, null);
		}
	}
	
	/**
	 * Runs 'explain' on the query and returns the plan lines joined with CRLF. Returns null when
	 * no result set comes back or it is not exactly one CLOB column.
	 */
	public static String runMalPlanQuery(Connection con, String query) throws SQLException {
		Statement stmt = null;
		ResultSet resultset = null;

		try {
			stmt = con.createStatement();
			boolean ok = stmt.execute("explain " + query);
			
			if (ok){ //result
				resultset = stmt.getResultSet();				
				if (resultset != null && metaOkForMalPlan(resultset.getMetaData())){
					StringBuffer sb = new StringBuffer();
					while (resultset.next()) {
						sb.append(resultset.getString(1)).append("\r\n");
					}
					return sb.toString();
				}
			}
		} catch (SQLException e) {
			SQLException n = e.getNextException();
			throw new SQLException("Database.runMalPlanQuery: " + e.getMessage() + (n != null? (" -> " + n.getMessage()) : ""));
		} finally {
			closeAll(stmt, resultset, null);
		}
		
		return null;
	}
	
	/**
	 * Returns the single-CLOB output of dumpcache() with its rows concatenated as-is, or null when
	 * the result does not have that shape.
	 */
	public static String runDumpCacheQuery(Connection con) throws SQLException {
		Statement stmt = null;
		ResultSet resultset = null;

		try {
			stmt = con.createStatement();
			boolean ok = stmt.execute(SELECT_DUMPCACHE);
			
			if (ok){ //result
				resultset = stmt.getResultSet();				
				if (resultset != null && metaOkForDumpCache(resultset.getMetaData())){
					StringBuffer sb = new StringBuffer();
					while (resultset.next()) {
						sb.append(resultset.getString(1));
					}
					return sb.toString();
				}
			}
		} catch (SQLException e) {
			SQLException n = e.getNextException();
			throw new SQLException("Database.runDumpCacheQuery: " + e.getMessage() + (n != null? (" -> " + n.getMessage()) : ""));
		} finally {
			closeAll(stmt, resultset, null);
		}
		
		return null;
	}
	
	/**
	 * Stores only the explain output in result.compiledMalPlan; the query itself is only
	 * explained, on a fresh connection closed at the end.
	 */
	public static void runQueryAndGetMalPlan(String query, QueryResult result) throws SQLException {
		Connection con = null;
		
		try {
			con = getConnection();
			// The setup must run on this same connection before explain, so the plan is built with
			// the changed optimizer setting.
			runQueryAsBatch(con, INIT_BATCH_QUERY);
			result.compiledMalPlan = runMalPlanQuery(con, query);
		} catch (SQLException e) {
			SQLException n = e.getNextException();
			throw new SQLException("Database.runQueryAndGetMalPlan: " + e.getMessage() + (n != null? (" -> " + n.getMessage()) : ""));
	
		} finally {
			closeAll(null, null, con);
		}
	}
	
	/**
	 * Fills result with rows, header and type, plus dumpcache() output taken just before and just
	 * after the query on the same connection.
	 */
	public static void runQueryAndGetData(String query, QueryResult result) throws SQLException {
		Connection con = null;
		Statement stmt = null;
		ResultSet resultset = null;
		
		try {
			con = getConnection();
			runQueryAsBatch(con, INIT_BATCH_QUERY);
			stmt = con.createStatement();
			
			// Taken after the optimizer setup but before the query, so the two dumps bracket only
			// the query run.
			result.dumpCacheBefore = runDumpCacheQuery(con);			
			boolean ok = stmt.execute(query);
			
			if (ok){ //result
				resultset = stmt.getResultSet();				
				if (resultset != null){
					// Chart detection is tried first, and when it fails it has read no rows, so
					// metaOkForGeneric still sees the full result set.
					if (metaOkForChart(resultset, result)){
						result.type = ResultType.Chart;
					} 
					else if (metaOkForGeneric(resultset, result)){
						result.type = ResultType.Generic;
					}
				}
			} else { //no result
				result.columnsHeader = "Done";
				result.type = ResultType.NoResults; 
			}
		
			result.dumpCacheAfter = runDumpCacheQuery(con);
			
		} catch (SQLException e) {
			SQLException n = e.getNextException();
			throw new SQLException("Database.runQueryAndGetData: " + e.getMessage() + (n != null? (" -> " + n.getMessage()) : ""));
	
		} finally {
			closeAll(stmt, resultset, con);
		}
	}
	
	/**
	 * Prints the header, a dash line of the same length, up to MAX_OUTPUT_LINES row texts, then
	 * the full row count. For example, 300 rows give 250 lines, '...' and '(300 tuples)'.
	 */
	public static String dataToOutputString(QueryResult result) {
		StringBuilder s = new StringBuilder();
		s.append(result.columnsHeader).append("\r\n");
		s.append(StringUtils.repeat('-', result.columnsHeader.length())).append("\r\n");
		int count = 0;
		for (Row row : result.rows) {
			s.append(String.format("%s",row.generic)).append("\r\n");
			
			if (++count >= MAX_OUTPUT_LINES){
				s.append("...\r\n");
				break;
			}
		}
		s.append("(" + result.rows.size() + " tuples)");
		return s.toString();
	}
	
	private static boolean metaOkForMalPlan(ResultSetMetaData meta) throws SQLException{
		if (meta.getColumnCount() == 1 && meta.getColumnType(1) == Types.CLOB){
			return true;
		}			
		return false;
	}
	
	private static boolean metaOkForDumpCache(ResultSetMetaData meta) throws SQLException{
		if (meta.getColumnCount() == 1 && meta.getColumnType(1) == Types.CLOB){
			return true;
		}			
		return false;
	}
	
	/**
	 * Requires sample_time as TIMESTAMP and sample_value as INTEGER. Sets columnsHeader even when
	 * it returns false.
	 */
	private static boolean metaOkForChart(ResultSet resultset, QueryResult result) throws SQLException{
		ResultSetMetaData meta = resultset.getMetaData();
		result.columnsHeader = getColumnsHeader(meta);
		
		int timeIdx = columnIdx(meta, SAMPLE_TIME);
		int valueIdx = columnIdx(meta, SAMPLE_VALUE);
		if (timeIdx != -1 && valueIdx != -1 && meta.getColumnCount() >= 2 && meta.getColumnType(timeIdx) == Types.TIMESTAMP && meta.getColumnType(valueIdx) == Types.INTEGER){
			int stationIdx = columnIdx(meta, STATION);
			int channelIdx = columnIdx(meta, CHANNEL);
			// The four branches differ only in whether station and channel are read from their
			// columns or stored as null.
			if (stationIdx != -1 && channelIdx != -1){
				while (resultset.next()){
					result.rows.add(new Row(resultset.getString(stationIdx), resultset.getString(channelIdx), resultset.getTimestamp(timeIdx), resultset.getInt(valueIdx), getGeneric(resultset)));
				}
				return true;
			} else if (stationIdx != -1 && channelIdx == -1) {
				while (resultset.next()){
					result.rows.add(new Row(resultset.getString(stationIdx), null, resultset.getTimestamp(timeIdx), resultset.getInt(valueIdx), getGeneric(resultset)));
				}
				return true;
			} else if (stationIdx == -1 && channelIdx != -1) {
				while (resultset.next()){
					result.rows.add(new Row(null, resultset.getString(channelIdx), resultset.getTimestamp(timeIdx), resultset.getInt(valueIdx), getGeneric(resultset)));
				}
				return true;
			} else {
				while (resultset.next()){
					result.rows.add(new Row(null, null, resultset.getTimestamp(timeIdx), resultset.getInt(valueIdx), getGeneric(resultset)));
				}
				return true;
			}
		}			
		return false;
	}
	
	/**
	 * Accepts any result set and reads every row into a text-only Row.
	 */
	private static boolean metaOkForGeneric(ResultSet resultset, QueryResult result) throws SQLException{		
		ResultSetMetaData meta = resultset.getMetaData();
		result.columnsHeader = getColumnsHeader(meta);
		
		while (resultset.next()){
			result.rows.add(new Row(getGeneric(resultset)));
		}
		return true; //Always True!
	}
	
	/**
	 * Builds one fixed-width line for the current row. getRow is 1-based, so rows from the 251st
	 * get null text; dataToOutputString never prints them.
	 */
	private static String getGeneric(ResultSet resultset) throws SQLException{
		if (resultset.getRow() > MAX_OUTPUT_LINES){
			return null;
		}
		
		ResultSetMetaData meta = resultset.getMetaData();
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= meta.getColumnCount(); ++i) {
			if (i > 1)
				sb.append(" | ");
			String str = resultset.getString(i);
			// For example, a 40-character VARCHAR keeps its first 30 characters, while integer 42
			// becomes ten spaces then '42'.
			if (isColumnString(meta, i)){
				sb.append(StringUtils.rightPad(StringUtils.left(str, MAX_STRING_LENGTH), MAX_STRING_LENGTH));
			} else {
				sb.append(StringUtils.leftPad(StringUtils.left(str, MAX_NONSTR_LENGTH), MAX_NONSTR_LENGTH));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Uses the same widths and ' | ' separators as getGeneric, so header and row columns align;
	 * names are uppercased.
	 */
	private static String getColumnsHeader(ResultSetMetaData meta) throws SQLException{
		StringBuffer s = new StringBuffer();
		for (int i = 1; i <= meta.getColumnCount(); ++i) {
			if (i > 1)
				s.append(" | ");
			String str = meta.getColumnName(i).toUpperCase();
			if (isColumnString(meta, i)){
				s.append(StringUtils.rightPad(StringUtils.left(str, MAX_STRING_LENGTH), MAX_STRING_LENGTH));
			} else {
				s.append(StringUtils.leftPad(StringUtils.left(str, MAX_NONSTR_LENGTH), MAX_NONSTR_LENGTH));
			}
		}
		return s.toString();
	}

	/**
	 * Returns the 1-based index of the first case-insensitive name match, or -1 when none matches.
	 */
	private static int columnIdx(ResultSetMetaData meta, String columnName) throws SQLException{
		for (int i = 1; i <= meta.getColumnCount(); ++i) {
			if (meta.getColumnName(i).equalsIgnoreCase(columnName)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Timestamps count as strings here, so they are left-aligned in 30-character cells.
	 */
	private static boolean isColumnString(ResultSetMetaData meta, int idx) throws SQLException{
		if (meta.getColumnType(idx) == Types.VARCHAR || meta.getColumnType(idx) == Types.CLOB || meta.getColumnType(idx) == Types.TIMESTAMP){
			return true;
		} else {
			return false;
		}
	}
}
