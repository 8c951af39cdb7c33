package app.bridge;

import core.ObjectList;

public final class ScoreTable {
	public ObjectList<ScoreEntry> entries;
}
