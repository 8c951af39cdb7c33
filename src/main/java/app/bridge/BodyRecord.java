/*
 * Mutable record pairing a Box2D body with its sprite, position and size; the state list and the
 * start and end points begin as null.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import core.ObjectList;
import com.badlogic.gdx.physics.box2d.Body;

public final class BodyRecord {
  public ObjectList<BodyState> bodies = null;
  public Vector2 startPoint = null;
  public Vector2 endPoint = null;
  public Body body;
  public Vector2 position;
  public float width;
  public float height;
  public TextureRegion sprite;
}
