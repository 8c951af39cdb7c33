package shapes;

import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;

/**
 * The stage's shape renderer: libGDX's ImmediateModeRenderer20 under the name the game uses.
 */
public class ShapeRenderer extends ImmediateModeRenderer20 {
    public ShapeRenderer(boolean hasNormals, boolean hasColors, int numTexCoords) {
        super(hasNormals, hasColors, numTexCoords);
    }

    public void setColor(float r, float g, float b, float a) {
        color(r, g, b, a);
    }
}
