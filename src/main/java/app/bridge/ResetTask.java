/*
 * Runs as a java.util.TimerTask against a BridgeStage. It enables button id 13, tints it
 * translucent red and labels it with localized text chosen by the stage's crash state. It then
 * enables button id 5, stops any vehicle sound that is playing and clears the stage's hint timer.
 */
package app.bridge;

import java.util.TimerTask;

import com.badlogic.gdx.graphics.Color;

public final class ResetTask extends TimerTask
{
	public final BridgeStage screen;
	public ResetTask(BridgeStage gameScreen)
	{
		screen = gameScreen;
	}

	@Override
	public final void run()
	{
		//enable aborting play button
		screen.buttons.get(screen.findButtonIndex(13)).enabled = true;
		// Copies Color.RED so that setting alpha to 0.75 on the next line changes only this
		// button's tint, not the shared constant.
		screen.buttons.get(screen.findButtonIndex(13)).tint = Color.RED.cpy();
		screen.buttons.get(screen.findButtonIndex(13)).tint.a = 0.75f;
		//set aborting play button label
		switch (screen.crashState)
		{
			// Crash states -1 to -6 each select one text key; any other value, zero included,
			// leaves the label empty.
			case -1: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_break"); break;
			case -2: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_fall"); break;
			case -3: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_fall_load"); break;
			case -4: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_upside_down"); break;
			case -5: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_upside_down_load"); break;
			case -6: screen.buttons.get(screen.findButtonIndex(13)).label = screen.textLoader.get("stage_lose_anti"); break;
			default: screen.buttons.get(screen.findButtonIndex(13)).label = ""; break;
	}

	//show menu button
	screen.buttons.get(screen.findButtonIndex(5)).enabled = true;

	// The stage's own connectionIndex field is the loop counter, so it is left equal to
	// vehicles.size afterwards.
	for (screen.connectionIndex = 0; screen.connectionIndex < screen.vehicles.size; screen.connectionIndex++)
		try
		{
			// Each vehicle is handled in its own try, so an exception from one sound is swallowed
			// and the remaining vehicles are still stopped.
			if (((Vehicle)screen.vehicles.get(screen.connectionIndex)).soundEnabled && ((Vehicle)screen.vehicles.get(screen.connectionIndex)).sound.isPlaying())
				((Vehicle)screen.vehicles.get(screen.connectionIndex)).sound.stop();
		}
		catch (Exception ex) {};

	screen.hintTimer = null;
	}
}
