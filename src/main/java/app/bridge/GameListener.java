package app.bridge;

import events.Listener;

public final class GameListener implements Listener {
	public final BridgeStage screen;

	public GameListener(BridgeStage gameScreen)	{
		screen = gameScreen;
	}
}
