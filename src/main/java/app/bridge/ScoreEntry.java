/*
 * Holds one score row: two strings, name and data, and two longs.
 */
package app.bridge;

public final class ScoreEntry {
	public String name, data;
	public long value, stamp;
}
