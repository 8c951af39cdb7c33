/*
 * Holds a polygon read from SVG: its points in order, a closed flag that starts false, and a
 * label.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;
import core.ObjectList;

public final class SvgPath {
	public final ObjectList<Vector2> points;
	public boolean closed;
	public final String label;

	public SvgPath(String label) {
		points = new ObjectList<Vector2>();

		this.label = label;
		closed = false;
	}
}
