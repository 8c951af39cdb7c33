/*
 * Holds a circle read from an SVG level: a centre point, a radius and a label.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;

public final class SvgCircle {
	public final float radius;
	public final Vector2 center;
	public final String label;

	public SvgCircle(float x, float y, float radius, String label) {
		this.center = new Vector2(x, y);
		this.radius = radius;
		this.label = label;
	}
}
