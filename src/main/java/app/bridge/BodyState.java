/*
 * Mutable per-body record of a Box2D body, its sprite, position, size and index, with grounded
 * starting false.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;

public final class BodyState {
  public Body body;
  public TextureRegion sprite;
  public Vector2 position;
  public float width, height;
  public int index;
  public boolean grounded = false;
}
