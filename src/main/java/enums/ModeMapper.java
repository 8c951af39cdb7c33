package enums;

/**
 * Maps a 1-based type to its 0-based ordinal: member types 1 to 7 (wood, steel, rail, road, rope,
 * stage road, stage rail) give 0 to 6, and terrain shape 1 (the edge) gives 0.
 */
public final class ModeMapper {
    public static int map(int type) {
        return type - 1;
    }
}
