/*
 * Mutable position, scale and rotation, starting at the origin with scale 1 and rotation 0.
 */
package app.bridge;

import com.badlogic.gdx.math.Vector2;

public final class Transform {
  public final Vector2 position = new Vector2();

  public float scale = 1.0f;

  public float rotation = 0.0f;
}
