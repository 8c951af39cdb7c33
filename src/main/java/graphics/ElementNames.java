package graphics;

import enums.ModeMapper;

/**
 * Names of the member types, for the error log.
 */
public final class ElementNames {
    private static final String[] NAMES = {"wood", "steel", "rail", "road", "rope", "stage road", "stage rail"};

    public static String name(int type) {
        final int index = ModeMapper.map(type);
        return (index >= 0 && index < NAMES.length) ? NAMES[index] : "unknown (" + type + ")";
    }
}
