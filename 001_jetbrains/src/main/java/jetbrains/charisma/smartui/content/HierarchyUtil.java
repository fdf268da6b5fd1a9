/*
 * Maps a nesting level to a CSS class, capped at MAX_LEVEL: 12 gives "h-level-8", and null gives
 * "".
 */
package jetbrains.charisma.smartui.content;

public class HierarchyUtil {
    public static int MAX_LEVEL = 8;

    public static String getLevelStyle(Integer level) {
        String s = "";
        if (level != null) {
            s = level > MAX_LEVEL ? "h-level-" + MAX_LEVEL : "h-level-" + level;
        }
        return s;
    }
}
