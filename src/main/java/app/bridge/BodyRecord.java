package app.bridge;

import app.math.Vector2;
import app.render.TextureRegion;
import app.util.ObjectList;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * Groups a body with its sprite and size. The body list and both endpoints stay null until
 * assigned.
 */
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
