/*
 * Splits a slash-separated file path into directory parts, a short name and an extension, lets the
 * short name be changed, and joins the parts back into a string. Only the short name can change
 * after creation.
 */
package jetbrains.mps.webr.runtime.uri;

import java.util.ArrayList;
import java.util.List;

public final class Path {

  private final List<String> myPathElements;
  private final String myExtension;
  private String myShortName;


  private Path(List<String> pathElements, String shortName, String extension) {
    myPathElements = pathElements;
    myShortName = shortName;
    myExtension = extension;
  }

  public String getShortName() {
    return myShortName;
  }

  public void setShortName(String shortName) {
    myShortName = shortName;
  }

  public void appendToShortName(String shortNameSuffix) {
    myShortName = myShortName + shortNameSuffix;
  }

  public String toPathStr() {
    StringBuilder stringBuilder = new StringBuilder();
    for (String pathElement : myPathElements) {
      stringBuilder.append(pathElement).append("/");
    }
    stringBuilder.append(myShortName).append(".").append(myExtension);
    return stringBuilder.toString();
  }

  /**
   * Everything before the last "/" becomes the directory parts and the file name splits at its
   * last dot: "a/b/c.tar.gz" gives [a, b], "c.tar", "gz", and toPathStr rebuilds "a/b/c.tar.gz". A
   * leading "/" yields an empty first part, so it is kept on rebuild.
   */
  public static Path newPath(String pathStr) {
    String[] strings = pathStr.split("/");
    List<String> pathElements = new ArrayList<String>();
    int len = strings.length;

    for (int i = 0; i < len - 1; i++) {
      pathElements.add(strings[i]);
    }
    String fileName = strings[len - 1];
    int index = fileName.lastIndexOf('.');
    // Thrown when the last segment has no dot, which also covers "" and, since split drops
    // trailing empty strings, a path ending in "/" such as "a/b/".
    if (index < 0) {
      throw new IllegalArgumentException("Can't create path from string [" + pathStr + "]");
    }
    String shortName = fileName.substring(0, index);
    String extension = fileName.substring(index + 1);
    return new Path(pathElements, shortName, extension);
  }
}
