package app.bridge;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.TextInputListener;
import com.badlogic.gdx.Preferences;

public final class GameListener implements TextInputListener {
	public final BridgeStage screen;

	public GameListener(BridgeStage gameScreen)	{
		screen = gameScreen;
	}

	//enter the new score in the stage's local table (six places, highest first)
	@Override
	public final void input(String name) {
		final int stage = screen.stageId;
		final long value = screen.computeScore();
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.scoreslocal." + stage);
		int place = 1;
		while (place <= 6 && screen.stageData.getScoreValue(place, stage, true) >= value)
			place++;
		if (place > 6)
			return;
		//lower places move down one, the last one drops out
		for (int k = 6; k > place; k--) {
			prefs.putString("SCORE_NAME_" + k, prefs.getString("SCORE_NAME_" + (k - 1), "-----"));
			prefs.putLong("SCORE_VALUE_" + k, prefs.getLong("SCORE_VALUE_" + (k - 1), 0L));
			prefs.putString("SCORE_DATA_" + k, prefs.getString("SCORE_DATA_" + (k - 1), ""));
			prefs.putString("SCORE_CHK_" + k, prefs.getString("SCORE_CHK_" + (k - 1), ""));
		}
		prefs.putString("SCORE_NAME_" + place, name);
		prefs.putLong("SCORE_VALUE_" + place, value);
		prefs.putString("SCORE_DATA_" + place, screen.serializeBridge());
		prefs.putString("SCORE_CHK_" + place, GameUtils.md5Hex(stage + "-:+" + name + "-:+" + value + "-:+" + 1));
		prefs.flush();
		//refresh the entries that the menu shows
		for (int k = 1; k <= 6; k++) {
			ScoreEntry entry = screen.stageData.stages.get(stage - 1).entries.get(k - 1);
			entry.name = screen.stageData.getScoreName(k, stage, true);
			entry.value = screen.stageData.getScoreValue(k, stage, true);
		}
		//the name is the dialog's default next time
		screen.playerName = name;
		Gdx.app.getPreferences("edba.woodbridges.common").putString("SCORES_DEFAULT_NAME", name).flush();
	}

	@Override
	public final void canceled() {
	}
}
