/*
 * Holds a texture region together with an x, y, width and height.
 */
package app.bridge;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class Placement {
	public TextureRegion sprite;
	public float x, y, width, height;
}
