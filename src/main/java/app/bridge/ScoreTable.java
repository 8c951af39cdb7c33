/*
 * Holds one stage's ScoreEntry rows in a libGDX Array.
 */
package app.bridge;

import com.badlogic.gdx.utils.Array;

public final class ScoreTable {
	public Array<ScoreEntry> entries;
}
