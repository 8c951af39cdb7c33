package math;

import com.badlogic.gdx.math.Vector3;

/**
 * The menu's touch points: libGDX's Vector3 under the name the files use.
 */
public class Dimensions extends Vector3 {
}
