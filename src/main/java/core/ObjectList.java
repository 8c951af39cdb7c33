package core;

import com.badlogic.gdx.utils.Array;

/**
 * The game's own lists: libGDX's Array under the name the game's files use.
 */
public class ObjectList<T> extends Array<T> {
    public T removeAt(int index) {
        return removeIndex(index);
    }
}
