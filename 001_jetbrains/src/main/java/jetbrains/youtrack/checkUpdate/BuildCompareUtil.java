package jetbrains.youtrack.checkUpdate;

import org.apache.commons.lang.math.NumberUtils;

public class BuildCompareUtil {

  /**
   * Return true if {@code build} has greater number than {@code oldBuild}
   */
  public static boolean isNewer(Build build, String oldBuild) {
    return isNewer(build.getNumber(), oldBuild);
  }

  /**
   * Compare two build numbers
   *
   * @return true if first build number greater than second
   */
  static boolean isNewer(String buildNumber, String oldBuild) {
    String newBuild = buildNumber;
    // A missing or empty number on either side never counts as newer.
    if (newBuild == null || newBuild.length() == 0 || oldBuild == null || oldBuild.length() == 0) {
      return false;
    }
    int[] newBuildComponents = parseBuild(newBuild);
    int[] oldBuildComponents = parseBuild(oldBuild);
    if (newBuildComponents == null || oldBuildComponents == null) {
      return false;
    }
    // Numbers compare component by component: "2.10" is newer than "2.9", "7600" than "7599.3".
    for (int i = 0; i < Math.min(newBuildComponents.length, oldBuildComponents.length); i++) {
      int cmp = newBuildComponents[i] - oldBuildComponents[i];
      if (cmp > 0) {
        return true;
      }
      if (cmp < 0) {
        return false;
      }
    }
    // Of numbers equal as far as both go, the longer is newer: "1.2.1" is newer than "1.2".
    return newBuildComponents.length > oldBuildComponents.length;
  }

  private static int[] parseBuild(String buildNumber) {
    // split drops trailing empty strings, so "1.2." parses as 1.2. An inner empty part, as in
    // "1..2", fails to parse.
    String[] components = buildNumber.split("\\.");
    int[] result = new int[components.length];
    for (int i = 0; i < components.length; i++) {
      final int num = NumberUtils.toInt(components[i], -1);
      // Any non-numeric component makes the whole number unparsable. A literal "-1" is treated the
      // same way.
      if (num == -1) {
        return null;
      }
      result[i] = num;
    }
    return result;
  }
}
