package app.bridge;

import sprites.TextureRegion;

public final class Placement {
	public TextureRegion sprite;
	public float x, y, width, height;
}
