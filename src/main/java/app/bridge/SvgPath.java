package app.bridge;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public final class SvgPath {
	public final Array<Vector2> points;
	public boolean closed;
	public final String label;

	public SvgPath(String label) {
		points = new Array<Vector2>();

		this.label = label;
		closed = false;
	}
}
