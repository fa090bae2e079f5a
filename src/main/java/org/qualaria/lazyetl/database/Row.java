/*
 * Immutable result row holding either only its formatted text line, or also the station, channel,
 * timestamp and integer value read for chart results.
 */
package org.qualaria.lazyetl.database;

import java.sql.Timestamp;

public class Row {
	public final Timestamp time;
	public final int value;
	public final String station;
	public final String channel;
	public final String generic;
	
	public Row(String generic){
		this.generic = generic;
		this.time = null;
		this.value = -1;
		this.channel = null;
		this.station = null;
	}
	
	public Row(String station, String channel, Timestamp time, int value, String generic){
		this.time = time;
		this.value = value;
		this.station = station;
		this.channel = channel;
		this.generic = generic;
	}
}
