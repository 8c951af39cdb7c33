/*
 * Holds a rectangle read from SVG: its centre position, its width and height as a size vector, its
 * rotation and a label.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;

public final class SvgRect {
	public final float rotation;
	public final Vector2 position, size;
	public final String label;

	public SvgRect(float x, float y, float w, float h, float rotation, String label) {
		this.position = new Vector2(x, y);
		this.size = new Vector2(w, h);
		this.rotation = rotation;
		this.label = label;
	}
}
