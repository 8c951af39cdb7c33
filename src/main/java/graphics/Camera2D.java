package graphics;

import com.badlogic.gdx.graphics.OrthographicCamera;

/**
 * The game's camera: libGDX's OrthographicCamera under the name the game uses.
 */
public class Camera2D extends OrthographicCamera {
}
